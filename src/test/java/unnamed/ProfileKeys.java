/*
 * These static helpers are shared by the profile tests and are built on RosterHelper's polling
 * waitFor, EmulatorHarness key presses and Contact.getActiveScreen. Menu entries are found by text
 * id through ProfileMenu.commandsFor, because the entries depend on the row selected. Each wait
 * returns only once the expected screen or dialog is active, so callers go on from a known state.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import chatserver.TestPeer;

/**
 * Keys and checks of the profile-menu tests: choosing an entry of the profile
 * menu (main screen options, then the submenu), waiting for a message dialog, and a second
 * user's client submitting its profile.
 */
final class ProfileKeys
{
  private ProfileKeys()
  {
  }

  /**
   * From the main screen: opens the options, the profile menu, and chooses its entry with this
   * text id (ProfileMenu.MY_PROFILE_TEXT, ...). The contact entries act on the selected row.
   */
  static void choose(short command) throws Exception
  {
    MainScreen main = RosterHelper.waitForList();
    // The selected row is read before the options open, because commandsFor builds the entries
    // from it.
    Object selected = main.getSelectedRow();
    Contact options = LoginTest.chooseOption(MainScreen.PROFILE_TEXT);
    LoginTest.waitForMenu(main, options);
    short[] commands = ProfileMenu.commandsFor(selected);
    int index = -1;
    // The loop keeps the last match. If no entry matches, index stays -1 and the assertion fails,
    // naming the text id.
    for (int i = 0; i < commands.length; i++) {
      if (commands[i] == command) {
        index = i;
      }
    }
    assertTrue("the profile menu has entry " + command, index >= 0);
    // ChatKeys.choose receives the entry count and the position found, for example 5 entries and
    // index 2.
    ChatKeys.choose(main, commands.length, index);
  }

  /** Selects the contact's row on the main screen (its section is open), then chooses the entry. */
  static void chooseOn(String user, short command) throws Exception
  {
    MainScreen main = RosterHelper.waitForList();
    RosterHelper.select(main, RosterHelper.contact(user));
    choose(command);
  }

  /** Waits for a message dialog (not a progress notice) and returns its text. */
  static String waitForMessage() throws Exception
  {
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        // The wait continues while the dialog is in mode 1, so the text returned is from a later
        // dialog.
        return screen instanceof ComposeScreen && ((ComposeScreen) screen).getMode() != 1;
      }
    });
    return ((ComposeScreen) Contact.getActiveScreen()).getText();
  }

  /** Waits until the active screen is of this type, and returns it. */
  static ItemContainer waitForScreen(final Class type) throws Exception
  {
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return type.isInstance(Contact.getActiveScreen());
      }
    });
    return Contact.getActiveScreen();
  }

  /** The user's client submits profile fields (pairs of name and value) to the profile service. */
  static void submitProfile(TestPeer user, String[] fields) throws Exception
  {
    StringBuffer form = new StringBuffer();
    for (int i = 0; i < fields.length; i += 2) {
      // Fields come in name and value pairs: {"nickname", "Bobby"} becomes <field
      // var="nickname"><value>Bobby</value></field>.
      form.append("<field var=\"").append(fields[i]).append("\"><value>").append(fields[i + 1]).append("</value></field>");
    }
    user.send("<iq type=\"set\" id=\"NPrflS\" to=\"uprofile." + RosterHelper.DOMAIN + "\"><profile xmlns=\""
        + "http://jabber.org/protocol/profile\"><x xmlns=\"jabber:x:data\" type=\"submit\">" + form + "</x></profile></iq>");
    // The two alternatives accept the result whether its id attribute comes before or after its
    // type.
    RosterHelper.waitForReceived(user, "<iq [^>]*id=\"NPrflS\"[^>]*type=\"result\".*|<iq [^>]*type=\"result\"[^>]*id=\"NPrflS\".*");
  }

  /** Presses DOWN until the row at index is selected on the screen's list. */
  static void selectIndex(final ItemContainer screen, int index) throws Exception
  {
    // At most 50 DOWN presses. After each one the loop waits until the selection has moved, so the
    // next press is not sent before the screen handled the last.
    for (int presses = 0; presses < 50 && screen.getIndex() != index; presses++) {
      final int from = screen.getIndex();
      EmulatorHarness.pressButton("DOWN");
      RosterHelper.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return screen.getIndex() != from;
        }
      });
    }
    // If 50 presses did not reach the index, the assertion fails and names the row.
    assertTrue("row " + index + " selected", screen.getIndex() == index);
  }

  /** The rows of a screen, as text. */
  static String rows(ItemContainer screen)
  {
    // items is a Vector, so its text lists the rows in order, for example [Bobby, m, Leeds].
    return String.valueOf(screen.items);
  }
}
