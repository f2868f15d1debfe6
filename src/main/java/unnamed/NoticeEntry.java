/*
 * Holds a named roster section whose entries setItems copies into its own vector. getItems hands
 * out that live vector, so changes callers make to it show in the section.
 */
package unnamed;

import java.util.Vector;

/** The contact-list section of the stored notices (list entries kept as Contact records). */
public class NoticeEntry extends RosterEntry
{
  private Vector items = new Vector();

  public NoticeEntry(String name)
  {
    super(name);
  }

  /** Replaces the entries. */
  public void setItems(Contact[] entries)
  {
    items.removeAllElements();
    for (int i = 0; i < entries.length; i++) {
      items.addElement(entries[i]);
    }
  }

  /** The entries (the vector itself). */
  public Vector getItems()
  {
    return items;
  }
}
