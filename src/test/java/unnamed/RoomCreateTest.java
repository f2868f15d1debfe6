package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Job 1, creating a room, by keys: alice chooses Rooms > Create and types "Den" and the password
 * "pw". The occupant query finds no room, the join creates it (status 201), and the room entry
 * screen answers the configuration form with the password; the accepted configuration opens the
 * room's chat, with alice its owner (the room's menu has the moderation entries), and the room
 * is among the visited rooms.
 */
public class RoomCreateTest
{
  @Test
  public void createsARoomWithAPassword() throws Exception
  {
    LoginTest.logInByKeys();
    RoomKeys.enter(RoomKeys.CREATE, "Den", "pw");
    RoomEventSender chats = RoomKeys.waitForRoom("den");
    assertEquals("false 25 true true pw", LoginTest.chat().roomConfig("den"));
    assertEquals("owner", LoginTest.chat().affiliation("den", "alice"));
    assertEquals("moderator owner", LoginTest.chat().occupants("den").get("alice"));
    assertEquals(1, RosterHelper.count("alice", "<iq.*id=\"NDRoomU\".*"));
    assertEquals(1, RosterHelper.count("alice", "<iq.*id=\"NReqRCForm\".*"));
    assertEquals(1, RosterHelper.count("alice", "<iq.*id=\"NSRCfgForm\".*muc#roomconfig_roomsecret.*pw.*"));
    assertEquals(1, Contact.loadVisitedRooms().length);
    ChatRoom room = (ChatRoom) chats.getSelectedItem();
    assertEquals("owner", room.affiliation);
    assertTrue(room.joined);
    // the owner's menu: write, occupants, invite, leave, kick, ban, unban, grant moderator
    RoomKeys.roomMenu(chats, 8, RoomKeys.OCCUPANTS);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
