package chatserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One contact on a user's roster: the contact's bare address, the name the user gave it, the
 * subscription state (none, to, from or both) and the groups it is filed under.
 */
public final class RosterItem
{
  /** The subscription states, in the roster's own words. */
  static final String[] SUBSCRIPTIONS = {"none", "to", "from", "both"};

  public final String jid;
  public final String name;
  public final String subscription;
  public final List<String> groups;

  /** name may be null; subscription must be one of none, to, from and both. */
  public RosterItem(String jid, String name, String subscription, List<String> groups)
  {
    if (!isSubscription(subscription)) {
      throw new IllegalArgumentException("unknown subscription: " + subscription);
    }
    this.jid = jid.toLowerCase();
    this.name = name == null || name.length() == 0 ? null : name;
    this.subscription = subscription;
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

  /** The roster's item element for this contact. */
  Element toElement()
  {
    Element item = new Element("item");
    item.set("jid", jid);
    item.set("name", name);
    item.set("subscription", subscription);
    for (String group : groups) {
      item.addText("group", group);
    }
    return item;
  }

  public String toString()
  {
    return jid + " | " + (name != null ? name : "") + " | " + subscription + " | " + String.join(", ", groups);
  }
}
