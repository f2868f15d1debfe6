package chatserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Presence: what each session announces, who gets to see it, and what the user sees of others.
 * <p>
 * A contact B sees the presence of a user A when A's roster has B with subscription "from" or
 * "both" (A's server decides whom A's presence goes to). Presence with no address, or addressed
 * to the server's domain (which is how the client says it goes offline), is the session's own:
 * an available one is sent to those contacts that are online and to the user's own available
 * sessions, and the first one also brings the user the current presence of each contact the
 * user is subscribed to (the probe). Unavailable goes to the same people, and is sent for the
 * session when its connection ends without one. Presence addressed to someone (directed, probes)
 * is delivered to that user's available sessions; subscription requests and answers between
 * users of this server go to Subscriptions, which changes both rosters. The first available
 * presence of a session also brings it the subscription requests that wait for the user.
 */
final class Presences
{
  private final ChatServer server;
  private final Router router;

  Presences(ChatServer server, Router router)
  {
    this.server = server;
    this.router = router;
  }

  void handle(ClientSession from, Element presence, Jid target)
  {
    String type = presence.attr("type");
    boolean own = target == null
        || (target.local == null && target.resource == null && target.domain.equals(server.domain()));
    if (own) {
      if (type == null) {
        available(from, presence);
      } else if (type.equals("unavailable")) {
        unavailable(from, presence);
      }
      // any other type needs an addressee
      return;
    }
    if (!target.domain.equals(server.domain())) {
      router.toOtherDomain(from, presence, target);
      return;
    }
    if (target.local == null || server.users().get(target.local) == null) {
      return;
    }
    if ("probe".equals(type)) {
      probe(from, target);
      return;
    }
    if ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribe".equals(type)
        || "unsubscribed".equals(type)) {
      server.subscriptions().handle(from, presence, target);
      return;
    }
    // Directed presence is not remembered in this stub, so the later unavailable from unavailable
    // and sessionGone never reaches these addressees. RFC 6121 has the server send them
    // unavailable too.
    if (target.resource != null) {
      ClientSession to = router.session(target);
      if (to != null) {
        to.send(presence);
      }
    } else {
      for (ClientSession to : router.available(target.bareString())) {
        to.send(presence);
      }
    }
  }

  /** True when the user named watcherBare may see the presence of the user named ownerBare. */
  boolean sees(String watcherBare, String ownerBare)
  {
    Jid owner = Jid.parse(ownerBare);
    if (owner == null || owner.local == null || !owner.domain.equals(server.domain())) {
      return false;
    }
    Account account = server.users().get(owner.local);
    RosterItem item = account != null ? account.item(watcherBare) : null;
    return item != null && item.sharesPresence();
  }

  private void available(ClientSession from, Element presence)
  {
    Element announced = presence.copy().set("to", null);
    Element before = from.setPresence(announced);
    for (ClientSession to : watchers(from)) {
      to.send(addressed(announced, to));
    }
    if (before != null) {
      return;
    }
    // Initial presence: the user gets what is there to see now.
    String self = from.jid().bareString();
    for (RosterItem item : from.account().roster()) {
      if (item.seesPresence() && sees(self, item.jid)) {
        for (ClientSession contact : router.available(item.jid)) {
          send(contact, from);
        }
      }
    }
    for (ClientSession other : router.available(self)) {
      if (other != from) {
        send(other, from);
      }
    }
    server.subscriptions().deliverRequests(from);
    server.gateways().userAvailable(from);
  }

  private void unavailable(ClientSession from, Element presence)
  {
    if (from.setPresence(null) == null) {
      return;
    }
    Element announced = presence.copy().set("to", null);
    for (ClientSession to : watchers(from)) {
      if (to != from) {
        to.send(addressed(announced, to));
      }
    }
  }

  /** The session's connection ended: if it was available, its contacts learn it is gone. */
  void sessionGone(ClientSession session)
  {
    if (session.jid() == null || session.setPresence(null) == null) {
      return;
    }
    Element gone = new Element("presence").set("type", "unavailable").set("from", session.jid().toString());
    for (ClientSession to : watchers(session)) {
      if (to != session) {
        to.send(addressed(gone, to));
      }
    }
  }

  /** A probe from a user: the current presence of the target, if the user may see it. */
  private void probe(ClientSession from, Jid target)
  {
    String watcher = from.jid().bareString();
    if (!sees(watcher, target.bareString())) {
      return;
    }
    List<ClientSession> sessions = new ArrayList<ClientSession>();
    for (ClientSession s : router.available(target.bareString())) {
      if (target.resource == null || s.jid().equals(target)) {
        sessions.add(s);
      }
    }
    if (sessions.isEmpty()) {
      Element offline = new Element("presence").set("type", "unavailable").set("from", target.bareString());
      from.send(addressed(offline, from));
    }
    for (ClientSession s : sessions) {
      send(s, from);
    }
  }

  /** The available sessions that see this session's presence, its own included. */
  private List<ClientSession> watchers(ClientSession session)
  {
    String self = session.jid().bareString();
    List<ClientSession> result = new ArrayList<ClientSession>();
    for (RosterItem item : session.account().roster()) {
      if (item.sharesPresence() && !item.jid.equals(self)) {
        result.addAll(router.available(item.jid));
      }
    }
    result.addAll(router.available(self));
    return result;
  }

  /** Sends the current presence of one session to another. */
  private static void send(ClientSession of, ClientSession to)
  {
    Element p = of.presence();
    if (p != null) {
      to.send(addressed(p, to));
    }
  }

  private static Element addressed(Element presence, ClientSession to)
  {
    return presence.copy().set("to", to.jid().toString());
  }
}
