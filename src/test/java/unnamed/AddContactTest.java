/*
 * Runs the whole mutual subscription by keys and by the test peer, waiting between steps on the
 * row state, the contact's ask and subscription fields, and the server rosters. The static
 * waitForState is shared with AddContactDeniedTest. Each step depends on the one before, because
 * alice's client only accepts dave's request back once it has asked for dave itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * Adding a contact by keys (options menu, then the user name in the editor): the other user,
 * Dave, gets the subscription request while alice's row waits; Dave accepts and asks back, which
 * alice's client accepts by itself, and both rosters end with "both".
 */
public class AddContactTest
{
  @Test
  public void addsAContactThatAccepts() throws Exception
  {
    final MainScreen main = RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        chat.users().addUser("dave", "secret");
      }
    });
    TestPeer dave = RosterHelper.peer("dave");

    LoginTest.chooseOption(ContactActions.ADD_TEXT);
    // Only the bare name is typed, so dave's peer receiving the request shows the client adds the
    // domain itself.
    RosterHelper.type("dave");
    RosterHelper.dismissMessage();
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribe\".*");
    // The second wait returns the matching stanza, and indexOf greater than 0 requires alice's
    // full address as a from attribute after the tag start.
    assertTrue(RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribe\".*").indexOf("from=\"alice@chat.example\"") > 0);
    waitForState(main, MainScreen.PENDING);
    // While the request is unanswered, the contact's ask field is 1.
    assertEquals(1, RosterHelper.contact("dave").ask);

    dave.send("<presence to=\"alice@chat.example\" type=\"subscribed\"/>");
    waitForState(main, MainScreen.AVAILABLE);
    // After subscribed, the subscription field reads 1 while dave has not yet asked back.
    assertEquals(1, RosterHelper.contact("dave").subscription);

    // Dave asks back; alice's client accepts the contact it asked for without asking
    dave.send("<presence to=\"alice@chat.example\" type=\"subscribe\"/>");
    RosterHelper.waitForServerItem("alice", "dave", "both");
    RosterHelper.waitForServerItem("dave", "alice", "both");
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribed\".*");
    assertTrue(Contact.getActiveScreen() instanceof MainScreen);
  }

  /** Waits until Dave's row shows this state. */
  static void waitForState(final MainScreen main, final int state) throws Exception
  {
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        int at = RosterHelper.rowOf(main, RosterHelper.contact("dave"));
        // Requiring at greater than 0 means a row at index 0, or a contact rowOf cannot find,
        // never satisfies the wait.
        return at > 0 && main.getRowState(at) == state;
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
