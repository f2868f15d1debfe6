package chatserver;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The avatar service at avatar.&lt;domain&gt;, written from what the client sends and reads:
 * <ul>
 * <li>discovery (disco#info get, NAvatDisc): an identity of category "store", type "avatar";</li>
 * <li>upload of the own picture: the offer (NFTStrmInit_&lt;sid&gt;), the open, the data blocks
 * and the close each get an empty result; on the close the bytes are the sender's avatar (kept
 * as they are, with their md5 in lower-case hex);</li>
 * <li>a request for a user's avatar (namespace NS, get, &lt;avatar jid&gt;, NAvatReq) or a
 * check by md5 (&lt;avatar jid md5&gt;, NAvatChckU): when the user has one (that differs from
 * the md5 given), a result with &lt;avatar jid md5 sid&gt;, then the picture pushed to the
 * requester as an offer and an in-band bytestream with that sid; otherwise a result with
 * &lt;avatar jid&gt; only;</li>
 * <li>removal (set, empty &lt;avatar/&gt;, NAvatR): the sender's avatar is gone.</li>
 * </ul>
 */
final class Avatars extends ByteService
{
  static final String NS = "nimbuzz:avatar";

  /** Avatars (bytes) and their md5, by lower-case bare address. */
  private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
  private final Map<String, String> md5s = new HashMap<String, String>();
  /** Uploads under way, by the uploader's full address and sid. */
  private final Map<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

  Avatars(ChatServer server)
  {
    super(server);
  }

  void request(ClientSession session, Element iq, String type, Element payload, String name)
  {
    String owner = session.jid().bareString().toLowerCase();
    if (name.equals("query") && "get".equals(type)) {
      Element reply = Stanzas.result(iq);
      reply.add(new Element("query", Stanzas.DISCO_INFO_NS)).add(new Element("identity")).set("category", "store")
          .set("type", "avatar");
      session.send(reply);
    } else if (name.equals("si") || name.equals("open") || name.equals("data") || name.equals("close")) {
      String key = session.jid() + " " + (name.equals("si") ? payload.attr("id") : payload.attr("sid"));
      synchronized (uploads) {
        if (name.equals("si")) {
          uploads.put(key, new ByteArrayOutputStream());
        }
        ByteArrayOutputStream upload = uploads.get(key);
        if (upload == null) {
          session.send(error(iq, "item-not-found", "No such upload."));
          return;
        }
        if (name.equals("data")) {
          byte[] block = decode(payload.text());
          upload.write(block, 0, block.length);
        } else if (name.equals("close")) {
          uploads.remove(key);
          synchronized (pictures) {
            pictures.put(owner, upload.toByteArray());
            md5s.put(owner, md5(upload.toByteArray()));
          }
        }
      }
      session.send(Stanzas.result(iq));
    } else if (name.equals("avatar") && "set".equals(type)) {
      synchronized (pictures) {
        pictures.remove(owner);
        md5s.remove(owner);
      }
      session.send(Stanzas.result(iq));
    } else if (name.equals("avatar")) {
      request(session, iq, payload);
    } else {
      session.send(Stanzas.error(iq, "service-unavailable"));
    }
  }

  private void request(ClientSession session, Element iq, Element request)
  {
    String jid = request.attr("jid");
    Jid user = jid != null ? Jid.parse(jid) : null;
    if (user == null) {
      session.send(error(iq, "bad-request", "No user given."));
      return;
    }
    String key = user.bareString().toLowerCase();
    byte[] picture;
    String md5;
    synchronized (pictures) {
      picture = pictures.get(key);
      md5 = md5s.get(key);
    }
    Element reply = Stanzas.result(iq);
    Element avatar = reply.add(new Element("avatar", NS)).set("jid", user.bareString());
    if (picture == null || md5.equals(request.attr("md5"))) {
      session.send(reply);
      return;
    }
    String sid = nextId("avatar");
    avatar.set("md5", md5).set("sid", sid);
    session.send(reply);
    pushAs(session, sid, picture);
  }

  /** Pushes the picture with the stream id the result named. */
  private void pushAs(final ClientSession session, final String sid, final byte[] picture)
  {
    Element offer = offer(sid, "avatar.png", picture.length, null, null);
    ask(session, offer, new Answer()
    {
      public void answered(Element reply)
      {
        if (!isError(reply)) {
          stream(session, sid, picture, -1);
        }
      }
    });
  }

  /** The open (seq -1), the data blocks, then the close, each after the last was acknowledged. */
  private void stream(final ClientSession session, final String sid, final byte[] picture, final int seq)
  {
    Element payload;
    if (seq < 0) {
      payload = new Element("open", IBB_NS).set("sid", sid).set("block-size", String.valueOf(BLOCK_SIZE));
    } else if (seq * BLOCK_SIZE < picture.length) {
      int length = Math.min(BLOCK_SIZE, picture.length - seq * BLOCK_SIZE);
      byte[] block = new byte[length];
      System.arraycopy(picture, seq * BLOCK_SIZE, block, 0, length);
      payload = new Element("data", IBB_NS).set("sid", sid).set("seq", String.valueOf(seq));
      payload.text(java.util.Base64.getEncoder().encodeToString(block));
    } else {
      payload = new Element("close", IBB_NS).set("sid", sid);
    }
    final boolean last = payload.name.equals("close");
    ask(session, set(payload), new Answer()
    {
      public void answered(Element reply)
      {
        if (!last && !isError(reply)) {
          stream(session, sid, picture, seq + 1);
        }
      }
    });
  }

  static String md5(byte[] bytes)
  {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user's avatar (bare address), or null. */
  byte[] pictureOf(String bare)
  {
    synchronized (pictures) {
      return pictures.get(bare.toLowerCase());
    }
  }
}
