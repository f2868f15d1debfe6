/*
 * Checks room messages in both directions in "kitchen". First bob's peer sends a groupchat stanza,
 * and the test polls alice's room chat until exactly one line with that text shows. Then alice
 * writes through the room menu and the system editor, and bob's peer must receive the message from
 * her room nick. After her message has gone out and its echo had time to arrive, both lines must
 * still be counted exactly once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Room messages both ways, by keys: bob is in the open room "kitchen"; alice joins it (no
 * password). Bob's groupchat message shows in alice's room chat under his nick; alice writes from
 * the room's menu (Write, the system editor), bob receives it from alice's nick, and alice's own
 * line shows once (the room's echo of it is not shown again).
 */
public class RoomMessageTest
{
  @Test
  public void sendsAndReceivesRoomMessages() throws Exception
  {
    LoginTest.logInByKeys();
    LoginTest.chat().makeRoom("kitchen", "bob", null, 10);
    TestPeer bob = LoginTest.chat().peer("bob");
    RoomKeys.peerJoins(bob, "kitchen", "bob", null);
    RoomKeys.enter(RoomKeys.JOIN, "kitchen", "");
    final RoomEventSender chats = RoomKeys.waitForRoom("kitchen");
    RoomKeys.waitForOccupants("kitchen", "bob", "alice");

    // The stanza is addressed to the room, not to alice; the room relays it to each occupant under
    // bob's nick.
    bob.send("<message to=\"kitchen@" + RoomKeys.SERVICE + "\" type=\"groupchat\"><body>Tea is ready</body></message>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return RoomKeys.lines(chats, "Tea is ready") == 1;
      }
    }, 5000);
    // Joining the room has recorded it as the single visited room.
    assertEquals(1, Contact.loadVisitedRooms().length);

    RoomKeys.roomMenu(chats, 4, RoomKeys.WRITE);
    ChatKeys.typeAndSend("Coming");
    assertNotNull(bob.waitFor(5000, "type=\"groupchat\"", "from=\"kitchen@" + RoomKeys.SERVICE + "/alice\"",
        "<body>Coming</body>"));
    // the echo reached alice's client too; her line stays single
    RosterHelper.waitForSent("alice", "<message.*<body>Coming</body>.*");
    // The pause gives the client time to handle the echo before the count, so a line shown twice
    // would make the count 2.
    Thread.sleep(500);
    assertEquals(1, RoomKeys.lines(chats, "Coming"));
    // The earlier incoming line is also still counted once after the echo was handled.
    assertEquals(1, RoomKeys.lines(chats, "Tea is ready"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
