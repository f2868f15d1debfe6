/*
 * Checks denying a subscription request by keys on the request form, then checks that a pending
 * request from a sender outside the roster is dropped when that sender's subscribed arrives. dave
 * is added as a server user in the Setup before alice logs in. Afterwards the client's request
 * count and both server rosters are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * Denying a subscription request by keys: the request form's deny row sends unsubscribed; Dave's
 * request ends without a subscription on either roster. A waiting request of a sender not in the
 * roster goes when that sender's subscribed arrives.
 */
public class SubscriptionDenyTest
{
  @Test
  public void deniesARequestByKeys() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        chat.users().addUser("dave", "secret");
      }
    });
    TestPeer dave = RosterHelper.peer("dave");
    dave.send("<presence to=\"alice@chat.example\" type=\"subscribe\"/>");
    final ItemScreen form = (ItemScreen) LoginTest.waitForScreen(ItemScreen.class);
    // The form opens on the accept row, so one DOWN, awaited until the index changes, reaches the
    // deny row.
    assertEquals(ItemScreen.ACCEPT_ROW, form.getIndex());
    EmulatorHarness.pressButton("DOWN");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return form.getIndex() == ItemScreen.DENY_ROW;
      }
    });
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"unsubscribed\".*");
    RosterHelper.waitForList();
    // No request is left pending, there is no client contact and no server item on alice's side,
    // and dave's item for alice stays at none with no pending ask.
    assertEquals(0, Contact.subscriptionRequestCount());
    assertNull(RosterHelper.contact("dave"));
    assertNull(RosterHelper.serverItem("alice", "dave"));
    assertEquals("none", RosterHelper.serverItem("dave", "alice").subscription);
    assertNull(RosterHelper.serverItem("dave", "alice").ask);

    // the request of a sender not in the roster is dropped as well when its subscribed comes
    assertEquals(1, RosterHelper.chat().deliver("alice",
        "<presence type=\"subscribe\" from=\"erin@chat.example\" to=\"alice@chat.example\"/>"));
    LoginTest.waitForScreen(ItemScreen.class);
    // This request stays counted while it waits. The subscribed from the same sender must bring
    // the count back to 0.
    assertEquals(1, Contact.subscriptionRequestCount());
    RosterHelper.chat().deliver("alice", "<presence type=\"subscribed\" from=\"erin@chat.example\" to=\"alice@chat.example\"/>");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.subscriptionRequestCount() == 0;
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
