/*
 * A single end-to-end test drives the emulated client by key presses through EmulatorHarness,
 * LoginTest and ChatKeys, while a TestPeer for bob plays the other side of the chat server. Each
 * step polls with a Condition until the client has reacted. It then checks both the shown screen
 * and the stored lists read through Contact.loadEntries: list 1 holds received messages and list 2
 * sent ones. Every step starts on the screen the previous one left, so the order of the steps
 * matters. The @After method stops the services whether the test passed or not.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * The message logs, by keys: a normal message from bob is kept in the inbox (NInbx) and brings
 * up the unread summary over the main screen; the inbox list (options, messages, inbox) shows it
 * unread, opening it shows its text and marks it read, writing back from it sends bob a normal
 * message that the sent log (NSnt) keeps, and the entry and then the whole sent log are
 * deleted. Last, the bound of the logs: each new entry leaves the newest 24 before it, so after
 * 30 messages the inbox holds the newest 25.
 */
public class MessageLogTest
{
  @Test
  public void keepsListsOpensAndDeletesMessages() throws Exception
  {
    String alice = LoginTest.logInByKeys()[0];
    // Bob sends only after alice is shown available, so his message arrives while her session is
    // open.
    ChatKeys.waitUntilAvailable(alice);
    TestPeer bob = LoginTest.chat().peer("bob");
    final MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);

    bob.send("<message to=\"alice@chat.example\" type=\"normal\"><body>Call me back</body></message>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // loadEntries returns null, not an empty vector, when a list holds nothing (the checks
        // after the deletions rely on this), so the null test must come first.
        Vector inbox = Contact.loadEntries(1, false);
        return inbox != null && inbox.size() == 1;
      }
    }, 5000);
    // The unread summary is pushed onto the main screen's top stack, so a non-empty stack means it
    // is showing.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !main.getTopStack().isEmpty();
      }
    }, 5000);
    Contact summary = Contact.getApp().getActivePopup();
    assertTrue(main.getTopStack().contains(summary));
    // SELECT dismisses the summary; afterwards the top stack must be empty and no popup may stay
    // active.
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return main.getTopStack().isEmpty();
      }
    }, 5000);
    assertNull(Contact.getApp().getActivePopup());

    // options > messages > inbox: one unread entry from Bob
    LoginTest.chooseOption(MainScreen.MESSAGES_TEXT);
    // ChatKeys.choose takes the number of entries and the index to pick: the messages submenu has
    // 4 entries, index 0 opens the inbox and index 1 (used further down) opens the sent log.
    ChatKeys.choose(main, 4, 0);
    ArrayRequest inbox = (ArrayRequest) LoginTest.waitForScreen(ArrayRequest.class);
    assertEquals(1, inbox.getEntries().length);
    assertEquals("Bob", inbox.getEntries()[0].displayName);
    // autoLogin serves as the entry's read mark: it is false while the message is unread, and the
    // stored record read back after the message is opened must show true.
    assertFalse(inbox.getEntries()[0].autoLogin);
    EmulatorHarness.pressButton("SELECT");
    SessionRequest message = (SessionRequest) LoginTest.waitForScreen(SessionRequest.class);
    assertEquals("Call me back", message.getText());
    assertTrue(((Contact) Contact.loadEntries(1, false).elementAt(0)).autoLogin);

    // write back from the entry: a normal message to bob, kept in the sent log
    ChatKeys.chooseFromMenu(message, 2, 0);
    ChatKeys.typeAndSend("Will do");
    // The non-null result means bob received a stanza holding both pieces within 5000 ms.
    assertNotNull(bob.waitFor(5000, "type=\"normal\"", "<body>Will do</body>"));
    // The stanza reaching bob does not show that the sent log was already written, so the test
    // polls until list 2 exists.
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.loadEntries(2, false) != null;
      }
    });
    Vector sent = Contact.loadEntries(2, false);
    assertEquals(1, sent.size());
    // The entry keeps only a record id in actionCode, and the text is read from record store 2
    // under that id.
    assertEquals("Will do", Contact.readRecordValue(2, ((Contact) sent.elementAt(0)).actionCode));

    // delete the entry: back on the inbox list, now empty
    ChatKeys.chooseFromMenu(message, 2, 1);
    // Deleting returns the client to the inbox list, so the wait needs both an ArrayRequest as the
    // active screen and no rows left in it.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.getActiveScreen() instanceof ArrayRequest
            && ((ArrayRequest) Contact.getActiveScreen()).getEntries().length == 0;
      }
    }, 5000);
    assertNull(Contact.loadEntries(1, false));

    // the sent log lists the reply; delete all empties it
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    LoginTest.chooseOption(MainScreen.MESSAGES_TEXT);
    ChatKeys.choose(main, 4, 1);
    final ArrayRequest sentList = (ArrayRequest) LoginTest.waitForScreen(ArrayRequest.class);
    assertEquals(1, sentList.getEntries().length);
    // On the sent list, the same two-entry menu's index 1 deletes every entry.
    ChatKeys.chooseFromMenu(sentList, 2, 1);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return sentList.getEntries().length == 0;
      }
    }, 5000);
    assertNull(Contact.loadEntries(2, false));

    // the bound: 30 entries leave the newest 25 (24 kept before each new one)
    for (int i = 0; i < 30; i++) {
      assertTrue(Contact.addEntry(1, new Contact(0, "bob@chat.example", "Bob", null, false), "m" + i));
    }
    Vector kept = Contact.loadEntries(1, false);
    assertEquals(25, kept.size());
    assertEquals("m29", Contact.readRecordValue(1, ((Contact) kept.elementAt(0)).actionCode));
    assertEquals("m5", Contact.readRecordValue(1, ((Contact) kept.elementAt(24)).actionCode));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
