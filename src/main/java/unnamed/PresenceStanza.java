/*
 * Wraps a presence stanza and converts its type and show names to integer codes through two lookup
 * arrays, whose null slots stand for the cases that carry no attribute or child. The getters
 * return fixed defaults for missing or unknown values instead of failing. The setters write the
 * type or the children as given, so callers choose the codes and texts.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A "presence" stanza.
 * <p>
 * Type codes (getType, setType): 1 error, 2 available (no type attribute), 3 unavailable,
 * 4 probe, 5 subscribe, 6 unsubscribe, 7 subscribed, 8 unsubscribed; 0 for an unknown type.
 * In mode 1 the type "unavailable" is written and read as "u".
 * <p>
 * Show codes (getShow, setShow): 0 none (plain available), 1 chat, 2 away, 3 xa,
 * 4 dnd.
 * <p>
 * Contact.buildPacket passes the type code to setType, the priority text to setPriority and
 * the show code to setShow.
 */
public class PresenceStanza extends Stanza
{
  /**
   * A type's code is its index plus one; the null slot makes code 2 (available) write no type at
   * all.
   */
  private static final String[] TYPES = {"error", null, "unavailable", "probe", "subscribe", "unsubscribe", "subscribed", "unsubscribed"};

  private static final String[] SHOWS = {null, "chat", "away", "xa", "dnd"};

  public PresenceStanza()
  {
    super("presence");
  }

  /** A presence built by the parser; see XmlElement(String, XmlElement, Hashtable). */
  public PresenceStanza(XmlElement parent, Hashtable attributes)
  {
    super("presence", parent, attributes);
  }

  /** The type code; see the class comment. */
  public int getType()
  {
    String type = getTypeName();
    if (type == null) {
      return 2;
    }
    // "u" is read as unavailable in every mode, not only in mode 1.
    if (type.equals("u")) {
      return 3;
    }
    for (int i = 0; i < TYPES.length; i++) {
      if (type.equals(TYPES[i])) {
        return i + 1;
      }
    }
    return 0;
  }

  /**
   * Sets the presence type from its code (see the class comment). 2 and unknown codes remove
   * the type, which makes the presence an available one.
   */
  public void setType(int code)
  {
    String type = null;
    if (code >= 1 && code <= TYPES.length) {
      type = TYPES[code - 1];
    }
    // The short form replaces the name only for code 3 in mode 1. In another mode, setType(3)
    // writes "unavailable" from the array.
    if (mode == 1 && code == 3) {
      type = "u";
    }
    setTypeName(type);
  }

  /** Sets the priority, given as text such as "10". */
  public void setPriority(String priority)
  {
    setChildText("priority", priority);
  }

  /** The priority, or 0 when it is missing or not a number. */
  public int getPriority()
  {
    String priority = getChildText("priority");
    if (priority != null) {
      try {
        // Surrounding spaces are allowed: " 5 " gives 5, while "high" gives 0.
        return Integer.parseInt(priority.trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }

  /** Sets the show value from its code (see the class comment); 0 and unknown codes add none. */
  public void setShow(int code)
  {
    // Code 0 is skipped because its slot is null; codes 1 to 4 write the name, so 2 writes "away".
    if (code > 0 && code < SHOWS.length) {
      setChildText("show", SHOWS[code]);
    }
  }

  /** The show code (see the class comment); 0 when there is no show value or it is unknown. */
  public int getShow()
  {
    String show = getChildText("show");
    if (show != null) {
      // The search starts at 1 to skip the null slot.
      for (int i = 1; i < SHOWS.length; i++) {
        if (show.equals(SHOWS[i])) {
          return i;
        }
      }
    }
    return 0;
  }

  /** Sets the status text, stored as given (so already escaped). */
  public void setStatus(String status)
  {
    setChildText("status", status);
  }

  /** The status text, or null. */
  public String getStatus()
  {
    return getChildText("status");
  }

  /** Sets the personal message, stored as given (so already escaped). */
  public void setDescription(String description)
  {
    setChildText("description", description);
  }

  /** The personal message, or null. */
  public String getDescription()
  {
    return getChildText("description");
  }

  /** Adds the extra value as the text of an "extra" child. */
  public void setExtra(String extra)
  {
    setChildText("extra", extra);
  }

  /**
   * The sender's nickname from the nick child, or null. Unlike XmlElement.getName() this is
   * not the tag name; getTagName() still gives "presence".
   */
  public String getName()
  {
    return getChildText("nick");
  }

  /** Adds entity capabilities (XEP-0115) with the given version and extensions. */
  public void addCapability(String version, String extensions)
  {
    // Each call appends another c child to the presence.
    XmlElement c = new XmlElement("c");
    c.setAttribute("xmlns", "http://jabber.org/protocol/caps");
    c.setAttribute("ver", version);
    c.setAttribute("ext", extensions);
    addChild(c);
  }
}
