/*
 * A mutable tree node used both for parsed input, which StreamHandler builds from parser
 * callbacks, and for outgoing packets built in code. Children live in a Vector created on first
 * use, and addChild sets the child's back link. The parser constructors only record the parent; a
 * node joins its parent's children when its end tag arrives. toString serializes recursively
 * through write, escaping every attribute value and text. Attributes come out in Hashtable
 * enumeration order, which is not the order they were set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element: tag name, attributes, text and child elements, with a link to its parent.
 * toString() gives the element as XML text, which is what is sent to the server.
 * <p>
 * Builders usually store text and attribute values already escaped, while the parser stores
 * them unescaped. Serialization therefore escapes '&lt;', '&gt;' and '"', and escapes '&amp;'
 * only when it does not already start an entity or character reference, so escaped values
 * are not escaped twice.
 */
public class XmlElement
{
  /**
   * Protocol names in use: 0 for the full names, 1 for the abbreviated ones (for example "f"
   * for "from"). The stanza subclasses read it.
   */
  protected static int mode;

  /**
   * Null for the no-argument constructor; a subclass then supplies getTagName.
   */
  private String name;
  private Hashtable attributes;
  private Vector children;
  private String text;
  /**
   * Set by the parser constructors and by addChild.
   */
  private XmlElement parent;

  /** When false, toString() writes only the start tag (the stream header is never closed). */
  private boolean closed = true;

  public XmlElement()
  {
  }

  /**
   * An element built by the parser. The parent is only recorded here; the element is added to
   * it when its end tag is read. The attributes may be null.
   */
  public XmlElement(XmlElement parent, Hashtable attributes)
  {
    this.parent = parent;
    this.attributes = attributes;
  }

  public XmlElement(String name)
  {
    this.name = name;
  }

  /**
   * Like XmlElement(XmlElement, Hashtable), with a tag name. The element is not added to the
   * parent.
   */
  public XmlElement(String name, XmlElement parent, Hashtable attributes)
  {
    this(parent, attributes);
    this.name = name;
  }

  /**
   * closed false makes toString() write the start tag alone, as needed for the stream header.
   */
  public XmlElement(String name, boolean closed)
  {
    this.name = name;
    this.closed = closed;
  }

  /**
   * 0 selects the full protocol names, 1 the abbreviated ones. Other values are stored as
   * given and read as full names.
   */
  public static void setMode(int m)
  {
    mode = m;
  }

  /** The tag name. Subclasses for a fixed element override it. */
  public String getTagName()
  {
    return name;
  }

  /** The tag name, the same as getTagName(). */
  public String getName()
  {
    return getTagName();
  }

  public XmlElement getParent()
  {
    return parent;
  }

  /** Null when the attribute is missing. */
  public String getAttribute(String key)
  {
    if (attributes == null) {
      return null;
    }
    return (String) attributes.get(key);
  }

  /** A null value removes the attribute. */
  public void setAttribute(String key, String value)
  {
    if (value == null) {
      if (attributes != null) {
        attributes.remove(key);
      }
      return;
    }
    if (attributes == null) {
      // The table is created on the first non-null value, so elements without attributes have
      // none.
      attributes = new Hashtable();
    }
    attributes.put(key, value);
  }

  /** The id attribute. */
  public String getPacketId()
  {
    return getAttribute("id");
  }

  /** Null when the element has no text. */
  public String getText()
  {
    return text;
  }

  /** Replaces the text. */
  public void setText(String text)
  {
    this.text = text;
  }

  /** Appends the child and makes this element its parent. */
  public void addChild(XmlElement child)
  {
    if (children == null) {
      children = new Vector();
    }
    children.addElement(child);
    child.parent = this;
  }

  /** The child elements in document order, or null when there are none. */
  public Vector getChildren()
  {
    // An empty list is also returned as null, so callers need to test only for null.
    if (children == null || children.size() == 0) {
      return null;
    }
    // The element's own Vector, not a copy: changes made through it change this element.
    return children;
  }

  /** The children with the given tag name, in document order, or null when none matches. */
  public Vector getChildren(String tagName)
  {
    // Created only on the first match, so null, never an empty Vector, means no match.
    Vector result = null;
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        XmlElement child = (XmlElement) children.elementAt(i);
        if (tagName.equals(child.getTagName())) {
          if (result == null) {
            result = new Vector();
          }
          result.addElement(child);
        }
      }
    }
    return result;
  }

  /** The first child with the given tag name, or null. */
  public XmlElement getChild(String tagName)
  {
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        XmlElement child = (XmlElement) children.elementAt(i);
        if (tagName.equals(child.getTagName())) {
          return child;
        }
      }
    }
    return null;
  }

  /** The first child, or null. */
  public XmlElement getFirstChild()
  {
    if (children == null || children.size() == 0) {
      return null;
    }
    return (XmlElement) children.elementAt(0);
  }

  /** The element as XML text. */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    write(sb);
    return sb.toString();
  }

  private void write(StringBuffer sb)
  {
    String tag = getTagName();
    sb.append('<').append(tag);
    if (attributes != null) {
      Enumeration keys = attributes.keys();
      while (keys.hasMoreElements()) {
        String key = (String) keys.nextElement();
        sb.append(' ').append(key).append("=\"");
        escape(sb, (String) attributes.get(key));
        sb.append('"');
      }
    }
    // An unclosed element writes no text or children, only its start tag with attributes.
    if (!closed) {
      sb.append('>');
      return;
    }
    boolean hasText = text != null && text.length() > 0;
    boolean hasChildren = children != null && children.size() > 0;
    // Empty text counts as none: an element with text "" and no children is written self-closed,
    // for example <body/>.
    if (!hasText && !hasChildren) {
      sb.append("/>");
      return;
    }
    sb.append('>');
    if (hasText) {
      // All text is written before any child.
      escape(sb, text);
    }
    if (hasChildren) {
      for (int i = 0; i < children.size(); i++) {
        ((XmlElement) children.elementAt(i)).write(sb);
      }
    }
    sb.append("</").append(tag).append('>');
  }

  /**
   * Appends s with '<', '>' and '"' escaped, and '&' escaped unless it starts a reference such
   * as "&amp;amp;" or "&amp;#39;".
   */
  private static void escape(StringBuffer sb, String s)
  {
    int len = s.length();
    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '&':
          if (isReference(s, i)) {
            sb.append('&');
          } else {
            sb.append("&amp;");
          }
          break;
        default:
          sb.append(c);
          break;
      }
    }
  }

  /** True when the '&' at index i starts a predefined entity or a character reference. */
  private static boolean isReference(String s, int i)
  {
    // The candidate reference runs to the next ';' anywhere after i: in "&a b;" it is "a b", which
    // fails the checks below.
    int end = s.indexOf(';', i);
    if (end == -1) {
      return false;
    }
    String ref = s.substring(i + 1, end);
    if (ref.equals("amp") || ref.equals("lt") || ref.equals("gt") || ref.equals("quot") || ref.equals("apos")) {
      return true;
    }
    // Apart from the five names, only "#" forms count, such as "&#39;" (decimal) or "&#x27;"
    // (hex).
    if (ref.length() < 2 || ref.charAt(0) != '#') {
      return false;
    }
    boolean hex = ref.charAt(1) == 'x' || ref.charAt(1) == 'X';
    int start = hex ? 2 : 1;
    // "&#x;" has no digits and is escaped; "&#;" already failed the length test.
    if (start >= ref.length()) {
      return false;
    }
    for (int k = start; k < ref.length(); k++) {
      char c = ref.charAt(k);
      boolean digit = c >= '0' && c <= '9';
      boolean hexLetter = (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
      // Hex letters are allowed only after x: in "&#1a;" the '&' is escaped.
      if (!digit && !(hex && hexLetter)) {
        return false;
      }
    }
    return true;
  }
}
