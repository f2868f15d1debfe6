/*
 * Logs alice in, selects bob's row and makes two roster changes through the options menu: a rename
 * to Robert and a move to Work. Each step waits until the server's roster item and the client's
 * list agree before asserting. The row-order check shows the list re-sorts by the new name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Renaming and regrouping the selected contact by keys: each roster set changes Bob's item on
 * the stand-in, and its push moves his row to its new place in name order and into the new group.
 */
public class RenameRegroupTest
{
  @Test
  public void renamesAndMovesTheSelectedContact() throws Exception
  {
    final MainScreen main = RosterHelper.logIn(null);
    final RosterItem bob = RosterHelper.contact("bob");
    RosterHelper.select(main, bob);

    LoginTest.chooseOption(ContactActions.RENAME_TEXT);
    RosterHelper.type("Robert");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        chatserver.RosterItem item = RosterHelper.serverItem("alice", "bob");
        // Reads the label at bob's current row, so it passes only once the pushed item is renamed
        // and laid out again.
        return "Robert".equals(item.name) && RosterHelper.label(main, RosterHelper.rowOf(main, bob)).equals("Robert");
      }
    });
    // A rename keeps the groups: bob is still in Friends alone.
    assertEquals(Arrays.asList(new String[] {"Friends"}), RosterHelper.serverItem("alice", "bob").groups);
    // Robert now comes after Carol
    assertTrue(RosterHelper.rowOf(main, bob) > RosterHelper.rowOf(main, RosterHelper.contact("carol")));

    // Waits on the list before selecting bob again, because the rename moved his row.
    RosterHelper.waitForList();
    RosterHelper.select(main, bob);
    LoginTest.chooseOption(ContactActions.MOVE_TEXT);
    RosterHelper.type("Work");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Work counts two members only once bob has joined it.
        return RosterHelper.serverItem("alice", "bob").groups.equals(Arrays.asList(new String[] {"Work"}))
            && Contact.findGroup("Work").size() == 2;
      }
    });
    assertEquals(1, Contact.findGroup("Friends").size());
    assertEquals("Work (0/2)", RosterHelper.label(main, RosterHelper.rowOf(main, Contact.findGroup("Work"))));
    assertEquals("Friends (0/1)", RosterHelper.label(main, RosterHelper.rowOf(main, Contact.findGroup("Friends"))));
    // The RosterItem fetched before the rename now returns the new name.
    assertEquals("Robert", bob.getName());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
