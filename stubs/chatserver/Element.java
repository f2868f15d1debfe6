package chatserver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML element of the stream: a stanza or one of its children. It keeps its qualified name as
 * written ("iq", "stream:error"), its namespace, its attributes in order, its child elements and
 * its text (all text directly inside it, joined).
 * <p>
 * Written out, an element carries an xmlns attribute only where its namespace differs from the
 * default namespace in scope, the stream's being "jabber:client". Tags are written the way the
 * client's reader needs them: one space before each attribute, values in double quotes, and
 * '&lt;', '&gt;', '&amp;' and '"' escaped in text and values.
 */
final class Element
{
  /** The default namespace of the stream, and so of every top-level stanza. */
  static final String CLIENT_NS = "jabber:client";

  final String name;
  private String ns;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<Element> children = new ArrayList<Element>();
  private StringBuilder text;

  /** An element in no particular namespace (the one in scope). */
  Element(String name)
  {
    this(name, null);
  }

  Element(String name, String ns)
  {
    this.name = name;
    this.ns = ns;
  }

  /** The namespace, or null when the element takes the one in scope. */
  String ns()
  {
    return ns;
  }

  /** The namespace of the first child element (the payload of an iq), or null. */
  String payloadNs()
  {
    Element first = firstChild();
    return first != null ? first.ns() : null;
  }

  String attr(String key)
  {
    return attributes.get(key);
  }

  /** Sets an attribute; null removes it. Returns this element. */
  Element set(String key, String value)
  {
    if (value == null) {
      attributes.remove(key);
    } else {
      attributes.put(key, value);
    }
    return this;
  }

  /** All text directly inside the element, or null when there is none. */
  String text()
  {
    return text != null ? text.toString() : null;
  }

  /** Replaces the text. Returns this element. */
  Element text(String value)
  {
    text = value != null ? new StringBuilder(value) : null;
    return this;
  }

  private void appendText(String value)
  {
    if (text == null) {
      text = new StringBuilder();
    }
    text.append(value);
  }

  /** Adds a child and returns it. */
  Element add(Element child)
  {
    children.add(child);
    return child;
  }

  /** Adds a child element with the given name and text; returns this element. */
  Element addText(String childName, String value)
  {
    add(new Element(childName)).text(value);
    return this;
  }

  List<Element> children()
  {
    return children;
  }

  Element firstChild()
  {
    return children.isEmpty() ? null : children.get(0);
  }

  /** The first child with this name, or null. */
  Element child(String childName)
  {
    for (Element c : children) {
      if (c.name.equals(childName)) {
        return c;
      }
    }
    return null;
  }

  /** The first child with this name and namespace, or null. */
  Element child(String childName, String childNs)
  {
    for (Element c : children) {
      if (c.name.equals(childName) && childNs.equals(c.ns)) {
        return c;
      }
    }
    return null;
  }

  /** The text of the first child with this name, or null. */
  String childText(String childName)
  {
    Element c = child(childName);
    return c != null ? c.text() : null;
  }

  /** A deep copy. */
  Element copy()
  {
    Element e = new Element(name, ns);
    e.attributes.putAll(attributes);
    if (text != null) {
      e.text = new StringBuilder(text);
    }
    for (Element c : children) {
      e.children.add(c.copy());
    }
    return e;
  }

  /** The element as XML, as a top-level element of the client stream. */
  String toXml()
  {
    StringBuilder sb = new StringBuilder();
    write(sb, CLIENT_NS);
    return sb.toString();
  }

  public String toString()
  {
    return toXml();
  }

  private void write(StringBuilder sb, String defaultNs)
  {
    sb.append('<').append(name);
    String inner = defaultNs;
    if (name.indexOf(':') < 0 && ns != null && !ns.equals(defaultNs)) {
      sb.append(" xmlns=\"");
      escape(sb, ns);
      sb.append('"');
      inner = ns;
    }
    for (Map.Entry<String, String> a : attributes.entrySet()) {
      sb.append(' ').append(a.getKey()).append("=\"");
      escape(sb, a.getValue());
      sb.append('"');
    }
    boolean hasText = text != null && text.length() > 0;
    if (!hasText && children.isEmpty()) {
      sb.append("/>");
      return;
    }
    sb.append('>');
    if (hasText) {
      escape(sb, text);
    }
    for (Element c : children) {
      c.write(sb, inner);
    }
    sb.append("</").append(name).append('>');
  }

  static void escape(StringBuilder sb, CharSequence s)
  {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '&':
          sb.append("&amp;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        default:
          sb.append(c);
          break;
      }
    }
  }

  static String escape(String s)
  {
    StringBuilder sb = new StringBuilder();
    escape(sb, s);
    return sb.toString();
  }

  /**
   * Reads the element whose start tag the reader is on, up to and including its end tag, and
   * returns it. Nothing past the end tag is read.
   */
  static Element read(XMLStreamReader r) throws XMLStreamException
  {
    Element root = start(r);
    Deque<Element> open = new ArrayDeque<Element>();
    open.push(root);
    while (true) {
      int event = r.next();
      switch (event) {
        case XMLStreamConstants.START_ELEMENT:
          open.push(open.peek().add(start(r)));
          break;
        case XMLStreamConstants.END_ELEMENT:
          Element done = open.pop();
          if (open.isEmpty()) {
            return done;
          }
          break;
        case XMLStreamConstants.CHARACTERS:
        case XMLStreamConstants.CDATA:
        case XMLStreamConstants.SPACE:
          open.peek().appendText(r.getText());
          break;
        default:
          break;
      }
    }
  }

  /** The element of the start tag the reader is on, without children. */
  private static Element start(XMLStreamReader r)
  {
    String prefix = r.getPrefix();
    String qname = prefix == null || prefix.length() == 0 ? r.getLocalName() : prefix + ":" + r.getLocalName();
    String uri = r.getNamespaceURI();
    Element e = new Element(qname, uri == null || uri.length() == 0 ? null : uri);
    for (int i = 0; i < r.getNamespaceCount(); i++) {
      String p = r.getNamespacePrefix(i);
      if (p != null && p.length() > 0) {
        e.set("xmlns:" + p, r.getNamespaceURI(i));
      }
    }
    for (int i = 0; i < r.getAttributeCount(); i++) {
      String p = r.getAttributePrefix(i);
      String key = p == null || p.length() == 0 ? r.getAttributeLocalName(i) : p + ":" + r.getAttributeLocalName(i);
      e.set(key, r.getAttributeValue(i));
    }
    return e;
  }
}
