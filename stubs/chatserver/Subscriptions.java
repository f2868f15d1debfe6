package chatserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Presence subscriptions between users of this server (RFC 6121 section 3) and the roster
 * pushes that follow every roster change.
 * <p>
 * A subscription is one user (the watcher) seeing the presence of another (the owner): the
 * watcher's item for the owner says "to" or "both", the owner's item for the watcher "from" or
 * "both". A subscribe request marks the watcher's item as waiting (ask "subscribe") and reaches
 * the owner's available sessions; it is kept until answered and given again at each of the
 * owner's initial presences. The owner's subscribed starts the subscription on both rosters and
 * sends the owner's presence to the watcher; an unsubscribe from the watcher or an unsubscribed
 * from the owner ends it on both rosters, and the watcher's sessions see the owner go
 * unavailable. A request to someone who already lets the watcher see is answered by the server.
 * Removing an item ends the subscriptions both ways (RFC 6121 2.5.2).
 * <p>
 * Every change is pushed (an iq set of jabber:iq:roster) to the user's sessions that asked for
 * the roster or its hash.
 */
final class Subscriptions
{
  private static final List<String> NO_GROUPS = new ArrayList<String>();

  private final ChatServer server;
  private final Router router;
  private int pushes;

  Subscriptions(ChatServer server, Router router)
  {
    this.server = server;
    this.router = router;
  }

  /**
   * A subscription presence (subscribe, subscribed, unsubscribe or unsubscribed) from a session
   * to a user of this server (target names an existing account).
   */
  void handle(ClientSession from, Element presence, Jid target)
  {
    String type = presence.attr("type");
    String sender = from.jid().bareString();
    String receiver = target.bareString();
    if (sender.equals(receiver)) {
      return;
    }
    Element stamped = presence.copy().set("from", sender).set("to", receiver);
    if (type.equals("subscribe")) {
      request(sender, receiver, stamped);
    } else if (type.equals("subscribed")) {
      if (approve(receiver, sender)) {
        deliver(receiver, stamped);
        show(sender, receiver);
      }
    } else if (type.equals("unsubscribe")) {
      cancel(sender, receiver, server.presences().sees(sender, receiver));
      deliver(receiver, stamped);
    } else if (type.equals("unsubscribed")) {
      cancel(receiver, sender, server.presences().sees(receiver, sender));
      deliver(receiver, stamped);
    }
  }

  /** The watcher asks to see the owner's presence. */
  private void request(String watcher, String owner, Element presence)
  {
    Account ownerAccount = account(owner);
    RosterItem item = account(watcher).item(owner);
    change(watcher, item != null ? item.with(item.subscription, "subscribe")
        : new RosterItem(owner, null, "none", "subscribe", NO_GROUPS));
    RosterItem granted = ownerAccount.item(watcher);
    if (granted != null && granted.sharesPresence()) {
      // Already allowed: the server answers for the owner.
      approve(watcher, owner);
      deliver(watcher, new Element("presence").set("type", "subscribed").set("from", owner).set("to", watcher));
      show(owner, watcher);
      return;
    }
    ownerAccount.addRequest(watcher, presence);
    deliver(owner, presence);
  }

  /**
   * The owner lets the watcher see its presence, if the watcher asked: both rosters change.
   * Returns false when there was no request to answer.
   */
  private boolean approve(String watcher, String owner)
  {
    Account watcherAccount = account(watcher);
    Account ownerAccount = account(owner);
    RosterItem wanted = watcherAccount.item(owner);
    boolean asked = ownerAccount.removeRequest(watcher) || (wanted != null && wanted.ask != null);
    if (!asked) {
      return false;
    }
    RosterItem mine = ownerAccount.item(watcher);
    change(owner, mine != null ? mine.with(withFrom(mine.subscription), mine.ask)
        : new RosterItem(watcher, null, "from", NO_GROUPS));
    if (wanted != null) {
      change(watcher, wanted.with(withTo(wanted.subscription), null));
    }
    return true;
  }

  /**
   * The watcher no longer sees the owner's presence: both rosters change and, if the watcher saw
   * the owner until now, the owner goes away for the watcher's sessions.
   */
  private void cancel(String watcher, String owner, boolean saw)
  {
    Account watcherAccount = account(watcher);
    Account ownerAccount = account(owner);
    ownerAccount.removeRequest(watcher);
    RosterItem wanted = watcherAccount.item(owner);
    if (wanted != null && (wanted.seesPresence() || wanted.ask != null)) {
      change(watcher, wanted.with(withoutTo(wanted.subscription), null));
    }
    RosterItem granted = ownerAccount.item(watcher);
    if (granted != null && granted.sharesPresence()) {
      change(owner, granted.with(withoutFrom(granted.subscription), granted.ask));
    }
    if (saw) {
      for (ClientSession gone : router.available(owner)) {
        Element unavailable = new Element("presence").set("type", "unavailable").set("from", gone.jid().toString());
        for (ClientSession to : router.available(watcher)) {
          to.send(unavailable.copy().set("to", to.jid().toString()));
        }
      }
    }
  }

  /**
   * The user removed this item from the roster (already gone and pushed): the subscriptions it
   * held end both ways, and the contact is told so.
   */
  void removed(String user, RosterItem old)
  {
    Jid contact = Jid.parse(old.jid);
    if (contact == null || contact.local == null || !contact.domain.equals(server.domain())
        || server.users().get(contact.local) == null) {
      return;
    }
    account(user).removeRequest(old.jid);
    if (old.seesPresence() || old.ask != null || server.presences().sees(user, old.jid)) {
      cancel(user, old.jid, server.presences().sees(user, old.jid));
      deliver(old.jid, new Element("presence").set("type", "unsubscribe").set("from", user).set("to", old.jid));
    }
    if (old.sharesPresence()) {
      cancel(old.jid, user, true);
      deliver(old.jid, new Element("presence").set("type", "unsubscribed").set("from", user).set("to", old.jid));
    }
  }

  /** The requests waiting for the user go to a session that just became available. */
  void deliverRequests(ClientSession session)
  {
    for (Element request : session.account().requests()) {
      session.send(request);
    }
  }

  /** The owner's available sessions send their presence to the watcher's. */
  private void show(String owner, String watcher)
  {
    for (ClientSession of : router.available(owner)) {
      Element p = of.presence();
      if (p == null) {
        continue;
      }
      for (ClientSession to : router.available(watcher)) {
        to.send(p.copy().set("to", to.jid().toString()));
      }
    }
  }

  /** Stores the changed item and pushes it. */
  private void change(String user, RosterItem item)
  {
    account(user).putItem(item);
    Element query = new Element("query", Stanzas.ROSTER_NS);
    query.add(item.toElement());
    push(user, query);
  }

  /** Sends a roster push of these items to the user's sessions that asked for the roster. */
  void push(String user, Element query)
  {
    for (ClientSession s : router.sessionsOf(user)) {
      if (s.rosterRequested()) {
        Element set = new Element("iq").set("type", "set").set("id", "push" + nextPush()).set("to", s.jid().toString());
        set.add(query.copy());
        s.send(set);
      }
    }
  }

  private synchronized int nextPush()
  {
    return ++pushes;
  }

  /** Sends the presence to the user's available sessions. */
  private void deliver(String user, Element presence)
  {
    for (ClientSession to : router.available(user)) {
      to.send(presence.copy());
    }
  }

  private Account account(String bare)
  {
    return server.users().get(Jid.parse(bare).local);
  }

  private static String withTo(String subscription)
  {
    return subscription.equals("from") || subscription.equals("both") ? "both" : "to";
  }

  private static String withFrom(String subscription)
  {
    return subscription.equals("to") || subscription.equals("both") ? "both" : "from";
  }

  private static String withoutTo(String subscription)
  {
    return subscription.equals("from") || subscription.equals("both") ? "from" : "none";
  }

  private static String withoutFrom(String subscription)
  {
    return subscription.equals("to") || subscription.equals("both") ? "to" : "none";
  }
}
