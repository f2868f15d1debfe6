/*
 * Logs alice in and waits for carol to see her presence. It then selects carol's row and removes
 * her through the options menu. The effect is followed on the client's list, on both server
 * rosters and in the stanzas carol receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Removing the selected contact by keys: the roster set removes Carol on the stand-in, whose
 * push takes her row out of the list; the subscriptions end both ways, so Carol's roster follows
 * and her client sees alice go offline.
 */
public class RemoveContactTest
{
  @Test
  public void removesTheSelectedContact() throws Exception
  {
    final MainScreen main = RosterHelper.logIn(null);
    TestPeer carol = RosterHelper.peer("carol");
    RosterHelper.waitForReceived(carol, "<presence from=\"alice@chat.example/.*");
    final Object row = RosterHelper.contact("carol");
    RosterHelper.select(main, row);

    LoginTest.chooseOption(ContactActions.REMOVE_TEXT);
    // The regex requires the remove item for carol inside the iq with this id, not merely
    // somewhere in alice's output.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NRstU\".*<item jid=\"carol@chat.example\" subscription=\"remove\"/>.*");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Checks the screen row and the client's contact together, so the wait ends only once the
        // push has reached both.
        return RosterHelper.rowOf(main, row) == -1 && RosterHelper.contact("carol") == null;
      }
    });
    assertNull(RosterHelper.serverItem("alice", "carol"));
    RosterHelper.waitForServerItem("carol", "alice", "none");
    // The two lookaheads match type and from in either attribute order.
    RosterHelper.waitForReceived(carol, "<presence (?=[^>]*type=\"unavailable\")(?=[^>]*from=\"alice@chat.example/).*");
    RosterHelper.waitForReceived(carol, "<presence [^>]*type=\"unsubscribed\".*");
    // With carol gone, the contact section's label reads zero of one, and rowOf returning -1 shows
    // the Work group has no row left.
    assertEquals("NO TEXT (0/1)", RosterHelper.label(main, RosterHelper.rowOf(main, Contact.contactSection)));
    assertEquals(-1, RosterHelper.rowOf(main, Contact.findGroup("Work")));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
