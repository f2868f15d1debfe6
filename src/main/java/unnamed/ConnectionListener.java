/*
 * Callback contract for a streaming XML reader: it reports each element start with its attributes,
 * each element end, the text between them, and a parse failure.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Receiver of the XML reader (Contact.parseResponse): element starts and ends, text, and a
 * malformed document. Implemented by StreamHandler (socket sessions) and Contact (HTTP-binding
 * sessions).
 */
public interface ConnectionListener
{
  void onElementStart(String name, Hashtable attributes);

  void onElementEnd(String name);

  void onText(String text);

  void onParseError();
}
