package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Job 7, leaving a room, by keys: alice is in "garden" with bob and chooses Leave in the room's
 * menu; the stand-in no longer has her in the room, bob sees her go, her room chat closes, and
 * the room stays among the visited rooms; choosing it there enters it again.
 */
public class RoomLeaveTest
{
  @Test
  public void leavesARoom() throws Exception
  {
    LoginTest.logInByKeys();
    LoginTest.chat().makeRoom("garden", "bob", null, 10);
    TestPeer bob = LoginTest.chat().peer("bob");
    RoomKeys.peerJoins(bob, "garden", "bob", null);
    RoomKeys.enter(RoomKeys.JOIN, "garden", "");
    final RoomEventSender chats = RoomKeys.waitForRoom("garden");
    RoomKeys.waitForOccupants("garden", "bob", "alice");

    RoomKeys.roomMenu(chats, 4, RoomKeys.LEAVE);
    RoomKeys.waitForOccupants("garden", "bob");
    assertNotNull(bob.waitFor(5000, "type=\"unavailable\"", "from=\"garden@" + RoomKeys.SERVICE + "/alice\""));
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return chats.findRoom("garden") == null;
      }
    }, 5000);
    assertFalse(Contact.getContactRoster().isRoomJoined("garden"));
    assertEquals(1, Contact.loadVisitedRooms().length);

    // the visited room on the main screen: FIRE, then the (empty) password
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    ChatRoom visited = Contact.getContactRoster().chatSection().find("garden");
    if (RosterHelper.rowOf(main, visited) == -1) {
      RosterHelper.select(main, Contact.getContactRoster().chatSection());
      EmulatorHarness.pressButton("SELECT");
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return RosterHelper.rowOf((MainScreen) Contact.getActiveScreen(), Contact.getContactRoster().chatSection().find("garden")) != -1;
        }
      }, 5000);
    }
    RosterHelper.select(main, visited);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("");
    RoomKeys.waitForRoom("garden");
    RoomKeys.waitForOccupants("garden", "bob", "alice");
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
