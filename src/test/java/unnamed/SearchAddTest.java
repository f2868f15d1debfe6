/*
 * Creates users pat01 to pat21, so a search for "PAT" fills one page of 20 and leaves one user for
 * a second page; pat02 also gets a profile nickname. The test follows the search queries alice's
 * client sends (id NSCtcts). It polls the SearchScreen's results until each page has loaded and
 * the screen is in front, paging forward and back with the page menu. Selecting the third result
 * sends a subscription request, and the test waits until both the client and the server hold a
 * roster item for pat03.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Contact search by keys (options, profile menu, search, the text in the editor): the search
 * service answers 20 users a page, each with its name (the profile's nickname, else the user
 * name); the page menu moves to the next page and back; FIRE on a
 * user found adds it (a subscription request, and the stand-in's roster push shows the row).
 */
public class SearchAddTest
{
  @Test
  public void findsPagesAndAddsAUser() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        for (int i = 1; i <= 21; i++) {
          // Padding to two digits makes name order follow the numbers: i = 7 gives "pat07" and i =
          // 12 gives "pat12", so pat20 ends the first page.
          chat.users().addUser("pat" + (i < 10 ? "0" : "") + i, "secret");
        }
      }
    });
    // pat02 gave a nickname in the profile: the search shows it
    ProfileKeys.submitProfile(RosterHelper.peer("pat02"), new String[] {"nickname", "Patricia"});
    ProfileKeys.choose(ProfileMenu.SEARCH_TEXT);
    RosterHelper.type("PAT");
    // The first query asks for at most 20 results for the typed value.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NSCtcts\".*<max>20</max>.*<value>PAT</value>.*");
    final SearchScreen search = (SearchScreen) ProfileKeys.waitForScreen(SearchScreen.class);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return search.results().length == 20 && Contact.getActiveScreen() == search;
      }
    });
    // pat01 has no nickname, so its user name is shown; pat02 shows the nickname Patricia.
    assertEquals("pat01 (pat01@chat.example)", search.items.elementAt(0));
    assertEquals("Patricia (pat02@chat.example)", search.items.elementAt(1));
    assertTrue(search.hasNext());

    // the page menu: Add, Next, New search
    ChatKeys.chooseFromMenu(search, 3, 1);
    // The next-page query carries the last result of page one, pat20, in its after element.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NSCtcts\".*<after>pat20@chat.example</after>.*");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The second page holds 21 - 20 = 1 result, pat21.
        return search.results().length == 1 && Contact.getActiveScreen() == search;
      }
    });
    assertEquals("pat21", search.results()[0][0]);
    assertTrue(search.hasPrevious());
    // Add, Previous, New search
    ChatKeys.chooseFromMenu(search, 3, 1);
    // Going back shows the full first page of 20 again.
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return search.results().length == 20 && Contact.getActiveScreen() == search;
      }
    });

    // Index 2 is the third row, pat03.
    ProfileKeys.selectIndex(search, 2);
    EmulatorHarness.pressButton("SELECT");
    // The alternation accepts the to and type attributes in either order.
    RosterHelper.waitForSent("alice", "<presence [^>]*to=\"pat03@chat.example\" type=\"subscribe\".*|<presence [^>]*type=\"subscribe\" to=\"pat03@chat.example\".*");
    ProfileKeys.waitForMessage();
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Both the client's roster item and the server's roster item for pat03 must exist.
        return RosterHelper.contact("pat03") != null && RosterHelper.serverItem("alice", "pat03") != null;
      }
    });
    // SELECT closes the message, after which the search screen shows again.
    EmulatorHarness.pressButton("SELECT");
    ProfileKeys.waitForScreen(SearchScreen.class);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
