/*
 * Lists contact display names for a group chat, taken from its group's items or from the whole
 * roster. Rows are built only once buildMenu has set state to 2. From then on, each refresh
 * rebuilds them before the base class redraws, so changes to the group or roster appear.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The contacts of a group chat: the members of its group or, without a group, every contact
 * of the roster, by name. The application reopens the one screen with another mode or group.
 * State 2 means the list is built and shown, so roster and presence changes rebuild it.
 * <p>
 * ItemContainer.setMode(int) is static, so this class keeps its mode in a static field too
 * and hides setMode with its own; there is only one such screen (Contact.chatScreen).
 */
public class MucHandler extends ItemContainer
{
  /** The mode the application opened the screen with (what the screen is for). */
  private static int listMode;

  /** The group chat whose members are listed, or null for the whole roster. */
  private ContactGroup group;

  private int state = 0;

  public MucHandler(int mode)
  {
    // The mode is static, so constructing a second screen overwrites the mode of the first.
    listMode = mode;
  }

  public MucHandler(int mode, ContactGroup group)
  {
    listMode = mode;
    this.group = group;
  }

  /** Changes the mode of the screen (see the class comment). */
  public static void setMode(int mode)
  {
    listMode = mode;
  }

  public void setGroup(ContactGroup group)
  {
    this.group = group;
  }

  public int getState()
  {
    return state;
  }

  public void buildMenu()
  {
    setTitle(group == null ? null : group.name);
    setRightLabel(Contact.getString((short) 14));
    // the rows follow in refresh, which prepare runs next
    state = 2;
  }

  /** Builds the rows again from the group or the roster. */
  public void reloadList()
  {
    items.removeAllElements();
    if (group != null) {
      for (int i = 0; i < group.items.size(); i++) {
        // Group items are cast to RosterItem, so a group must hold only roster items. The rows
        // keep the group's order.
        items.addElement(((RosterItem) group.items.elementAt(i)).getDisplayName());
      }
    } else {
      RosterItem[] all = controller.getRosterItems();
      for (int i = 0; i < all.length; i++) {
        items.addElement(all[i].getDisplayName());
      }
    }
    setDirty(true);
  }

  public void refresh()
  {
    // Before buildMenu has run, the rows are left as they are and only the base refresh runs.
    if (state == 2) {
      reloadList();
    }
    super.refresh();
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
