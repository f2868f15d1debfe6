/*
 * Sets up a password room that bob, as a TestPeer, already occupies, then joins it by keys as
 * alice. The result is checked on the server, in the client's state, in the stored visited rooms
 * and in the occupants panel opened from the room menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Joining a room by name with its password, by keys: bob owns "lobby" (password "pw")
 * and is in it; alice chooses Rooms > Join, types the name and the password; the chat screen
 * shows the room with bob among its occupants (the occupant list of the room's menu), the
 * stand-in has both in the room, and the room is among the visited rooms.
 */
public class RoomJoinTest
{
  @Test
  public void joinsARoomWithItsPassword() throws Exception
  {
    LoginTest.logInByKeys();
    LoginTest.chat().makeRoom("lobby", "bob", "pw", 10);
    TestPeer bob = LoginTest.chat().peer("bob");
    // Bob enters before alice joins, so the occupants she is shown include him.
    RoomKeys.peerJoins(bob, "lobby", "bob", "pw");

    RoomKeys.enter(RoomKeys.JOIN, "lobby", "pw");
    RoomEventSender chats = RoomKeys.waitForRoom("lobby");
    RoomKeys.waitForOccupants("lobby", "bob", "alice");
    // Alice is in the room as a participant with no affiliation, not as its owner.
    assertEquals("participant none", LoginTest.chat().occupants("lobby").get("alice"));
    assertTrue(chats.getOccupants(chats.getSelectedItem()).contains("bob"));
    assertTrue(Contact.getApp().isRoomJoined("lobby"));
    ChatRoom[] visited = Contact.loadVisitedRooms();
    assertEquals(1, visited.length);
    assertEquals("lobby", visited[0].name);

    // the occupants, from the room's menu: the user and bob
    RoomKeys.roomMenu(chats, 4, RoomKeys.OCCUPANTS);
    // Polls until the panel opened by the key press is built with its two entries.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Contact panel = Contact.getActiveScreen().getCurrent();
        return panel != null && panel.entries != null && panel.entries.length == 2;
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
