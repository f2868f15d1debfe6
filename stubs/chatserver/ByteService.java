package chatserver;

import java.util.HashMap;
import java.util.Map;

/**
 * What the file services (FileStore at saf.&lt;domain&gt;, Avatars at avatar.&lt;domain&gt;) share:
 * requests they send to a client and the answers they wait for (by id), and pushing a file to a
 * client as the client reads one: a stream-initiation offer (si, file-transfer profile), then,
 * once accepted, an in-band bytestream (open with block-size 4096, one data block at a time as
 * each is acknowledged, Base64, then close).
 */
abstract class ByteService implements StanzaHandler
{
  static final String SI_NS = "http://jabber.org/protocol/si";
  static final String FILE_TRANSFER_NS = "http://jabber.org/protocol/si/profile/file-transfer";
  static final String IBB_NS = "http://jabber.org/protocol/ibb";
  static final String ADDRESS_NS = "http://jabber.org/protocol/address";
  static final String FEATURE_NS = "http://jabber.org/protocol/feature-neg";
  static final int BLOCK_SIZE = 4096;

  /** The answer (result or error) to a request the service sent. */
  interface Answer
  {
    void answered(Element reply);
  }

  protected final ChatServer server;
  /** The service's address, known once registered. */
  protected String service;
  private final Map<String, Answer> waiting = new HashMap<String, Answer>();
  private int count;

  ByteService(ChatServer server)
  {
    this.server = server;
  }

  /** Registers the service at name.&lt;domain&gt;. */
  void register(String name)
  {
    service = name + "." + server.domain();
    server.registerService(service, this);
  }

  /** A new id or stream id. */
  synchronized String nextId(String prefix)
  {
    return prefix + (++count);
  }

  /** Sends the iq request to the session and hands its answer to answer. */
  void ask(ClientSession session, Element iq, Answer answer)
  {
    String id = nextId(service.substring(0, service.indexOf('.')) + "_");
    iq.set("id", id).set("from", service).set("to", session.jid().toString());
    synchronized (waiting) {
      waiting.put(id, answer);
    }
    session.send(iq);
  }

  /**
   * An iq to the service: an answer to one of its requests is taken (answered), a request goes
   * to request with its payload (the first child) and that payload's name.
   */
  public void handle(ClientSession session, Element iq)
  {
    if (!"iq".equals(iq.name)) {
      return;
    }
    String type = iq.attr("type");
    if ("result".equals(type) || "error".equals(type)) {
      answered(iq);
      return;
    }
    Element payload = iq.firstChild();
    request(session, iq, type, payload, payload != null ? payload.name : "");
  }

  /** A request (get or set) to the service; name is the payload's name, "" without one. */
  abstract void request(ClientSession session, Element iq, String type, Element payload, String name);

  /** Takes an answer to one of the requests sent; false when the id is not one of them. */
  boolean answered(Element reply)
  {
    Answer answer;
    synchronized (waiting) {
      answer = waiting.remove(reply.attr("id"));
    }
    if (answer == null) {
      return false;
    }
    answer.answered(reply);
    return true;
  }

  static boolean isError(Element reply)
  {
    return "error".equals(reply.attr("type"));
  }

  /** An iq set carrying the payload. */
  static Element set(Element payload)
  {
    Element iq = new Element("iq");
    iq.set("type", "set");
    iq.add(payload);
    return iq;
  }

  /** The stream-initiation offer of a file, with the sender (ofrom) when known. */
  static Element offer(String sid, String name, int size, String sender, Element form)
  {
    Element si = new Element("si", SI_NS).set("id", sid).set("profile", FILE_TRANSFER_NS);
    if (sender != null) {
      si.add(new Element("addresses", ADDRESS_NS)).add(new Element("address")).set("type", "ofrom").set("jid", sender);
    }
    Element file = si.add(new Element("file", FILE_TRANSFER_NS)).set("name", name).set("size", String.valueOf(size));
    if (form != null) {
      file.add(form.copy());
    }
    Element x = si.add(new Element("feature", FEATURE_NS)).add(new Element("x", Stanzas.DATA_FORMS_NS)).set("type", "form");
    x.add(new Element("field")).set("var", "stream-method").set("type", "list-single")
        .add(new Element("option")).addText("value", IBB_NS);
    return set(si);
  }

  /**
   * Pushes the bytes to the session: the offer, then (accepted) the bytestream. done gets true
   * when every step was acknowledged, false when the offer or a step was refused.
   */
  void push(final ClientSession session, String name, final byte[] bytes, String sender, Element form,
      final Done done)
  {
    final String sid = nextId("push");
    ask(session, offer(sid, name, bytes.length, sender, form), new Answer()
    {
      public void answered(Element reply)
      {
        if (isError(reply)) {
          done.finished(false);
          return;
        }
        Element open = new Element("open", IBB_NS).set("sid", sid).set("block-size", String.valueOf(BLOCK_SIZE));
        ask(session, set(open), new Answer()
        {
          public void answered(Element reply)
          {
            sendBlock(session, sid, bytes, 0, done, reply);
          }
        });
      }
    });
  }

  /** What a push reports when it ends. */
  interface Done
  {
    void finished(boolean acknowledged);
  }

  private void sendBlock(final ClientSession session, final String sid, final byte[] bytes, final int seq, final Done done,
      Element last)
  {
    if (isError(last)) {
      done.finished(false);
      return;
    }
    int from = seq * BLOCK_SIZE;
    if (from >= bytes.length) {
      ask(session, set(new Element("close", IBB_NS).set("sid", sid)), new Answer()
      {
        public void answered(Element reply)
        {
          done.finished(!isError(reply));
        }
      });
      return;
    }
    int length = Math.min(BLOCK_SIZE, bytes.length - from);
    byte[] block = new byte[length];
    System.arraycopy(bytes, from, block, 0, length);
    Element data = new Element("data", IBB_NS).set("sid", sid).set("seq", String.valueOf(seq));
    data.text(java.util.Base64.getEncoder().encodeToString(block));
    ask(session, set(data), new Answer()
    {
      public void answered(Element reply)
      {
        sendBlock(session, sid, bytes, seq + 1, done, reply);
      }
    });
  }

  /** Decodes Base64 data, skipping whatever is not of the alphabet. */
  static byte[] decode(String text)
  {
    StringBuilder clean = new StringBuilder();
    if (text != null) {
      for (int i = 0; i < text.length(); i++) {
        char c = text.charAt(i);
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/') {
          clean.append(c);
        }
      }
    }
    if (clean.length() % 4 == 1) {
      clean.setLength(clean.length() - 1);
    }
    return java.util.Base64.getDecoder().decode(clean.toString());
  }

  /** The error reply to the request, with a readable text. */
  static Element error(Element iq, String condition, String text)
  {
    Element reply = Stanzas.error(iq, condition);
    if (text != null) {
      reply.child("error").add(new Element("text", Stanzas.STANZA_ERRORS_NS)).text(text);
    }
    return reply;
  }
}
