/*
 * Static key-driving helpers that reach the MIDlet only through EmulatorHarness key presses, and
 * after each press poll the screen state until the press has taken effect. openChat retries whole
 * attempts because the contact list can be rebuilt while keys are in flight; selectRow signals
 * failure with an AssertionError that this retry catches. Menus and editors are handled the same
 * way: wait for the panel or TextBox, move, confirm, then wait for it to change.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

/**
 * Keys for the chat and message tests, pressed as a person does: open a chat from the contact
 * list, choose an entry of a menu panel, write in the system editor.
 */
final class ChatKeys
{
  /**
   * No instances; only the static helpers are used.
   */
  private ChatKeys()
  {
  }

  /**
   * Waits until the user's client has announced itself available at the stand-in (its first
   * presence comes a little after the main screen shows), so messages to it are delivered.
   */
  static void waitUntilAvailable(final String name) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        for (Object sent : LoginTest.chat().received(name)) {
          // Only a presence that starts with a bare <presence> tag counts; a stanza such as
          // <presence type="unavailable"/> does not end the wait.
          if (String.valueOf(sent).startsWith("<presence>")) {
            return true;
          }
        }
        return false;
      }
    }, 10000);
  }

  /**
   * From the main screen: moves the selection to the row labelled label (opening the section
   * headers on the way while it is not shown) and opens the chat with FIRE: the chat screen shows
   * its lines. Returns the chat screen.
   */
  static RoomEventSender openChat(String label) throws Exception
  {
    // The list is built again when contacts come and go (their sections close then), so the
    // keys are tried again when it changed under them.
    for (int attempt = 1;; attempt++) {
      try {
        openFromList(label);
        break;
      } catch (AssertionError e) {
        if (attempt == 5 || !(Contact.getActiveScreen() instanceof MainScreen)) {
          throw e;
        }
      }
    }
    final RoomEventSender chats = (RoomEventSender) LoginTest.waitForScreen(RoomEventSender.class);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // State 1 of the chat screen is what the helper's comment calls showing its lines.
        return chats.getState() == 1;
      }
    }, 5000);
    return chats;
  }

  /** Opens the sections until the row shows, selects it and opens the chat screen with FIRE. */
  private static void openFromList(String label) throws Exception
  {
    // Waiting for a quiet list first lowers the chance that rows are rebuilt while DOWN is
    // pressed.
    waitForStableRows((MainScreen) LoginTest.waitForScreen(MainScreen.class));
    selectContact(label);
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.getActiveScreen() instanceof RoomEventSender;
      }
    }, 10000);
  }

  /** From the main screen: opens the sections until the row shows and selects it (no FIRE). */
  static MainScreen selectContact(String label) throws Exception
  {
    final MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    // Up to five rounds of opening sections, stopping as soon as the label appears among the rows.
    for (int attempt = 0; attempt < 5 && !main.items.contains(label); attempt++) {
      for (int i = 0; i < main.items.size() && !main.items.contains(label); i++) {
        String row = String.valueOf(main.items.elementAt(i));
        // Rows ending in a bracketed count other than (0) are treated as closed sections: for
        // example "Friends (2)" is opened, "Offline (0)" is skipped.
        if (row.endsWith(")") && !row.endsWith("(0)")) {
          selectRow(main, row);
          // The row count is taken before SELECT, so the wait ends only when the section has
          // opened and the list grew.
          final int rows = main.items.size();
          EmulatorHarness.pressButton("SELECT");
          EmulatorHarness.waitFor(new EmulatorHarness.Condition()
          {
            public boolean holds()
            {
              return main.items.size() != rows;
            }
          }, 10000);
        }
      }
    }
    selectRow(main, label);
    return main;
  }

  /** Waits until the rows of the list have not changed for a moment. */
  private static void waitForStableRows(ItemContainer screen) throws InterruptedException
  {
    String rows = String.valueOf(screen.items);
    // Samples every 50 ms and needs five unchanged samples in a row, about 250 ms of quiet; any
    // change sets the count back to zero.
    for (int quiet = 0; quiet < 5;) {
      Thread.sleep(50);
      String now = String.valueOf(screen.items);
      quiet = now.equals(rows) ? quiet + 1 : 0;
      rows = now;
    }
  }

  /** Presses DOWN until the selected row of the screen's list is labelled label. */
  static void selectRow(ItemContainer screen, String label) throws Exception
  {
    // At most 50 presses; the index is range-checked because the list may shrink under the
    // selection.
    for (int presses = 0; presses < 50; presses++) {
      int at = screen.getIndex();
      if (at >= 0 && at < screen.items.size() && label.equals(String.valueOf(screen.items.elementAt(at)))) {
        return;
      }
      EmulatorHarness.pressButton("DOWN");
      final ItemContainer list = screen;
      final int from = at;
      // Waits for the selection to move off from before checking again, so presses do not pile up
      // in the event queue.
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return list.getIndex() != from;
        }
      }, 10000);
    }
    // This AssertionError is what openChat catches to retry.
    throw new AssertionError("no row " + label + " in " + screen.items);
  }

  /**
   * Opens the screen's menu with the left soft key and, once it shows its entries, chooses the
   * entry at index.
   */
  static void chooseFromMenu(final ItemContainer screen, int entries, int index) throws Exception
  {
    EmulatorHarness.pressButton("SOFT1");
    choose(screen, entries, index);
  }

  /**
   * Waits for a menu panel with this many entries over the screen and chooses the entry at
   * index with the keys. Keys reach the MIDlet through the emulator's event queue, so each
   * step waits for the panel to be there first.
   */
  static void choose(final ItemContainer screen, final int entries, int index) throws Exception
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Contact panel = screen.getCurrent();
        // Matching the entry count tells this menu panel apart from any other panel over the
        // screen.
        return panel != null && panel.entries != null && panel.entries.length == entries;
      }
    }, 5000);
    final Contact panel = screen.getCurrent();
    LoginTest.moveDown(panel, index);
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The choice has taken effect once the screen's current panel is no longer the one chosen
        // from.
        return screen.getCurrent() != panel;
      }
    }, 5000);
  }

  /** Waits for the system editor and returns it. */
  static TextBox waitForEditor() throws Exception
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.current() instanceof TextBox;
      }
    }, 5000);
    return (TextBox) EmulatorHarness.current();
  }

  /** Types the text into the open editor (after what it holds) and confirms it with OK. */
  static void typeAndSend(String text) throws Exception
  {
    TextBox editor = waitForEditor();
    String before = editor.getString();
    EmulatorHarness.typeText(text);
    // Typed text must be appended exactly after what the editor already held.
    assertTrue(editor.getString().equals(before + text));
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Returns once a Screen is showing again in place of the editor.
        return EmulatorHarness.current() instanceof Screen;
      }
    }, 5000);
  }
}
