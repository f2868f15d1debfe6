/*
 * Creates six rooms that match and one that does not, searches for "lo" and pages through the
 * results from the list's menu. It checks the number found, the row labels and the page index, and
 * finally that joining from the list puts alice in the room. waitForRows is the sync point after
 * every page change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Finding rooms, by keys: the stand-in has the rooms lo1 ... lo6 (lo2 with a password) and
 * "kitchen"; alice chooses Rooms > Find and types "lo". The first page lists five rooms with
 * their users and most users; the paging menu's next page shows the sixth, its previous page the
 * first five again; FIRE on a room joins it.
 */
public class RoomFindTest
{
  @Test
  public void findsRoomsPageByPage() throws Exception
  {
    LoginTest.logInByKeys();
    for (int i = 1; i <= 6; i++) {
      // Worked example: for i = 2 the room gets the password pw and 10 + 2 = 12, so its row reads
      // "lo2 (0/12) *".
      LoginTest.chat().makeRoom("lo" + i, "bob", i == 2 ? "pw" : null, 10 + i);
    }
    LoginTest.chat().makeRoom("kitchen", "bob", null, 10);
    RoomKeys.roomsMenu(RoomKeys.FIND);
    RosterHelper.type("lo");
    final RoomListScreen list = (RoomListScreen) LoginTest.waitForScreen(RoomListScreen.class);
    waitForRows(list, 5);
    // Six are found although the page shows five; kitchen does not match.
    assertEquals(6, list.getFound());
    assertEquals("lo1 (0/11)", list.items.elementAt(0));
    assertEquals("lo2 (0/12) *", list.items.elementAt(1));

    ChatKeys.chooseFromMenu(list, 1, 0);
    waitForRows(list, 1);
    // The page index counts rooms, not pages: the second page starts at 5.
    assertEquals(5, list.getPageIndex());
    assertEquals("lo6 (0/16)", list.items.elementAt(0));
    ChatKeys.chooseFromMenu(list, 1, 0);
    waitForRows(list, 5);
    assertEquals(0, list.getPageIndex());

    // join lo3 from the list
    ChatKeys.selectRow(list, "lo3 (0/13)");
    EmulatorHarness.pressButton("SELECT");
    RoomKeys.waitForRoom("lo3");
    RoomKeys.waitForOccupants("lo3", "alice");
    // Exactly one search request asked for the page starting at index 5.
    assertTrue(RosterHelper.count("alice", "<iq.*id=\"NSRooms\".*<index>5</index>.*") == 1);
  }

  private static void waitForRows(final RoomListScreen list, final int rows) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Checks both the room list and the shown rows, since the assertions read labels from
        // items.
        return list.getRooms().size() == rows && list.items.size() == rows;
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
