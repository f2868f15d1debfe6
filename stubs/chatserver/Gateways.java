package chatserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in gateways to other chat networks (msn, yahoo, aim, icq, gtalk, each at
 * name.&lt;domain&gt;), written from what the client sends and reads. They reach no other network:
 * a registration is kept in memory per user and the account counts as logged in at once.
 * <ul>
 * <li>service discovery: disco#items on the domain lists the gateways only (the client takes
 * every item of that list for a gateway; it addresses its other services by name);</li>
 * <li>jabber:iq:register get: the fields (instructions, username, password), with
 * &lt;registered/&gt; and the user name when the user has an account there;</li>
 * <li>set with username and password: the account is kept, the result sent, the gateway added to
 * the user's roster (subscription both, pushed) and then its login reported: a presence with
 * &lt;username xmlns="nimbuzz:gateway"&gt;; a password "wrong" gets an error presence
 * (not-authorized, with a text) instead. Without a user name: not-acceptable, with a text;</li>
 * <li>set with &lt;remove/&gt;: the account and the roster item go (a push with subscription
 * remove), the gateway sends unavailable, then the result;</li>
 * <li>the user's initial presence (Presences.available): each gateway the user has an account on
 * reports its login again.</li>
 * </ul>
 */
final class Gateways
{
  static final String[] NAMES = { "msn", "yahoo", "aim", "icq", "gtalk" };
  static final String GATEWAY_NS = "nimbuzz:gateway";
  /** The password the gateways refuse. */
  static final String WRONG_PASSWORD = "wrong";

  private final ChatServer server;
  /** Accounts by bare user address (lower case): gateway domain to user name on the network. */
  private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();

  Gateways(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    for (String name : NAMES) {
      server.registerService(name + "." + server.domain(), new StanzaHandler()
      {
        public void handle(ClientSession session, Element stanza)
        {
          gateway(session, stanza);
        }
      });
    }
    server.registerIq(server.domain(), Stanzas.DISCO_ITEMS_NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return discoItems(session, iq);
      }
    });
  }

  private boolean discoItems(ClientSession session, Element iq)
  {
    if (iq.attr("to") != null && !iq.attr("to").equalsIgnoreCase(server.domain()) || !"get".equals(iq.attr("type"))
        || iq.firstChild().attr("node") != null) {
      return false;
    }
    Element result = Stanzas.result(iq);
    Element query = result.add(new Element("query", Stanzas.DISCO_ITEMS_NS));
    for (String name : NAMES) {
      query.add(new Element("item")).set("jid", name + "." + server.domain()).set("name", name);
    }
    session.send(result);
    return true;
  }

  private void gateway(ClientSession session, Element stanza)
  {
    String gateway = Jid.parse(stanza.attr("to")).domain;
    if (stanza.name.equals("presence")) {
      if (stanza.attr("type") == null && userName(session, gateway) != null) {
        session.send(loginPresence(session, gateway));
      }
      return;
    }
    if (!stanza.name.equals("iq") || Stanzas.isReply(stanza)) {
      return;
    }
    Element query = stanza.child("query", Stanzas.REGISTER_NS);
    if (query == null) {
      server.router().reject(session, stanza, "feature-not-implemented");
      return;
    }
    if ("get".equals(stanza.attr("type"))) {
      Element result = Stanzas.result(stanza);
      Element fields = result.add(new Element("query", Stanzas.REGISTER_NS));
      fields.addText("instructions", "Your user name and password on " + gateway);
      String name = userName(session, gateway);
      if (name != null) {
        fields.add(new Element("registered"));
      }
      fields.addText("username", name != null ? name : "");
      fields.add(new Element("password"));
      session.send(result);
    } else if (query.child("remove") != null) {
      remove(session, stanza, gateway);
    } else {
      add(session, stanza, gateway, query.childText("username"), query.childText("password"));
    }
  }

  private void add(ClientSession session, Element iq, String gateway, String name, String password)
  {
    if (name == null || name.trim().length() == 0) {
      Element error = Stanzas.error(iq, "not-acceptable");
      error.child("error").add(new Element("text", Stanzas.STANZA_ERRORS_NS)).text("A user name is needed.");
      session.send(error);
      return;
    }
    String user = session.jid().bareString();
    synchronized (accounts) {
      Map<String, String> mine = accounts.get(user.toLowerCase());
      if (mine == null) {
        mine = new TreeMap<String, String>();
        accounts.put(user.toLowerCase(), mine);
      }
      mine.put(gateway, name.trim());
    }
    session.send(Stanzas.result(iq));
    RosterItem item = new RosterItem(gateway, gateway, "both", new ArrayList<String>());
    session.account().putItem(item);
    Element push = new Element("query", Stanzas.ROSTER_NS);
    push.add(item.toElement());
    server.subscriptions().push(user, push);
    if (WRONG_PASSWORD.equals(password)) {
      Element attempt = new Element("presence").set("from", session.jid().toString()).set("to", gateway);
      Element error = Stanzas.error(attempt, "not-authorized");
      error.child("error").add(new Element("text", Stanzas.STANZA_ERRORS_NS)).text("The password was not accepted.");
      session.send(error);
    } else {
      session.send(loginPresence(session, gateway));
    }
  }

  private void remove(ClientSession session, Element iq, String gateway)
  {
    String user = session.jid().bareString();
    synchronized (accounts) {
      Map<String, String> mine = accounts.get(user.toLowerCase());
      if (mine != null) {
        mine.remove(gateway);
      }
    }
    if (session.account().removeItem(gateway)) {
      Element push = new Element("query", Stanzas.ROSTER_NS);
      push.add(new Element("item")).set("jid", gateway).set("subscription", "remove");
      server.subscriptions().push(user, push);
    }
    session.send(new Element("presence").set("type", "unavailable").set("from", gateway).set("to", session.jid().toString()));
    session.send(Stanzas.result(iq));
  }

  private Element loginPresence(ClientSession session, String gateway)
  {
    Element presence = new Element("presence").set("from", gateway).set("to", session.jid().toString());
    presence.add(new Element("username", GATEWAY_NS)).text(userName(session, gateway));
    return presence;
  }

  private String userName(ClientSession session, String gateway)
  {
    synchronized (accounts) {
      Map<String, String> mine = accounts.get(session.jid().bareString().toLowerCase());
      return mine == null ? null : mine.get(gateway);
    }
  }

  /** The user's first presence: each gateway with an account reports the login again. */
  void userAvailable(ClientSession session)
  {
    for (String gateway : accounts(session.jid().bareString())) {
      session.send(loginPresence(session, gateway));
    }
  }

  /** The gateway domains the user (bare address) has an account on, sorted. */
  List<String> accounts(String bare)
  {
    synchronized (accounts) {
      Map<String, String> mine = accounts.get(bare.toLowerCase());
      return mine == null ? new ArrayList<String>() : new ArrayList<String>(mine.keySet());
    }
  }

  static List<String> names()
  {
    return Arrays.asList(NAMES);
  }
}
