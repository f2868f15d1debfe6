/*
 * Logs in after Setup adds one extra roster item for alice on the server. It then reads the main
 * screen's rows by their position relative to the contacts section header, checking labels, order
 * and presence state. Next it moves the selection by keys and opens the Friends group. Last it
 * toggles online-only twice: once bob's peer is logged in, the first toggle must leave only bob
 * under the header, and the second must bring carol back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * The main screen after login shows the roster the stand-in holds: the rooms section, a section
 * per roster group and per network, and the contacts section (open) with every contact in name
 * order; headers count the online and all contacts. The keys move through the rows and open a
 * group; the options menu's "online only" leaves the offline contacts out, and back.
 */
public class RosterTest
{
  @Test
  public void showsTheRosterInSections() throws Exception
  {
    final MainScreen main = RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        // listed on the server after Bob and Carol, shown before them
        chat.users().get("alice").putItem(RosterHelper.item("carol2", "Al", "both", new String[] {"Friends"}));
      }
    });
    ContactGroup contacts = Contact.contactSection;
    // The header cannot be row 0, because the rooms section comes first.
    int header = RosterHelper.rowOf(main, contacts);
    assertTrue(header > 0);
    // The count reads 0/3: no contact online yet, out of Al, Bob and Carol.
    assertEquals("NO TEXT (0/3)", RosterHelper.label(main, header));
    assertEquals("Al", RosterHelper.label(main, header + 1));
    assertEquals("Bob", RosterHelper.label(main, header + 2));
    assertEquals("Carol", RosterHelper.label(main, header + 3));
    // Bob, at header + 2, has no session yet, so his row shows OFFLINE.
    assertEquals(MainScreen.OFFLINE, main.getRowState(header + 2));
    // the rooms section first, then the groups and the network
    assertTrue(main.getRow(0) instanceof ContactEntry);
    ContactGroup friends = Contact.findGroup("Friends");
    // Friends counts 3 contacts, with none of them online.
    assertEquals("Friends (0/3)", RosterHelper.label(main, RosterHelper.rowOf(main, friends)));
    assertEquals("Work (0/1)", RosterHelper.label(main, RosterHelper.rowOf(main, Contact.findGroup("Work"))));
    assertEquals("chat (0/3)", RosterHelper.label(main, RosterHelper.rowOf(main, Contact.findGroup("chat"))));

    // the keys go down to Carol, and open the Friends group
    RosterHelper.select(main, RosterHelper.contact("carol"));
    RosterHelper.select(main, friends);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Once the group is open, the row right below the Friends header is carol2, shown as "Al",
        // the first contact by name.
        return main.getRow(main.getIndex() + 1) == RosterHelper.contact("carol2");
      }
    });

    // online only: Bob comes online, the others leave the list
    RosterHelper.peer("bob");
    LoginTest.chooseOption(ContactActions.ONLINE_ONLY_TEXT);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        int at = RosterHelper.rowOf(main, Contact.contactSection);
        // The header reads 1/3 and bob sits right below it. at + 2 == getCount means nothing
        // follows bob: with the header at 5 the list has 7 rows. carol has no row, and bob shows
        // AVAILABLE.
        return RosterHelper.label(main, at).equals("NO TEXT (1/3)") && main.getRow(at + 1) == RosterHelper.contact("bob")
            && at + 2 == main.getCount() && RosterHelper.rowOf(main, RosterHelper.contact("carol")) == -1
            && main.getRowState(at + 1) == MainScreen.AVAILABLE;
      }
    });
    // Choosing the same option again turns online-only off, so the offline contacts return.
    LoginTest.chooseOption(ContactActions.ONLINE_ONLY_TEXT);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return RosterHelper.rowOf(main, RosterHelper.contact("carol")) > 0;
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
