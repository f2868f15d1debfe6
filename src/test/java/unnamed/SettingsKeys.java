/*
 * Drives the settings pages by keys for the settings tests. open walks from the main screen
 * through the options menu and Settings to one entry, and openPage then waits for the RangeRequest
 * page that entry opens. select and fire then work on that page's rows with UP, DOWN and SELECT.
 * Every step waits on a visible change (the screen, the index or a row's text) for at most 5
 * seconds, so the order of calls is fixed: open or openPage first, then select or fire on the page
 * it returned.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Keys for the settings tests: options, Settings (MainScreen.SETTINGS_TEXT), then an entry of the
 * settings menu (SettingsMenu) chosen by its text id; FIRE on a row of a settings page.
 */
final class SettingsKeys
{
  private SettingsKeys()
  {
  }

  /**
   * From the main screen: opens the options menu, Settings, and chooses the entry with this text
   * id (SettingsMenu.SOUNDS_TEXT ...). The call entry is there only while a contact is selected.
   */
  static void open(short entryText) throws Exception
  {
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    // This is read before the menu opens because the entry list, and with it the count and index
    // passed to ChatKeys.choose, depends on whether a roster contact is selected.
    boolean contact = main.getSelectedRow() instanceof RosterItem;
    Contact menu = LoginTest.chooseOption(MainScreen.SETTINGS_TEXT);
    LoginTest.waitForMenu(main, menu);
    ChatKeys.choose(main, SettingsMenu.entryTexts(contact).length, SettingsMenu.indexOf(entryText, contact));
  }

  /** Opens a settings page and returns it. */
  static RangeRequest openPage(short entryText) throws Exception
  {
    open(entryText);
    return (RangeRequest) LoginTest.waitForScreen(RangeRequest.class);
  }

  /** Selects the row with the keys and presses FIRE on it; waits until the row shows the change. */
  static void fire(final ItemContainer screen, int row) throws Exception
  {
    // This is the row's text before the press. This overload returns only once that text differs,
    // so it suits only rows whose label changes on FIRE.
    final String before = String.valueOf(screen.items.elementAt(row));
    final int at = row;
    fire(screen, row, new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !String.valueOf(screen.items.elementAt(at)).equals(before);
      }
    });
  }

  /** Selects the row with the keys and presses FIRE on it; waits until done holds. */
  static void fire(final ItemContainer screen, int row, EmulatorHarness.Condition done) throws Exception
  {
    select(screen, row);
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.waitFor(done, 5000);
  }

  /** Moves the selection of the screen's rows to this row with the keys. */
  static void select(final ItemContainer screen, int row) throws Exception
  {
    // Each pass moves one step and waits until the index has left from, so a press that has not
    // yet taken effect is not repeated. For example, going from row 0 to row 2 takes two DOWN
    // presses.
    while (screen.getIndex() != row) {
      final int from = screen.getIndex();
      EmulatorHarness.pressButton(from < row ? "DOWN" : "UP");
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return screen.getIndex() != from;
        }
      }, 5000);
    }
  }
}
