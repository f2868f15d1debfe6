package chatserver;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The file service at saf.&lt;domain&gt;, written from what the client sends and reads:
 * <ul>
 * <li>a file to contacts: the sender's stream-initiation offer (id NFTStrmInit_&lt;sid&gt;, the
 * recipients in &lt;addresses&gt;) goes on to each recipient online as an offer from the service
 * (with the sender as an "ofrom" address); when every one has answered, the sender gets a
 * result, or, when all refused, a not-allowed error with a text. The sender's open, data blocks
 * and close (NFTInitIBB_, NFTPcktDat_, NFTCloseIBB_) go on to the recipients who accepted and
 * are answered once these acknowledged them. The bytes are kept: on the close the file is stored
 * for every recipient who did not refuse it, and those who took it are told with a message
 * carrying the &lt;file&gt; (name, size, desc, the sender's form: which the client lists as an
 * incoming file). A voice
 * message (the form's tags "voicemessage") is not offered: it is stored, and its message (with
 * duration and time stamp) tells the recipients;</li>
 * <li>the stored files (namespace NS): the list (NFTStrFL, filtered by &lt;type name&gt;: a tag,
 * "file" for files without tags, "all"), one file's details (NFTGFL), a file pushed to the
 * requester as an offer and a bytestream (NFTGIBBF), delete (NFTDelF) and forward to other users
 * (NFTFwd, namespace FORWARD_NS or NS; the forwarder is the sender of the copies).</li>
 * </ul>
 * Unknown files or users get item-not-found with a text.
 */
final class FileStore extends ByteService
{
  static final String NS = "nimbuzz:filestore";
  static final String FORWARD_NS = "messenger:filestore";

  /** A file as kept for one recipient. */
  static final class StoredFile
  {
    String name;
    String sender;
    String desc;
    String tags;
    String duration;
    String timestamp;
    byte[] bytes;

    StoredFile copy()
    {
      StoredFile f = new StoredFile();
      f.name = name;
      f.sender = sender;
      f.desc = desc;
      f.tags = tags;
      f.duration = duration;
      f.timestamp = timestamp;
      f.bytes = bytes;
      return f;
    }
  }

  /** A file on its way from a sender to recipients. */
  private static final class Relay
  {
    ClientSession sender;
    StoredFile file;
    final List<String> recipients = new ArrayList<String>();
    final List<ClientSession> receivers = new ArrayList<ClientSession>();
    /** Recipients who refused the offer: the file is not kept for them. */
    final List<String> refusedBy = new ArrayList<String>();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int unanswered;
    int refused;
  }

  /** Files kept per recipient (lower-case bare address), oldest first. */
  private final Map<String, List<StoredFile>> stored = new HashMap<String, List<StoredFile>>();
  private final Map<String, Relay> relays = new HashMap<String, Relay>();

  FileStore(ChatServer server)
  {
    super(server);
  }

  void request(ClientSession session, Element iq, String type, Element payload, String name)
  {
    if (name.equals("si")) {
      offer(session, iq, payload);
    } else if (name.equals("open") || name.equals("data") || name.equals("close")) {
      step(session, iq, payload);
    } else if (name.equals("list")) {
      list(session, iq, payload.child("type") != null ? payload.child("type").attr("name") : null);
    } else if (name.equals("get") || name.equals("getfile") || name.equals("delete")) {
      one(session, iq, name, payload.attr("name"));
    } else if (name.equals("forward")) {
      forward(session, iq, payload);
    } else {
      session.send(Stanzas.error(iq, "service-unavailable"));
    }
  }

  // ---- relay ----

  private void offer(final ClientSession session, final Element iq, Element si)
  {
    Element file = si.child("file");
    String sid = si.attr("id");
    if (file == null || sid == null || file.attr("name") == null) {
      session.send(error(iq, "bad-request", "The offer names no file."));
      return;
    }
    final Relay relay = new Relay();
    relay.sender = session;
    relay.file = new StoredFile();
    relay.file.name = file.attr("name");
    relay.file.sender = session.jid().bareString();
    relay.file.desc = file.childText("desc");
    Element form = file.child("x");
    if (form != null) {
      for (Element field : form.children()) {
        String value = field.childText("value");
        if ("tags".equals(field.attr("var"))) {
          relay.file.tags = value;
        } else if ("duration".equals(field.attr("var"))) {
          relay.file.duration = value;
        }
      }
    }
    Element addresses = si.child("addresses");
    if (addresses != null) {
      for (Element address : addresses.children()) {
        Jid to = Jid.parse(String.valueOf(address.attr("jid")));
        if ("to".equals(address.attr("type")) && to != null && to.local != null && to.domain.equals(server.domain())
            && server.users().get(to.local) != null) {
          relay.recipients.add(to.bareString().toLowerCase());
        }
      }
    }
    if (relay.recipients.isEmpty()) {
      session.send(error(iq, "item-not-found", "No such user."));
      return;
    }
    synchronized (relays) {
      relays.put(sid, relay);
    }
    List<ClientSession> offered = new ArrayList<ClientSession>();
    if (!"voicemessage".equalsIgnoreCase(relay.file.tags)) {
      for (String recipient : relay.recipients) {
        List<ClientSession> online = server.router().available(recipient);
        if (!online.isEmpty()) {
          offered.add(online.get(0));
        }
      }
    }
    relay.unanswered = offered.size();
    if (offered.isEmpty()) {
      session.send(Stanzas.result(iq));
      return;
    }
    int size = 0;
    try {
      size = Integer.parseInt(file.attr("size"));
    } catch (NumberFormatException e) {
      size = 0;
    }
    for (final ClientSession receiver : offered) {
      ask(receiver, offer(sid, relay.file.name, size, relay.file.sender, null), new Answer()
      {
        public void answered(Element reply)
        {
          boolean last;
          synchronized (relay) {
            if (isError(reply)) {
              relay.refused++;
              relay.refusedBy.add(receiver.jid().bareString().toLowerCase());
            } else {
              relay.receivers.add(receiver);
            }
            last = --relay.unanswered == 0;
          }
          if (last) {
            if (relay.receivers.isEmpty() && relay.refused == relay.recipients.size()) {
              session.send(error(iq, "not-allowed", "The file was refused."));
            } else {
              session.send(Stanzas.result(iq));
            }
          }
        }
      });
    }
  }

  private void step(final ClientSession session, final Element iq, Element payload)
  {
    final String sid = payload.attr("sid");
    final Relay relay;
    synchronized (relays) {
      relay = relays.get(sid);
    }
    if (relay == null || relay.sender != session) {
      session.send(error(iq, "item-not-found", "No such transfer."));
      return;
    }
    if (payload.name.equals("data")) {
      byte[] block = decode(payload.text());
      relay.bytes.write(block, 0, block.length);
    }
    final boolean close = payload.name.equals("close");
    if (close) {
      synchronized (relays) {
        relays.remove(sid);
      }
      relay.file.bytes = relay.bytes.toByteArray();
      relay.file.timestamp = now();
      for (String recipient : relay.recipients) {
        if (!relay.refusedBy.contains(recipient)) {
          keep(recipient, relay.file.copy());
        }
      }
    }
    final List<ClientSession> receivers = new ArrayList<ClientSession>(relay.receivers);
    final int[] left = { receivers.size() };
    Runnable done = new Runnable()
    {
      public void run()
      {
        session.send(Stanzas.result(iq));
        if (close) {
          tell(relay.file, session.jid().toString(), relay.recipients, receivers);
        }
      }
    };
    if (receivers.isEmpty()) {
      done.run();
      return;
    }
    for (ClientSession receiver : receivers) {
      Element copy = payload.copy();
      ask(receiver, set(copy), new Answer()
      {
        public void answered(Element reply)
        {
          boolean last;
          synchronized (left) {
            last = --left[0] == 0;
          }
          if (last) {
            done.run();
          }
        }
      });
    }
  }

  /**
   * Tells the recipients online of a stored file with a message; a file (not a voice message)
   * only those who accepted it.
   */
  private void tell(StoredFile file, String from, List<String> recipients, List<ClientSession> receivers)
  {
    boolean voice = "voicemessage".equalsIgnoreCase(file.tags);
    for (String recipient : recipients) {
      for (ClientSession s : server.router().available(recipient)) {
        if (voice || receivers.contains(s)) {
          Element message = new Element("message").set("from", from).set("to", s.jid().toString());
          message.add(describe(file, false));
          s.send(message);
        }
      }
    }
  }

  /** The &lt;file&gt; of a stored file: in the file-transfer namespace, or (listed) as a list entry. */
  private static Element describe(StoredFile file, boolean listed)
  {
    Element e = new Element("file", listed ? null : FILE_TRANSFER_NS);
    e.set("name", file.name).set("size", String.valueOf(file.bytes != null ? file.bytes.length : 0));
    if (file.desc != null) {
      e.addText("desc", file.desc);
    }
    if (listed && file.sender != null) {
      e.addText("sender", file.sender);
    }
    if (file.tags != null) {
      Element x = e.add(new Element("x", Stanzas.DATA_FORMS_NS)).set("type", "result");
      x.add(new Element("field")).set("var", "tags").addText("value", file.tags);
      if (file.duration != null) {
        x.add(new Element("field")).set("var", "duration").addText("value", file.duration);
      }
      x.add(new Element("field")).set("var", "timestamp").addText("value", file.timestamp);
    }
    return e;
  }

  private static String now()
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private void keep(String recipient, StoredFile file)
  {
    synchronized (stored) {
      List<StoredFile> list = stored.get(recipient.toLowerCase());
      if (list == null) {
        list = new ArrayList<StoredFile>();
        stored.put(recipient.toLowerCase(), list);
      }
      list.add(file);
    }
  }

  // ---- stored files ----

  private StoredFile find(String owner, String name)
  {
    synchronized (stored) {
      List<StoredFile> list = stored.get(owner.toLowerCase());
      if (list != null) {
        for (StoredFile f : list) {
          if (f.name.equals(name)) {
            return f;
          }
        }
      }
    }
    return null;
  }

  private void list(ClientSession session, Element iq, String type)
  {
    Element reply = Stanzas.result(iq);
    Element list = reply.add(new Element("list", NS));
    for (StoredFile f : filesOf(session.jid().bareString())) {
      String kind = f.tags != null ? f.tags : "file";
      if (type == null || type.equals("all") || type.equalsIgnoreCase(kind)) {
        list.add(describe(f, true));
      }
    }
    session.send(reply);
  }

  private void one(final ClientSession session, Element iq, String request, String name)
  {
    String owner = session.jid().bareString();
    StoredFile file = name != null ? find(owner, name) : null;
    if (file == null) {
      session.send(error(iq, "item-not-found", "No such file."));
      return;
    }
    Element reply = Stanzas.result(iq);
    if (request.equals("get")) {
      reply.add(new Element("get", NS)).set("name", name).add(describe(file, true));
    } else if (request.equals("delete")) {
      synchronized (stored) {
        stored.get(owner.toLowerCase()).remove(file);
      }
    }
    session.send(reply);
    if (request.equals("getfile")) {
      push(session, file.name, file.bytes, file.sender, null, new Done()
      {
        public void finished(boolean acknowledged)
        {
        }
      });
    }
  }

  private void forward(ClientSession session, Element iq, Element forward)
  {
    String name = forward.attr("name");
    StoredFile file = name != null ? find(session.jid().bareString(), name) : null;
    if (file == null) {
      session.send(error(iq, "item-not-found", "No such file."));
      return;
    }
    List<String> recipients = new ArrayList<String>();
    for (Element to : forward.children()) {
      Jid jid = Jid.parse(String.valueOf(to.text()).trim());
      if (to.name.equals("to") && jid != null && jid.local != null && server.users().get(jid.local) != null) {
        recipients.add(jid.bareString().toLowerCase());
      }
    }
    if (recipients.isEmpty()) {
      session.send(error(iq, "item-not-found", "No such user."));
      return;
    }
    StoredFile copy = file.copy();
    copy.sender = session.jid().bareString();
    for (String recipient : recipients) {
      keep(recipient, copy.copy());
    }
    session.send(Stanzas.result(iq));
    List<ClientSession> everyone = new ArrayList<ClientSession>();
    for (String recipient : recipients) {
      everyone.addAll(server.router().available(recipient));
    }
    tell(copy, session.jid().toString(), recipients, everyone);
  }

  /** The files kept for the user (bare address), oldest first. */
  List<StoredFile> filesOf(String bare)
  {
    synchronized (stored) {
      List<StoredFile> list = stored.get(bare.toLowerCase());
      return list != null ? new ArrayList<StoredFile>(list) : new ArrayList<StoredFile>();
    }
  }
}
