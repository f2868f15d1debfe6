/*
 * Keeps a group's contacts in a vector sorted by display name ignoring case, with sameAs deciding
 * whether a contact is already present. add, remove and update all look the contact up first.
 * update removes and re-adds, so a changed name moves the contact to its new place.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Vector;

/**
 * A group of contacts: a roster group, a community (all contacts of one network) or, when
 * started from an invitation, a group chat. Items are kept in display-name order, ignoring
 * case, each contact once.
 */
public class ContactGroup extends RosterEntry
{
  /** Address of the group chat, or null. */
  public String jid;

  /** Who invited the user to the group chat, or null. */
  public String sender;

  /** Whether the group holds the contacts of one community. */
  protected boolean community;

  /** The two list options of the settings record (online only, and the one RangeRequest calls SECOND_OPTION), kept for drawing. */
  protected boolean onlineOnly;

  protected boolean secondOption;

  protected Vector items = new Vector();

  public ContactGroup(String name)
  {
    super(name);
  }

  public ContactGroup(String name, boolean community)
  {
    super(name);
    this.community = community;
  }

  public void setOptions(boolean onlineOnly, boolean secondOption)
  {
    this.onlineOnly = onlineOnly;
    this.secondOption = secondOption;
  }

  /** The number of contacts. */
  public int size()
  {
    return items.size();
  }

  /** Adds the contact in name order; a contact already in the group is not added again. */
  public void add(RosterItem item)
  {
    // A contact already present by sameAs is not added again, even if its name changed; update
    // handles that case.
    if (find(item) != -1) {
      return;
    }
    String key = item.getDisplayName().toLowerCase();
    int at = 0;
    // The scan passes every item whose name sorts at or before the new one, so equal names keep
    // arrival order. With "alpha" and "gamma" present, adding "Beta" stops at "gamma" and inserts
    // at index 1.
    while (at < items.size()
        && ((RosterItem) items.elementAt(at)).getDisplayName().toLowerCase().compareTo(key) <= 0) {
      at++;
    }
    items.insertElementAt(item, at);
  }

  /** Removes the contact; one not in the group is ignored. */
  public void remove(RosterItem item)
  {
    int at = find(item);
    if (at != -1) {
      items.removeElementAt(at);
    }
  }

  /** Puts the changed contact back in its place; one not in the group is ignored. */
  public void update(RosterItem item)
  {
    int at = find(item);
    if (at != -1) {
      items.removeElementAt(at);
      add(item);
    }
  }

  private int find(RosterItem item)
  {
    for (int i = 0; i < items.size(); i++) {
      // A linear scan that compares with sameAs, not equals.
      if (((RosterItem) items.elementAt(i)).sameAs(item)) {
        return i;
      }
    }
    return -1;
  }
}
