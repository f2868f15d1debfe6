/*
 * A single static escaping helper that passes the text straight to RosterPanel.escapeXml and
 * returns that result unchanged.
 */
package unnamed;

/**
 * XML text helpers.
 */
public class XmlUtil
{
  /**
   * Replaces the five characters XML reserves (&amp; &lt; &gt; " ') with their entity
   * references. Null gives null.
   */
  public static String escape(String s)
  {
    return RosterPanel.escapeXml(s);
  }
}
