/*
 * Stateless static helpers for outgoing requests. Escaping is handed to RosterPanel.escapeXml, and
 * encodePlus applies form-style URL encoding to the UTF-8 bytes of a value.
 */
package unnamed;

/**
 * Small text helpers for building requests: XML escaping, emptiness test, the duration
 * value of a voice message and URL encoding of a parameter.
 */
public class TextUtil {

    /**
     * Escapes the XML special characters (see {@link RosterPanel#escapeXml(String)}).
     */
    public static String escape(String s) {
        return RosterPanel.escapeXml(s);
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The duration in milliseconds as whole seconds in decimal, rounded to the nearest
     * second; the receiving side reads it back with Integer.parseInt.
     */
    public static String formatDuration(long millis) {
        // Adding 500 before the integer division rounds half up: 1499 ms gives "1" and 1500 ms
        // gives "2".
        return String.valueOf((millis + 500) / 1000);
    }

    /**
     * Encodes s for a URL query value: letters, digits and "-_.*" stay, a space becomes
     * "+", and every other UTF-8 byte becomes %XX (so "+" becomes "%2B").
     */
    public static String encodePlus(String s) {
        if (s == null) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // If UTF-8 is not supported, the platform's default encoding is used instead.
            bytes = s.getBytes();
        }
        String hex = "0123456789ABCDEF";
        StringBuffer sb = new StringBuffer(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes the bytes of multibyte characters 0..255, so they fail the ASCII tests
            // and index the hex digits correctly; 'é' is C3 A9 in UTF-8 and becomes "%C3%A9".
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%');
                // High nibble, then low nibble: '+' is 0x2B and is written as '%', '2', 'B'.
                sb.append(hex.charAt(b >> 4));
                sb.append(hex.charAt(b & 0x0F));
            }
        }
        return sb.toString();
    }
}
