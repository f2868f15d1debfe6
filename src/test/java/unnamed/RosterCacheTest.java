/*
 * Counts the roster fetches and hash queries that alice's sessions send to the server, matching
 * them by regular expressions on their ids. It compares a first login with a second one after
 * signing out. The second login adds one hash query and no roster fetch, yet the contact rows
 * still come out in name order from the stored roster. Renaming Bob afterwards checks that roster
 * changes still reach and update the list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The roster cache: the first login fetches the roster (NRst) and stores it with the stand-in's
 * roster hash; after a sign-out, the next login asks for the hash only (rh), finds it unchanged
 * and shows the stored roster without fetching it. Roster pushes still reach the client.
 */
public class RosterCacheTest
{
  /**
   * Matches an iq whose opening tag carries id NRst, with any attributes before it.
   */
  static final String ROSTER_GET = "<iq [^>]*id=\"NRst\".*";
  /**
   * The two lookaheads require both an id starting with "rh-" and type="get" inside the same
   * opening tag, in either attribute order; the [^>]* keeps them from matching past the tag.
   */
  static final String HASH_GET = "<iq (?=[^>]*id=\"rh-)(?=[^>]*type=\"get\").*";

  @Test
  public void usesTheStoredRosterWhenTheHashMatches() throws Exception
  {
    RosterHelper.logIn(null);
    assertEquals(1, RosterHelper.count("alice", ROSTER_GET));
    assertEquals(1, RosterHelper.count("alice", HASH_GET));

    final MainScreen main = signOutAndIn();
    // The second login raised the hash queries from 1 to 2 while the roster fetches stay at 1.
    assertEquals(2, RosterHelper.count("alice", HASH_GET));
    assertEquals(1, RosterHelper.count("alice", ROSTER_GET));
    // Rows after the contacts section header hold the contacts in name order, so Bob is at header
    // + 1 and Carol at header + 2.
    int contacts = RosterHelper.rowOf(main, Contact.contactSection);
    assertEquals("Bob", RosterHelper.label(main, contacts + 1));
    assertEquals("Carol", RosterHelper.label(main, contacts + 2));

    // the stand-in pushes roster changes to a client that used its stored roster
    final Object bob = RosterHelper.contact("bob");
    RosterHelper.select(main, bob);
    LoginTest.chooseOption(ContactActions.RENAME_TEXT);
    RosterHelper.type("Robert");
    // The label is read at bob's current row, so the check holds wherever the rename moves him in
    // the list.
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return "Robert".equals(RosterHelper.label(main, RosterHelper.rowOf(main, bob)));
      }
    });
    RosterHelper.waitForSent("alice", "<iq (?=[^>]*id=\"NRstHU-)(?=[^>]*type=\"get\").*");
  }

  /** Signs out by keys and logs in again as alice; returns the main screen. */
  static MainScreen signOutAndIn() throws Exception
  {
    // user[0] is the name used to await the session's end, and user[1] is the password. Only row 1
    // is typed again; row 0 keeps what the form shows after sign-out.
    String[] user = LoginTest.firstUser();
    LoginTest.chooseOption(MainScreen.SIGN_OUT_TEXT);
    LoginTest.waitForForm(true);
    // Waiting for the server to end the old session keeps the new login's queries apart from the
    // old session's.
    LoginTest.waitForSessionEnd(user[0]);
    LoginTest.typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    return RosterHelper.waitForList();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
