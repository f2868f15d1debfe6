/*
 * Key-driving and polling helpers shared by the room tests. Every menu action starts from a screen
 * the helper first waits for, and keys go through EmulatorHarness. Each helper returns only after
 * a visible or server-side change, so callers can chain them without sleeps. Peer helpers send raw
 * MUC stanzas as a TestPeer, and chat lines are String arrays whose third element is the text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import chatserver.TestPeer;

/**
 * Keys and checks of the room tests: the rooms menu of the main screen's options (create, join,
 * find), the room's menu on the chat screen, a peer entering a room, and waiting for the room's
 * chat or a message dialog.
 */
final class RoomKeys
{
  /**
   * Room addresses are name@SERVICE, with the nick after a slash.
   */
  static final String SERVICE = "conference." + RosterHelper.DOMAIN;

  /** Entries of the rooms menu and of a room's menu (a participant's; a moderator's has 8). */
  static final int CREATE = 0;
  /**
   * CREATE, JOIN and FIND index the rooms menu, while WRITE onward index a room's menu, so equal
   * values belong to different menus.
   */
  static final int JOIN = 1;
  static final int FIND = 2;
  static final int WRITE = 0;
  static final int OCCUPANTS = 1;
  static final int INVITE = 2;
  static final int LEAVE = 3;
  /**
   * KICK is the first moderation entry; ban, unban and grant are reached as KICK plus 1 to 3.
   */
  static final int KICK = 4;

  private RoomKeys()
  {
  }

  /** From the main screen: the options menu's rooms entry, then the entry at index. */
  static void roomsMenu(int index) throws Exception
  {
    // Three entries, the count with no visited room selected.
    roomsMenu(3, index);
  }

  /** The same, for a rooms menu of this many entries (4 with a visited room selected). */
  static void roomsMenu(int entries, int index) throws Exception
  {
    // Waits for the main screen first, because the options menu is opened from there.
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    LoginTest.chooseOption(RoomsMenu.ROOMS_TEXT);
    ChatKeys.choose(main, entries, index);
  }

  /** Rooms > Join (or Create): the name, then the password (empty for none), in the editor. */
  static void enter(int entry, String room, String password) throws Exception
  {
    roomsMenu(entry);
    // typeName returns as soon as the name's editor is gone, so the password is typed into the
    // editor that follows.
    typeName(room);
    RosterHelper.type(password);
  }

  /**
   * Types the room's name into the open editor and confirms it; the password editor follows
   * at once, so this waits only for the name's editor to go.
   */
  static void typeName(String room) throws Exception
  {
    final javax.microedition.lcdui.TextBox editor = ChatKeys.waitForEditor();
    // Clears whatever the editor starts with, so the check below compares the typed name alone.
    editor.delete(0, editor.size());
    EmulatorHarness.typeText(room);
    // Fails early if the key typing lost or altered a character.
    assertEquals(room, editor.getString());
    // The right soft key confirms the name.
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Compares by identity, so any other displayable, the password editor included, counts as
        // the editor having gone.
        return EmulatorHarness.current() != editor;
      }
    }, 5000);
  }

  /** Waits for the chat screen showing the room's lines, and returns it. */
  static RoomEventSender waitForRoom(final String room) throws Exception
  {
    // A one-element array lets the anonymous condition hand back the screen it saw.
    final RoomEventSender[] chats = new RoomEventSender[1];
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        if (!(screen instanceof RoomEventSender)) {
          return false;
        }
        RoomEventSender chat = (RoomEventSender) screen;
        Object target = chat.getSelectedItem();
        // Stored before the state and room test, so the array holds the last RoomEventSender seen.
        chats[0] = chat;
        // Case is ignored, so a room typed as "Den" matches waitForRoom("den").
        return chat.getState() == 1 && room.equalsIgnoreCase(RoomMenu.roomOf(target));
      }
    }, 10000);
    return chats[0];
  }

  /** Opens the room's menu (entries of them) on the chat screen and chooses the one at index. */
  static void roomMenu(RoomEventSender chats, int entries, int index) throws Exception
  {
    ChatKeys.chooseFromMenu(chats, entries, index);
  }

  /** The peer enters the room (with the password, or null) and waits for its own presence. */
  static void peerJoins(TestPeer peer, String room, String nick, String password) throws Exception
  {
    // Joins by a MUC presence to room@SERVICE/nick, adding the password element only when password
    // is non-null.
    peer.send("<presence to=\"" + room + "@" + SERVICE + "/" + nick + "\"><x xmlns=\"http://jabber.org/protocol/muc\">"
        + (password != null ? "<password>" + password + "</password>" : "") + "</x></presence>");
    // The peer's own presence from its room nick, carrying a role, shows the server admitted it.
    assertNotNull(peer.waitFor(5000, "from=\"" + room + "@" + SERVICE + "/" + nick + "\"", "role="));
  }

  /** Waits for the message dialog (mode 40) the room's errors show. */
  static void waitForErrorDialog() throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        // Any other screen, or a ComposeScreen in another mode, keeps the wait going.
        return screen instanceof ComposeScreen && ((ComposeScreen) screen).getMode() == 40;
      }
    }, 10000);
  }

  /** Waits until the room's occupants at the stand-in are exactly these nicks (in any order). */
  static void waitForOccupants(final String room, final String... nicks) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        java.util.Set<String> have = LoginTest.chat().occupants(room).keySet();
        // Equal size plus containsAll on a Set of keys makes the match exact; an extra occupant
        // fails it.
        return have.size() == nicks.length && have.containsAll(java.util.Arrays.asList(nicks));
      }
    }, 10000);
  }

  /** How many lines of the chat's lines (the selected chat) hold this text. */
  static int lines(RoomEventSender chats, String text)
  {
    int n = 0;
    // getMessages may return null, and the loop then counts zero.
    java.util.Vector lines = chats.getMessages();
    for (int i = 0; lines != null && i < lines.size(); i++) {
      // Index 2 holds the text, and the match is exact, not a substring.
      if (text.equals(((String[]) lines.elementAt(i))[2])) {
        n++;
      }
    }
    return n;
  }

  /** Whether the lines (String[] {kind, sender, text}) hold one with this text. */
  static boolean contains(java.util.Vector lines, String text)
  {
    // Unlike lines, this does not accept null; callers check first.
    for (int i = 0; i < lines.size(); i++) {
      if (text.equals(((String[]) lines.elementAt(i))[2])) {
        return true;
      }
    }
    return false;
  }
}
