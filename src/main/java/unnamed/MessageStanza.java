/*
 * Wraps a message stanza and maps its type and chat-state names to small integer codes through two
 * lookup arrays, where a name's array index gives its code (plus one for types). The constructors
 * build outgoing messages, either to one JID or to several through an addresses child. The getters
 * read incoming messages without failing on missing parts, returning null, -1 or a default code
 * instead.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A "message" stanza.
 * <p>
 * Type codes (getType, setType): 1 normal (also when the type is missing), 2 chat,
 * 3 groupchat, 5 error, 6 headline; any other type reads as 4.
 * Chat state codes (getChatState, addChatState): 0 active, 1 composing, 2 paused,
 * 3 inactive, 4 gone.
 */
public class MessageStanza extends Stanza
{
  /**
   * A type's code is its index plus one. The null slot leaves code 4 without a name, so 4 stands
   * for every unknown type, and setType(4) writes no type.
   */
  private static final String[] TYPES = {"normal", "chat", "groupchat", null, "error", "headline"};

  /**
   * A chat state's code is its index here; "paused", for example, is 2.
   */
  private static final String[] CHAT_STATES = {"active", "composing", "paused", "inactive", "gone"};

  private static final String CHAT_STATES_NS = "http://jabber.org/protocol/chatstates";

  public MessageStanza()
  {
    super("message");
  }

  /** A message built by the parser; see XmlElement(String, XmlElement, Hashtable). */
  public MessageStanza(XmlElement parent, Hashtable attributes)
  {
    super("message", parent, attributes);
  }

  /** A message to one JID. The body is stored as given, so it is passed in already escaped. */
  public MessageStanza(String to, String body)
  {
    this();
    setTo(to);
    setChildText("body", body);
  }

  /**
   * A message for several JIDs at once, sent to the server domain with an extended addressing
   * (XEP-0033) list of the recipients. The body is stored as given.
   */
  public MessageStanza(String[] recipients, String body, String domain)
  {
    // The message is addressed to the domain. Each recipient becomes one address child of type
    // "to", in array order; an empty array leaves the addresses element without children.
    this();
    setTo(domain);
    XmlElement addresses = new XmlElement("addresses");
    addresses.setAttribute("xmlns", "http://jabber.org/protocol/address");
    for (int i = 0; i < recipients.length; i++) {
      XmlElement address = new XmlElement("address");
      address.setAttribute("type", "to");
      address.setAttribute("jid", recipients[i]);
      addresses.addChild(address);
    }
    addChild(addresses);
    setChildText("body", body);
  }

  /** The type code; see the class comment. */
  public int getType()
  {
    String type = getTypeName();
    if (type == null) {
      return 1;
    }
    // The null slot never matches, because equals(null) is false. So "groupchat" gives 3 and "foo"
    // falls through to 4.
    for (int i = 0; i < TYPES.length; i++) {
      if (type.equals(TYPES[i])) {
        return i + 1;
      }
    }
    return 4;
  }

  /** Sets the type from its code; a code without a type name removes the type. */
  public void setType(int code)
  {
    String type = null;
    // Codes 1 to 6 index the array. Codes 4, 0 and 7 all leave type null and so remove the type.
    if (code >= 1 && code <= TYPES.length) {
      type = TYPES[code - 1];
    }
    setTypeName(type);
  }

  /** The sender's bare JID (without the resource), or null. */
  public String getSender()
  {
    String from = getFrom();
    if (from == null) {
      return null;
    }
    int slash = from.indexOf('/');
    return slash == -1 ? from : from.substring(0, slash);
  }

  /** The body text, or null. */
  public String getBody()
  {
    return getChildText("body");
  }

  /** The subject text, or null. */
  public String getSubject()
  {
    return getChildText("subject");
  }

  /**
   * The kind of the buzz a headline message carries (chat, message or call: the type of its
   * buzz child), or null.
   */
  public String getBuzzType()
  {
    XmlElement buzz = getChild("buzz");
    return buzz == null ? null : buzz.getAttribute("type");
  }

  /**
   * The time stamp of a delayed (offline) message, from a "delay" child or a "jabber:x:delay"
   * x child; null for a message sent now.
   */
  public String getDelayStamp()
  {
    XmlElement delay = getChild("delay");
    // A delay child with a stamp is preferred; the x children are searched only when there is
    // none.
    if (delay != null && delay.getAttribute("stamp") != null) {
      return delay.getAttribute("stamp");
    }
    Vector xs = getChildren("x");
    if (xs != null) {
      for (int i = 0; i < xs.size(); i++) {
        XmlElement x = (XmlElement) xs.elementAt(i);
        // The first x child in the delay namespace decides, even without a stamp attribute, in
        // which case the result is null.
        if ("jabber:x:delay".equals(x.getAttribute("xmlns"))) {
          return x.getAttribute("stamp");
        }
      }
    }
    return null;
  }

  /** The chat state code carried by the message, or -1 when there is none. */
  public int getChatState()
  {
    Vector children = getChildren();
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        XmlElement child = (XmlElement) children.elementAt(i);
        // The first child in the chat-states namespace whose tag is a known state gives the code.
        // A child in that namespace with any other tag is skipped and the search goes on.
        if (CHAT_STATES_NS.equals(child.getAttribute("xmlns"))) {
          for (int j = 0; j < CHAT_STATES.length; j++) {
            if (CHAT_STATES[j].equals(child.getTagName())) {
              return j;
            }
          }
        }
      }
    }
    return -1;
  }

  /** Adds the chat state of the given code; an unknown code adds nothing. */
  public void addChatState(int code)
  {
    if (code >= 0 && code < CHAT_STATES.length) {
      // Each call appends a new child, so two calls leave two chat states, and getChatState then
      // reports the first.
      XmlElement state = new XmlElement(CHAT_STATES[code]);
      state.setAttribute("xmlns", CHAT_STATES_NS);
      addChild(state);
    }
  }

  /** The code attribute of the error child, or -1 when it is missing or not a number. */
  public int getErrorCode()
  {
    XmlElement error = getChild("error");
    if (error != null) {
      String code = error.getAttribute("code");
      if (code != null) {
        try {
          // The attribute is parsed without trimming, so " 404" reads as -1.
          return Integer.parseInt(code);
        } catch (NumberFormatException e) {
          return -1;
        }
      }
    }
    return -1;
  }
}
