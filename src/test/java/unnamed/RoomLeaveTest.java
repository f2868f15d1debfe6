/*
 * Drives alice's client by key presses through leaving the room "garden", rejoining it from the
 * main screen, and leaving it again. Each step is checked three ways: against the server's
 * occupant list, against the presence bob's peer receives, and against the client's stored visited
 * rooms. The first leave must keep the room among the visited rooms, because the later selection
 * on the main screen rejoins it from that row. The second leave is followed by Rooms > Remove,
 * which must empty the visited list. The @After method stops the services so the next test starts
 * from nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Leaving a room, by keys: alice is in "garden" with bob and chooses Leave in the room's
 * menu; the stand-in no longer has her in the room, bob sees her go, her room chat closes, and
 * the room stays among the visited rooms; choosing it there enters it again. Left once more, the
 * room is removed from the visited rooms (Rooms > Remove on its row).
 */
public class RoomLeaveTest
{
  @Test
  public void leavesARoom() throws Exception
  {
    LoginTest.logInByKeys();
    // A null password leaves the room open, and 10 caps its occupants; the booth case in
    // RoomWrongPasswordTest relies on that cap.
    LoginTest.chat().makeRoom("garden", "bob", null, 10);
    TestPeer bob = LoginTest.chat().peer("bob");
    // bob has to be an occupant before alice joins, so the occupant checks expect both nicks and
    // bob's peer is there to see her departure.
    RoomKeys.peerJoins(bob, "garden", "bob", null);
    RoomKeys.enter(RoomKeys.JOIN, "garden", "");
    final RoomEventSender chats = RoomKeys.waitForRoom("garden");
    RoomKeys.waitForOccupants("garden", "bob", "alice");

    RoomKeys.roomMenu(chats, 4, RoomKeys.LEAVE);
    RoomKeys.waitForOccupants("garden", "bob");
    // The unavailable presence must come from alice's room nick: the room address with /alice as
    // the resource, not her own address.
    assertNotNull(bob.waitFor(5000, "type=\"unavailable\"", "from=\"garden@" + RoomKeys.SERVICE + "/alice\""));
    // The room chat closes after the presence exchange, so the test polls until findRoom no longer
    // returns a room instead of checking only once.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return chats.findRoom("garden") == null;
      }
    }, 5000);
    assertFalse(Contact.getApp().isRoomJoined("garden"));
    // Exactly one visited room remains, so leaving did not forget the room.
    assertEquals(1, Contact.loadVisitedRooms().length);

    // the visited room on the main screen: FIRE, then the (empty) password
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    ChatRoom visited = Contact.getApp().chatSection().find("garden");
    // When rowOf returns -1 the room has no row on the list. The rooms section row is then
    // selected and opened with SELECT, and each poll reads the active screen again until the row
    // appears.
    if (RosterHelper.rowOf(main, visited) == -1) {
      RosterHelper.select(main, Contact.getApp().chatSection());
      EmulatorHarness.pressButton("SELECT");
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return RosterHelper.rowOf((MainScreen) Contact.getActiveScreen(), Contact.getApp().chatSection().find("garden")) != -1;
        }
      }, 5000);
    }
    RosterHelper.select(main, visited);
    EmulatorHarness.pressButton("SELECT");
    // The room has no password, so an empty string confirms the password editor.
    RosterHelper.type("");
    RoomKeys.waitForRoom("garden");
    RoomKeys.waitForOccupants("garden", "bob", "alice");

    // leave again, then remove the visited room (Rooms > Remove, on its row)
    RoomKeys.roomMenu((RoomEventSender) Contact.getActiveScreen(), 4, RoomKeys.LEAVE);
    RoomKeys.waitForOccupants("garden", "bob");
    main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    RosterHelper.select(main, visited);
    // With the visited room's row selected, this menu choice removes it; the wait ends only when
    // loadVisitedRooms has no entries left.
    RoomKeys.roomsMenu(4, 3);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.loadVisitedRooms().length == 0;
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
