/*
 * Runs Rooms > Create three times: configure and submit, give up on the form, and make an instant
 * room. The helpers find the configuration form as the active MessageHandler and move its
 * selection by DOWN presses, waiting for each press before the next. The assertions read the chat
 * server's room configuration string and count the iq ids alice sent. That way each step's effect
 * on the server is checked, not just the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Creating a room, by keys: alice chooses Rooms > Create and types "Den" and the password
 * "pw". The occupant query finds no room, the join creates it (status 201), and the room's
 * configuration form shows (NReqRCForm); alice sets the most users to 5 and makes the room
 * persistent, and submits it (NSRCfgForm, with the password). The room's chat opens, with alice its
 * owner (the room's menu has the moderation entries), and the room is among the visited rooms.
 * Then she gives up a second room on its form (NCRCreat: the service destroys it) and makes a
 * third an instant room (NIRoom: the service's defaults).
 */
public class RoomCreateTest
{
  @Test
  public void createsConfiguresCancelsAndMakesAnInstantRoom() throws Exception
  {
    LoginTest.logInByKeys();
    RoomKeys.enter(RoomKeys.CREATE, "Den", "pw");
    MessageHandler form = waitForForm();
    // The server's configuration string as the join left it. The string checked after submitting
    // differs in the fields the form set.
    assertEquals("true 25 true false null", LoginTest.chat().roomConfig("den"));
    // SELECT acts on the first row, which waitForForm guarantees is selected, and opens its editor
    // for the number.
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("5");
    // Moves down to that row before SELECT toggles it.
    selectIndex(form, MessageHandler.PERSISTENT_ROW);
    EmulatorHarness.pressButton("SELECT");
    // Waits until the third setting reads "true", so the toggle has reached the form before its
    // settings are read.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return waitingForm().getSettings()[2].equals("true");
      }
    }, 5000);
    assertEquals("5", form.getSettings()[0]);
    // The left soft key submits the form.
    EmulatorHarness.pressButton("SOFT1");

    RoomEventSender chats = RoomKeys.waitForRoom("den");
    assertEquals("false 5 true true pw", LoginTest.chat().roomConfig("den"));
    assertEquals("owner", LoginTest.chat().affiliation("den", "alice"));
    assertEquals("moderator owner", LoginTest.chat().occupants("den").get("alice"));
    // Counting the ids, rather than only finding them, checks that each request went out exactly
    // once.
    assertEquals(1, RosterHelper.count("alice", "<iq.*id=\"NDRoomU\".*"));
    assertEquals(1, RosterHelper.count("alice", "<iq.*id=\"NReqRCForm\".*"));
    assertEquals(1, RosterHelper.count("alice", "<iq.*id=\"NSRCfgForm\".*muc#roomconfig_roomsecret.*pw.*"));
    assertEquals(1, Contact.loadVisitedRooms().length);
    ChatRoom room = (ChatRoom) chats.getSelectedItem();
    assertEquals("owner", room.affiliation);
    assertTrue(room.joined);
    // the owner's menu: write, occupants, invite, leave, kick, ban, unban, grant moderator
    RoomKeys.roomMenu(chats, 8, RoomKeys.OCCUPANTS);
    // The next Create must start from the main screen, which roomsMenu waits for.
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.pressButton("SOFT2");

    // give a room up on its form
    RoomKeys.enter(RoomKeys.CREATE, "Shed", "");
    waitForForm();
    // The join alone has already created the room on the server before any form is handled.
    assertTrue(LoginTest.chat().rooms().contains("shed"));
    // The right soft key on the form gives the room up.
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    RosterHelper.waitForSent("alice", "<iq.*id=\"NCRCreat\".*");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !LoginTest.chat().rooms().contains("shed");
      }
    }, 5000);
    assertFalse(Contact.getApp().isRoomJoined("shed"));

    // an instant room
    RoomKeys.enter(RoomKeys.CREATE, "Loft", "");
    form = waitForForm();
    // The instant row is chosen with SELECT instead of submitting the form.
    selectIndex(form, MessageHandler.INSTANT_ROW);
    EmulatorHarness.pressButton("SELECT");
    RoomKeys.waitForRoom("loft");
    RosterHelper.waitForSent("alice", "<iq.*id=\"NIRoom\".*");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        String config = LoginTest.chat().roomConfig("loft");
        // roomConfig can return null, so that is checked before startsWith.
        return config != null && config.startsWith("false ");
      }
    }, 5000);
  }

  /**
   * Returns null unless the active screen is a MessageHandler, which the polling conditions rely
   * on.
   */
  private static MessageHandler waitingForm()
  {
    ItemContainer screen = Contact.getActiveScreen();
    return screen instanceof MessageHandler ? (MessageHandler) screen : null;
  }

  /** Waits for the room's configuration form on the room entry screen. */
  private static MessageHandler waitForForm() throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        MessageHandler form = waitingForm();
        // Requires the form with its five items and the selection on row 0, which selectIndex and
        // the first SELECT rely on.
        return form != null && form.isFormShown() && form.items.size() == 5 && form.getIndex() == 0;
      }
    }, 10000);
    // Read again after the wait, so the form returned is the one active at that moment.
    return waitingForm();
  }

  /** Moves the selection down to the row. */
  private static void selectIndex(final ItemContainer screen, int row) throws Exception
  {
    // Only moves down: for a row at or above the current index it returns at once.
    while (screen.getIndex() < row) {
      // Each press waits for the index to change, so presses are never sent faster than the screen
      // takes them.
      final int from = screen.getIndex();
      EmulatorHarness.pressButton("DOWN");
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return screen.getIndex() != from;
        }
      }, 10000);
    }
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
