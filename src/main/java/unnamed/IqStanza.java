/*
 * Wraps an XML iq element: reads its id, its sender and its query child, and maps the type
 * attribute to 1 get, 2 set, 3 result or 4 error, with -1 for a missing or other type.
 */
package unnamed;

import java.util.Hashtable;

public class IqStanza extends XmlElement
{
  public String getId()
  {
    return getAttribute("id");
  }

  public String getFrom()
  {
    return getAttribute("from");
  }

  public XmlElement getQuery()
  {
    return getChild("query");
  }

  public int getTypeCode()
  {
    String type = getAttribute("type");

    if (type != null) {
      if (type.equals("get")) {
        return 1;
      }
      if (type.equals("set")) {
        return 2;
      }
      if (type.equals("result")) {
        return 3;
      }
      if (type.equals("error")) {
        return 4;
      }
    }
    return -1;
  }

  public IqStanza(XmlElement parent, Hashtable attributes)
  {
    super(parent, attributes);
  }

  public IqStanza()
  {
  }

  public String getTagName() {
    return "iq";
  }
}
