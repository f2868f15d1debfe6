package chatserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Sign-up over HTTP (http://register.DOMAIN/, see WebServices): a picture with a code the user
 * must type, then the registration form.
 * <p>
 * {@code GET /init?w=W&h=H&f=png}: a PNG of W x H pixels (1 to 2048 each) showing a new random
 * code of five letters and digits (drawn with a built-in pixel font, on a noisy background).
 * The answer's header {@code X-Registration-Session} names the code's session. A missing or bad
 * size, or a format other than png, gets 400.
 * <p>
 * {@code POST /register}: the body is the client's form, one {@code key=value} a line: s (the
 * session), un (user name), pw (password), c (the code as typed; compared in any case), did, and
 * optionally l (language), pid and cid (platform and client ids). When s names no session (the
 * client may send it empty), the code is matched against every code handed out. A code is good
 * for one registration and for ten minutes. The answer is always 200 with a text of
 * {@code key=value} lines (the client reads no other status): {@code result=ok}, {@code un=NAME}
 * and {@code jid=NAME@DOMAIN}, or {@code result=error} and {@code error=REASON}, where REASON is
 * bad-request (un, pw or c missing), code (wrong or expired code), invalid-username (cannot be
 * the local part of an address), invalid-password (empty) or username-taken.
 */
final class SignUp
{
  static final String SESSION_HEADER = "X-Registration-Session";
  static final int CODE_LENGTH = 5;
  static final long LIFETIME_MILLIS = 10 * 60 * 1000L;
  private static final int MAX_PENDING = 1000;
  private static final int MAX_SIZE = 2048;

  /** The code characters, without look-alikes (0/O, 1/I/L, 2/Z, 8/B, G/6, Q, S). */
  private static final String CODE_CHARS = "ACDEFHJKMNPRTUVWXY345679";
  /** 5 x 7 pixel glyphs of CODE_CHARS, in order: seven rows each, '#' set. */
  private static final String[] GLYPHS = {
    ".###./#...#/#...#/#####/#...#/#...#/#...#", ".####/#..../#..../#..../#..../#..../.####",
    "####./#...#/#...#/#...#/#...#/#...#/####.", "#####/#..../#..../####./#..../#..../#####",
    "#####/#..../#..../####./#..../#..../#....", "#...#/#...#/#...#/#####/#...#/#...#/#...#",
    "..###/...#./...#./...#./...#./#..#./.##..", "#...#/#..#./#.#../##.../#.#../#..#./#...#",
    "#...#/##.##/#.#.#/#.#.#/#...#/#...#/#...#", "#...#/##..#/#.#.#/#..##/#...#/#...#/#...#",
    "####./#...#/#...#/####./#..../#..../#....", "####./#...#/#...#/####./#.#../#..#./#...#",
    "#####/..#../..#../..#../..#../..#../..#..", "#...#/#...#/#...#/#...#/#...#/#...#/.###.",
    "#...#/#...#/#...#/#...#/#...#/.#.#./..#..", "#...#/#...#/#...#/#.#.#/#.#.#/##.##/#...#",
    "#...#/#...#/.#.#./..#../.#.#./#...#/#...#", "#...#/#...#/.#.#./..#../..#../..#../..#..",
    "####./....#/....#/.###./....#/....#/####.", "#...#/#...#/#...#/#####/....#/....#/....#",
    "#####/#..../#..../####./....#/....#/####.", ".###./#..../#..../####./#...#/#...#/.###.",
    "#####/....#/...#./..#../..#../..#../..#..", ".###./#...#/#...#/.####/....#/....#/.###.",
  };

  private final ChatServer server;
  private final Random random = new Random();
  /** Codes handed out and not yet used, by session id, oldest first. */
  private final Map<String, Challenge> pending = new LinkedHashMap<String, Challenge>();
  private String lastCode;

  private static final class Challenge
  {
    final String code;
    final long created;

    Challenge(String code, long created)
    {
      this.code = code;
      this.created = created;
    }
  }

  /** A picture and the session of its code. */
  static final class Picture
  {
    final String session;
    final byte[] png;

    Picture(String session, byte[] png)
    {
      this.session = session;
      this.png = png;
    }
  }

  SignUp(ChatServer server)
  {
    this.server = server;
  }

  /** The code of the last picture handed out, or null (for tests, which cannot read it). */
  synchronized String lastCode()
  {
    return lastCode;
  }

  /**
   * A new code and its picture for the query of /init, or null when the query asks for no size
   * or format this serves.
   */
  Picture init(Map<String, String> query) throws IOException
  {
    int w = size(query.get("w"));
    int h = size(query.get("h"));
    String format = query.get("f");
    if (w <= 0 || h <= 0 || (format != null && !format.equalsIgnoreCase("png"))) {
      return null;
    }
    String code;
    String session;
    synchronized (this) {
      expire();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < CODE_LENGTH; i++) {
        sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
      }
      code = sb.toString();
      session = Long.toHexString(ClientSession.RANDOM.nextLong());
      pending.put(session, new Challenge(code, System.currentTimeMillis()));
      lastCode = code;
    }
    return new Picture(session, png(code, w, h));
  }

  private static int size(String s)
  {
    try {
      int n = s != null ? Integer.parseInt(s.trim()) : -1;
      return n >= 1 && n <= MAX_SIZE ? n : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private void expire()
  {
    long now = System.currentTimeMillis();
    Iterator<Challenge> it = pending.values().iterator();
    while (it.hasNext()) {
      Challenge c = it.next();
      if (now - c.created > LIFETIME_MILLIS || pending.size() > MAX_PENDING) {
        it.remove();
      }
    }
  }

  /** The answer to a POST of /register with this body. */
  String register(String body)
  {
    Map<String, String> form = parseForm(body);
    String session = form.get("s");
    String name = form.get("un");
    String password = form.get("pw");
    String code = form.get("c");
    if (name == null || password == null || code == null) {
      return error("bad-request");
    }
    name = name.trim();
    synchronized (this) {
      expire();
      String matched = null;
      Challenge given = session != null ? pending.get(session) : null;
      if (given != null) {
        matched = given.code.equalsIgnoreCase(code.trim()) ? session : null;
      } else {
        for (Map.Entry<String, Challenge> e : pending.entrySet()) {
          if (e.getValue().code.equalsIgnoreCase(code.trim())) {
            matched = e.getKey();
            break;
          }
        }
      }
      if (matched == null) {
        return error("code");
      }
      if (!UserDirectory.validName(name)) {
        return error("invalid-username");
      }
      if (password.length() == 0) {
        return error("invalid-password");
      }
      Account account = server.users().addUser(name, password);
      if (account == null) {
        return error("username-taken");
      }
      pending.remove(matched);
      ChatServer.logHttp("registered " + account.name + " (did=" + form.get("did") + ", l=" + form.get("l") + ", pid="
          + form.get("pid") + ", cid=" + form.get("cid") + ")");
      return "result=ok\nun=" + account.name + "\njid=" + account.name + "@" + server.domain() + "\n";
    }
  }

  static String error(String reason)
  {
    return "result=error\nerror=" + reason + "\n";
  }

  /** The client's form: key=value lines (split at the first '='); a later key wins. */
  static Map<String, String> parseForm(String body)
  {
    Map<String, String> form = new LinkedHashMap<String, String>();
    for (String line : body.split("\r?\n")) {
      int eq = line.indexOf('=');
      if (eq > 0) {
        form.put(line.substring(0, eq).trim(), line.substring(eq + 1));
      }
    }
    return form;
  }

  // ---- the picture ----

  /** The code drawn on a w x h picture, as PNG. */
  byte[] png(String code, int w, int h) throws IOException
  {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Random r;
    synchronized (this) {
      r = new Random(random.nextLong());
    }
    int background = 0xE0E0E0 + r.nextInt(0x1F) * 0x010101;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        image.setRGB(x, y, r.nextInt(12) == 0 ? background - 0x303030 : background);
      }
    }
    int scale = Math.max(1, Math.min((w - 4) / (code.length() * 6), (h - 4) / 9));
    int left = (w - (code.length() * 6 - 1) * scale) / 2;
    int top = (h - 7 * scale) / 2;
    for (int i = 0; i < code.length(); i++) {
      String[] rows = GLYPHS[CODE_CHARS.indexOf(code.charAt(i))].split("/");
      int color = (r.nextInt(0x60) << 16) | (r.nextInt(0x60) << 8) | r.nextInt(0x60);
      int jitter = scale > 1 ? r.nextInt(scale + 1) - scale / 2 : 0;
      for (int gy = 0; gy < 7; gy++) {
        for (int gx = 0; gx < 5; gx++) {
          if (rows[gy].charAt(gx) == '#') {
            fill(image, left + (i * 6 + gx) * scale, top + gy * scale + jitter, scale, scale, color);
          }
        }
      }
    }
    // two crossing lines, so the code is not the only thing in the picture
    for (int n = 0; n < 2; n++) {
      int y0 = r.nextInt(h);
      int y1 = r.nextInt(h);
      for (int x = 0; x < w; x++) {
        fill(image, x, y0 + (y1 - y0) * x / Math.max(1, w - 1), 1, 1, 0x707070);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static void fill(BufferedImage image, int x, int y, int w, int h, int color)
  {
    for (int yy = Math.max(0, y); yy < Math.min(image.getHeight(), y + h); yy++) {
      for (int xx = Math.max(0, x); xx < Math.min(image.getWidth(), x + w); xx++) {
        image.setRGB(xx, yy, color);
      }
    }
  }
}
