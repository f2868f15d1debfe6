/*
 * Offers the room commands as a menu panel, then leads the user through one or two text editors
 * before acting. open fills the panel and keeps the selected room the user has not joined.
 * onEntryChosen either removes that room at once or records the chosen command and opens the first
 * editor. The command and name fields carry state between the editor callbacks: while name is
 * null, onTextEntered takes the room name and schedules the password editor, and the next call
 * with name set creates or joins the room. Find skips the password and hands the text to a room
 * list.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The rooms menu of the main screen's options: create a room, join a room by its name, find
 * rooms (RoomListScreen) and, while a visited room the user is not in is selected on the main
 * screen, remove it from the visited rooms (Contact.removeRoom, NVisitCRooms). The name, then the password (empty for none) are typed in the system
 * editor (Contact.openComposer); then the application creates or joins the room
 * (Contact.enterRoom). A visited room chosen on the main screen is joined the same way, after
 * its password.
 */
final class RoomsMenu implements ItemListener, Recipient
{
  /**
   * Texts of the entries and editors. No code that reads the string table fixes these ids, except
   * 838, the rooms section's header.
   */
  static final short ROOMS_TEXT = 838;
  static final short CREATE_TEXT = 960;
  static final short JOIN_TEXT = 961;
  static final short FIND_TEXT = 962;
  static final short PASSWORD_TEXT = 973;
  static final short REMOVE_TEXT = 980;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Longest room name, password or search text. */
  private static final int MAX_LENGTH = 64;

  private final ItemContainer screen;
  /**
   * The entries are separate objects, and onEntryChosen tells them apart by identity, not by their
   * text.
   */
  private final Contact create = new Contact(0, Contact.getString(CREATE_TEXT), false, false);
  private final Contact join = new Contact(0, Contact.getString(JOIN_TEXT), false, false);
  private final Contact find = new Contact(0, Contact.getString(FIND_TEXT), false, false);
  private final Contact remove = new Contact(0, Contact.getString(REMOVE_TEXT), false, false);

  /** The visited room selected on the main screen when the menu opened, or null. */
  private ChatRoom visited;

  /** The entry whose editors are open, and the room name typed (null while it is asked for). */
  private Contact command;
  private String name;

  private RoomsMenu(ItemContainer screen)
  {
    this.screen = screen;
  }

  /** Opens the menu as a panel over the screen (in place of the panels open there). */
  static void open(ItemContainer screen)
  {
    RoomsMenu menu = new RoomsMenu(screen);
    // Only the main screen has a selected row, so other containers never get the remove entry.
    Object row = screen instanceof MainScreen ? ((MainScreen) screen).getSelectedRow() : null;
    Contact[] entries = { menu.create, menu.join, menu.find };
    // The remove entry is offered only for a room the application has not joined. Its room is kept
    // in visited for onEntryChosen.
    if (row instanceof ChatRoom && !Contact.getApp().isRoomJoined(((ChatRoom) row).name)) {
      menu.visited = (ChatRoom) row;
      entries = new Contact[] { menu.create, menu.join, menu.find, menu.remove };
    }
    screen.getStack().removeAllElements();
    screen.getStack().push(Contact.createMenuPanel(entries, menu, screen, null));
    screen.repaint();
  }

  /** Joins the room (e.g. a visited room of the main screen) after asking for its password. */
  static void join(ItemContainer screen, String room)
  {
    RoomsMenu menu = new RoomsMenu(screen);
    // With name already set, the first text entered is taken as the password and goes straight to
    // enterRoom.
    menu.command = menu.join;
    menu.name = room;
    menu.edit(PASSWORD_TEXT, TextField.PASSWORD);
  }

  public void onEntryChosen(Contact entry)
  {
    // The menu panel is dropped before either path, so it does not cover the editor or the rebuilt
    // main screen.
    screen.getStack().removeAllElements();
    if (entry == remove) {
      Contact.getApp().removeRoom(visited, null, null);
      if (screen instanceof MainScreen) {
        ((MainScreen) screen).rebuild();
      }
      return;
    }
    command = entry;
    // Resetting name makes the next onTextEntered read a room name rather than a password, even
    // after an earlier command.
    name = null;
    edit(entry == create ? CREATE_TEXT : entry == join ? JOIN_TEXT : FIND_TEXT, TextField.ANY);
  }

  private void edit(short title, int constraints)
  {
    Contact.getApp().openComposer(this, null, Contact.getString(title), "", MAX_LENGTH, constraints, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** The name (or search text), then the password. */
  public void onTextEntered(String text)
  {
    Contact controller = Contact.getApp();
    if (command == find) {
      // A null text searches with an empty string instead of ending the flow.
      RoomListScreen rooms = new RoomListScreen(text == null ? "" : text.trim());
      rooms.prepare();
      controller.setCurrentScreen(rooms);
      controller.setActiveContainer(rooms);
      rooms.search(0);
      return;
    }
    if (name == null) {
      // An empty or null name ends the flow silently: no editor follows, and command stays as it
      // was.
      if (text == null || text.trim().length() == 0) {
        return;
      }
      name = text.trim();
      // the editor gives the canvas back after this returns; the password editor follows then
      Contact.runLater(new Runnable()
      {
        public void run()
        {
          edit(PASSWORD_TEXT, TextField.PASSWORD);
        }
      });
      return;
    }
    // The password is passed as typed, null or empty included. The last argument is true only for
    // the create entry, so both join and a visited room join.
    controller.enterRoom(name, text, command == create);
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }
}
