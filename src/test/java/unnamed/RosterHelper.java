/*
 * Static helpers shared by the contact-list tests, built on polling. waitFor wraps
 * EmulatorHarness.waitFor with a 10-second limit, and the other waits pass it anonymous Conditions
 * that read the MIDlet's screens or the server's records. logIn runs the order the tests need:
 * start at the login form, let an optional Setup change the server, type the name and password,
 * press SOFT1, then wait for the list and the first presence. Stanza checks are regular
 * expressions on raw XML: count and waitForSent read what a user's sessions sent to the server,
 * and waitForReceived reads what a TestPeer got.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import com.nimbuzz.controller.datatypes.RosterItem;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * Helpers of the contact-list tests: logging in as alice (the first user of stubs/accounts.txt)
 * with the stand-in prepared first, finding and selecting rows of the main screen, typing into
 * the system editor, and playing another user's client through the stand-in (TestPeer).
 */
final class RosterHelper
{
  /**
   * Addresses built by jid use the server's default domain, so they match the users the server
   * holds.
   */
  static final String DOMAIN = ChatServer.DEFAULT_DOMAIN;

  private RosterHelper()
  {
  }

  /** Something to do to the stand-in before the login (e.g. add users or roster items). */
  interface Setup
  {
    /**
     * Runs once the login form shows and before any key is typed, so the changes are in place when
     * the client first connects.
     */
    void prepare(ChatServer chat) throws Exception;
  }

  /**
   * Starts the stand-in and the MIDlet, lets setup prepare the stand-in, logs in as the first
   * user by keys and returns the main screen once it shows its rows and the user's initial
   * presence reached the stand-in.
   */
  static MainScreen logIn(Setup setup) throws Exception
  {
    // user[0] is the user name and user[1] the password, typed into rows 0 and 1 in that order.
    String[] user = LoginTest.firstUser();
    LoginTest.startAtLoginForm();
    // A null setup skips the preparation.
    if (setup != null) {
      setup.prepare(LoginTest.chat());
    }
    LoginTest.typeIntoRow(0, user[0]);
    LoginTest.typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    MainScreen main = waitForList();
    // available at the stand-in: the initial presence went out
    waitForSent(user[0], "<presence><priority>.*");
    return main;
  }

  /** Waits for the main screen to be in front with its rows built, and returns it. */
  static MainScreen waitForList() throws Exception
  {
    final MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The count must exceed 1 so the rows have been filled in. The main screen must also be
        // the active screen, which rules out a dialog over it.
        return main.getCount() > 1 && Contact.getActiveScreen() == main;
      }
    });
    return main;
  }

  static ChatServer chat()
  {
    return LoginTest.chat();
  }

  /** user@domain. */
  static String jid(String user)
  {
    // For example, jid("bob") gives "bob@" followed by DOMAIN.
    return user + "@" + DOMAIN;
  }

  /** The client's roster item for the user, or null. */
  static RosterItem contact(String user)
  {
    return Contact.getApp().findRosterItem(jid(user));
  }

  /** The row of the main screen whose object is row, or -1. */
  static int rowOf(MainScreen main, Object row)
  {
    // The comparison is by identity (==), so the caller must pass the very object the screen
    // holds, such as the roster item from contact.
    for (int i = 0; i < main.getCount(); i++) {
      if (main.getRow(i) == row) {
        return i;
      }
    }
    return -1;
  }

  /** The text of a row as the list shows it. */
  static String label(MainScreen main, int row)
  {
    // String.valueOf gives "null" for a null element instead of throwing.
    return String.valueOf(main.items.elementAt(row));
  }

  /** Moves the selection to the row of this object with the down key. */
  static void select(final MainScreen main, final Object row) throws Exception
  {
    // The loop ends as soon as the target is selected, or after 2 * count + 2 presses (22 for 10
    // rows). A row never reached then ends in the assertion failure instead of an endless loop.
    for (int i = 0; i < 2 * main.getCount() + 2 && main.getSelectedRow() != row; i++) {
      // Each press waits for the index to change, so the next check of the selected row sees the
      // moved selection.
      final int from = main.getIndex();
      EmulatorHarness.pressButton("DOWN");
      waitFor(new EmulatorHarness.Condition()
      {
        public boolean holds()
        {
          return main.getIndex() != from;
        }
      });
    }
    assertEquals(row, main.getSelectedRow());
  }

  /**
   * Waits for the system editor, replaces its text with this one and confirms it (OK), then waits
   * for the canvas again.
   */
  static void type(String text) throws Exception
  {
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.current() instanceof TextBox;
      }
    });
    TextBox editor = (TextBox) EmulatorHarness.current();
    // Clearing the editor first makes its text exactly the given one, which the assertion checks
    // before SOFT2 confirms it.
    editor.delete(0, editor.size());
    EmulatorHarness.typeText(text);
    assertEquals(text, editor.getString());
    EmulatorHarness.pressButton("SOFT2");
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // A Screen being current again means the system editor has closed.
        return EmulatorHarness.current() instanceof Screen;
      }
    });
  }

  /** Waits for a message dialog and closes it with the select key; the list shows again. */
  static MainScreen dismissMessage() throws Exception
  {
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The message dialog shows as a ComposeScreen, so that type marks it as open.
        return Contact.getActiveScreen() instanceof ComposeScreen;
      }
    });
    EmulatorHarness.pressButton("SELECT");
    return waitForList();
  }

  /** Logs the user in on the stand-in as a second client, available. */
  static TestPeer peer(String user) throws Exception
  {
    // The second session uses the resource "peer". The priority-1 presence makes the user
    // available, which the online checks rely on.
    TestPeer peer = chat().localSession(user, "peer");
    peer.send("<presence><priority>1</priority></presence>");
    return peer;
  }

  /** Waits until the peer got a stanza matching the pattern (a regular expression), and returns it. */
  static String waitForReceived(final TestPeer peer, final String pattern) throws Exception
  {
    // The one-element array lets the anonymous Condition hand the matched stanza back, since it
    // can only read final locals.
    final String[] found = new String[1];
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        List got = peer.stanzas();
        for (int i = 0; i < got.size(); i++) {
          // String.matches must match the whole stanza, so patterns that look for a part begin and
          // end with .*; the first match in arrival order is the one returned.
          if (((String) got.get(i)).matches(pattern)) {
            found[0] = (String) got.get(i);
            return true;
          }
        }
        return false;
      }
    });
    return found[0];
  }

  /** Waits until the user's sessions have sent a stanza matching the pattern. */
  static void waitForSent(final String user, final String pattern) throws Exception
  {
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return count(user, pattern) > 0;
      }
    });
  }

  /** How many stanzas the user's sessions sent that match the pattern. */
  static int count(String user, String pattern)
  {
    int n = 0;
    // Stanzas from every session of the user are counted, so a TestPeer logged in as that user
    // adds to the count.
    List sent = chat().received(user);
    for (int i = 0; i < sent.size(); i++) {
      if (((String) sent.get(i)).matches(pattern)) {
        n++;
      }
    }
    return n;
  }

  /** The stand-in's roster item of the owner for the contact (both user names), or null. */
  static chatserver.RosterItem serverItem(String owner, String contact)
  {
    return chat().users().get(owner).item(jid(contact));
  }

  /** Waits until the stand-in's roster item of the owner for the contact has this subscription (null: no item). */
  static void waitForServerItem(final String owner, final String contact, final String subscription) throws Exception
  {
    waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        chatserver.RosterItem item = serverItem(owner, contact);
        // A null subscription waits for the item to be gone. Otherwise the item must exist and
        // have exactly that subscription.
        return subscription == null ? item == null : item != null && item.subscription.equals(subscription);
      }
    });
  }

  /** A roster item for the stand-in: a user of its domain, with a name, subscription and groups. */
  static chatserver.RosterItem item(String user, String name, String subscription, String[] groups)
  {
    return new chatserver.RosterItem(jid(user), name, subscription, Arrays.asList(groups));
  }

  static void waitFor(EmulatorHarness.Condition condition) throws InterruptedException
  {
    // Every helper wait allows 10000 ms; tests that need another limit call
    // EmulatorHarness.waitFor with their own.
    EmulatorHarness.waitFor(condition, 10000);
  }
}
