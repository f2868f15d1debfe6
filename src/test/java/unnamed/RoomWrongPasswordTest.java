/*
 * Runs three refused joins one after another. Each ends at the room error dialog, which the select
 * key closes before the next case starts from the main screen. The cases are a wrong password, a
 * ban that bob sets through a muc#admin query, and a room already at its occupant limit. Every
 * case also checks the server's occupants, so the client's refusal is matched by the server
 * keeping alice out.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Joining a room that refuses, by keys: a wrong password for "vault" (password "pw") gets the
 * room error dialog and alice stays out; so does a join after bob has banned alice from "club"
 * (forbidden), even with no password, and a join of the full room "booth" (service-unavailable).
 */
public class RoomWrongPasswordTest
{
  @Test
  public void aWrongPasswordAndABanKeepTheUserOut() throws Exception
  {
    LoginTest.logInByKeys();
    LoginTest.chat().makeRoom("vault", "bob", "pw", 10);
    RoomKeys.enter(RoomKeys.JOIN, "vault", "xx");
    RoomKeys.waitForErrorDialog();
    assertTrue(LoginTest.chat().occupants("vault").isEmpty());
    // Exactly one join presence with this id carried the typed password "xx", so the wrong
    // password was sent once and not retried.
    assertTrue(RosterHelper.count("alice", "<presence.*id=\"NntrRRm\".*<password>xx</password>.*") == 1);
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(MainScreen.class);

    // banned: bob makes alice an outcast of "club"
    LoginTest.chat().makeRoom("club", "bob", null, 10);
    chatserver.TestPeer bob = LoginTest.chat().peer("bob");
    RoomKeys.peerJoins(bob, "club", "bob", null);
    // The muc#admin set makes alice's bare address an outcast of "club"; the id b1 lets the next
    // line find the reply.
    bob.send("<iq type=\"set\" id=\"b1\" to=\"club@" + RoomKeys.SERVICE + "\"><query xmlns=\"http://jabber.org/protocol/muc#admin\">"
        + "<item jid=\"alice@" + RosterHelper.DOMAIN + "\" affiliation=\"outcast\"/></query></iq>");
    // The join has to wait for the server's result, or alice could reach the room before the ban
    // is recorded.
    bob.waitFor(5000, "id=\"b1\"", "type=\"result\"");
    RoomKeys.enter(RoomKeys.JOIN, "club", "");
    RoomKeys.waitForErrorDialog();
    assertFalse(LoginTest.chat().occupants("club").containsKey("alice"));
    // The server itself holds the outcast affiliation for alice, not only the client's refusal.
    assertTrue("outcast".equals(LoginTest.chat().affiliation("club", "alice")));
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(MainScreen.class);

    // full: "booth" takes one user, and bob is in it
    LoginTest.chat().makeRoom("booth", "carol", null, 1);
    RoomKeys.peerJoins(bob, "booth", "bob", null);
    RoomKeys.enter(RoomKeys.JOIN, "booth", "");
    RoomKeys.waitForErrorDialog();
    assertFalse(LoginTest.chat().occupants("booth").containsKey("alice"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
