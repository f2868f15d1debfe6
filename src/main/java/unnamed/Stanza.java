/*
 * Gives message and presence stanzas shared accessors over XmlElement's attributes and children.
 * from and type are read through getModeAttribute, which tries the short name only in mode 1; type
 * is written under one name picked by the mode, while to always uses its full name. The child text
 * helpers find, or create, the first child with a tag.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Common part of the message and presence stanzas: the addressing and type attributes, whose
 * names depend on the protocol mode (see XmlElement.setMode). In mode 1 "from" is "f" and
 * "type" is "t"; reading falls back to the full name when the short one is missing.
 */
public class Stanza extends XmlElement
{
  public Stanza(String name)
  {
    super(name);
  }

  /** A stanza built by the parser; see XmlElement(String, XmlElement, Hashtable). */
  public Stanza(String name, XmlElement parent, Hashtable attributes)
  {
    super(name, parent, attributes);
  }

  /** The sender's full JID, or null. */
  public String getFrom()
  {
    return getModeAttribute("from", "f");
  }

  /** The receiver's JID, or null. */
  public String getTo()
  {
    return getAttribute("to");
  }

  public void setTo(String to)
  {
    setAttribute("to", to);
  }

  /** The type attribute as written, or null. */
  protected String getTypeName()
  {
    return getModeAttribute("type", "t");
  }

  /** Writes the type attribute under the name of the current mode; null removes it. */
  protected void setTypeName(String type)
  {
    // In mode 1 only "t" is written, otherwise only "type".
    setAttribute(mode == 1 ? "t" : "type", type);
  }

  /** The text of the first child with the given tag name, or null. */
  protected String getChildText(String tagName)
  {
    XmlElement child = getChild(tagName);
    return child != null ? child.getText() : null;
  }

  /** Replaces the text of the first child with the given tag name, adding the child if needed. */
  protected void setChildText(String tagName, String text)
  {
    XmlElement child = getChild(tagName);
    // The child is created only when missing and is added as a new child.
    if (child == null) {
      child = new XmlElement(tagName);
      addChild(child);
    }
    child.setText(text);
  }

  private String getModeAttribute(String full, String abbreviated)
  {
    // Example: in mode 1 a stanza with "from" but no "f" still returns its "from"; outside mode 1
    // "f" is never read.
    if (mode == 1) {
      String value = getAttribute(abbreviated);
      if (value != null) {
        return value;
      }
    }
    return getAttribute(full);
  }
}
