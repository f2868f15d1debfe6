/*
 * Converts bytes to and from base64 text. encode packs each 3 bytes into a 24-bit value and writes
 * four 6-bit symbols, then pads the 1 or 2 bytes left over. decode reverses this with a bit
 * accumulator that takes 6 bits per symbol and gives out a byte whenever 8 are ready.
 */
package unnamed;

/**
 * Standard base64 (RFC 4648 alphabet, '=' padding), as used for SASL and in-band bytestream
 * data.
 */
public class Base64
{
  private static final char[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  /** Encodes the bytes with padding and without line breaks. */
  public static String encode(byte[] data)
  {
    // Exact output length: every started group of 3 bytes takes 4 characters, so 4 bytes give 8.
    StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
    int i = 0;
    while (i + 2 < data.length) {
      int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
      sb.append(ALPHABET[(n >> 18) & 63]);
      sb.append(ALPHABET[(n >> 12) & 63]);
      sb.append(ALPHABET[(n >> 6) & 63]);
      sb.append(ALPHABET[n & 63]);
      i += 3;
    }
    // rest is 0, 1 or 2: the bytes left after the full groups.
    int rest = data.length - i;
    if (rest == 1) {
      // Example: the single byte 0xFF gives n 0xFF0000, the symbols 63 and 48, and the output
      // "/w==".
      int n = (data[i] & 0xff) << 16;
      sb.append(ALPHABET[(n >> 18) & 63]);
      sb.append(ALPHABET[(n >> 12) & 63]);
      sb.append("==");
    } else if (rest == 2) {
      int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
      sb.append(ALPHABET[(n >> 18) & 63]);
      sb.append(ALPHABET[(n >> 12) & 63]);
      sb.append(ALPHABET[(n >> 6) & 63]);
      sb.append('=');
    }
    return sb.toString();
  }

  /**
   * Decodes base64 text. Characters outside the alphabet, such as line breaks, are skipped,
   * and decoding stops at the first '='.
   */
  public static byte[] decode(String s)
  {
    // An upper bound on the decoded length, with room for text whose length is not a multiple of
    // 4.
    byte[] out = new byte[s.length() * 3 / 4 + 3];
    int count = 0;
    int bits = 0;
    int n = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '=') {
        break;
      }
      int v = value(c);
      if (v == -1) {
        continue;
      }
      // n never holds more than 13 bits, because only the leftover bits stay after each byte is
      // written.
      n = (n << 6) | v;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        // Example: "QQ" gives 12 bits, which yield one byte 0x41; the 4 bits left over are dropped
        // at the end.
        out[count++] = (byte) (n >> bits);
        n &= (1 << bits) - 1;
      }
    }
    byte[] result = new byte[count];
    System.arraycopy(out, 0, result, 0, count);
    return result;
  }

  private static int value(char c)
  {
    if (c >= 'A' && c <= 'Z') {
      return c - 'A';
    }
    if (c >= 'a' && c <= 'z') {
      return c - 'a' + 26;
    }
    if (c >= '0' && c <= '9') {
      return c - '0' + 52;
    }
    if (c == '+') {
      return 62;
    }
    if (c == '/') {
      return 63;
    }
    // -1 marks a character that decode skips.
    return -1;
  }
}
