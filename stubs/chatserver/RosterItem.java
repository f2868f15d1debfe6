package chatserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One contact on a user's roster: the contact's bare address, the name the user gave it, the
 * subscription state (none, to, from or both), whether the user's request to see the contact's
 * presence waits for an answer (ask "subscribe", else null) and the groups it is filed under.
 */
public final class RosterItem
{
  /** The subscription states, in the roster's own words. */
  static final String[] SUBSCRIPTIONS = {"none", "to", "from", "both"};

  public final String jid;
  public final String name;
  public final String subscription;
  /** "subscribe" while the user's subscription request waits for the contact's answer, else null. */
  public final String ask;
  public final List<String> groups;

  /** name may be null; subscription must be one of none, to, from and both. */
  public RosterItem(String jid, String name, String subscription, List<String> groups)
  {
    this(jid, name, subscription, null, groups);
  }

  /** Same, with the pending request: ask is "subscribe" or null. */
  public RosterItem(String jid, String name, String subscription, String ask, List<String> groups)
  {
    if (!isSubscription(subscription)) {
      throw new IllegalArgumentException("unknown subscription: " + subscription);
    }
    this.jid = jid.toLowerCase();
    this.name = name == null || name.length() == 0 ? null : name;
    this.subscription = subscription;
    this.ask = "subscribe".equals(ask) ? ask : null;
    this.groups = Collections.unmodifiableList(new ArrayList<String>(groups));
  }

  static boolean isSubscription(String s)
  {
    for (String known : SUBSCRIPTIONS) {
      if (known.equals(s)) {
        return true;
      }
    }
    return false;
  }

  /** True when the contact receives the user's presence (subscription from or both). */
  boolean sharesPresence()
  {
    return "from".equals(subscription) || "both".equals(subscription);
  }

  /** True when the user receives the contact's presence (subscription to or both). */
  boolean seesPresence()
  {
    return "to".equals(subscription) || "both".equals(subscription);
  }

  /** The same item with another subscription and pending request (ask "subscribe" or null). */
  RosterItem with(String newSubscription, String newAsk)
  {
    return new RosterItem(jid, name, newSubscription, newAsk, groups);
  }

  /** The roster's item element for this contact. */
  Element toElement()
  {
    Element item = new Element("item");
    item.set("jid", jid);
    item.set("name", name);
    item.set("subscription", subscription);
    item.set("ask", ask);
    for (String group : groups) {
      item.addText("group", group);
    }
    return item;
  }

  public String toString()
  {
    return jid + " | " + (name != null ? name : "") + " | " + subscription + (ask != null ? " (" + ask + ")" : "") + " | "
        + String.join(", ", groups);
  }
}
