/*
 * Takes alice, as room owner, through kick, ban, unban and grant moderator on bob, then has bob
 * ban her from his own room. Bob is a TestPeer who rejoins by raw presence whenever a step has
 * removed him. Each menu action is followed by waiting on bob's received presence codes or the
 * server affiliation, and on the client's occupant list. waitForOccupant always looks at hall, so
 * it is used only for that room.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Moderation, by keys: alice owns "hall" and bob is in it; alice chooses Kick in the
 * room's menu, the list of participants (NUToKickL) shows bob, and choosing him kicks him
 * (NKickUser): bob gets his unavailable presence with status 307 and leaves alice's occupants.
 * Then alice bans bob (NUToBanL, NBanUser: 301, outcast) after he came back, unbans him
 * (NBUsersL, NUnbanUser: member) and, after he came back again, grants him moderator (NNonModUList,
 * NGMod). Last, bob owns "patio" and bans alice: her room chat closes and the code's notice shows.
 */
public class RoomKickTest
{
  @Test
  public void kicksBansUnbansAndGrants() throws Exception
  {
    LoginTest.logInByKeys();
    LoginTest.chat().makeRoom("hall", "alice", null, 10);
    RoomKeys.enter(RoomKeys.JOIN, "hall", "");
    final RoomEventSender chats = RoomKeys.waitForRoom("hall");
    TestPeer bob = LoginTest.chat().peer("bob");
    RoomKeys.peerJoins(bob, "hall", "bob", null);
    // Bob must be in the client's list before the menu opens, since the participant list then
    // holds only him.
    waitForOccupant(chats, "bob", true);

    // kick
    RoomKeys.roomMenu(chats, 8, RoomKeys.KICK);
    // One entry at index 0: bob is the only one listed.
    ChatKeys.choose(chats, 1, 0);
    assertNotNull(bob.waitFor(5000, "type=\"unavailable\"", "code=\"307\""));
    waitForOccupant(chats, "bob", false);

    // ban
    RoomKeys.peerJoins(bob, "hall", "bob", null);
    // A kick leaves bob free to come back, so he rejoins before the ban.
    waitForOccupant(chats, "bob", true);
    // KICK + 1 is the ban entry in the owner's eight-entry menu.
    RoomKeys.roomMenu(chats, 8, RoomKeys.KICK + 1);
    ChatKeys.choose(chats, 1, 0);
    assertNotNull(bob.waitFor(5000, "type=\"unavailable\"", "code=\"301\""));
    waitForOccupant(chats, "bob", false);
    assertTrue("outcast".equals(LoginTest.chat().affiliation("hall", "bob")));

    // unban
    RoomKeys.roomMenu(chats, 8, RoomKeys.KICK + 2);
    // The unban list holds bob alone, the only outcast.
    ChatKeys.choose(chats, 1, 0);
    waitForAffiliation("hall", "bob", "member");

    // grant moderator
    RoomKeys.peerJoins(bob, "hall", "bob", null);
    // Bob rejoins so that he is an occupant when the grant is made.
    waitForOccupant(chats, "bob", true);
    RoomKeys.roomMenu(chats, 8, RoomKeys.KICK + 3);
    ChatKeys.choose(chats, 1, 0);
    // The server records the grant as the admin affiliation, and bob's role turns moderator.
    waitForAffiliation("hall", "bob", "admin");
    assertTrue(LoginTest.chat().occupants("hall").get("bob").startsWith("moderator"));

    // alice banned from bob's room
    LoginTest.chat().makeRoom("patio", "bob", null, 10);
    RoomKeys.peerJoins(bob, "patio", "bob", null);
    // back to the main screen: the chat list, then the list of contacts
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.pressButton("SOFT2");
    RoomKeys.enter(RoomKeys.JOIN, "patio", "");
    RoomKeys.waitForRoom("patio");
    RoomKeys.waitForOccupants("patio", "bob", "alice");
    // Bans alice by her bare JID with the outcast affiliation, sent as bob's admin iq.
    bob.send("<iq type=\"set\" id=\"b1\" to=\"patio@" + RoomKeys.SERVICE + "\"><query xmlns=\"http://jabber.org/protocol/muc#admin\">"
        + "<item jid=\"alice@" + RosterHelper.DOMAIN + "\" affiliation=\"outcast\"/></query></iq>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The notice shows on a ComposeScreen once the client has dropped patio from its chats.
        return chats.findRoom("patio") == null && Contact.getActiveScreen() instanceof ComposeScreen;
      }
    }, 5000);
    assertFalse(LoginTest.chat().occupants("patio").containsKey("alice"));
  }

  private static void waitForOccupant(final RoomEventSender chats, final String nick, final boolean in)
      throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Always reads hall, whatever room the caller has in mind.
        return chats.getOccupants(chats.findRoom("hall")).contains(nick) == in;
      }
    }, 5000);
  }

  private static void waitForAffiliation(final String room, final String user, final String affiliation)
      throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return affiliation.equals(LoginTest.chat().affiliation(room, user));
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
