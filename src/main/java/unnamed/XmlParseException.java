/*
 * Carries no message, cause or fields, so its type alone tells the caller what went wrong.
 */
package unnamed;

/**
 * Thrown by the XML reader when a CDATA section is malformed.
 */
public class XmlParseException extends Exception
{
  public XmlParseException()
  {
  }
}
