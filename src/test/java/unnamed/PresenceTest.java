package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Another user's presence reaches the list: Bob logs in (a second client on the stand-in), goes
 * away with a status text and leaves; his row's marker, its text and the contacts section's
 * online count follow.
 */
public class PresenceTest
{
  @Test
  public void rowFollowsTheContactsPresence() throws Exception
  {
    final MainScreen main = RosterHelper.logIn(null);
    final Object bob = RosterHelper.contact("bob");
    assertEquals(MainScreen.OFFLINE, state(main, bob));

    TestPeer peer = RosterHelper.peer("bob");
    // Bob coming online gives the available marker and the header count 1/2, one of two contacts
    // online.
    waitForRow(main, bob, MainScreen.AVAILABLE, "Bob", "NO TEXT (1/2)");

    peer.send("<presence><show>away</show><status>Out for lunch</status><description>Back at two</description></presence>");
    // The row text joins name, status and description with " - ".
    waitForRow(main, bob, MainScreen.AWAY, "Bob - Out for lunch - Back at two", "NO TEXT (1/2)");
    // The away show is kept on the contact as presence 2.
    assertEquals(2, RosterHelper.contact("bob").getPresence());

    peer.send("<presence type=\"unavailable\"/>");
    // Going offline keeps the last texts in the row while the count drops to 0/2.
    waitForRow(main, bob, MainScreen.OFFLINE, "Bob - Out for lunch - Back at two", "NO TEXT (0/2)");
  }

  /**
   * Finds the row showing this object on the main screen and returns the state the screen draws
   * for it.
   */
  private static int state(MainScreen main, Object row)
  {
    return main.getRowState(RosterHelper.rowOf(main, row));
  }

  /** Waits until the contact's row shows this state and text, and the contacts header this count. */
  private static void waitForRow(final MainScreen main, final Object row, final int state, final String label,
      final String header) throws Exception
  {
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        int at = RosterHelper.rowOf(main, row);
        // The index must be positive, so the wait continues while the row is not found, and a
        // found row must show the state, the label and the header count together.
        return at > 0 && main.getRowState(at) == state && RosterHelper.label(main, at).equals(label)
            && RosterHelper.label(main, RosterHelper.rowOf(main, Contact.contactSection)).equals(header);
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
