package chatserver;

/**
 * An address: [local@]domain[/resource]. The local part and the domain are kept in lower case,
 * the resource as given.
 */
final class Jid
{
  final String local;
  final String domain;
  final String resource;

  Jid(String local, String domain, String resource)
  {
    this.local = empty(local) ? null : local.toLowerCase();
    this.domain = domain.toLowerCase();
    this.resource = empty(resource) ? null : resource;
  }

  private static boolean empty(String s)
  {
    return s == null || s.length() == 0;
  }

  /** The address written in s, or null when it is not one. */
  static Jid parse(String s)
  {
    if (s == null) {
      return null;
    }
    String rest = s;
    String resource = null;
    int slash = rest.indexOf('/');
    if (slash >= 0) {
      resource = rest.substring(slash + 1);
      rest = rest.substring(0, slash);
      if (resource.length() == 0) {
        return null;
      }
    }
    String local = null;
    int at = rest.indexOf('@');
    if (at >= 0) {
      local = rest.substring(0, at);
      rest = rest.substring(at + 1);
      if (local.length() == 0) {
        return null;
      }
    }
    // The only checks here are for empty parts, a second '@' and a space in the domain, and the
    // only preparation is lower-casing. Standard XMPP address preparation also maps other
    // characters. It rejects more, such as a space, quote or colon in the local part, and limits
    // each part to 1023 bytes.
    if (rest.length() == 0 || rest.indexOf('@') >= 0 || rest.indexOf(' ') >= 0) {
      return null;
    }
    return new Jid(local, rest, resource);
  }

  Jid bare()
  {
    return resource == null ? this : new Jid(local, domain, null);
  }

  boolean isBare()
  {
    return resource == null;
  }

  /** local@domain, or the domain alone. */
  String bareString()
  {
    return local == null ? domain : local + "@" + domain;
  }

  public String toString()
  {
    return resource == null ? bareString() : bareString() + "/" + resource;
  }

  public boolean equals(Object o)
  {
    return o instanceof Jid && toString().equals(o.toString());
  }

  public int hashCode()
  {
    return toString().hashCode();
  }
}
