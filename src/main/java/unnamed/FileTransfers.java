/*
 * Routes IQ stanzas about files and drives both directions of in-band transfer through static
 * tables guarded by the class lock. Outgoing transfers are kept by stream id, and onReply answers
 * each acknowledged step with the next send, so only one request per transfer is in flight.
 * Incoming offers wait in their own table until accept gives them a buffer. Data then accumulate
 * until the close moves the whole file into files by name, and reset empties every table.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The file transfers of the client: files to contacts and stored files through saf.&lt;domain&gt;,
 * the own picture to avatar.&lt;domain&gt;. SessionState hands every incoming stanza to take
 * first; take keeps what concerns a transfer:
 * <ul>
 * <li>the results and errors of an outgoing transfer (NFTStrmInit_, NFTInitIBB_, NFTPcktDat_,
 * NFTCloseIBB_ with the stream id): the offer (ChatSessionController.offerFile, or
 * offerAvatar for the picture) is followed by the open (sendIbbOpen), the data in blocks
 * of 4096 bytes, Base64, one at a time as each is acknowledged (sendIbbData), and the
 * close (sendIbbClose); the task screen (RequestTask) gets the last reply;</li>
 * <li>a file offered by saf (si): FileOffer asks the user, who accepts (acceptFileOffer) or
 * refuses (answerSaf, not-allowed); a file asked for with NFTGIBBF is accepted at once. The
 * open, data and close that follow are acknowledged (answerSaf with false) and the bytes are
 * kept whole (receivedFile);</li>
 * <li>the replies to the stored-files requests (NFTStrFL, NFTGFL, NFTGIBBF, NFTDelF, NFTFwd), for
 * the open StoredFiles screen;</li>
 * <li>everything from avatar.&lt;domain&gt; else: the code's avatar receiver
 * (Contact.handleAvatarStanza); once the own avatar is removed (NAvatR) the client forgets it.</li>
 * </ul>
 */
final class FileTransfers
{
  /** Bytes of a block of the in-band bytestream (the block-size the open announces). */
  static final int BLOCK_SIZE = 4096;

  /** The files the user can send, from the application's resources (no file system here). */
  static final String[] FILES = { "splash.png", "no_avatar.png", "smile.png", "message.wav", "chat.wav" };

  /**
   * onReply reads a reply id as one of these prefixes followed by the stream id. For example,
   * "NFTPcktDat_ft5_2" gives stream id "ft5_2" at step 2.
   */
  private static final String OFFER = "NFTStrmInit_";
  private static final String OPEN = "NFTInitIBB_";
  private static final String DATA = "NFTPcktDat_";
  private static final String CLOSE = "NFTCloseIBB_";

  /** A transfer in either direction. */
  private static final class Transfer
  {
    String service;
    String sid;
    String name;
    String sender;
    /**
     * The id of the offer stanza, used to answer it on accept or refuse.
     */
    String offerId;
    int size;
    byte[] data;
    /**
     * sent counts the bytes of data already handed to sendIbbData; seq is the sequence number of
     * the next block and starts at 0.
     */
    int sent;
    int seq;
    RequestTask task;
    /**
     * Set only by accept. Data for a transfer without it are acknowledged but not kept.
     */
    ByteArrayOutputStream received;
  }

  /**
   * Keyed by stream id. outgoing holds a transfer from send until an error or the reply to its
   * close; incoming holds an offer until it is refused or closed.
   */
  private static final Hashtable outgoing = new Hashtable();
  private static final Hashtable incoming = new Hashtable();
  /** Received files by name, whole. */
  private static final Hashtable files = new Hashtable();
  /** Names of files asked for with NFTGIBBF, accepted without asking. */
  private static final Vector requested = new Vector();
  /**
   * Suffix counter that keeps stream ids distinct when two sends fall within the same millisecond.
   */
  private static int count;

  /** At sign-out: the account's transfers, files and requests are forgotten. */
  static synchronized void reset()
  {
    outgoing.clear();
    incoming.clear();
    files.clear();
    requested.removeAllElements();
  }

  /** The screen that waits for the stored-files replies, or null. */
  static StoredFiles storedFiles;

  private FileTransfers()
  {
  }

  /** True when the stanza belonged to a transfer (it is then handled here). */
  static boolean take(XmlElement stanza)
  {
    // Only IQ stanzas that have both a sender and an id can concern a transfer; anything else goes
    // back to the caller unclaimed.
    if (!(stanza instanceof IqStanza)) {
      return false;
    }
    IqStanza iq = (IqStanza) stanza;
    String from = iq.getFrom();
    String id = iq.getId();
    int type = iq.getTypeCode();
    if (from == null || id == null) {
      return false;
    }
    // Every stanza from the avatar service is claimed. Ids starting with NFT that match an
    // outgoing transfer go to onReply, and the rest go to the avatar receiver. A type 3 reply to
    // NAvatR also drops the own picture.
    if (from.startsWith("avatar.")) {
      if (!(id.startsWith("NFT") && onReply(iq, id, type))) {
        Contact.handleAvatarStanza(iq, type);
      }
      if (type == 3 && id.equals("NAvatR")) {
        Contact.forgetOwnAvatar();
      }
      return true;
    }
    if (!from.startsWith("saf.")) {
      return false;
    }
    // From saf, type 2 stanzas are the pushes (offer, open, data, close) for onPush; only types 3
    // and 4 can answer something the client sent.
    if (type == 2) {
      return onPush(iq, id, from);
    }
    if (type != 3 && type != 4) {
      return false;
    }
    if (onReply(iq, id, type)) {
      return true;
    }
    // Replies to the stored-files requests are claimed even when no StoredFiles screen is open.
    if (id.equals("NFTStrFL") || id.equals("NFTGFL") || id.equals("NFTGIBBF") || id.equals("NFTDelF") || id.equals("NFTFwd")) {
      if (type == 4 && id.equals("NFTGIBBF")) {
        // the file asked for will not come: its name no longer lets an offer in unasked
        synchronized (FileTransfers.class) {
          requested.removeAllElements();
        }
      }
      // Read once into a local, so the null check and the call use the same screen even if
      // storedFiles changes in between.
      StoredFiles screen = storedFiles;
      if (screen != null) {
        screen.onReply(iq, id, type);
      }
      return true;
    }
    return false;
  }

  private static ChatSessionController session()
  {
    return Contact.getSessionController();
  }

  // ---- sending ----

  /** The bytes of a file of FILES, or null. */
  static byte[] readFile(String name)
  {
    try {
      // Files come from the jar root. A missing resource or any exception while reading yields
      // null.
      InputStream in = FileTransfers.class.getResourceAsStream("/" + name);
      if (in == null) {
        return null;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // The loop ends when read returns 0 or -1. For example, a 3000-byte file is copied in reads
      // of 1024, 1024 and 952 bytes.
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Sends the data to the recipients through saf (service "saf") or as the own picture (service
   * "avatar", recipients null); the task screen shows the outcome.
   */
  static synchronized void send(String service, RosterItem[] recipients, String name, byte[] data, RequestTask task)
  {
    Transfer t = new Transfer();
    t.service = service;
    // The stream id is built from the clock and the counter, as "ft<millis>_3".
    t.sid = "ft" + System.currentTimeMillis() + "_" + (++count);
    t.name = name;
    t.data = data;
    t.task = task;
    // The transfer is registered before the offer goes out, so a reply that arrives at once
    // already finds it.
    outgoing.put(t.sid, t);
    if (service.equals("avatar")) {
      // Only the size is announced here, as a decimal string; the bytes follow block by block from
      // onReply.
      session().offerAvatar(name, String.valueOf(data.length), t.sid);
    } else {
      session().offerFile(recipients, name, String.valueOf(data.length), null, t.sid, false, 0);
    }
  }

  /** A result or error for an outgoing transfer; false when none has this id. */
  private static synchronized boolean onReply(IqStanza iq, String id, int type)
  {
    String sid = null;
    String[] steps = { OFFER, OPEN, DATA, CLOSE };
    int step = -1;
    // The loop stops at the first prefix that matches; step is its index, from 0 for the offer to
    // 3 for the close.
    for (int i = 0; i < steps.length && sid == null; i++) {
      if (id.startsWith(steps[i])) {
        sid = id.substring(steps[i].length());
        step = i;
      }
    }
    Transfer t = sid == null ? null : (Transfer) outgoing.get(sid);
    // Unknown ids and type 2 stanzas are not claimed, so take goes on to its other handlers.
    if (t == null || type == 2) {
      return false;
    }
    // An error at any step, or any reply to the close, ends the transfer. It leaves outgoing,
    // which makes isSending false if it was the last one, and the task screen gets 4 for an error
    // or 3 otherwise.
    if (type == 4 || step == 3) {
      outgoing.remove(sid);
      if (t.task != null) {
        t.task.handle(iq, type == 4 ? 4 : 3);
      }
      if (type == 3 && t.service.equals("avatar")) {
        // the own picture anew (discovery, then the own avatar)
        Contact.getApp().discoverAvatarService();
      }
      return true;
    }
    // Each result triggers exactly one next send: the open after the offer, then a block per
    // result, then the close. For 10000 bytes this gives blocks of 4096, 4096 and 1808 bytes with
    // seq 0, 1 and 2, followed by the close.
    if (step == 0) {
      session().sendIbbOpen(t.service, t.sid);
    } else if (t.sent < t.data.length) {
      int length = Math.min(BLOCK_SIZE, t.data.length - t.sent);
      byte[] block = new byte[length];
      System.arraycopy(t.data, t.sent, block, 0, length);
      // sent advances here, so the next result resumes where this block ended.
      t.sent += length;
      session().sendIbbData(t.service, Base64.encode(block), t.seq++, t.sid);
    } else {
      session().sendIbbClose(t.service, t.sid);
    }
    return true;
  }

  /** True while a transfer is under way. */
  static synchronized boolean isSending()
  {
    return !outgoing.isEmpty();
  }

  // ---- receiving ----

  /** An offer, open, data or close from saf. */
  private static synchronized boolean onPush(IqStanza iq, String id, String from)
  {
    // An si child marks an offer. An offer without an id attribute or a file child is refused at
    // once with answerSaf(true), the same answer refuse gives.
    XmlElement si = iq.getChild("si");
    if (si != null) {
      XmlElement file = si.getChild("file");
      if (si.getAttribute("id") == null || file == null) {
        session().answerSaf(id, true);
        return true;
      }
      Transfer t = new Transfer();
      t.sid = si.getAttribute("id");
      t.offerId = id;
      t.name = file.getAttribute("name");
      try {
        // A missing or non-numeric size becomes 0 instead of rejecting the offer.
        t.size = Integer.parseInt(file.getAttribute("size"));
      } catch (Exception e) {
        t.size = 0;
      }
      XmlElement addresses = si.getChild("addresses");
      if (addresses != null) {
        Vector list = addresses.getChildren("address");
        for (int i = 0; list != null && i < list.size(); i++) {
          XmlElement address = (XmlElement) list.elementAt(i);
          // The last address of type ofrom becomes the sender. With none, sender stays null and
          // FileOffer shows no sender row.
          if ("ofrom".equals(address.getAttribute("type"))) {
            t.sender = address.getAttribute("jid");
          }
        }
      }
      incoming.put(t.sid, t);
      // removeElement both tests and consumes the name, so one NFTGIBBF request lets one offer of
      // that name in without asking.
      if (requested.removeElement(t.name)) {
        accept(t.sid);
      } else {
        FileOffer.show(t.sid, t.name, t.size, t.sender);
      }
      return true;
    }
    XmlElement element = iq.getChild("open");
    if (element == null) {
      element = iq.getChild("data");
    }
    if (element == null) {
      element = iq.getChild("close");
    }
    if (element == null) {
      return false;
    }
    // Open, data and close are acknowledged before the lookup, so streams that are unknown or were
    // refused still get an answer.
    session().answerSaf(id, false);
    // String.valueOf turns a missing sid into a lookup that fails, not a null key that would
    // throw.
    Transfer t = (Transfer) incoming.get(String.valueOf(element.getAttribute("sid")));
    if (t == null || t.received == null) {
      return true;
    }
    String name = element.getName();
    // Data blocks arrive as Base64 text and are decoded and appended in order. The open needs no
    // action, since accept already created the buffer.
    if ("data".equals(name) && element.getText() != null) {
      byte[] block = Base64.decode(element.getText());
      t.received.write(block, 0, block.length);
    } else if ("close".equals(name)) {
      incoming.remove(t.sid);
      // A later file with the same name replaces the earlier one.
      files.put(t.name, t.received.toByteArray());
      StoredFiles screen = storedFiles;
      if (screen != null) {
        screen.onFileReceived(t.name);
      }
    }
    return true;
  }

  /** Accepts the offered file: its bytes will be kept. */
  static synchronized void accept(String sid)
  {
    Transfer t = (Transfer) incoming.get(sid);
    if (t != null) {
      // The buffer exists before the acceptance goes out, so data that follow at once are kept.
      t.received = new ByteArrayOutputStream();
      session().acceptFileOffer(t.offerId);
    }
  }

  /** Refuses the offered file (not-allowed). */
  static synchronized void refuse(String sid)
  {
    // Once the transfer is removed, later open, data or close stanzas for it are still
    // acknowledged but find nothing.
    Transfer t = (Transfer) incoming.remove(sid);
    if (t != null) {
      session().answerSaf(t.offerId, true);
    }
  }

  /** Asks saf for a stored file by in-band bytestream; its offer is accepted without asking. */
  static synchronized void requestStored(String name)
  {
    // The name is recorded before the request goes out, so the offer that answers it is already
    // expected.
    requested.addElement(name);
    session().requestStoredFile(name);
  }

  /** The bytes of the received file of this name, or null. */
  static synchronized byte[] receivedFile(String name)
  {
    return (byte[]) files.get(name);
  }
}
