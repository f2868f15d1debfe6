package chatserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users of the server, kept in memory. They are read from an accounts file at start, and
 * more can be added while the server runs (addUser).
 * <p>
 * The accounts file is UTF-8 text, one entry a line; blank lines and lines starting with '#' are
 * skipped:
 * <pre>
 * user NAME PASSWORD
 * phone NUMBER
 * contact JID | NAME | SUBSCRIPTION | GROUP, GROUP
 * </pre>
 * A "user" line starts an account: NAME is the local part of the user's address (NAME@domain),
 * PASSWORD is the rest of the line. Each "contact" line adds an item to the roster of the
 * account above it: the contact's address, the name the user sees, the subscription (none, to,
 * from or both; "to" means the user sees the contact's presence, "from" that the contact sees
 * the user's) and the groups, separated by commas. Everything after the address may be left
 * out or empty; the subscription then is none. An address with neither '@' nor '.' names a user
 * of this server: "bob" stands for bob@domain, whatever domain the server runs with. A "phone"
 * line gives the account above it a phone number (for the password by SMS); only its digits
 * count ("+1 555-0100" and "15550100" are the same number).
 */
public final class UserDirectory
{
  private final String domain;
  private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

  /** An empty directory for the server of this domain. */
  public UserDirectory(String domain)
  {
    this.domain = domain.toLowerCase();
  }

  /** A directory with the accounts of the file. */
  public static UserDirectory load(File file, String domain) throws IOException
  {
    UserDirectory users = new UserDirectory(domain);
    Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
    try {
      users.read(in, file.getPath());
    } finally {
      in.close();
    }
    return users;
  }

  /** Adds the accounts written in the accounts format; source names the text in errors. */
  public void read(Reader reader, String source) throws IOException
  {
    BufferedReader in = new BufferedReader(reader);
    Account current = null;
    int number = 0;
    String line;
    while ((line = in.readLine()) != null) {
      number++;
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      }
      String[] words = line.split("\\s+", 2);
      String rest = words.length > 1 ? words[1] : "";
      try {
        if (words[0].equals("user")) {
          String[] parts = rest.split("\\s+", 2);
          if (parts.length < 2) {
            throw new IllegalArgumentException("a user needs a name and a password");
          }
          current = addUser(parts[0], parts[1]);
          if (current == null) {
            throw new IllegalArgumentException("user " + parts[0] + " is not a valid new user");
          }
        } else if (words[0].equals("phone")) {
          if (current == null) {
            throw new IllegalArgumentException("a phone needs a user line above it");
          }
          if (digits(rest).length() == 0) {
            throw new IllegalArgumentException("not a phone number: " + rest);
          }
          current.setPhone(rest.trim());
        } else if (words[0].equals("contact")) {
          if (current == null) {
            throw new IllegalArgumentException("a contact needs a user line above it");
          }
          current.putItem(parseContact(rest));
        } else {
          throw new IllegalArgumentException("unknown entry " + words[0]);
        }
      } catch (IllegalArgumentException e) {
        throw new IOException(source + ":" + number + ": " + e.getMessage());
      }
    }
  }

  private RosterItem parseContact(String text)
  {
    String[] fields = text.split("\\|", -1);
    String jid = fields[0].trim();
    if (jid.indexOf('@') < 0 && jid.indexOf('.') < 0) {
      jid = jid + "@" + domain;
    }
    Jid parsed = Jid.parse(jid);
    if (parsed == null || !parsed.isBare()) {
      throw new IllegalArgumentException("not a contact address: " + fields[0].trim());
    }
    String name = fields.length > 1 ? fields[1].trim() : "";
    String subscription = fields.length > 2 ? fields[2].trim() : "";
    if (subscription.length() == 0) {
      subscription = "none";
    }
    List<String> groups = new ArrayList<String>();
    if (fields.length > 3) {
      for (String group : fields[3].split(",")) {
        if (group.trim().length() > 0) {
          groups.add(group.trim());
        }
      }
    }
    return new RosterItem(parsed.toString(), name, subscription, groups);
  }

  /**
   * Adds a user with an empty roster. Returns the new account, or null when the name is taken
   * or cannot be the local part of an address.
   */
  public synchronized Account addUser(String name, String password)
  {
    if (!validName(name) || password == null || password.length() == 0) {
      return null;
    }
    String key = name.toLowerCase();
    if (accounts.containsKey(key)) {
      return null;
    }
    Account account = new Account(key, password);
    accounts.put(key, account);
    return account;
  }

  /** Removes the user; false when there was none of that name. */
  public synchronized boolean removeUser(String name)
  {
    return name != null && accounts.remove(name.toLowerCase()) != null;
  }

  /** The account whose phone number has the same digits as number, or null. */
  public synchronized Account byPhone(String number)
  {
    String wanted = digits(number);
    if (wanted.length() == 0) {
      return null;
    }
    for (Account a : accounts.values()) {
      if (a.phone() != null && digits(a.phone()).equals(wanted)) {
        return a;
      }
    }
    return null;
  }

  /** The digits of a phone number, without a leading international "00". */
  static String digits(String number)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; number != null && i < number.length(); i++) {
      char c = number.charAt(i);
      if (c >= '0' && c <= '9') {
        sb.append(c);
      }
    }
    String d = sb.toString();
    return d.startsWith("00") ? d.substring(2) : d;
  }

  /** The account of this user name (any case), or null. */
  public synchronized Account get(String name)
  {
    return name == null ? null : accounts.get(name.toLowerCase());
  }

  /** The names of all users. */
  public synchronized List<String> names()
  {
    return new ArrayList<String>(accounts.keySet());
  }

  /** True for a name that can be the local part of an address. */
  static boolean validName(String name)
  {
    if (name == null || name.length() == 0 || name.length() > 1023) {
      return false;
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c <= ' ' || "\"&'/:<>@".indexOf(c) >= 0) {
        return false;
      }
    }
    return true;
  }
}
