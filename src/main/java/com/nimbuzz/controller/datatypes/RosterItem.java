/*
 * Holds one roster contact and merges the presences of its resources into a single presence code.
 * The constructor normalises the address to a lower-case bare jid, keeps the resource apart and
 * takes the community from the domain's first label. parse turns subscription and ask texts into
 * codes, and toText turns them back. Every presence change updates a table keyed by resource,
 * after which updateBest recomputes the code, so getPresence and isOnline always follow the best
 * available resource. combine builds a stand-alone item through the private constructor to serve
 * as a target for a message to several contacts.
 */
package com.nimbuzz.controller.datatypes;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One contact of the roster: its address, roster data (name, subscription, pending request,
 * groups) and what its presence says (available resources, show value, texts).
 * <p>
 * Subscription codes: 0 none, 1 to, 2 from, 3 both, 4 remove. Request (ask) codes: 0 none,
 * 1 subscribe, 2 unsubscribe. The short forms (first letter) are used when the server talks
 * in abbreviated tags.
 * <p>
 * Presence codes (getPresence): 0-4 the show code of the best available resource (see
 * PresenceStanza: 0 available, 1 chat, 2 away, 3 xa, 4 dnd), 5 when no resource is available.
 */
public class RosterItem
{
  /**
   * The array index is the subscription code; parse and toText both depend on this order. The
   * first letters are all different, so the short forms never clash.
   */
  private static final String[] SUBSCRIPTIONS = {"none", "to", "from", "both", "remove"};

  /**
   * Index 0 is null, so no text matches "none" here, and code 0 prints as "". parse still returns
   * 0 as its default.
   */
  private static final String[] ASKS = {null, "subscribe", "unsubscribe"};

  /** Presence code of an item without an available resource. */
  private static final int OFFLINE = 5;

  /** Bare address in lower case, the key of the contact table. */
  public String jid;

  /** Subscription code (see the class comment). */
  public int subscription;

  /** Pending request code (see the class comment). */
  public int ask;

  /** Roster groups, or null. */
  public String[] groups;

  /** The network the contact belongs to: the first label of its domain ("gtalk", ...). */
  public String community;

  /** Item state given at construction (0 roster items, 8 other addresses); 3 once logged in. */
  public int state;

  /**
   * A value other than 0 accepts a subscription request from the contact unasked; set on a
   * contact the user asked to see (its roster push waits with ask subscribe).
   */
  public int inviteState;

  /** Whether a chat session with the contact is running (the last message carried a code). */
  public boolean sessionActive;

  private String name;

  private String nickname;

  /** The resource messages go to, or null for the bare address. */
  private String resource;

  /** Available resources: name -> {show, priority}. */
  private Hashtable resources = new Hashtable();

  /**
   * Starts offline until an available presence arrives.
   */
  private int presence = OFFLINE;

  private String statusText;

  private String personalMessage;

  private boolean removed;

  /**
   * subscription and ask are given as the roster writes them, full or short; null or unknown
   * text gives 0. A resource in the address is kept as the item's resource.
   */
  public RosterItem(String jid, String name, String subscription, String ask, int state, String[] groups)
  {
    // A null address becomes "", which gives an empty jid, no resource and an empty community.
    if (jid == null) {
      jid = "";
    }
    // The bare address is lower-cased so it matches as a table key however the server spelled it;
    // the resource keeps its case.
    this.jid = getBareJid(jid).toLowerCase();
    this.resource = getResource(jid);
    this.name = name;
    this.subscription = parse(subscription, SUBSCRIPTIONS);
    this.ask = parse(ask, ASKS);
    this.state = state;
    this.groups = groups;
    int at = this.jid.indexOf('@');
    String domain = this.jid.substring(at + 1);
    int dot = domain.indexOf('.');
    this.community = dot == -1 ? domain : domain.substring(0, dot);
  }

  private RosterItem()
  {
  }

  private static int parse(String text, String[] names)
  {
    if (text != null) {
      for (int i = 0; i < names.length; i++) {
        // Accepts either the full text or its first letter; for example "b" or "both" both give 3.
        if (names[i] != null && (text.equals(names[i]) || text.equals(names[i].substring(0, 1)))) {
          return i;
        }
      }
    }
    return 0;
  }

  private static String toText(int code, boolean abbreviated, String[] names)
  {
    // A code out of range, and the null entry for ask 0, give "".
    String text = (code >= 0 && code < names.length) ? names[code] : null;
    if (text == null) {
      text = "";
    }
    // Example: subscription 3 in short form gives "b"; ask 0 gives "" in either form.
    return (abbreviated && text.length() > 0) ? text.substring(0, 1) : text;
  }

  /** The subscription code as roster text, the short form when abbreviated is set. */
  public static String subscriptionName(int subscription, boolean abbreviated)
  {
    return toText(subscription, abbreviated, SUBSCRIPTIONS);
  }

  /** The request code as roster text, "" for none; the short form when abbreviated is set. */
  public static String askToString(int ask, boolean abbreviated)
  {
    return toText(ask, abbreviated, ASKS);
  }

  /** The address without its resource. */
  public static String getBareJid(String jid)
  {
    int slash = jid.indexOf('/');
    return slash == -1 ? jid : jid.substring(0, slash);
  }

  /** The resource of an address, or null when it has none. */
  public static String getResource(String jid)
  {
    int slash = jid.indexOf('/');
    // A '/' at the very end, with nothing after it, counts as no resource.
    return (slash == -1 || slash == jid.length() - 1) ? null : jid.substring(slash + 1);
  }

  /**
   * One item standing for all the given ones, as a message target: the addresses joined by ","
   * and the display names joined by ", ". null for no items.
   */
  public static RosterItem combine(RosterItem[] items)
  {
    if (items == null || items.length == 0) {
      return null;
    }
    StringBuffer jids = new StringBuffer();
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < items.length; i++) {
      if (i > 0) {
        jids.append(',');
        names.append(", ");
      }
      jids.append(items[i].jid);
      names.append(items[i].getDisplayName());
    }
    // Built through the private constructor, so subscription, ask and state stay 0, presence stays
    // offline and community stays null.
    RosterItem all = new RosterItem();
    // Example: items "a@x" and "b@y" give the jid "a@x,b@y"; it serves only as a message target
    // and matches no roster key.
    all.jid = jids.toString();
    all.name = names.toString();
    return all;
  }

  /** The roster name, or the address when there is none. */
  public String getName()
  {
    return (name != null && name.length() > 0) ? name : jid;
  }

  /** A null name keeps the current one. */
  public void setName(String name)
  {
    if (name != null) {
      this.name = name;
    }
  }

  /** The nickname the contact gave itself, or else getName(). */
  public String getDisplayName()
  {
    return (nickname != null && nickname.length() > 0) ? nickname : getName();
  }

  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }

  /** A presence nickname for this contact; a null or empty one changes nothing. */
  public void updateNickname(String from, String name)
  {
    // Only a presence from one of this contact's own resources may set the nickname; the sender is
    // compared as a lower-case bare address.
    if (from != null && name != null && name.length() > 0 && getBareJid(from).toLowerCase().equals(jid)) {
      nickname = name;
    }
  }

  public String getJid()
  {
    return jid;
  }

  /** Where messages go: the bare address, plus "/" and the resource when one is set. */
  public String getAddress()
  {
    return resource == null ? jid : jid + "/" + resource;
  }

  public void setResource(String resource)
  {
    this.resource = resource;
  }

  /** The presence code (see the class comment). */
  public int getPresence()
  {
    return presence;
  }

  public boolean isOnline()
  {
    return presence != OFFLINE;
  }

  /**
   * Records an available presence (type 2) of the sending resource with its show code and
   * priority. Other types change nothing here: an unavailable resource goes through
   * removeResource.
   */
  public void updatePresence(String from, int type, int show, int priority)
  {
    if (type == 2) {
      // Keyed by resource name, with "" for a bare sender, so a later presence from the same
      // resource replaces its entry instead of adding a new one.
      resources.put(resourceKey(from), new int[] {show, priority});
      updateBest();
    }
  }

  /** Forgets the sending resource; it is no longer the message target either. */
  public void removeResource(String from)
  {
    String key = resourceKey(from);
    resources.remove(key);
    // If the resource that went away was the message target, messages fall back to the bare
    // address.
    if (resource != null && resource.equals(key)) {
      resource = null;
    }
    updateBest();
  }

  private static String resourceKey(String from)
  {
    String res = from == null ? null : getResource(from);
    return res == null ? "" : res;
  }

  /** The presence code follows the available resource with the highest priority. */
  private void updateBest()
  {
    // Starting from MIN_VALUE lets any priority win, even a negative one; with no entries the code
    // stays OFFLINE. Example: {2, 5} and {0, 10} give show code 0. On equal priorities, the first
    // entry in Hashtable order wins.
    int best = OFFLINE;
    int bestPriority = Integer.MIN_VALUE;
    for (Enumeration e = resources.elements(); e.hasMoreElements();) {
      int[] value = (int[]) e.nextElement();
      if (value[1] > bestPriority) {
        bestPriority = value[1];
        best = value[0];
      }
    }
    presence = best;
  }

  /** The status text of the last presence. */
  public void setStatusText(String statusText)
  {
    this.statusText = statusText;
  }

  /** The personal message of the last presence. */
  public void setPersonalMessage(String personalMessage)
  {
    this.personalMessage = personalMessage;
  }

  /** The status text of the last presence, or null. */
  public String getStatusText()
  {
    return statusText;
  }

  /** The personal message of the last presence, or null. */
  public String getPersonalMessage()
  {
    return personalMessage;
  }

  /** Marks the item as removed from the chat list. */
  public void setRemoved(boolean removed)
  {
    this.removed = removed;
  }

  /** Whether id names this contact: its address, or the user part of it, ignoring case. */
  public boolean matches(String id)
  {
    if (id == null) {
      return false;
    }
    // Example: with the jid "ann@host", both "Ann@Host/x" and "ann" match.
    String key = getBareJid(id).toLowerCase();
    int at = jid.indexOf('@');
    return key.equals(jid) || (at != -1 && key.equals(jid.substring(0, at)));
  }

  /** Whether both items are the same contact (same address). */
  public boolean sameAs(RosterItem other)
  {
    return other != null && jid.equals(other.jid);
  }
}
