/*
 * Runs both invite directions in one session. Alice, in hall, invites bob through the room menu
 * and a contact list, picking bob by his index among the client's roster items. Then bob, a
 * TestPeer sending raw stanzas, invites alice into attic, exchanges a message with her and kicks
 * her. Each step waits on the server's occupants or bob's received stanzas, and on the client's
 * chat screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

import chatserver.TestPeer;

/**
 * Invites, by keys: alice is in "hall" and invites bob from the room's menu (Invite, then
 * bob in the list of contacts); bob gets the invite from the room. Then bob, in "attic", invites
 * alice: her client enters the room at once (NntrIRoom), bob's message in the room shows in the
 * group chat the invite opened, and alice's answer there reaches bob. When bob kicks her, the
 * group chat closes with the code's notice.
 */
public class RoomInviteTest
{
  @Test
  public void invitesAContactAndJoinsOnAnInvite() throws Exception
  {
    LoginTest.logInByKeys();
    LoginTest.chat().makeRoom("hall", "alice", null, 10);
    RoomKeys.enter(RoomKeys.JOIN, "hall", "");
    final RoomEventSender chats = RoomKeys.waitForRoom("hall");
    TestPeer bob = LoginTest.chat().peer("bob");

    RosterItem[] contacts = Contact.getApp().getRosterItems();
    // Bob's index among the roster items, used to pick him in the contact list. It stays -1 if bob
    // is absent.
    int at = -1;
    for (int i = 0; i < contacts.length; i++) {
      if (contacts[i].jid.equals(RosterHelper.jid("bob"))) {
        at = i;
      }
    }
    RoomKeys.roomMenu(chats, 8, RoomKeys.INVITE);
    // Relies on the contact list showing the roster items in the order getRosterItems returns
    // them.
    ChatKeys.choose(chats, contacts.length, at);
    // The invite must come from the room's address and name alice as the inviter.
    assertNotNull(bob.waitFor(5000, "from=\"hall@" + RoomKeys.SERVICE + "\"", "<invite from=\"alice@"));

    // bob's invite to his room
    LoginTest.chat().makeRoom("attic", "bob", null, 10);
    RoomKeys.peerJoins(bob, "attic", "bob", null);
    bob.send("<message to=\"attic@" + RoomKeys.SERVICE + "\"><x xmlns=\"http://jabber.org/protocol/muc#user\">"
        + "<invite to=\"alice@" + RosterHelper.DOMAIN + "\"/></x></message>");
    // Alice appears in attic without any key press: the invite alone made the client join.
    RoomKeys.waitForOccupants("attic", "bob", "alice");
    RosterHelper.waitForSent("alice", "<presence.*id=\"NntrIRoom\".*");
    bob.send("<message to=\"attic@" + RoomKeys.SERVICE + "\" type=\"groupchat\"><body>Up here</body></message>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Object group = chats.findRoom("attic");
        // findRoom stays null until the client has opened the group chat for the invite.
        if (group == null) {
          return false;
        }
        // the group chat holds bob's line
        java.util.Vector items = chats.getItems();
        // The group must also be among the chat screen's items, not merely known to findRoom.
        return items.contains(group) && hasLine(chats, group, "Up here");
      }
    }, 5000);

    assertEquals("attic", ((ContactGroup) chats.findRoom("attic")).name);
    // alice answers in the group chat (it is the chat shown now): bob gets it from her nick
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Writing goes to the selected chat, so this waits until attic is selected. It also waits
        // for state 1, the same value waitForRoom waits for.
        return chats.getSelectedItem() == chats.findRoom("attic") && chats.getState() == 1;
      }
    }, 5000);
    // Four entries here, because bob owns attic and alice holds no moderation entries there.
    RoomKeys.roomMenu(chats, 4, RoomKeys.WRITE);
    ChatKeys.typeAndSend("On my way");
    // Bob sees the line coming from alice's room nick, so it went through the room.
    assertNotNull(bob.waitFor(5000, "type=\"groupchat\"", "from=\"attic@" + RoomKeys.SERVICE + "/alice\"",
        "<body>On my way</body>"));

    // bob kicks her: the group chat closes with the code's notice
    bob.send("<iq type=\"set\" id=\"k1\" to=\"attic@" + RoomKeys.SERVICE + "\"><query xmlns=\"http://jabber.org/protocol/muc#admin\">"
        + "<item nick=\"alice\" role=\"none\"/></query></iq>");
    // Bob kicks her by nick with role none. The client must then drop attic from its chats and
    // show text 185 filled with the room name.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        return chats.findRoom("attic") == null && shown instanceof ComposeScreen
            && Contact.localizedWith((short) 185, "attic").equals(((ComposeScreen) shown).getText());
      }
    }, 5000);
  }

  private static boolean hasLine(RoomEventSender chats, Object group, String text)
  {
    // getLines is checked for null first, because RoomKeys.contains calls size on the vector it is
    // given.
    return chats.getLines(group) != null && RoomKeys.contains(chats.getLines(group), text);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
