package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The iq requests the server answers itself, registered on its domain: session establishment,
 * the roster, the roster hash, software version, service discovery (info and items) and ping;
 * and, on the profile service (uprofile.domain), the user's profile form.
 */
final class CoreHandlers
{
  static final String SERVER_NAME = "chat stand-in";
  static final String SERVER_VERSION = "1.0";

  private final ChatServer server;

  private CoreHandlers(ChatServer server)
  {
    this.server = server;
  }

  static void register(ChatServer server)
  {
    CoreHandlers h = new CoreHandlers(server);
    String domain = server.domain();
    server.registerIq(domain, Stanzas.SESSION_NS, h::acknowledge);
    server.registerIq(domain, Stanzas.ROSTER_NS, h::roster);
    server.registerIq(domain, Stanzas.VERSION_NS, h::version);
    server.registerIq(domain, Stanzas.DISCO_INFO_NS, h::discoInfo);
    server.registerIq(domain, Stanzas.DISCO_ITEMS_NS, h::discoItems);
    server.registerIq(domain, Stanzas.PING_NS, h::acknowledge);
    server.registerIq(domain, Stanzas.ROSTER_HASH_NS, h::rosterHash);
    server.registerIq("uprofile." + domain, Stanzas.PROFILE_NS, h::profile);
    server.registerIq(domain, Stanzas.PROFILE_NS, h::userProfile);
  }

  /** Session establishment and ping: an empty result. */
  private boolean acknowledge(ClientSession session, Element iq)
  {
    session.send(Stanzas.result(iq));
    return true;
  }

  /** True when the iq is for the server itself: addressed to the domain, or to no one. */
  private static boolean toServer(Element iq)
  {
    Jid to = Jid.parse(iq.attr("to"));
    return iq.attr("to") == null || (to != null && to.local == null);
  }

  private boolean version(ClientSession session, Element iq)
  {
    if (!toServer(iq) || !"get".equals(iq.attr("type"))) {
      return false;
    }
    Element result = Stanzas.result(iq);
    Element query = result.add(new Element("query", Stanzas.VERSION_NS));
    query.addText("name", SERVER_NAME);
    query.addText("version", SERVER_VERSION);
    query.addText("os", System.getProperty("os.name") + " / Java " + System.getProperty("java.version"));
    session.send(result);
    return true;
  }

  private boolean discoInfo(ClientSession session, Element iq)
  {
    if (!toServer(iq) || !"get".equals(iq.attr("type")) || iq.firstChild().attr("node") != null) {
      return false;
    }
    Element result = Stanzas.result(iq);
    Element query = result.add(new Element("query", Stanzas.DISCO_INFO_NS));
    query.add(new Element("identity")).set("category", "server").set("type", "im").set("name", SERVER_NAME);
    for (String ns : server.router().namespaces(server.domain())) {
      query.add(new Element("feature")).set("var", ns);
    }
    session.send(result);
    return true;
  }

  private boolean discoItems(ClientSession session, Element iq)
  {
    if (!toServer(iq) || !"get".equals(iq.attr("type")) || iq.firstChild().attr("node") != null) {
      return false;
    }
    Element result = Stanzas.result(iq);
    Element query = result.add(new Element("query", Stanzas.DISCO_ITEMS_NS));
    for (String service : server.serviceDomains()) {
      query.add(new Element("item")).set("jid", service);
    }
    session.send(result);
    return true;
  }

  // ---- roster ----

  private boolean roster(ClientSession session, Element iq)
  {
    Jid to = Jid.parse(iq.attr("to"));
    if (to != null && to.local != null && !to.equals(session.jid().bare())) {
      // another user's roster
      session.send(Stanzas.error(iq, "forbidden"));
      return true;
    }
    Account account = session.account();
    if ("get".equals(iq.attr("type"))) {
      Element result = Stanzas.result(iq);
      Element query = result.add(new Element("query", Stanzas.ROSTER_NS));
      for (RosterItem item : account.roster()) {
        query.add(item.toElement());
      }
      session.setRosterRequested();
      session.send(result);
      return true;
    }
    // A set changes the items it carries; the client may send several at once.
    List<Element> items = iq.firstChild().children();
    Set<Jid> jids = new LinkedHashSet<Jid>();
    for (Element item : items) {
      Jid jid = item.name.equals("item") ? Jid.parse(item.attr("jid")) : null;
      if (jid == null || !jid.isBare()) {
        session.send(Stanzas.error(iq, jid == null ? "bad-request" : "jid-malformed"));
        return true;
      }
      jids.add(jid);
    }
    if (jids.isEmpty()) {
      session.send(Stanzas.error(iq, "bad-request"));
      return true;
    }
    Element push = new Element("query", Stanzas.ROSTER_NS);
    List<RosterItem> removed = new ArrayList<RosterItem>();
    for (Element item : items) {
      String jid = Jid.parse(item.attr("jid")).toString();
      if ("remove".equals(item.attr("subscription"))) {
        RosterItem old = account.item(jid);
        if (account.removeItem(jid)) {
          push.add(new Element("item")).set("jid", jid).set("subscription", "remove");
          removed.add(old);
        }
        continue;
      }
      RosterItem old = account.item(jid);
      Set<String> groups = new LinkedHashSet<String>();
      for (Element group : item.children()) {
        if (group.name.equals("group") && group.text() != null && group.text().trim().length() > 0) {
          groups.add(group.text().trim());
        }
      }
      RosterItem changed = new RosterItem(jid, item.attr("name"), old != null ? old.subscription : "none",
          old != null ? old.ask : null, new ArrayList<String>(groups));
      account.putItem(changed);
      push.add(changed.toElement());
    }
    session.send(Stanzas.result(iq));
    String user = session.jid().bareString();
    if (!push.children().isEmpty()) {
      server.subscriptions().push(user, push);
    }
    for (RosterItem old : removed) {
      server.subscriptions().removed(user, old);
    }
    return true;
  }

  /**
   * The roster hash (a get of http://nimbuzz.com/protocols/rosterhash, ids rh-N and NRstHU-N):
   * the hash of the roster as it is now (Account.rosterHash). A client that compares it with the
   * one it stored may use its stored roster and ask for none, so it gets roster pushes from now
   * on, as if it had asked for the roster.
   */
  private boolean rosterHash(ClientSession session, Element iq)
  {
    if (!toServer(iq) || !"get".equals(iq.attr("type"))) {
      return false;
    }
    Element result = Stanzas.result(iq);
    result.add(new Element("query", Stanzas.ROSTER_HASH_NS)).addText("hash", session.account().rosterHash());
    session.setRosterRequested();
    session.send(result);
    return true;
  }

  /**
   * The profile service: a set submits the form (jabber:x:data fields, FORM_TYPE aside), whose
   * fields are kept with the account; a get returns the kept fields as a form.
   */
  private boolean profile(ClientSession session, Element iq)
  {
    Account account = session.account();
    Element result = Stanzas.result(iq);
    if ("set".equals(iq.attr("type"))) {
      Element form = iq.firstChild().child("x");
      if (form == null) {
        session.send(Stanzas.error(iq, "bad-request"));
        return true;
      }
      for (Element field : form.children()) {
        String var = field.attr("var");
        if (field.name.equals("field") && var != null && !var.equals("FORM_TYPE")) {
          account.setProfileField(var, field.childText("value"));
        }
      }
    } else {
      Element form = result.add(new Element("profile", Stanzas.PROFILE_NS)).add(new Element("x", Stanzas.DATA_FORMS_NS));
      form.set("type", "result");
      for (Map.Entry<String, String> field : account.profile().entrySet()) {
        form.add(new Element("field")).set("var", field.getKey()).addText("value", field.getValue());
      }
    }
    session.send(result);
    return true;
  }

  /**
   * A user's profile, asked at the user's bare address (the own one or another user's; any user
   * may read it): the fields the user submitted to the profile service, as a form, or
   * item-not-found while there are none.
   */
  private boolean userProfile(ClientSession session, Element iq)
  {
    Jid to = Jid.parse(iq.attr("to"));
    if (!"get".equals(iq.attr("type"))) {
      return false;
    }
    Account account = to != null && to.local != null ? server.users().get(to.local) : session.account();
    Map<String, String> fields = account.profile();
    if (fields.isEmpty()) {
      session.send(Stanzas.error(iq, "item-not-found"));
      return true;
    }
    Element result = Stanzas.result(iq);
    if (to == null || to.local == null) {
      result.set("from", session.jid().bareString());
    }
    Element form = result.add(new Element("profile", Stanzas.PROFILE_NS)).add(new Element("x", Stanzas.DATA_FORMS_NS));
    form.set("type", "result");
    for (Map.Entry<String, String> field : fields.entrySet()) {
      form.add(new Element("field")).set("var", field.getKey()).addText("value", field.getValue());
    }
    session.send(result);
    return true;
  }
}
