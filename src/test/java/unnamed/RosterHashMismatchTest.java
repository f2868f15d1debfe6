/*
 * Changes alice's roster on the server while her stored hash is still the old one, then signs out
 * and in again. The next login must ask for the hash and also fetch the roster, show the new
 * contact, and store the server's new hash. The counts are read with the patterns of
 * RosterCacheTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The roster cache when the roster changed meanwhile: after a sign-out, Dave is added to alice's
 * roster on the stand-in, so the next login's hash differs from the stored one; the client
 * fetches the roster again (NRst) and shows Dave.
 */
public class RosterHashMismatchTest
{
  @Test
  public void fetchesTheRosterWhenTheHashDiffers() throws Exception
  {
    RosterHelper.logIn(null);
    assertEquals(1, RosterHelper.count("alice", RosterCacheTest.ROSTER_GET));
    // The client keeps the roster hash in the settings field jid2; right after the first login it
    // must equal the server's hash.
    String stored = Contact.loadSettings().jid2;
    assertEquals(RosterHelper.chat().users().get("alice").rosterHash(), stored);

    // putItem changes the server's data directly, so the hash stored by the client no longer
    // matches the server's.
    RosterHelper.chat().users().get("alice").putItem(RosterHelper.item("dave", "Dave", "both", new String[] {"Friends"}));
    MainScreen main = RosterCacheTest.signOutAndIn();
    assertEquals(2, RosterHelper.count("alice", RosterCacheTest.HASH_GET));
    // Both counts rose to 2: the hash differed, so the roster was fetched a second time.
    assertEquals(2, RosterHelper.count("alice", RosterCacheTest.ROSTER_GET));
    assertTrue(RosterHelper.rowOf(main, RosterHelper.contact("dave")) > 0);
    assertEquals(RosterHelper.chat().users().get("alice").rosterHash(), Contact.loadSettings().jid2);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
