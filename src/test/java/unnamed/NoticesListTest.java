/*
 * Dave is added to the server in the setup before login. Then two TestPeers raise the two notices:
 * dave with a subscribe presence, and bob with a call request that the server later cancels. Each
 * notice is a Contact whose retryCount holds the number of the list it came from: 5 for the
 * request and 4 for the missed call. rowOf finds rows by that number, because the order of the
 * rows is not fixed. Each step acts on the screen the previous one left, ending with the call-back
 * stanza bob receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * The notices list (options, Settings, Notices), as the code collects them: Dave's subscription
 * request, kept on the phone (NSubscReq) while it waits, also after its form was closed without
 * an answer; and the missed call Bob left (NMssdCll). FIRE on the request shows its form again,
 * where alice accepts it (the stored request goes); FIRE on the missed call calls Bob back.
 */
public class NoticesListTest
{
  @Test
  public void listsAndOpensTheNotices() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        // The setup runs before the client logs in, so dave is a registered user when his peer
        // connects.
        chat.users().addUser("dave", "secret");
      }
    });
    ChatKeys.waitUntilAvailable("alice");
    TestPeer dave = RosterHelper.peer("dave");
    dave.send("<presence to=\"alice@chat.example\" type=\"subscribe\"/>");
    // The request opens its form as an ItemScreen. The stored entry keeps the sender's bare
    // address in statusMessage.
    LoginTest.waitForScreen(ItemScreen.class);
    assertEquals("dave@chat.example", ((Contact) Contact.loadEntries(SubscriptionRequests.LIST, false).elementAt(0)).statusMessage);
    // SOFT2 closes the form without an answer. The waiting count drops to 0, but the stored
    // request stays, and that stored entry is what the notices list shows later.
    EmulatorHarness.pressButton("SOFT2");
    final MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    assertEquals(0, Contact.subscriptionRequestCount());
    assertEquals(1, Contact.loadEntries(SubscriptionRequests.LIST, false).size());

    // a missed call from Bob
    TestPeer bob = LoginTest.chat().peer("bob");
    bob.send("<iq type=\"set\" id=\"m1\" to=\"rp.chat.example\"><rp xmlns=\"http://nimbuzz.com/protocol/rp\"><initiator type=\"nimbuzz\">bob@chat.example/peer</initiator><recipient type=\"nimbuzz\">alice@chat.example</recipient></rp></iq>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        // Waiting for the REQUEST_DIALOG makes sure the call is ringing before it is cancelled.
        return shown instanceof ComposeScreen && ((ComposeScreen) shown).getMode() == CallRequests.REQUEST_DIALOG;
      }
    }, 5000);
    // Once the server cancels the call, the client stores one missed call in list 4 and returns to
    // the main screen.
    assertTrue(LoginTest.chat().cancelCall("bob", "alice"));
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Vector missed = Contact.loadEntries(4, false);
        return missed != null && missed.size() == 1 && Contact.getActiveScreen() == main;
      }
    }, 5000);
    // The unread summary may or may not appear. If it does, SELECT dismisses it so the settings
    // open from a clear main screen.
    if (!main.getTopStack().isEmpty()) {
      // the unread summary
      EmulatorHarness.pressButton("SELECT");
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return main.getTopStack().isEmpty();
        }
      }, 5000);
    }

    SettingsKeys.open(SettingsMenu.NOTICES_TEXT);
    NoticesScreen notices = (NoticesScreen) LoginTest.waitForScreen(NoticesScreen.class);
    assertEquals(2, notices.getEntries().size());
    int request = rowOf(notices, 5);
    int call = rowOf(notices, 4);
    // statusMessage holds the sender: the bare address for the request, and the full address with
    // resource for the missed call.
    assertEquals("dave@chat.example", ((Contact) notices.getEntries().elementAt(request)).statusMessage);
    assertEquals("bob@chat.example/peer", ((Contact) notices.getEntries().elementAt(call)).statusMessage);

    // the request's form, accepted
    SettingsKeys.select(notices, request);
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(ItemScreen.class);
    // SOFT1 accepts on the form. Dave must receive subscribed, and the stored request must be
    // gone; a null list and an empty one both count as gone.
    EmulatorHarness.pressButton("SOFT1");
    RosterHelper.waitForReceived(dave, "<presence [^>]*type=\"subscribed\".*");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Vector stored = Contact.loadEntries(SubscriptionRequests.LIST, false);
        return stored == null || stored.isEmpty();
      }
    }, 5000);

    // the form goes back to the notices, which list the missed call only now, and their right
    // soft key goes back to the list
    final NoticesScreen shown = (NoticesScreen) LoginTest.waitForScreen(NoticesScreen.class);
    // The list is rebuilt after the form closes, so the test polls until the single remaining row
    // is from list 4.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return shown.getEntries().size() == 1 && ((Contact) shown.getEntries().elementAt(0)).retryCount == 4;
      }
    }, 5000);
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);

    // the missed call: a call back
    SettingsKeys.open(SettingsMenu.NOTICES_TEXT);
    notices = (NoticesScreen) LoginTest.waitForScreen(NoticesScreen.class);
    // The notices screen is a new one, so the missed call's row is looked up again rather than
    // reused.
    SettingsKeys.select(notices, rowOf(notices, 4));
    EmulatorHarness.pressButton("SELECT");
    // The call back reaches bob as a set iq in the rp namespace whose text starts with alice's
    // full address.
    assertNotNull(bob.waitFor(5000, "type=\"set\"", "http://nimbuzz.com/protocol/rp", ">alice@chat.example/"));
  }

  /**
   * Returns the index of the first row whose retryCount equals list; if no row matches, it throws
   * an AssertionError naming the list, which fails the test.
   */
  private static int rowOf(NoticesScreen notices, int list)
  {
    for (int i = 0; i < notices.getEntries().size(); i++) {
      if (((Contact) notices.getEntries().elementAt(i)).retryCount == list) {
        return i;
      }
    }
    throw new AssertionError("no entry of list " + list);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
