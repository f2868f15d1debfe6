package chatserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A user of the server: the name (the local part of the user's address), the password, the
 * roster, and the e-mail address and phone number, which may be unknown (null); also the
 * subscription requests to the user that wait for an answer, and the profile fields the user's
 * client submitted. Safe to use from several sessions at once.
 */
public final class Account
{
  public final String name;
  private String password;
  private String email;
  private String phone;
  private final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();
  /** Subscription requests to this user not answered yet, by the asker's bare address. */
  private final Map<String, Element> requests = new LinkedHashMap<String, Element>();
  private final Map<String, String> profile = new LinkedHashMap<String, String>();

  Account(String name, String password)
  {
    this.name = name;
    this.password = password;
  }

  public synchronized String password()
  {
    return password;
  }

  public synchronized void setPassword(String password)
  {
    this.password = password;
  }

  /** The e-mail address given at registration, or null. */
  public synchronized String email()
  {
    return email;
  }

  public synchronized void setEmail(String email)
  {
    this.email = email;
  }

  /** The phone number, or null; a password by SMS goes to it (see WebServices). */
  public synchronized String phone()
  {
    return phone;
  }

  public synchronized void setPhone(String phone)
  {
    this.phone = phone;
  }

  /** A copy of the roster, in the order the items were added. */
  public synchronized List<RosterItem> roster()
  {
    return new ArrayList<RosterItem>(roster.values());
  }

  /** The roster item for this bare address, or null. */
  public synchronized RosterItem item(String jid)
  {
    return roster.get(jid.toLowerCase());
  }

  /** Adds the item, or replaces the one with the same address (keeping its place). */
  public synchronized void putItem(RosterItem item)
  {
    roster.put(item.jid, item);
  }

  /** Removes the item with this address; returns false when there was none. */
  public synchronized boolean removeItem(String jid)
  {
    return roster.remove(jid.toLowerCase()) != null;
  }

  /**
   * The roster hash (http://nimbuzz.com/protocols/rosterhash): a hex SHA-1 over every item, in
   * address order, of everything the client keeps of it (address, name, subscription, pending
   * request, groups). It changes with every change of the roster.
   */
  public synchronized String rosterHash()
  {
    StringBuilder all = new StringBuilder();
    for (RosterItem item : new TreeMap<String, RosterItem>(roster).values()) {
      all.append(item.jid).append('\n').append(item.name != null ? item.name : "").append('\n')
          .append(item.subscription).append('\n').append(item.ask != null ? item.ask : "").append('\n');
      for (String group : item.groups) {
        all.append(group).append('\n');
      }
      all.append('\u0000');
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(all.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Keeps a subscription request from the bare address until it is answered (one per asker). */
  synchronized void addRequest(String fromBare, Element presence)
  {
    requests.put(fromBare.toLowerCase(), presence.copy());
  }

  /** Forgets the request from the bare address; returns false when there was none. */
  synchronized boolean removeRequest(String fromBare)
  {
    return requests.remove(fromBare.toLowerCase()) != null;
  }

  /** The requests waiting for an answer, oldest first. */
  synchronized List<Element> requests()
  {
    List<Element> copies = new ArrayList<Element>();
    for (Element e : requests.values()) {
      copies.add(e.copy());
    }
    return copies;
  }

  /** The profile fields the user's client submitted (uprofile), by field name. */
  public synchronized Map<String, String> profile()
  {
    return new LinkedHashMap<String, String>(profile);
  }

  synchronized void setProfileField(String name, String value)
  {
    profile.put(name, value != null ? value : "");
  }
}
