package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user of the server: the name (the local part of the user's address), the password, the
 * roster, and the e-mail address and phone number, which may be unknown (null). Safe to use from
 * several sessions at once.
 */
public final class Account
{
  public final String name;
  private String password;
  private String email;
  private String phone;
  private final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();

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
}
