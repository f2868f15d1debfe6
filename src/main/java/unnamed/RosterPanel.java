/*
 * Stateless static helpers for text and time: XML entity escaping and unescaping, truncation and
 * wrapping measured with a font, splitting, hex and small string utilities. Every stamp becomes
 * UTC milliseconds through utcMillis, using a calendar fixed to GMT. Only the formatting steps
 * (formatDateDashes, formatHourMinute) read a calendar in the device's default zone, which makes
 * their output local. formatDateTimeCompact writes with a GMT calendar, so its output parses back
 * through parseCompact to the same second. Parse failures never throw; they give empty strings,
 * null or the Long.MIN_VALUE marker.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text helpers: XML escaping, line wrapping and truncation for a font, string
 * splitting, hex output, and the date and time strings of the log entries.
 *
 * Log entries keep a date as "dd-MM-yyyy" and a time as "HH:mm", both in local time.
 * Stamps arrive and are stored in UTC, either in ISO form ("2008-01-31T12:34:56Z",
 * optionally with fractions or an offset) or in compact form ("20080131T12:34:56").
 */
public class RosterPanel {

    /** Appended to text that was cut to fit a width. */
    private static final String ELLIPSIS = "...";

    /**
     * Replaces the five XML special characters with their entities. Null gives null.
     */
    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The extra 16 characters are only an initial capacity for the entities; the buffer grows
        // as needed.
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Turns the five named entities and decimal or hex character references back into
     * characters. Unknown or broken entities are kept as they are. Null gives null.
     */
    public static String unescapeXml(String s) {
        // Text without an '&' is returned as the same object, with no copy made.
        if (s == null || s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Only an '&' with a ';' at most ten characters further on is treated as an entity.
            // Any other character, or an '&' without such a ';', is copied alone.
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) {
                sb.append(c);
                i++;
                continue;
            }
            String name = s.substring(i + 1, semi);
            int ch = -1;
            if (name.equals("amp")) {
                ch = '&';
            } else if (name.equals("lt")) {
                ch = '<';
            } else if (name.equals("gt")) {
                ch = '>';
            } else if (name.equals("quot")) {
                ch = '"';
            } else if (name.equals("apos")) {
                ch = '\'';
            } else if (name.length() > 1 && name.charAt(0) == '#') {
                try {
                    if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
                        ch = Integer.parseInt(name.substring(2), 16);
                    } else {
                        ch = Integer.parseInt(name.substring(1));
                    }
                } catch (NumberFormatException e) {
                    ch = -1;
                }
            }
            // A reference that fails to parse, is negative or lies above 0xFFFF keeps its '&' and
            // moves on by one, so later rounds copy the rest of the entity as plain text. A known
            // entity skips past its ';'.
            if (ch < 0 || ch > 0xFFFF) {
                sb.append(c);
                i++;
            } else {
                sb.append((char) ch);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the text unchanged when it fits in width pixels, otherwise its longest
     * start that still fits with "..." appended.
     */
    public static String truncateText(Font font, int width, String text) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        // When "..." alone is wider than width, avail is negative, end runs down to 0 and the
        // result is just "...". Example: with 6-pixel characters, width 40 and "Chat room" (54
        // pixels), avail is 40 - 18 = 22, end stops at 3 and the result is "Cha...".
        int avail = width - font.stringWidth(ELLIPSIS);
        int end = text.length();
        while (end > 0 && font.substringWidth(text, 0, end) > avail) {
            end--;
        }
        return text.substring(0, end) + ELLIPSIS;
    }

    /**
     * Breaks text into lines for the font: the first line may be firstWidth pixels wide,
     * the others width pixels. A '\n' always ends a line. With wordWrap, lines are broken
     * at spaces where possible (the space is dropped); a word longer than a line is cut.
     * Returns null for null text and at least one line otherwise.
     */
    public static String[] wrapLines(String text, Font font, int firstWidth, int width, boolean wordWrap) {
        if (text == null) {
            return null;
        }
        Vector lines = new Vector();
        int len = text.length();
        int avail = firstWidth;
        int start = 0;
        // Each round measures one line from start. Characters are added while the width stays
        // within avail, and the last space is remembered; the checks below then choose where the
        // line ends.
        while (true) {
            int nl = text.indexOf('\n', start);
            if (nl < 0) {
                nl = len;
            }
            int end = start;
            int used = 0;
            int lastSpace = -1;
            while (end < nl) {
                char c = text.charAt(end);
                int w = font.charWidth(c);
                if (used + w > avail) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                used += w;
                end++;
            }
            // Example with 6-pixel characters, both widths 60 and wordWrap: "hello big world"
            // fills 10 characters and stops at 'w' (index 10), which is not a space. The last
            // space is at 9, so the line is "hello big", and "world" then fits as the final line.
            if (end >= nl) {
                // the rest of the paragraph fits
                lines.addElement(text.substring(start, nl));
                // A text ending in '\n' gives an empty last line, because nl then points at that
                // newline rather than len; an empty text gives one empty line.
                if (nl >= len) {
                    break;
                }
                start = nl + 1;
            } else if (wordWrap && text.charAt(end) == ' ') {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            } else if (wordWrap && lastSpace > start) {
                lines.addElement(text.substring(start, lastSpace));
                start = lastSpace + 1;
            } else if (wordWrap && lines.isEmpty() && firstWidth < width) {
                // a short first line cannot take the word: start it on a full line
                lines.addElement("");
            } else {
                // cut inside the word, taking at least one character
                if (end == start) {
                    // Taking one character even when it alone is wider than avail keeps start
                    // moving; otherwise a character wider than the line would repeat forever.
                    end++;
                }
                lines.addElement(text.substring(start, end));
                start = end;
            }
            // From here on every line gets the full width. This also makes the empty-first-line
            // case happen at most once, since lines is no longer empty when the word is measured
            // again.
            avail = width;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Splits s at every separator. Empty pieces are kept, so "a,,b" gives three pieces.
     */
    public static String[] splitString(String s, char separator) {
        // A string without the separator gives one piece, the whole string. "a," gives "a" and an
        // empty piece, and "" gives one empty piece.
        Vector parts = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Lower-case hex digits of the bytes, two per byte.
     */
    public static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask after the shift drops the sign bits of a negative byte, so the byte -1
            // gives "ff" and 10 gives "0a".
            sb.append(digits[(bytes[i] >> 4) & 0x0F]);
            sb.append(digits[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Lower-case copy of s; null gives "".
     */
    public static String toLowerCaseSafe(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    /**
     * Joins two pieces with a separator. An empty or null first piece gives the second
     * alone, and a null second piece gives the first.
     */
    public static String appendWithSeparator(String separator, String first, String second) {
        // Example: (", ", "a", "b") gives "a, b", (", ", "", "b") gives "b", and (", ", null,
        // null) gives null.
        if (second == null) {
            return first;
        }
        if (first == null || first.length() == 0) {
            return second;
        }
        return first + separator + second;
    }

    /**
     * A random number from 0 to bound - 1. A seed of -1 uses an unseeded generator.
     */
    public static int randomUpTo(int bound, long seed) {
        // A new generator is made on every call, so a fixed seed with the same bound always gives
        // the same number.
        Random random = (seed == -1) ? new Random() : new Random(seed);
        // Clearing the sign bit makes the value non-negative before the remainder is taken; a
        // bound of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Fills the triangle with the three given corners in the current colour.
     */
    public static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Parses an ISO stamp such as "2008-01-31T12:34:56Z", "2008-01-31T12:34:56.000Z" or
     * "2008-01-31T12:34:56+01:00" (no zone means UTC) and returns {date, time} in local
     * time as "dd-MM-yyyy" and "HH:mm". Null or unparsable input gives two empty strings.
     */
    public static String[] parseIsoDateTime(String iso) {
        String[] result = new String[] {"", ""};
        // Sixteen characters is the shortest accepted form, "yyyy-MM-ddTHH:mm". Only the digit
        // positions are read; the separator characters are never checked.
        if (iso == null || iso.length() < 16) {
            return result;
        }
        try {
            // A non-numeric field throws before either string is set, and the catch then leaves
            // both strings empty.
            int year = Integer.parseInt(iso.substring(0, 4));
            int month = Integer.parseInt(iso.substring(5, 7));
            int day = Integer.parseInt(iso.substring(8, 10));
            int hour = Integer.parseInt(iso.substring(11, 13));
            int minute = Integer.parseInt(iso.substring(14, 16));
            int second = 0;
            int pos = 16;
            // Seconds are read only when a ':' follows the minutes; otherwise pos stays at 16 and
            // second stays 0.
            if (iso.length() >= 19 && iso.charAt(16) == ':') {
                second = Integer.parseInt(iso.substring(17, 19));
                pos = 19;
            }
            // skip fractions of a second
            if (pos < iso.length() && iso.charAt(pos) == '.') {
                pos++;
                while (pos < iso.length() && Character.isDigit(iso.charAt(pos))) {
                    pos++;
                }
            }
            int offsetMinutes = 0;
            // An offset is read only in the full "+hh:mm" or "-hh:mm" form. "Z", or anything else,
            // leaves it at 0, which means UTC.
            if (pos + 6 <= iso.length() && (iso.charAt(pos) == '+' || iso.charAt(pos) == '-')) {
                offsetMinutes = Integer.parseInt(iso.substring(pos + 1, pos + 3)) * 60
                        + Integer.parseInt(iso.substring(pos + 4, pos + 6));
                if (iso.charAt(pos) == '-') {
                    offsetMinutes = -offsetMinutes;
                }
            }
            // Subtracting the offset turns the written time into UTC. "2008-01-31T12:34:56+01:00"
            // gives 60 minutes, so 11:34:56 UTC, which is then formatted in the local zone.
            long millis = utcMillis(year, month, day, hour, minute, second) - offsetMinutes * 60000L;
            result[0] = formatDateDashes(millis);
            result[1] = formatHourMinute(millis);
        } catch (RuntimeException e) {
            // unparsable: keep the empty strings
        }
        return result;
    }

    /**
     * Local date "dd-MM-yyyy" of a compact UTC stamp "yyyyMMddTHH:mm:ss"; "" when it
     * cannot be parsed.
     */
    public static String formatDateCompact(String compact) {
        long millis = parseCompact(compact);
        // Long.MIN_VALUE is parseCompact's failure marker, so a failed parse never reaches the
        // formatter.
        return millis == Long.MIN_VALUE ? "" : formatDateDashes(millis);
    }

    /**
     * Local time "HH:mm" of a compact UTC stamp "yyyyMMddTHH:mm:ss"; "" when it cannot be
     * parsed.
     */
    public static String formatTimeCompact(String compact) {
        long millis = parseCompact(compact);
        return millis == Long.MIN_VALUE ? "" : formatHourMinute(millis);
    }

    /**
     * The compact UTC stamp "yyyyMMddTHH:mm:ss" of the given time.
     */
    public static String formatDateTimeCompact(long millis) {
        // The GMT calendar makes this the inverse of parseCompact. Milliseconds within the second
        // are dropped, so a round trip gives the start of that second.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer(17);
        sb.append(cal.get(Calendar.YEAR));
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
        appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
        sb.append('T');
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, cal.get(Calendar.MINUTE));
        sb.append(':');
        appendTwoDigits(sb, cal.get(Calendar.SECOND));
        return sb.toString();
    }

    /**
     * Local time "HH:mm" of the given time.
     */
    public static String formatHourMinute(long millis) {
        // The default calendar uses the device's zone, and that is what makes the result local
        // time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer(5);
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
        sb.append(':');
        appendTwoDigits(sb, cal.get(Calendar.MINUTE));
        return sb.toString();
    }

    /**
     * Local date "dd-MM-yyyy" of the given time.
     */
    public static String formatDateDashes(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(millis));
        StringBuffer sb = new StringBuffer(10);
        appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
        sb.append('-');
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
        sb.append('-');
        sb.append(cal.get(Calendar.YEAR));
        return sb.toString();
    }

    /**
     * Parses a "dd-MM-yyyy" date and an "HH:mm" time into {day, month, year, hour,
     * minute}. Returns null when either cannot be parsed.
     */
    public static int[] parseDateTime(String date, String time) {
        // Parts beyond three date pieces or two time pieces are ignored, and each part is trimmed.
        // "31-01-2008" with " 12:34" gives {31, 1, 2008, 12, 34}.
        if (date == null || time == null) {
            return null;
        }
        String[] d = splitString(date, '-');
        String[] t = splitString(time, ':');
        if (d.length < 3 || t.length < 2) {
            return null;
        }
        try {
            return new int[] {
                Integer.parseInt(d[0].trim()), Integer.parseInt(d[1].trim()),
                Integer.parseInt(d[2].trim()), Integer.parseInt(t[0].trim()),
                Integer.parseInt(t[1].trim())
            };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** UTC time of a compact stamp "yyyyMMddTHH:mm[:ss]", or Long.MIN_VALUE. */
    private static long parseCompact(String s) {
        // The 'T' must sit at index 8, right after "yyyyMMdd". Hours and minutes are read from 9
        // to 11 and 12 to 14, and seconds from 15 to 17 only when the stamp is long enough;
        // otherwise seconds are 0.
        if (s == null || s.length() < 14 || s.charAt(8) != 'T') {
            return Long.MIN_VALUE;
        }
        try {
            int second = s.length() >= 17 ? Integer.parseInt(s.substring(15, 17)) : 0;
            return utcMillis(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                    Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(9, 11)),
                    Integer.parseInt(s.substring(12, 14)), second);
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Milliseconds of a UTC date and time; month counts from 1. */
    private static long utcMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // getInstance starts from the current time, so any field not set here, milliseconds
        // included, would keep its current value.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime().getTime();
    }

    private static void appendTwoDigits(StringBuffer sb, int value) {
        // Only single digits are padded, so 7 gives "07" and 12 stays "12".
        if (value < 10) {
            sb.append('0');
        }
        sb.append(value);
    }
}
