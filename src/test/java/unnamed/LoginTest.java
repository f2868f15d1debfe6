/*
 * Logs in through the MIDlet by keys and holds the helpers the other tests build on. The static
 * chat field holds the server the current test started. startAtStartScreen sets it, useChat
 * replaces it, and stopServicesNow stops and clears it after each test. The form helpers move the
 * selection a key at a time and wait for each change, because key events are handled
 * asynchronously. typeIntoRow and openRow drive the system text editor. chooseOption, moveDown and
 * waitForMenu work on painted menu panels, whose entries get their places only when painted. The
 * waits poll with time limits, and screens count only once the intro is gone and a Screen is on
 * display.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;

/**
 * Logging in as a person does, through the MIDlet in MicroEmulator and the chat stand-in: the
 * first start offers the language list, then the login form; the user name and password of the
 * first user of stubs/accounts.txt are typed into the system editor, the left soft key logs in,
 * and the main screen shows. WrongPasswordTest does the same with a wrong password.
 */
public class LoginTest
{
  /**
   * Shared by every test class through chat(), useChat and stopServicesNow; null while no server
   * is running.
   */
  private static ChatServer chat;

  @Test
  public void logsInAndShowsTheMainScreen() throws Exception
  {
    String[] user = logInByKeys();
    assertEquals(user[0], Contact.getApp().getAccount().displayName);
    // the list shows the sections of the roster the server sent
    final ItemContainer main = Contact.getActiveScreen();
    // More than one row shows that the roster's sections have arrived; the login alone leaves the
    // list shorter.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return main.getCount() > 1;
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    stopServicesNow();
  }

  static void stopServicesNow()
  {
    // With no server running this does nothing. Clearing the field keeps a later test from
    // stopping a server it did not start.
    if (chat != null)
    {
      chat.stop();
      chat = null;
    }
  }

  /** Name and password of the first user of stubs/accounts.txt. */
  static String[] firstUser() throws Exception
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("stubs/accounts.txt"), "UTF-8"));
    try
    {
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        // The limit of 3 keeps spaces in the password: the line "user bob my pass" gives [user,
        // bob, my pass].
        String[] words = line.trim().split("\\s+", 3);
        if (words.length == 3 && words[0].equals("user"))
        {
          return new String[] { words[1], words[2] };
        }
      }
    }
    finally
    {
      in.close();
    }
    // Reached only when no line has three words starting with user.
    throw new AssertionError("no user in stubs/accounts.txt");
  }

  /**
   * Starts the chat stand-in (its HTTP services as the JVM's proxy) and the MIDlet, chooses the
   * offered language on the first start's list and, on the start screen that follows, the login
   * form, which it returns.
   */
  static ConnectScreen startAtLoginForm() throws Exception
  {
    startAtStartScreen();
    EmulatorHarness.pressButton("SELECT");
    return waitForForm(true);
  }

  /**
   * Starts the chat stand-in and the MIDlet, chooses the offered language on the first start's
   * list and returns the start screen (log in or new account) that follows.
   */
  static ConnectScreen startAtStartScreen() throws Exception
  {
    // The field is set before the MIDlet starts, so stopServicesNow can stop the server even if
    // the start fails.
    chat = EmulatorHarness.startChatServer();
    EmulatorHarness.start(null);
    waitForScreen(ListScreen.class);
    EmulatorHarness.pressButton("SELECT");
    ConnectScreen start = (ConnectScreen) waitForScreen(ConnectScreen.class);
    // The start screen opens on row 0, the login row. SELECT in startAtLoginForm relies on this,
    // as does DOWN to the registration row in signUpByKeys.
    assertTrue(start.isStartScreen());
    assertEquals(0, start.getIndex());
    return start;
  }

  /**
   * From the start screen, opens the registration form, types the user name and password and
   * sends them with the left soft key.
   */
  static void signUpByKeys(String name, String password) throws Exception
  {
    EmulatorHarness.pressButton("DOWN");
    EmulatorHarness.pressButton("SELECT");
    waitForForm(false);
    typeIntoRow(0, name);
    typeIntoRow(1, password);
    EmulatorHarness.pressButton("SOFT1");
  }

  /** Waits for the login form (true) or the registration form (false) and returns it. */
  static ConnectScreen waitForForm(final boolean login) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        // A null intro canvas and a current Screen mean the form is actually on display, not just
        // active behind the intro or an editor.
        return Contact.introCanvas == null && screen instanceof ConnectScreen && EmulatorHarness.current() instanceof Screen
            && (login ? ((ConnectScreen) screen).isLoginForm() : ((ConnectScreen) screen).isRegistrationForm());
      }
    }, 20000);
    return (ConnectScreen) Contact.getActiveScreen();
  }

  /** The chat stand-in the test started, or null. */
  static ChatServer chat()
  {
    return chat;
  }

  /** Makes server the chat stand-in that stopServicesNow stops (e.g. one started again). */
  static void useChat(ChatServer server)
  {
    chat = server;
  }

  /**
   * Selects the row with the keys, opens its editor (empty in these tests: a first start, and the
   * password after a refusal), types the text and confirms it with the editor's OK command.
   */
  static void typeIntoRow(final int row, String text) throws Exception
  {
    typeIntoRow(row, text, true);
  }

  /** Same; unless empty is true, the text the editor opens with is deleted first. */
  static void typeIntoRow(final int row, String text, boolean empty) throws Exception
  {
    final ItemContainer form = Contact.getActiveScreen();
    TextBox editor = openRow(row);
    // With empty true the editor must open blank; otherwise its whole text is deleted before
    // typing.
    if (empty) {
      assertEquals("the editor opens empty here", "", editor.getString());
    } else {
      editor.delete(0, editor.size());
    }
    EmulatorHarness.typeText(text);
    assertEquals(text, editor.getString());
    // The right soft key is the editor's OK command. The wait for the form to be active again
    // keeps the next key from going to the editor.
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.current() instanceof Screen && Contact.getActiveScreen() == form;
      }
    }, 5000);
  }

  /** Selects the row with the keys and opens its editor with the select key. */
  static TextBox openRow(final int row) throws Exception
  {
    final ItemContainer form = Contact.getActiveScreen();
    // One key per change, each followed by a wait for the index to move, so no press is lost while
    // the form is still handling the last one. From row 0 to row 1 this is a single DOWN.
    while (form.getIndex() != row)
    {
      final int from = form.getIndex();
      EmulatorHarness.pressButton(from < row ? "DOWN" : "UP");
      EmulatorHarness.waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return form.getIndex() != from;
        }
      }, 5000);
    }
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.current() instanceof TextBox;
      }
    }, 5000);
    return (TextBox) EmulatorHarness.current();
  }

  /** Logs in as the first user of stubs/accounts.txt by keys, from the first start on. */
  static String[] logInByKeys() throws Exception
  {
    String[] user = firstUser();
    startAtLoginForm();
    typeIntoRow(0, user[0]);
    typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    waitForMainScreen();
    // the client's first presence follows the last replies of the login, which may still
    // rebuild the main screen (and close a menu opened on it)
    ChatKeys.waitUntilAvailable(user[0]);
    return user;
  }

  /**
   * Opens the main screen's options menu with the left soft key and chooses the entry with this
   * text id (e.g. MainScreen.SIGN_OUT_TEXT, MainScreen.EXIT_TEXT, ContactActions.ADD_TEXT) with
   * the keys. Returns the menu panel (the key events may still be on their way when this
   * returns; waitForMenu(screen, panel) waits for a panel the choice opens).
   */
  static Contact chooseOption(short textId) throws Exception
  {
    final MainScreen main = (MainScreen) Contact.getActiveScreen();
    // The left soft key opens the options menu, and waitForMenu with null accepts any painted
    // panel.
    EmulatorHarness.pressButton("SOFT1");
    Contact menu = waitForMenu(main, null);
    // A negative index means the menu has no such entry, which the next assertion reports.
    int entry = main.optionIndex(textId);
    assertTrue("the options menu has entry " + textId, entry >= 0);
    moveDown(menu, entry);
    EmulatorHarness.pressButton("SELECT");
    return menu;
  }

  /**
   * Moves the selection of a painted menu panel down to the entry at index, a key at a time: a
   * panel taller than the screen scrolls by the places of its last paint, so each key waits for
   * the paint of the one before. A panel laid out anew meanwhile (its selection back at the top,
   * e.g. when a presence rebuilds the list under it) is followed from where it is.
   */
  static void moveDown(final Contact menu, int index) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return menu.entries[0].itemTop > 0;
      }
    }, 5000);
    // The first entry's itemTop minus retryCount is taken as its unmoved place. After each key,
    // the loop waits until itemTop again equals that place plus the current retryCount, which
    // shows the new position has been painted.
    final int firstTop = menu.entries[0].itemTop - menu.retryCount;
    // The target counts from where the selection is now; for example, pageIndex 2 and index 4 give
    // target 6.
    int target = menu.pageIndex + index;
    for (int keys = 0; menu.pageIndex != target; keys++) {
      // The cap of 3 * index + 5 presses (17 for index 4) leaves room to follow a panel that was
      // laid out anew back at the top.
      assertTrue("the menu reaches entry " + target, keys < 3 * index + 5);
      final int before = menu.pageIndex;
      EmulatorHarness.pressButton("DOWN");
      // Each key gets up to 3 s. If it runs out, the loop presses DOWN again while the target is
      // not reached.
      long end = System.currentTimeMillis() + 3000;
      while (System.currentTimeMillis() < end
          && (menu.pageIndex == before || menu.entries[0].itemTop != firstTop + menu.retryCount)) {
        Thread.sleep(20);
      }
    }
  }

  /**
   * Waits until a menu panel other than the given one (null for any) is open over the screen and
   * painted (the panel places its entries when painted, and moves through them by those places),
   * and returns it.
   */
  static Contact waitForMenu(final ItemContainer screen, final Contact other) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // getCurrent is the panel open over the screen. A placed first entry has itemTop above 0,
        // which shows the panel has been painted.
        Contact panel = screen.getCurrent();
        return panel != null && panel != other && panel.entries != null && panel.entries.length > 0
            && panel.entries[0].itemTop > 0;
      }
    }, 5000);
    return screen.getCurrent();
  }

  /**
   * Waits until the user's session has ended at the stand-in: no address bound, and the last
   * things the session sent were an unavailable presence and the end of the stream.
   */
  static void waitForSessionEnd(final String name) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The list of what the session sent, in order: the last item must be the stream's end and
        // the one before it the unavailable presence.
        java.util.List sent = chat.received(name);
        return chat.onlineJids(name).isEmpty() && sent.size() >= 2
            && sent.get(sent.size() - 1).equals("</stream:stream>")
            && ((String) sent.get(sent.size() - 2)).matches("<presence[^>]*type=\"unavailable\".*");
      }
    }, 10000);
  }

  /**
   * Waits up to 20 s until the intro is gone, the active screen is of the given type and a Screen
   * is current, then returns the active screen.
   */
  static ItemContainer waitForScreen(final Class type) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.introCanvas == null && type.isInstance(Contact.getActiveScreen())
            && EmulatorHarness.current() instanceof Screen;
      }
    }, 20000);
    return Contact.getActiveScreen();
  }

  static void waitForMainScreen() throws InterruptedException
  {
    waitForScreen(MainScreen.class);
  }
}
