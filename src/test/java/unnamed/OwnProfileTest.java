/*
 * The form is checked in two passes. Three rows of the first ChatWindow are edited and saved, and
 * the values are read back from the profile the chat server stored. My profile is then opened
 * again, and a new ChatWindow must show the stored values. Each row is a label, a colon and a
 * space, then the value; rows 0 and 7 use the string ids FIRST_FIELD_TEXT and FIRST_FIELD_TEXT +
 * 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The own profile by keys (options, profile menu, My profile): a user with no profile yet sees an
 * empty form (NPrflG answered item-not-found); a field edited in the system editor and saved
 * with the left soft key is stored by the profile service (NPrflS) and seen on the next view.
 */
public class OwnProfileTest
{
  @Test
  public void editIsStoredAndSeenAgain() throws Exception
  {
    RosterHelper.logIn(null);
    ProfileKeys.choose(ProfileMenu.MY_PROFILE_TEXT);
    RosterHelper.waitForSent("alice", "<iq [^>]*to=\"alice@chat.example\" id=\"NPrflG\".*");
    ChatWindow window = (ChatWindow) ProfileKeys.waitForScreen(ChatWindow.class);
    assertTrue(window.isEditable());
    String nickname = Contact.getString(ChatWindow.FIRST_FIELD_TEXT) + ": ";
    String locality = Contact.getString((short) (ChatWindow.FIRST_FIELD_TEXT + 7)) + ": ";
    // Even with no stored profile, the form lists all FIELD_COUNT rows, each holding only its
    // label.
    assertEquals(ChatWindow.FIELD_COUNT, window.items.size());
    assertEquals(nickname, window.items.elementAt(0));

    // Each edit selects a row, opens the system editor with SELECT, and enters the text through
    // RosterHelper.type.
    ProfileKeys.selectIndex(window, 0);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("Ally");
    ProfileKeys.selectIndex(window, 7);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("Oxford");
    ProfileKeys.selectIndex(window, 2);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("Out for lunch");
    // The row shows the edit at once, before anything is sent.
    assertEquals(nickname + "Ally", window.items.elementAt(0));
    EmulatorHarness.pressButton("SOFT1");
    // Saving sends the set request holding the typed values and returns to the main list.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NPrflS\".*<value>Oxford</value>.*");
    RosterHelper.waitForList();
    // Rows 0, 7 and 2 are stored under nickname, locality and description by the profile service.
    assertEquals("Ally", RosterHelper.chat().users().get("alice").profile().get("nickname"));
    assertEquals("Oxford", RosterHelper.chat().users().get("alice").profile().get("locality"));
    assertEquals("Out for lunch", RosterHelper.chat().users().get("alice").profile().get("description"));

    ProfileKeys.choose(ProfileMenu.MY_PROFILE_TEXT);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.getActiveScreen() instanceof ChatWindow && Contact.getActiveScreen() != null;
      }
    });
    final ChatWindow again = (ChatWindow) Contact.getActiveScreen();
    // A different window object proves the values come from a fresh fetch rather than from the
    // edited form.
    assertTrue(again != window);
    assertEquals(nickname + "Ally", again.items.elementAt(0));
    assertEquals(locality + "Oxford", again.items.elementAt(7));
    // Row 2's label is not built here, so only the end of the row is checked.
    assertTrue(((String) again.items.elementAt(2)).endsWith("Out for lunch"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
