/*
 * Lists the public rooms whose name holds the search text, one page at a time, and lets the user
 * join one or move between pages. search makes this screen the session's event listener and sends
 * the request. handleIq takes the reply, hands the listener back to controller, and passes the
 * rooms and the reply's item count to show, which rebuilds the rows. rooms, index and total are
 * shared by the row handler, the paging menu and the left label. The paging entries are kept in
 * fields so the chosen one can be matched by identity.
 */
package unnamed;

import java.util.Vector;

/**
 * The rooms found by a search (Find rooms in the rooms menu): the conference service is asked
 * for the public rooms whose name holds the text (NSRooms, a page of PAGE_SIZE from an index),
 * and each row shows a room's name with its users and most users, and a mark for a password.
 * FIRE joins the room (after its password when it has one). The left soft key opens the paging
 * menu (next and previous page, as the total the reply gives allows); the right soft key goes
 * back to the main screen.
 */
public class RoomListScreen extends ItemContainer implements ListItemHost, ItemListener
{
  /** Texts of the title, the soft key and the paging entries; no code that reads the string table fixes them. */
  static final short NEXT_TEXT = 971;
  static final short PREVIOUS_TEXT = 972;
  private static final short MENU_TEXT = 15;

  /** Rooms on one page. */
  static final int PAGE_SIZE = 5;

  private final String text;

  /** The rooms of the page shown (ChatRoom), the index of its first one, and all the search found. */
  private Vector rooms = new Vector();
  private int index;
  private int total;

  private Contact next;
  private Contact previous;

  public RoomListScreen(String text)
  {
    this.text = text;
  }

  public void buildMenu()
  {
    setTitle(Contact.getString(RoomsMenu.FIND_TEXT));
    setRightLabel(Contact.getString((short) 14));
  }

  /** Asks for the page of rooms starting at index. */
  public void search(int index)
  {
    this.index = index;
    // The listener is set before the request so that the reply reaches handleIq here; it is handed
    // back in handleIq or in onRightKey.
    Contact.getSessionController().setEventListener(this);
    Contact.getSessionController().searchRooms(text, PAGE_SIZE, index, false);
  }

  /** The rooms of the page shown. */
  public synchronized Vector getRooms()
  {
    return rooms;
  }

  /** Index of the first room shown, and the number of rooms found. */
  public int getPageIndex()
  {
    return index;
  }

  public int getFound()
  {
    return total;
  }

  /** The search's reply shows as the rows; other replies go on to the application. */
  public void handleIq(XmlElement packet, int resultCode)
  {
    // Only a reply with an id whose roomIqKind is 0 is taken as the search's reply; anything else
    // falls through to controller untouched.
    if (packet instanceof IqStanza && packet.getAttribute("id") != null && Contact.roomIqKind((IqStanza) packet) == 0) {
      // The listener is handed back before the result code is checked, so a failed reply also ends
      // the search and then goes on to controller.handleIq below.
      Contact.getSessionController().setEventListener(controller);
      if (resultCode == 3) {
        show(Contact.parseChatRoomList((IqStanza) packet, PAGE_SIZE), Contact.getItemCount((IqStanza) packet));
        return;
      }
    }
    controller.handleIq(packet, resultCode);
  }

  private synchronized void show(Vector found, int count)
  {
    rooms = found;
    total = count;
    items.removeAllElements();
    for (int i = 0; i < rooms.size(); i++) {
      ChatRoom room = (ChatRoom) rooms.elementAt(i);
      // For example, a room "chess" with 3 users of 10 and a password shows as "chess (3/10) *".
      items.addElement(room.name + " (" + room.getUserCount() + "/" + room.getMaxUsers() + ")"
          + (room.passwordProtected ? " *" : ""));
    }
    // The first row is selected, or none (-1) when the page is empty.
    selected = rooms.isEmpty() ? -1 : 0;
    // With index 5, 5 rooms and total 12, 10 < 12, so the menu label shows; with index 0, 3 rooms
    // and total 3, neither page exists and the label is cleared.
    setLeftLabel(index > 0 || index + rooms.size() < total ? Contact.getString(MENU_TEXT) : null);
    setDirty(true);
    repaint();
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    controller.handlePresence(presence, type);
  }

  /** Joins the room of the row, asking for the password first when it has one. */
  public void onItemSelected(int row)
  {
    ChatRoom room;
    synchronized (this) {
      // show can replace rooms, so the bound check and the lookup share its lock; the join itself
      // runs outside it.
      if (row < 0 || row >= rooms.size()) {
        return;
      }
      room = (ChatRoom) rooms.elementAt(row);
    }
    if (room.passwordProtected) {
      RoomsMenu.join(this, room.name);
    } else {
      controller.enterRoom(room.name, null, false);
    }
  }

  /** The paging menu: the next page while rooms follow, the previous one while rooms come before. */
  public void onLeftKey()
  {
    Vector entries = new Vector();
    // Both are reset first, so an entry from an earlier menu can never match in onEntryChosen.
    next = null;
    previous = null;
    if (index + rooms.size() < total) {
      next = new Contact(0, Contact.getString(NEXT_TEXT), false, false);
      entries.addElement(next);
    }
    if (index > 0) {
      previous = new Contact(0, Contact.getString(PREVIOUS_TEXT), false, false);
      entries.addElement(previous);
    }
    // With no page before or after, no panel opens.
    if (entries.isEmpty()) {
      return;
    }
    Contact[] shown = new Contact[entries.size()];
    entries.copyInto(shown);
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(shown, this, this, null));
    repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    // The panel closes for any choice; a null or unknown entry only closes it.
    getStack().removeAllElements();
    if (entry != null && entry == next) {
      search(index + PAGE_SIZE);
    } else if (entry != null && entry == previous) {
      // From index 3 the previous page starts at max(0, -2) = 0, so it never goes below the first
      // room.
      search(Math.max(0, index - PAGE_SIZE));
    }
    repaint();
  }

  public void onRightKey()
  {
    // The listener goes back to controller so that a search reply arriving after leaving is not
    // handled by this screen.
    Contact.getSessionController().setEventListener(controller);
    controller.showMainScreen();
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }
}
