/*
 * Logs alice in with dave added on the test server, asks for dave by keys, then has dave's peer
 * refuse with unsubscribed. The test then waits, in order, for the roster removal alice's client
 * sends, for the server item to go, and for the local contact to vanish. Login, key presses and
 * polling come from the RosterHelper and LoginTest helpers, and the @After hook stops everything
 * between tests.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * Adding a contact that denies: Dave answers alice's request with unsubscribed; alice's client
 * drops the waiting row and removes Dave from its roster on the server.
 */
public class AddContactDeniedTest
{
  @Test
  public void contactThatDeniesLeavesTheList() throws Exception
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
    // Types the full address with its domain, where AddContactTest types only the bare name.
    RosterHelper.type("dave@" + RosterHelper.DOMAIN);
    RosterHelper.dismissMessage();
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribe\".*");
    AddContactTest.waitForState(main, MainScreen.PENDING);

    dave.send("<presence to=\"alice@chat.example\" type=\"unsubscribed\"/>");
    // The pattern pins both the iq id NRstU and a remove item for dave, so the wait only ends on
    // that exact request.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NRstU\".*<item jid=\"dave@chat.example\" subscription=\"remove\"/>.*");
    // A null subscription means the server's item for dave in alice's roster must be gone, not
    // merely changed.
    RosterHelper.waitForServerItem("alice", "dave", null);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return RosterHelper.contact("dave") == null;
      }
    });
    // Every row label is scanned, so dave may not survive under any section or heading.
    for (int i = 0; i < main.getCount(); i++) {
      assertTrue(RosterHelper.label(main, i).indexOf("dave") == -1);
    }
    // Checks the other direction too: dave's server roster may hold no item for alice.
    assertNull(RosterHelper.serverItem("dave", "alice"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
