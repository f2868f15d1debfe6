/*
 * Helpers for the file tests: menu and panel navigation on the main screen, test data, and both
 * sides of a peer's file transfer over in-band bytestreams through SAF. send and uploadAvatar each
 * issue an offer, an open, numbered Base64 blocks of at most 4096 bytes and a close, each as an iq
 * set that must be answered before the next goes out. Taker answers the other way on a daemon
 * thread: it scans the peer's stanzas, replies to every iq set from SAF and collects the data
 * bytes, which the test thread reads later.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chatserver.TestPeer;

/**
 * Keys and peers for the file tests: the files menu of the main screen's options
 * (FilesMenu), a contact row selected without opening it, and a second user (a TestPeer) that
 * sends a file through saf the way the client does, or takes one (accepting the offer and
 * acknowledging the bytestream, keeping the bytes).
 */
final class FileKeys
{
  /**
   * Every iq in send and step goes to this component, and Taker answers only iq sets that come
   * from it.
   */
  static final String SAF = "saf.chat.example";
  /** Entries of the files menu, in order. */
  static final int ENTRIES = 8;
  static final int SEND_FILE = 0;
  static final int INCOMING = 1;
  static final int VOICE_MESSAGE = 2;
  static final int VOICE_MESSAGES = 3;
  static final int STORED = 4;
  static final int MY_PICTURE = 5;
  static final int REMOVE_PICTURE = 6;
  static final int PICTURE = 7;

  /**
   * ID takes the first id attribute of a stanza; DATA takes the Base64 text of a data element that
   * has no child elements.
   */
  private static final Pattern ID = Pattern.compile("id=\"([^\"]+)\"");
  private static final Pattern DATA = Pattern.compile("<data[^>]*>([^<]*)</data>");

  private FileKeys()
  {
  }

  /** Opens options > files on the main screen and chooses the entry at index. */
  static void choose(int index) throws Exception
  {
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    Contact options = LoginTest.chooseOption(FilesMenu.FILES_TEXT);
    // the panel moves through its entries by the places it got when painted
    LoginTest.waitForMenu(main, options);
    ChatKeys.choose(main, ENTRIES, index);
  }

  /** After send file or my picture: chooses the file at index of the panel that shows. */
  static void chooseFile(final MainScreen main, final int entries, int index) throws Exception
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Contact now = main.getCurrent();
        // The panel is ready once it has exactly the expected number of entries and its first
        // entry has a top above 0, meaning its entries have been placed.
        return now != null && now.entries != null && now.entries.length == entries && now.entries[0].itemTop > 0;
      }
    }, 5000);
    ChatKeys.choose(main, entries, index);
  }

  /** The bytes of a resource of the client. */
  static byte[] resource(String name) throws Exception
  {
    return FileTransfers.readFile(name);
  }

  /** Some bytes of every value, more than two blocks. */
  static byte[] someBytes(int length)
  {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      // Cycles through byte values and shifts the pattern by 1 every 256 bytes: i=0 gives 0, i=1
      // gives 7, and i=256 gives 1793, which is 1 as a byte.
      bytes[i] = (byte) (i * 7 + i / 256);
    }
    return bytes;
  }

  /**
   * The peer offers a file to the user through saf and waits for the answer: null when it was
   * refused or failed (the reply then is in the peer's stanzas), else the bytes are sent in
   * blocks of 4096 and closed; returns the close's result. form is a data form inside the file
   * (a voice message's), or null.
   */
  static String send(TestPeer peer, String to, String sid, String name, byte[] bytes, String form, long offerWait)
      throws Exception
  {
    // The recipient goes in an address element, while the iq itself goes to SAF; ibb is the only
    // stream method offered, and the iq id carries sid so the answer can be matched.
    peer.send("<iq type=\"set\" to=\"" + SAF + "\" id=\"NFTStrmInit_" + sid + "\">"
        + "<si xmlns=\"http://jabber.org/protocol/si\" id=\"" + sid + "\" profile=\"http://jabber.org/protocol/si/profile/file-transfer\">"
        + "<addresses xmlns=\"http://jabber.org/protocol/address\"><address type=\"to\" jid=\"" + to + "@chat.example\"/></addresses>"
        + "<file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\"" + name + "\" size=\"" + bytes.length + "\">"
        + (form != null ? form : "") + "</file>"
        + "<feature xmlns=\"http://jabber.org/protocol/feature-neg\"><x xmlns=\"jabber:x:data\" type=\"form\"><field var=\"stream-method\" type=\"list-multi\">"
        + "<option><value>http://jabber.org/protocol/ibb</value></option></field></x></feature></si></iq>");
    String answer = peer.waitFor(offerWait, "id=\"NFTStrmInit_" + sid + "\"");
    assertNotNull("an answer to the offer", answer);
    // An error answer means refused or failed; null tells the caller to look in the peer's
    // stanzas.
    if (answer.indexOf("type=\"error\"") != -1) {
      return null;
    }
    // Step ids are sid plus "o", "d" with the sequence number, and "c", so each result is matched
    // to its own request.
    step(peer, sid + "o", "<open xmlns=\"http://jabber.org/protocol/ibb\" sid=\"" + sid + "\" block-size=\"4096\"/>");
    // For 10000 bytes, seq 0 and 1 send 4096 bytes each and seq 2 sends 1808; the loop stops at
    // seq 3, since 12288 >= 10000. Zero bytes send no data, only open and close.
    for (int seq = 0; seq * 4096 < bytes.length; seq++) {
      int length = Math.min(4096, bytes.length - seq * 4096);
      byte[] block = new byte[length];
      System.arraycopy(bytes, seq * 4096, block, 0, length);
      step(peer, sid + "d" + seq, "<data xmlns=\"http://jabber.org/protocol/ibb\" sid=\"" + sid + "\" seq=\"" + seq + "\">"
          + Base64.getEncoder().encodeToString(block) + "</data>");
    }
    return step(peer, sid + "c", "<close xmlns=\"http://jabber.org/protocol/ibb\" sid=\"" + sid + "\"/>");
  }

  /**
   * The peer uploads its own picture to the avatar service as the client does: the offer
   * (no recipients), open, the data in blocks of 4096, close; each must be answered.
   */
  static void uploadAvatar(TestPeer peer, String sid, byte[] bytes) throws Exception
  {
    // Same order of steps as send, but to the avatar service and with no address element; the
    // offer, open and close use fixed id prefixes.
    String to = "avatar.chat.example";
    avatarStep(peer, to, "NFTStrmInit_" + sid, "<si xmlns=\"http://jabber.org/protocol/si\" id=\"" + sid
        + "\" profile=\"http://jabber.org/protocol/si/profile/file-transfer\"><file xmlns=\"http://jabber.org/protocol/si/profile/file-transfer\" name=\"me.png\" size=\""
        + bytes.length + "\"/></si>");
    avatarStep(peer, to, "NFTInitIBB_" + sid, "<open xmlns=\"http://jabber.org/protocol/ibb\" sid=\"" + sid + "\" block-size=\"4096\"/>");
    for (int seq = 0; seq * 4096 < bytes.length; seq++) {
      int length = Math.min(4096, bytes.length - seq * 4096);
      byte[] block = new byte[length];
      System.arraycopy(bytes, seq * 4096, block, 0, length);
      avatarStep(peer, to, sid + "d" + seq, "<data xmlns=\"http://jabber.org/protocol/ibb\" sid=\"" + sid + "\" seq=\"" + seq + "\">"
          + Base64.getEncoder().encodeToString(block) + "</data>");
    }
    avatarStep(peer, to, "NFTCloseIBB_" + sid, "<close xmlns=\"http://jabber.org/protocol/ibb\" sid=\"" + sid + "\"/>");
  }

  private static void avatarStep(TestPeer peer, String to, String id, String payload) throws Exception
  {
    peer.send("<iq type=\"set\" to=\"" + to + "\" id=\"" + id + "\">" + payload + "</iq>");
    // Each step may take up to 10 seconds to be answered with a result of the same id.
    assertNotNull("a result for " + id, peer.waitFor(10000, "id=\"" + id + "\"", "type=\"result\""));
  }

  /** A 48 by 48 PNG of noise (more than one block), as a picture of a user. */
  static byte[] picture() throws Exception
  {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(48, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // The fixed seed gives the same picture, and so the same bytes and md5, on every run; random
    // colours keep the PNG from compressing to one block.
    java.util.Random random = new java.util.Random(9);
    for (int y = 0; y < 48; y++) {
      for (int x = 0; x < 48; x++) {
        image.setRGB(x, y, random.nextInt(0x1000000));
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** The md5 of the bytes, lower-case hex. */
  static String md5(byte[] bytes) throws Exception
  {
    StringBuilder hex = new StringBuilder();
    for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
      // b & 0xff maps the signed byte to 0..255, so a negative byte prints as two hex digits.
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }

  private static String step(TestPeer peer, String id, String payload) throws Exception
  {
    peer.send("<iq type=\"set\" to=\"" + SAF + "\" id=\"" + id + "\">" + payload + "</iq>");
    // The reply must match both the id and type result; an error or a timeout gives null and fails
    // the assertion.
    String reply = peer.waitFor(10000, "id=\"" + id + "\"", "type=\"result\"");
    assertNotNull("a result for " + id, reply);
    return reply;
  }

  /**
   * Takes the files saf offers the peer, on a thread of its own: accepts each offer and
   * acknowledges every step; the bytes of the data blocks are kept (received).
   */
  static final class Taker extends Thread
  {
    private final TestPeer peer;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final List<String> offers = new ArrayList<String>();
    /**
     * volatile, so the test thread sees closed and stop as the other thread sets them; bytes needs
     * no extra lock, since ByteArrayOutputStream's write and toByteArray are synchronized.
     */
    private volatile boolean closed;
    private volatile boolean stop;

    Taker(TestPeer peer)
    {
      this.peer = peer;
      // setDaemon has to come before start, and the constructor calls both, so a Taker is already
      // running once constructed.
      setDaemon(true);
      start();
    }

    public void run()
    {
      // seen carries over between polls, so each stanza index is handled once.
      int seen = 0;
      while (!stop) {
        List<String> all = peer.stanzas();
        for (; seen < all.size(); seen++) {
          String xml = all.get(seen);
          // Only iq sets from SAF are answered; other stanzas are skipped but still counted by
          // seen.
          if (!xml.startsWith("<iq") || xml.indexOf("type=\"set\"") == -1 || xml.indexOf("from=\"" + SAF + "\"") == -1) {
            continue;
          }
          Matcher id = ID.matcher(xml);
          id.find();
          // Every step gets a result with the same id; an offer also gets the chosen stream method
          // added to it.
          String reply = "<iq type=\"result\" to=\"" + SAF + "\" id=\"" + id.group(1) + "\">";
          if (xml.indexOf("<si") != -1) {
            synchronized (offers) {
              offers.add(xml);
            }
            // Accepting means answering with a submitted form that picks ibb, the one method this
            // peer handles.
            reply += "<si xmlns=\"http://jabber.org/protocol/si\"><feature xmlns=\"http://jabber.org/protocol/feature-neg\">"
                + "<x xmlns=\"jabber:x:data\" type=\"submit\"><field var=\"stream-method\"><value>http://jabber.org/protocol/ibb</value>"
                + "</field></x></feature></si>";
          }
          Matcher data = DATA.matcher(xml);
          // Data blocks are decoded and appended in the order they arrive.
          if (data.find()) {
            byte[] block = Base64.getDecoder().decode(data.group(1));
            bytes.write(block, 0, block.length);
          }
          if (xml.indexOf("<close") != -1) {
            closed = true;
          }
          peer.send(reply + "</iq>");
        }
        try {
          // Polls every 20 ms; an interrupt ends the thread at once, while finish ends it at the
          // next check of stop.
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    /** True once a close came. */
    boolean closed()
    {
      return closed;
    }

    byte[] received()
    {
      return bytes.toByteArray();
    }

    List<String> offers()
    {
      synchronized (offers) {
        // A copy taken under the lock, so the caller can iterate while the thread keeps adding
        // offers.
        return new ArrayList<String>(offers);
      }
    }

    void finish()
    {
      // The loop sees stop only at its next check, so a batch of stanzas already being handled is
      // still answered.
      stop = true;
    }
  }
}
