/*
 * Covers buzzes both ways through the test server's buzz service, in one ordered run: an offline
 * buzz shown at login, a buzz sent from the chat menu, a live buzz, and the buzz log across a
 * second login. Server-side buzzes come from LoginTest.chat().buzzes as string arrays. The
 * client's log is read with Contact.loadEntries(3, false) and Contact.readRecordValue(3,
 * actionCode). Each step waits for the screen or server state it needs before pressing the next
 * keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Buzz, both ways, through the stand-in's buzz service: bob buzzes alice while she is offline;
 * when she logs in by keys her unread buzzes are fetched (NUBUZZ), the buzz is shown, kept in
 * the buzz log (NBzzLg) and marked read at the stand-in (NBUZZR). Alice then buzzes bob from the
 * chat menu (ChatMenuScreen, the "message" kind): the stand-in keeps it for bob and delivers it
 * to him at once, and alice's screen reports it sent. A buzz bob sends while alice is online
 * arrives as a headline message and is logged too; the buzz log lists both, and at the next
 * login that buzz is marked read, not shown or logged again.
 */
public class BuzzTest
{
  /**
   * The TEXT placeholder is replaced with each buzz's message before bob sends it.
   */
  private static final String BUZZ = "<iq type=\"set\" id=\"NBUZZ\" to=\"buzz.chat.example\">"
      + "<buzz xmlns=\"http://nimbuzz.com/protocol/buzz\" type=\"chat\"><recipient>alice@chat.example</recipient>"
      + "<message>TEXT</message></buzz></iq>";

  @Test
  public void buzzesAreSentReceivedLoggedAndRead() throws Exception
  {
    String[] alice = LoginTest.firstUser();
    LoginTest.startAtLoginForm();
    TestPeer bob = LoginTest.chat().peer("bob");
    // Bob sends the buzz before alice logs in, so it waits at the server as unread.
    bob.send(BUZZ.replace("TEXT", "Wake up"));
    assertNotNull(bob.waitFor(5000, "type=\"result\"", "id=\"NBUZZ\""));

    LoginTest.typeIntoRow(0, alice[0]);
    LoginTest.typeIntoRow(1, alice[1]);
    EmulatorHarness.pressButton("SOFT1");
    final ComposeScreen shown = (ComposeScreen) LoginTest.waitForScreen(ComposeScreen.class);
    // The fetched buzz opens a ComposeScreen in mode 5 holding its text.
    assertEquals(5, shown.getMode());
    assertEquals("Wake up", shown.getText());
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        List<String[]> kept = LoginTest.chat().buzzes("alice");
        // Index 4 of a kept buzz holds its read state, which must turn to read once alice's client
        // marks it.
        return kept.size() == 1 && kept.get(0)[4].equals("read");
      }
    }, 5000);
    Vector log = Contact.loadEntries(3, false);
    assertEquals(1, log.size());
    // In the log entry, statusMessage holds the sender's address and actionCode is the key of the
    // record holding the text.
    assertEquals("bob@chat.example", ((Contact) log.elementAt(0)).statusMessage);
    assertEquals("Wake up", Contact.readRecordValue(3, ((Contact) log.elementAt(0)).actionCode));
    // Alice must be announced available before leaving the dialog, or bob's later messages would
    // not reach her.
    ChatKeys.waitUntilAvailable(alice[0]);
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);

    // alice buzzes bob by keys: chat menu > buzz, the second kind, send with the left soft key
    RoomEventSender chats = ChatKeys.openChat("Bob");
    ChatKeys.chooseFromMenu(chats, 3, 2);
    LoginTest.waitForScreen(ChatMenuScreen.class);
    // DOWN then SELECT ticks the second buzz kind before the left soft key sends.
    EmulatorHarness.pressButton("DOWN");
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.pressButton("SOFT1");
    assertNotNull(bob.waitFor(5000, "type=\"headline\"", "from=\"alice@chat.example\"", "type=\"message\""));
    List<String[]> forBob = LoginTest.chat().buzzes("bob");
    assertEquals(1, forBob.size());
    assertEquals("alice@chat.example", forBob.get(0)[1]);
    assertEquals("message", forBob.get(0)[2]);
    // Fields 1, 2 and 4 of bob's kept buzz are the sender, the kind and the read state; it stays
    // unread because bob's peer does not mark it.
    assertEquals("unread", forBob.get(0)[4]);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        return screen instanceof ComposeScreen && ((ComposeScreen) screen).getMode() == 3
            && Contact.localizedWith((short) 583, "Bob").equals(((ComposeScreen) screen).getText());
      }
    }, 5000);
    EmulatorHarness.pressButton("SELECT");
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);

    // a buzz while alice is online comes as a headline message and is logged
    bob.send(BUZZ.replace("TEXT", "Still there?"));
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Vector buzzes = Contact.loadEntries(3, false);
        // A null result from loadEntries is treated as not logged yet.
        return buzzes != null && buzzes.size() == 2;
      }
    }, 5000);
    Contact live = (Contact) Contact.loadEntries(3, false).elementAt(0);
    // The newest log entry comes first: entry 0 is the live buzz, and its jid equals the id the
    // server gave that second buzz, at field 0.
    assertEquals(LoginTest.chat().buzzes("alice").get(1)[0], live.jid);
    assertEquals("Still there?", Contact.readRecordValue(3, live.actionCode));

    // options > messages > buzz log lists both
    LoginTest.chooseOption(MainScreen.MESSAGES_TEXT);
    // The messages menu has four entries, and index 2 opens the buzz log.
    ChatKeys.choose(main, 4, 2);
    ArrayRequest list = (ArrayRequest) LoginTest.waitForScreen(ArrayRequest.class);
    assertEquals(2, list.getEntries().length);

    // at the next login the live buzz, logged already, is marked read
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    LoginTest.chooseOption(MainScreen.SIGN_OUT_TEXT);
    LoginTest.waitForForm(true);
    // After sign-out the form keeps the user name, so only the password is typed again.
    LoginTest.typeIntoRow(1, alice[1]);
    EmulatorHarness.pressButton("SOFT1");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The second buzz, already logged while online, is only marked read at this login.
        return "read".equals(LoginTest.chat().buzzes("alice").get(1)[4]);
      }
    }, 10000);
    // Still two entries: the live buzz is not logged a second time.
    assertEquals(2, Contact.loadEntries(3, false).size());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
