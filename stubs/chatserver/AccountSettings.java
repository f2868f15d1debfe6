package chatserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings the server keeps per user, written from what the client sends and reads:
 * <ul>
 * <li>private storage (jabber:iq:private, on the user's own account: no address): the account
 * settings (&lt;nimbuzz xmlns=SETTINGS_NS&gt; with one element per setting, NPXSGet/NPXSSet).
 * A set keeps each setting it carries (a later one replaces the earlier of the same name) and is
 * answered with all the settings, in the order they were first set, as a get is; the client
 * reads the first as the service its account has. Other private data is kept whole by its
 * namespace;</li>
 * <li>the client configuration (clientconf.&lt;domain&gt;, namespace CLIENTCONF_NS, NClntConf):
 * a data form with the field muc.rooms.enable, true unless a test turned the rooms off for the
 * user.</li>
 * </ul>
 */
final class AccountSettings
{
  static final String PRIVATE_NS = "jabber:iq:private";
  static final String SETTINGS_NS = "http://nimbuzz.com/protocol/accountsettings";
  static final String CLIENTCONF_NS = "nimbuzz:clientconf";

  private final ChatServer server;
  /** Private data by bare user address (lower case), then by namespace. */
  private final Map<String, Map<String, Element>> stored = new HashMap<String, Map<String, Element>>();
  /** Users (lower-case bare address) whose rooms are turned off. */
  private final Map<String, Boolean> rooms = new HashMap<String, Boolean>();

  AccountSettings(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    server.registerIq(server.domain(), PRIVATE_NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return privateData(session, iq);
      }
    });
    server.registerIq("clientconf." + server.domain(), CLIENTCONF_NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return clientConf(session, iq);
      }
    });
  }

  private boolean privateData(ClientSession session, Element iq)
  {
    Jid to = Jid.parse(iq.attr("to"));
    if (to != null && to.local != null && !to.equals(session.jid().bare())) {
      session.send(Stanzas.error(iq, "forbidden"));
      return true;
    }
    Element data = iq.firstChild().firstChild();
    if (data == null || data.ns() == null) {
      session.send(Stanzas.error(iq, "bad-request"));
      return true;
    }
    String user = session.jid().bareString().toLowerCase();
    Element kept;
    synchronized (stored) {
      Map<String, Element> mine = stored.get(user);
      if (mine == null) {
        mine = new HashMap<String, Element>();
        stored.put(user, mine);
      }
      kept = mine.get(data.ns());
      if ("set".equals(iq.attr("type"))) {
        if (kept == null || !SETTINGS_NS.equals(data.ns())) {
          kept = data.copy();
        } else {
          Element merged = new Element(kept.name, kept.ns());
          Map<String, Element> byName = new LinkedHashMap<String, Element>();
          for (Element c : kept.children()) {
            byName.put(c.name, c);
          }
          for (Element c : data.children()) {
            byName.put(c.name, c.copy());
          }
          for (Element c : byName.values()) {
            merged.add(c);
          }
          kept = merged;
        }
        mine.put(data.ns(), kept);
      }
      kept = kept != null ? kept.copy() : new Element(data.name, data.ns());
    }
    Element result = Stanzas.result(iq);
    result.add(new Element("query", PRIVATE_NS)).add(kept);
    session.send(result);
    return true;
  }

  private boolean clientConf(ClientSession session, Element iq)
  {
    if (!"get".equals(iq.attr("type"))) {
      return false;
    }
    boolean enabled = roomsEnabled(session.jid().bareString());
    Element result = Stanzas.result(iq);
    Element x = result.add(new Element("query", CLIENTCONF_NS)).add(new Element("x", Stanzas.DATA_FORMS_NS)).set("type", "result");
    x.add(new Element("field")).set("var", "muc.rooms.enable").addText("value", String.valueOf(enabled));
    session.send(result);
    return true;
  }

  boolean roomsEnabled(String bare)
  {
    synchronized (rooms) {
      Boolean on = rooms.get(bare.toLowerCase());
      return on == null || on.booleanValue();
    }
  }

  void setRoomsEnabled(String bare, boolean enabled)
  {
    synchronized (rooms) {
      rooms.put(bare.toLowerCase(), Boolean.valueOf(enabled));
    }
  }

  /** The user's account settings (name to text), in order. */
  Map<String, String> settings(String bare)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    synchronized (stored) {
      Map<String, Element> mine = stored.get(bare.toLowerCase());
      Element kept = mine != null ? mine.get(SETTINGS_NS) : null;
      if (kept != null) {
        for (Element c : kept.children()) {
          result.put(c.name, c.text());
        }
      }
    }
    return result;
  }
}
