/*
 * Checks the side that receives subscription requests. A request from a gateway of the own domain
 * is answered with subscribed and shows no form. dave's request shows the request form, where
 * SOFT1 accepts it. The client then sends subscribed and asks back with subscribe, and once dave
 * answers, both server rosters and the client's contact must settle on both.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * The asked side: a gateway's subscription request is accepted without asking; Dave's request
 * shows the request form, which alice accepts by keys (the left soft key). Alice's client lets
 * Dave see her and asks back; once Dave accepts, both rosters say "both".
 */
public class SubscriptionRequestTest
{
  @Test
  public void acceptsARequestByKeys() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        chat.users().addUser("dave", "secret");
      }
    });
    // a gateway of the own domain is accepted unasked
    assertEquals(1, RosterHelper.chat().deliver("alice",
        "<presence type=\"subscribe\" from=\"gw." + RosterHelper.DOMAIN + "\" to=\"alice@" + RosterHelper.DOMAIN + "\"/>"));
    // The two lookaheads match to= and type= in either order inside one presence tag.
    RosterHelper.waitForSent("alice", "<presence (?=[^>]*to=\"gw.chat.example\")(?=[^>]*type=\"subscribed\").*");
    // The main screen is still active, so no form was shown for the gateway.
    assertTrue(Contact.getActiveScreen() instanceof MainScreen);

    TestPeer dave = RosterHelper.peer("dave");
    dave.send("<presence to=\"alice@chat.example\" type=\"subscribe\"/>");
    final ItemScreen form = (ItemScreen) LoginTest.waitForScreen(ItemScreen.class);
    // The form's first row shows the requester's bare JID.
    assertEquals("dave@chat.example", String.valueOf(form.items.elementAt(0)));
    assertEquals(1, Contact.subscriptionRequestCount());
    EmulatorHarness.pressButton("SOFT1");
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribed\".*");
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribe\".*");
    // After the accept, dave's server item for alice reads to, before dave has answered the
    // subscribe.
    RosterHelper.waitForServerItem("dave", "alice", "to");
    RosterHelper.waitForList();
    assertEquals(0, Contact.subscriptionRequestCount());

    dave.send("<presence to=\"alice@chat.example\" type=\"subscribed\"/>");
    RosterHelper.waitForServerItem("dave", "alice", "both");
    RosterHelper.waitForServerItem("alice", "dave", "both");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Besides both server items reading both, the client's contact must exist, show
        // subscription 3 and be online.
        return RosterHelper.contact("dave") != null && RosterHelper.contact("dave").subscription == 3
            && RosterHelper.contact("dave").isOnline();
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
