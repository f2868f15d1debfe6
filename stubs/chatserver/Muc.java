/*
 * A demotion from owner or admin leaves the occupant a moderator in this stub, and a kick or ban
 * carries no status 110 for the occupant's own copy. XEP-0045 sets the role to participant on such
 * a demotion and marks the self-presence with 110.
 */
package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The multi-user chat service at conference.&lt;domain&gt;, written from what the client sends and
 * reads: rooms (created locked by their first occupant, who becomes the owner, and opened by the
 * owner's configuration: the instant room, a submitted form, or destroyed by a cancel), their
 * occupants (nick, role, the session), the affiliations (owner, admin, member, outcast), the
 * password, the most users, the public and persistent flags; groupchat messages to every
 * occupant, invites through the room, the owner's and moderators' lists and commands (kick 307,
 * ban 301, unban, grant moderator) and the room search (jabber:iq:search with RSM index/max).
 * <p>
 * Presences go out as the client needs them: the joining user's own presence first, then the
 * others', no status code except 201 (created), 307 (kicked) and 301 (banned), each the only
 * one. A refused join is answered with an error presence that echoes the id and the muc x
 * (with the password sent) and has the condition as the first child of its error.
 */
final class Muc implements StanzaHandler
{
  static final String MUC_NS = "http://jabber.org/protocol/muc";
  static final String USER_NS = MUC_NS + "#user";
  static final String OWNER_NS = MUC_NS + "#owner";
  static final String ADMIN_NS = MUC_NS + "#admin";
  static final String SEARCH_NS = "jabber:iq:search";
  static final String RSM_NS = "http://jabber.org/protocol/rsm";
  static final String CONFIG_NS = MUC_NS + "#roomconfig";

  /** One user in a room. */
  static final class Occupant
  {
    final String nick;
    final ClientSession session;
    String role;

    Occupant(String nick, ClientSession session, String role)
    {
      this.nick = nick;
      this.session = session;
      this.role = role;
    }
  }

  /** One room. */
  static final class Room
  {
    final String name;
    boolean locked = true;
    int maxUsers = 25;
    boolean isPublic = true;
    boolean persistent;
    boolean membersOnly;
    String whois = "anyone";
    String secret;
    /** By nick, in order of arrival. */
    final Map<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
    /** By bare address. */
    final Map<String, String> affiliations = new HashMap<String, String>();
    /** Bare addresses invited (they may enter without the password). */
    final Set<String> invited = new HashSet<String>();

    Room(String name)
    {
      this.name = name;
    }

    String affiliation(String bare)
    {
      String a = affiliations.get(bare);
      return a != null ? a : "none";
    }

    Occupant bySession(ClientSession session)
    {
      for (Occupant o : occupants.values()) {
        if (o.session == session) {
          return o;
        }
      }
      return null;
    }
  }

  private final ChatServer server;
  private String service;
  private final Map<String, Room> rooms = new TreeMap<String, Room>();

  Muc(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    service = "conference." + server.domain();
    server.registerService(service, this);
    server.registerIq(service, SEARCH_NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return search(session, iq);
      }
    });
  }

  public synchronized void handle(ClientSession session, Element stanza)
  {
    Jid to = Jid.parse(stanza.attr("to"));
    if (to == null || to.local == null) {
      if (!Stanzas.isReply(stanza) && !stanza.name.equals("presence")) {
        session.send(Stanzas.error(stanza, "service-unavailable"));
      }
      return;
    }
    if (stanza.name.equals("presence")) {
      presence(session, stanza, to);
    } else if (stanza.name.equals("message")) {
      message(session, stanza, to);
    } else if (stanza.name.equals("iq") && !Stanzas.isReply(stanza)) {
      iq(session, stanza, to);
    }
  }

  // ---- presence: join, leave ----

  private void presence(ClientSession session, Element p, Jid to)
  {
    String type = p.attr("type");
    Room room = rooms.get(to.local);
    if ("unavailable".equals(type)) {
      Occupant o = room != null ? room.bySession(session) : null;
      if (o != null) {
        leave(room, o, null, null);
      }
      return;
    }
    if (type != null || to.resource == null) {
      return;
    }
    if (room != null && room.bySession(session) != null) {
      // already in: a presence change only
      return;
    }
    String bare = session.jid().bareString();
    Element x = p.child("x", MUC_NS);
    String password = x != null ? x.childText("password") : null;
    boolean created = false;
    if (room == null) {
      room = new Room(to.local);
      room.affiliations.put(bare, "owner");
      rooms.put(room.name, room);
      created = true;
    } else {
      String condition = refusal(room, bare, to.resource, password);
      if (condition != null) {
        session.send(joinError(p, session, condition, x));
        return;
      }
    }
    String affiliation = room.affiliation(bare);
    String role = affiliation.equals("owner") || affiliation.equals("admin") ? "moderator" : "participant";
    Occupant joined = new Occupant(to.resource, session, role);
    // the own presence first, then the others', then the newcomer to the others
    session.send(occupantPresence(room, joined, null, session, created ? "201" : null));
    for (Occupant o : room.occupants.values()) {
      session.send(occupantPresence(room, o, null, session, null));
    }
    for (Occupant o : room.occupants.values()) {
      o.session.send(occupantPresence(room, joined, null, o.session, null));
    }
    room.occupants.put(joined.nick, joined);
  }

  /** Why the user may not enter the room, as a stanza error condition, or null. */
  private static String refusal(Room room, String bare, String nick, String password)
  {
    String affiliation = room.affiliation(bare);
    if (affiliation.equals("outcast")) {
      return "forbidden";
    }
    if (room.membersOnly && affiliation.equals("none")) {
      return "registration-required";
    }
    if (room.locked && !affiliation.equals("owner")) {
      return "item-not-found";
    }
    boolean privileged = affiliation.equals("owner") || affiliation.equals("admin");
    if (room.secret != null && room.secret.length() > 0 && !privileged && !room.invited.contains(bare)
        && !room.secret.equals(password)) {
      return "not-authorized";
    }
    if (room.occupants.size() >= room.maxUsers && !privileged) {
      return "service-unavailable";
    }
    Occupant same = room.occupants.get(nick);
    if (same != null && !same.session.jid().bareString().equals(bare)) {
      return "conflict";
    }
    return null;
  }

  private Element joinError(Element p, ClientSession session, String condition, Element x)
  {
    Element reply = new Element("presence");
    reply.set("type", "error");
    reply.set("id", p.attr("id"));
    reply.set("from", p.attr("to"));
    reply.set("to", session.jid().toString());
    reply.add(x != null ? x.copy() : new Element("x", MUC_NS));
    reply.add(Stanzas.error(p, condition).child("error"));
    return reply;
  }

  /**
   * The presence of an occupant for one receiver: unavailable when gone is not null (then with
   * the role none), with the status code when given.
   */
  private Element occupantPresence(Room room, Occupant o, String gone, ClientSession to, String status)
  {
    Element p = new Element("presence");
    if (gone != null) {
      p.set("type", "unavailable");
    }
    p.set("from", room.name + "@" + service + "/" + o.nick);
    p.set("to", to.jid().toString());
    Element x = p.add(new Element("x", USER_NS));
    Element item = x.add(new Element("item"));
    item.set("affiliation", room.affiliation(o.session.jid().bareString()));
    item.set("role", gone != null ? "none" : o.role);
    // The real address goes to every receiver whatever whois is set to. XEP-0045 shows it in a
    // semi-anonymous room only to moderators.
    item.set("jid", o.session.jid().toString());
    if (gone != null && gone.length() > 0) {
      item.addText("reason", gone);
    }
    if (status != null) {
      x.add(new Element("status")).set("code", status);
    }
    return p;
  }

  /** The occupant leaves (or is removed with status 307/301): everyone, the occupant included, is told. */
  private void leave(Room room, Occupant o, String reason, String status)
  {
    for (Occupant other : new ArrayList<Occupant>(room.occupants.values())) {
      other.session.send(occupantPresence(room, o, reason == null ? "" : reason, other.session, status));
    }
    room.occupants.remove(o.nick);
    if (room.occupants.isEmpty() && (!room.persistent || room.locked)) {
      rooms.remove(room.name);
    }
  }

  /** The session has ended: it leaves every room it was in. */
  synchronized void sessionGone(ClientSession session)
  {
    for (Room room : new ArrayList<Room>(rooms.values())) {
      Occupant o = room.bySession(session);
      if (o != null) {
        leave(room, o, null, null);
      }
    }
  }

  // ---- messages: groupchat, invites ----

  private void message(ClientSession session, Element m, Jid to)
  {
    Room room = rooms.get(to.local);
    Occupant sender = room != null ? room.bySession(session) : null;
    if ("error".equals(m.attr("type"))) {
      return;
    }
    if (sender == null) {
      Element reply = Stanzas.error(m, "not-acceptable");
      reply.addText("body", "You are not in the room " + to.local + ".");
      session.send(reply);
      return;
    }
    Element x = m.child("x", USER_NS);
    if (x != null && x.child("invite") != null) {
      for (Element invite : x.children()) {
        if (invite.name.equals("invite") && invite.attr("to") != null) {
          invite(room, session, Jid.parse(invite.attr("to")));
        }
      }
      return;
    }
    String body = m.childText("body");
    // A message of any other type is dropped here, including a private chat to room/nick and a
    // subject change without a body. XEP-0045 routes a private message to the occupant with that
    // nick and reflects subject changes.
    if (!"groupchat".equals(m.attr("type")) || body == null) {
      return;
    }
    for (Occupant o : room.occupants.values()) {
      Element out = new Element("message");
      out.set("type", "groupchat");
      out.set("from", room.name + "@" + service + "/" + sender.nick);
      out.set("to", o.session.jid().toString());
      out.addText("body", body);
      o.session.send(out);
    }
  }

  private void invite(Room room, ClientSession from, Jid invitee)
  {
    if (invitee == null || invitee.local == null) {
      return;
    }
    String bare = invitee.bareString();
    room.invited.add(bare);
    if (room.membersOnly && room.affiliation(bare).equals("none")) {
      room.affiliations.put(bare, "member");
    }
    // Only the inviter's address goes into the invite this stub sends on. Any reason given with
    // the invite is not passed on, unlike XEP-0045, where the room's message carries the reason.
    for (ClientSession s : server.router().available(bare)) {
      Element m = new Element("message");
      m.set("from", room.name + "@" + service);
      m.set("to", s.jid().toString());
      Element x = m.add(new Element("x", USER_NS));
      x.add(new Element("invite")).set("from", from.jid().toString());
      if (room.secret != null && room.secret.length() > 0) {
        x.addText("password", room.secret);
      }
      s.send(m);
    }
  }

  // ---- iq: occupants, configuration, moderation ----

  private void iq(ClientSession session, Element iq, Jid to)
  {
    Room room = rooms.get(to.local);
    Element query = iq.firstChild();
    String ns = query != null ? query.ns() : null;
    String type = iq.attr("type");
    String bare = session.jid().bareString();
    if (Stanzas.DISCO_ITEMS_NS.equals(ns) && "get".equals(type)) {
      // the occupants; a room that does not exist (or is locked) has none
      Element result = Stanzas.result(iq);
      Element items = result.add(new Element("query", Stanzas.DISCO_ITEMS_NS));
      if (room != null && !room.locked) {
        for (Occupant o : room.occupants.values()) {
          items.add(new Element("item")).set("jid", room.name + "@" + service + "/" + o.nick).set("name", o.nick);
        }
      }
      session.send(result);
      return;
    }
    if (room == null) {
      session.send(errorWithText(iq, "item-not-found", "There is no room " + to.local + "."));
      return;
    }
    String affiliation = room.affiliation(bare);
    Occupant self = room.bySession(session);
    if (OWNER_NS.equals(ns)) {
      if (!affiliation.equals("owner")) {
        session.send(errorWithText(iq, "forbidden", "Only the owner may configure the room."));
        return;
      }
      if ("get".equals(type)) {
        session.send(configForm(iq, room));
        return;
      }
      Element x = query.child("x", Stanzas.DATA_FORMS_NS);
      if (x != null && "cancel".equals(x.attr("type"))) {
        if (room.locked) {
          rooms.remove(room.name);
          for (Occupant o : room.occupants.values()) {
            Element gone = new Element("presence").set("type", "unavailable");
            gone.set("from", room.name + "@" + service + "/" + o.nick).set("to", o.session.jid().toString());
            Element ux = gone.add(new Element("x", USER_NS));
            ux.add(new Element("item")).set("affiliation", "none").set("role", "none");
            ux.add(new Element("destroy"));
            o.session.send(gone);
          }
        }
        session.send(Stanzas.result(iq));
        return;
      }
      if (x != null) {
        configure(room, x);
      }
      room.locked = false;
      session.send(Stanzas.result(iq));
      return;
    }
    if (ADMIN_NS.equals(ns)) {
      boolean moderator = self != null && self.role.equals("moderator");
      boolean admin = affiliation.equals("owner") || affiliation.equals("admin");
      if ("get".equals(type)) {
        Element item = query.child("item");
        boolean byRole = item != null && item.attr("role") != null;
        if (byRole ? !moderator : !admin) {
          session.send(errorWithText(iq, "forbidden", "You may not see this list."));
          return;
        }
        Element result = Stanzas.result(iq);
        Element list = result.add(new Element("query", ADMIN_NS));
        if (byRole) {
          for (Occupant o : room.occupants.values()) {
            if (o.role.equals(item.attr("role"))) {
              list.add(new Element("item")).set("jid", o.session.jid().toString()).set("nick", o.nick)
                  .set("role", o.role).set("affiliation", room.affiliation(o.session.jid().bareString()));
            }
          }
        } else if (item != null && item.attr("affiliation") != null) {
          for (Map.Entry<String, String> e : new TreeMap<String, String>(room.affiliations).entrySet()) {
            if (e.getValue().equals(item.attr("affiliation"))) {
              list.add(new Element("item")).set("jid", e.getKey()).set("affiliation", e.getValue());
            }
          }
        }
        session.send(result);
        return;
      }
      // first check every item, then apply them
      for (Element item : query.children()) {
        String refused = refusedChange(room, item, moderator, admin, affiliation);
        if (refused != null) {
          session.send(errorWithText(iq, refused.startsWith("not-allowed") ? "not-allowed" : "forbidden",
              refused.substring(refused.indexOf(':') + 1)));
          return;
        }
      }
      for (Element item : query.children()) {
        apply(room, item);
      }
      session.send(Stanzas.result(iq));
      return;
    }
    // A disco#info request to a room also ends here with feature-not-implemented. XEP-0045 rooms
    // answer it with their identity and features.
    session.send(Stanzas.error(iq, "feature-not-implemented"));
  }

  /** Why a moderation item may not be applied ("condition:text"), or null. */
  private String refusedChange(Room room, Element item, boolean moderator, boolean admin, String own)
  {
    if (item.attr("nick") != null && item.attr("role") != null) {
      Occupant o = room.occupants.get(item.attr("nick"));
      if (o == null) {
        return "not-allowed:" + item.attr("nick") + " is not in the room.";
      }
      if (!moderator) {
        return "forbidden:Only a moderator may do this.";
      }
      String target = room.affiliation(o.session.jid().bareString());
      if (item.attr("role").equals("none") && (target.equals("owner") || target.equals("admin"))) {
        return "not-allowed:An owner or admin cannot be kicked.";
      }
      return null;
    }
    if (item.attr("jid") != null && item.attr("affiliation") != null) {
      if (!admin) {
        return "forbidden:Only an owner or admin may do this.";
      }
      if (item.attr("affiliation").equals("admin") && !own.equals("owner")) {
        return "forbidden:Only the owner may make admins.";
      }
      if (room.affiliation(bareOf(item.attr("jid"))).equals("owner")) {
        return "not-allowed:The owner keeps the room.";
      }
      return null;
    }
    return "not-allowed:Nothing to change.";
  }

  private void apply(Room room, Element item)
  {
    String reason = item.childText("reason");
    if (item.attr("nick") != null && item.attr("role") != null) {
      Occupant o = room.occupants.get(item.attr("nick"));
      if (o == null) {
        return;
      }
      if (item.attr("role").equals("none")) {
        leave(room, o, reason, "307");
      } else {
        o.role = item.attr("role");
        broadcast(room, o);
      }
      return;
    }
    String bare = bareOf(item.attr("jid"));
    String affiliation = item.attr("affiliation");
    if (affiliation.equals("none")) {
      room.affiliations.remove(bare);
    } else {
      room.affiliations.put(bare, affiliation);
    }
    for (Occupant o : new ArrayList<Occupant>(room.occupants.values())) {
      if (o.session.jid().bareString().equals(bare)) {
        if (affiliation.equals("outcast")) {
          leave(room, o, reason, "301");
        } else {
          if (affiliation.equals("admin") || affiliation.equals("owner")) {
            o.role = "moderator";
          }
          broadcast(room, o);
        }
      }
    }
  }

  /** Everyone in the room sees the occupant's presence anew. */
  private void broadcast(Room room, Occupant o)
  {
    for (Occupant other : room.occupants.values()) {
      other.session.send(occupantPresence(room, o, null, other.session, null));
    }
  }

  /** A bare address; a user name alone is taken as a user of this server. */
  private String bareOf(String jid)
  {
    Jid parsed = Jid.parse(jid.indexOf('@') == -1 ? jid + "@" + server.domain() : jid);
    return parsed != null ? parsed.bareString() : jid.toLowerCase();
  }

  private Element configForm(Element iq, Room room)
  {
    Element result = Stanzas.result(iq);
    Element x = result.add(new Element("query", OWNER_NS)).add(new Element("x", Stanzas.DATA_FORMS_NS));
    x.set("type", "form");
    field(x, "FORM_TYPE", "hidden", CONFIG_NS);
    field(x, "muc#roomconfig_roomname", "text-single", room.name);
    field(x, "muc#roomconfig_maxusers", "list-single", String.valueOf(room.maxUsers));
    field(x, "muc#roomconfig_publicroom", "boolean", room.isPublic ? "1" : "0");
    field(x, "muc#roomconfig_persistentroom", "boolean", room.persistent ? "1" : "0");
    field(x, "muc#roomconfig_membersonly", "boolean", room.membersOnly ? "1" : "0");
    field(x, "muc#roomconfig_whois", "list-single", room.whois);
    field(x, "muc#roomconfig_passwordprotectedroom", "boolean", room.secret != null ? "1" : "0");
    field(x, "muc#roomconfig_roomsecret", "text-private", room.secret != null ? room.secret : "");
    return result;
  }

  private static void field(Element x, String var, String type, String value)
  {
    x.add(new Element("field")).set("var", var).set("type", type).addText("value", value);
  }

  /** Applies a submitted configuration form. */
  private static void configure(Room room, Element x)
  {
    boolean protect = false;
    String secret = null;
    for (Element f : x.children()) {
      String var = f.attr("var");
      String value = f.childText("value");
      if (var == null || value == null) {
        continue;
      }
      boolean on = value.equals("1") || value.equalsIgnoreCase("true");
      if (var.equals("muc#roomconfig_maxusers")) {
        try {
          room.maxUsers = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
          // keeps the value it had
        }
      } else if (var.equals("muc#roomconfig_publicroom")) {
        room.isPublic = on;
      } else if (var.equals("muc#roomconfig_persistentroom")) {
        room.persistent = on;
      } else if (var.equals("muc#roomconfig_membersonly")) {
        room.membersOnly = on;
      } else if (var.equals("muc#roomconfig_whois")) {
        room.whois = value;
      } else if (var.equals("muc#roomconfig_passwordprotectedroom")) {
        protect = on;
      } else if (var.equals("muc#roomconfig_roomsecret")) {
        secret = value;
      }
    }
    room.secret = protect && secret != null && secret.length() > 0 ? secret : null;
  }

  /** An iq error with the condition first and a text after it (the client shows the text). */
  private static Element errorWithText(Element iq, String condition, String text)
  {
    Element reply = Stanzas.error(iq, condition);
    reply.child("error").add(new Element("text", Stanzas.STANZA_ERRORS_NS)).text(text);
    return reply;
  }

  // ---- room search ----

  private synchronized boolean search(ClientSession session, Element iq)
  {
    if (!"set".equals(iq.attr("type"))) {
      return false;
    }
    Element query = iq.firstChild();
    String name = "";
    boolean withPassword = true;
    Element x = query.child("x", Stanzas.DATA_FORMS_NS);
    if (x != null) {
      for (Element f : x.children()) {
        String value = f.childText("value");
        if ("name".equals(f.attr("var"))) {
          name = value != null ? value.trim().toLowerCase() : "";
        } else if ("include_password_protected".equals(f.attr("var"))) {
          withPassword = !"false".equals(value);
        }
      }
    }
    int index = 0;
    int max = Integer.MAX_VALUE;
    Element set = query.child("set", RSM_NS);
    if (set != null) {
      index = number(set.childText("index"), 0);
      max = number(set.childText("max"), max);
    }
    List<Room> found = new ArrayList<Room>();
    for (Room room : rooms.values()) {
      if (room.isPublic && !room.locked && room.name.indexOf(name) != -1 && (withPassword || room.secret == null)) {
        found.add(room);
      }
    }
    Element result = Stanzas.result(iq);
    Element q = result.add(new Element("query", SEARCH_NS));
    Element items = q.add(new Element("x", Stanzas.DATA_FORMS_NS)).set("type", "result");
    for (int i = index; i < found.size() && i - index < max; i++) {
      Room room = found.get(i);
      Element item = items.add(new Element("item"));
      item.add(new Element("field")).set("var", "name").addText("value", room.name);
      item.add(new Element("field")).set("var", "num_users").addText("value", String.valueOf(room.occupants.size()));
      item.add(new Element("field")).set("var", "num_max_users").addText("value", String.valueOf(room.maxUsers));
      item.add(new Element("field")).set("var", "is_password_protected").addText("value", String.valueOf(room.secret != null));
    }
    Element rsm = q.add(new Element("set", RSM_NS));
    rsm.addText("count", String.valueOf(found.size()));
    rsm.addText("index", String.valueOf(index));
    session.send(result);
    return true;
  }

  private static int number(String text, int otherwise)
  {
    try {
      return text != null ? Integer.parseInt(text.trim()) : otherwise;
    } catch (NumberFormatException e) {
      return otherwise;
    }
  }

  // ---- test hooks (see ChatServer) ----

  /** Makes an open room the tests start from: owner (bare address), password or null, most users. */
  synchronized void makeRoom(String name, String owner, String password, int maxUsers)
  {
    Room room = new Room(name.toLowerCase());
    room.locked = false;
    room.persistent = true;
    room.secret = password;
    room.maxUsers = maxUsers;
    room.affiliations.put(owner.toLowerCase(), "owner");
    rooms.put(room.name, room);
  }

  synchronized List<String> roomNames()
  {
    return new ArrayList<String>(rooms.keySet());
  }

  /** The occupants of a room by nick, each "role affiliation"; empty for no room. */
  synchronized Map<String, String> occupants(String name)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    Room room = rooms.get(name.toLowerCase());
    if (room != null) {
      for (Occupant o : room.occupants.values()) {
        result.put(o.nick, o.role + " " + room.affiliation(o.session.jid().bareString()));
      }
    }
    return result;
  }

  /** A room's settings as text ("locked maxusers public persistent secret"), or null. */
  synchronized String config(String name)
  {
    Room room = rooms.get(name.toLowerCase());
    return room == null ? null : room.locked + " " + room.maxUsers + " " + room.isPublic + " " + room.persistent + " " + room.secret;
  }

  synchronized String affiliation(String name, String bare)
  {
    Room room = rooms.get(name.toLowerCase());
    return room == null ? null : room.affiliation(bare.toLowerCase());
  }
}
