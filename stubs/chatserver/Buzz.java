package chatserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The buzz service at buzz.&lt;domain&gt;, written from what the client sends and reads:
 * <ul>
 * <li>a buzz (set, namespace NS): &lt;buzz type="chat|message|call"&gt; with the &lt;recipient&gt;
 * (bare address) and the &lt;message&gt; text. It is stored for the recipient as unread and, when
 * the recipient is online, also delivered at once as a headline message
 * (&lt;buzz xmlns=NS type=".."/&gt;, the buzz id as &lt;subject&gt;, the text as &lt;body&gt;).
 * The sender gets an empty result, or an error whose type and condition tell why the contact
 * cannot be buzzed;</li>
 * <li>the unread buzzes (get, namespace UNREAD_NS): one &lt;item from=".."&gt; per unread buzz,
 * oldest first, each with &lt;x stamp id type/&gt; and &lt;body&gt;;</li>
 * <li>a read mark (set, namespace STATUS_NS): &lt;buzz id=".." status="read"/&gt;; the buzz is no
 * longer unread, and the user's other sessions are told with a message carrying the same
 * element.</li>
 * </ul>
 */
final class Buzz
{
  static final String NS = "http://nimbuzz.com/protocol/buzz";
  static final String UNREAD_NS = NS + "-unread-retrieval";
  static final String STATUS_NS = NS + "-status";
  /** Unread buzzes one sender may leave with one recipient before it must wait. */
  static final int MAX_UNREAD_PER_SENDER = 3;

  private static final String[] KINDS = { "chat", "message", "call" };

  /** One buzz as stored for its recipient. */
  static final class Item
  {
    final String id;
    final String from;
    final String to;
    final String type;
    final String body;
    final String stamp;
    boolean read;

    Item(String id, String from, String to, String type, String body, String stamp)
    {
      this.id = id;
      this.from = from;
      this.to = to;
      this.type = type;
      this.body = body;
      this.stamp = stamp;
    }
  }

  private final ChatServer server;
  /** buzz.&lt;domain&gt;, known once the server has its domain (see register). */
  private String service;
  private final List<Item> items = new ArrayList<Item>();
  private int count;

  Buzz(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    service = "buzz." + server.domain();
    server.registerIq(service, NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return buzz(session, iq);
      }
    });
    server.registerIq(service, UNREAD_NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return unread(session, iq);
      }
    });
    server.registerIq(service, STATUS_NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return markRead(session, iq);
      }
    });
  }

  private boolean buzz(ClientSession session, Element iq)
  {
    if (!"set".equals(iq.attr("type"))) {
      return false;
    }
    Element request = iq.firstChild();
    String type = request.attr("type");
    String recipient = request.childText("recipient");
    Jid to = recipient != null ? Jid.parse(recipient.trim()) : null;
    String sender = session.jid().bareString();
    if (type == null || !known(type)) {
      session.send(error(iq, "modify", "bad-request", "400", "The buzz kind must be chat, message or call."));
      return true;
    }
    if (to == null || to.local == null) {
      session.send(error(iq, "modify", "jid-malformed", "400", "The recipient is not an address."));
      return true;
    }
    Account target = to.domain.equals(server.domain()) ? server.users().get(to.local) : null;
    if (target == null) {
      // nobody to buzz at that address
      session.send(error(iq, "cancel", "service-unavailable", "503", null));
      return true;
    }
    if (session.account().item(to.bareString()) == null) {
      // the recipient is not one of the sender's contacts
      session.send(error(iq, "cancel", "not-acceptable", "406", null));
      return true;
    }
    if (target.item(sender) == null) {
      // the sender is not one of the recipient's contacts: the recipient takes no buzz from them
      session.send(error(iq, "cancel", "registration-required", "407", null));
      return true;
    }
    Item item;
    synchronized (this) {
      int waiting = 0;
      for (Item i : items) {
        if (!i.read && i.to.equals(to.bareString()) && i.from.equals(sender)) {
          waiting++;
        }
      }
      if (waiting >= MAX_UNREAD_PER_SENDER) {
        item = null;
      } else {
        String body = request.childText("message");
        item = new Item("b" + (++count), sender, to.bareString(), type, body == null ? "" : body, stamp());
        items.add(item);
      }
    }
    if (item == null) {
      session.send(error(iq, "wait", "resource-constraint", "500", null));
      return true;
    }
    session.send(Stanzas.result(iq));
    Element live = new Element("message").set("type", "headline").set("from", item.from).set("to", item.to);
    live.add(new Element("buzz", NS)).set("type", item.type);
    live.addText("subject", item.id);
    live.addText("body", item.body);
    for (ClientSession s : server.router().available(item.to)) {
      s.send(live.copy().set("to", s.jid().toString()));
    }
    return true;
  }

  private boolean unread(ClientSession session, Element iq)
  {
    if (!"get".equals(iq.attr("type"))) {
      return false;
    }
    Element result = Stanzas.result(iq);
    Element list = result.add(new Element("buzz", UNREAD_NS));
    String user = session.jid().bareString();
    synchronized (this) {
      for (Item i : items) {
        if (!i.read && i.to.equals(user)) {
          Element entry = list.add(new Element("item")).set("from", i.from);
          entry.add(new Element("x")).set("stamp", i.stamp).set("id", i.id).set("type", i.type);
          entry.addText("body", i.body);
        }
      }
    }
    session.send(result);
    return true;
  }

  private boolean markRead(ClientSession session, Element iq)
  {
    if (!"set".equals(iq.attr("type"))) {
      return false;
    }
    String id = iq.firstChild().attr("id");
    String user = session.jid().bareString();
    boolean found = false;
    synchronized (this) {
      for (Item i : items) {
        if (i.id.equals(id) && i.to.equals(user)) {
          i.read = true;
          found = true;
        }
      }
    }
    if (!found) {
      session.send(error(iq, "cancel", "item-not-found", "404", null));
      return true;
    }
    session.send(Stanzas.result(iq));
    for (ClientSession s : server.router().available(user)) {
      if (s != session) {
        Element notice = new Element("message").set("from", service).set("to", s.jid().toString());
        notice.add(new Element("buzz", STATUS_NS)).set("id", id);
        s.send(notice);
      }
    }
    return true;
  }

  /** The buzzes stored for this user, oldest first: {id, sender, type, text, "read" or "unread"}. */
  synchronized List<String[]> itemsFor(String bare)
  {
    List<String[]> result = new ArrayList<String[]>();
    for (Item i : items) {
      if (i.to.equalsIgnoreCase(bare)) {
        result.add(new String[] { i.id, i.from, i.type, i.body, i.read ? "read" : "unread" });
      }
    }
    return result;
  }

  private static boolean known(String type)
  {
    for (String k : KINDS) {
      if (k.equals(type)) {
        return true;
      }
    }
    return false;
  }

  /** An iq error with an explicit type (the client tells the cases apart by type and condition). */
  private static Element error(Element iq, String type, String condition, String code, String text)
  {
    Element reply = new Element("iq").set("type", "error").set("id", iq.attr("id"));
    reply.set("from", iq.attr("to")).set("to", iq.attr("from"));
    Element error = reply.add(new Element("error")).set("type", type).set("code", code);
    error.add(new Element(condition, Stanzas.STANZA_ERRORS_NS));
    if (text != null) {
      error.add(new Element("text", Stanzas.STANZA_ERRORS_NS)).text(text);
    }
    return reply;
  }

  private static String stamp()
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }
}
