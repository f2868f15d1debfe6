/*
 * Logs in over HTTP binding and exercises the session through it. Before the MIDlet starts, stored
 * records are written: the language records, so the language list is skipped, and settings with
 * contentWidth 2, which the test reads back as getMode() 2 after login. The server is started on
 * its HTTP binding port and registered with useChat, so stopServicesNow stops it. Over the
 * binding, the test checks a keep-alive, the client's answers to version and disco#info queries,
 * and a chat with non-ASCII text both ways. Last, the exit from the options menu must end the
 * session at the server and destroy the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * The login over HTTP binding: the settings record chooses transport mode 2 (the code has no
 * settings screen for it, so the test writes the record before the start with the code's own
 * saveSettings, together with the language records of an earlier start), and the login by keys
 * runs over http://Server-Host:8080/http-bind/ to the main screen. The keep-alive polls the
 * session instead of dropping it, the stand-in's version and disco#info queries get the
 * client's answers through the binding, a chat with text beyond ASCII goes both ways through
 * it, and the exit from the options menu ends the binding (its terminate carries the
 * unavailable presence) and the MIDlet.
 */
public class HttpBindingTest
{
  @Test
  public void logsInOverHttpBinding() throws Exception
  {
    final String[] user = LoginTest.firstUser();
    LoginTest.useChat(EmulatorHarness.startChatServer(ChatServer.DEFAULT_HTTP_PORT));
    // The Runnable writes the records that the start reads, so the first screen is already the
    // start screen.
    EmulatorHarness.start(null, new Runnable()
    {
      public void run()
      {
        StoredAccountTest.seedLanguage();
        Contact settings = new Contact(false, false, false, false);
        settings.contentWidth = 2;
        Contact.saveSettings(settings);
      }
    });
    LoginTest.waitForScreen(ConnectScreen.class);
    // The start screen opens on its login row, so SELECT opens the login form.
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForForm(true);
    LoginTest.typeIntoRow(0, user[0]);
    LoginTest.typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();

    ChatSessionController session = Contact.getApp().getSessionControllerInstance();
    assertEquals(2, session.getMode());
    // A keep-alive sent over the binding must leave the session connected.
    session.sendKeepAlive();
    assertTrue(session.isConnected());
    // There must be exactly one bound address for the user, and that is the one both queries go
    // to.
    List jids = LoginTest.chat().onlineJids(user[0]);
    assertEquals(1, jids.size());
    String version = LoginTest.chat().askClient((String) jids.get(0), "jabber:iq:version", 10000);
    // The version reply must hold the client's version followed by a space inside the version
    // element.
    assertTrue(version, version.indexOf("type=\"result\"") > 0
        && version.indexOf("<version>" + com.nimbuzz.Nimbuzz.getVersion() + " ") > 0);
    String disco = LoginTest.chat().askClient((String) jids.get(0), "http://jabber.org/protocol/disco#info", 10000);
    assertTrue(disco, disco.indexOf("type=\"result\"") > 0 && disco.indexOf("category=\"client\"") > 0
        && disco.indexOf("<value>http://www.nimbuzz.com/en/protocol/clientversion</value>") > 0);

    // text beyond ASCII both ways, on a JVM whose default encoding is not UTF-8 (pom.xml)
    TestPeer bob = LoginTest.chat().peer("bob");
    bob.send("<message to=\"alice@chat.example\" type=\"chat\" id=\"m1\"><body>Gr\u00fc\u00dfe</body></message>");
    // Waits until the chat handler exists and holds one conversation, the one bob's message
    // opened.
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        RoomEventSender chats = Contact.getApp().getChatHandler();
        return chats != null && chats.getItems().size() == 1;
      }
    });
    RoomEventSender chats = ChatKeys.openChat("Bob");
    // Element 2 of a message row is its text, which must arrive with the umlaut and sharp s
    // intact.
    assertEquals("Gr\u00fc\u00dfe", ((String[]) chats.getMessages().elementAt(0))[2]);
    ChatKeys.chooseFromMenu(chats, 3, 0);
    ChatKeys.typeAndSend("Sch\u00f6n");
    assertNotNull(bob.waitFor(5000, "<body>Sch\u00f6n</body>"));
    // Two presses of the right soft key lead back to the main screen, as the wait below checks.
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);

    // the exit ends the binding (terminate, with the unavailable presence) and the MIDlet
    LoginTest.chooseOption(MainScreen.EXIT_TEXT);
    // Waits until the last two stanzas the session sent were the unavailable presence and then the
    // stream's end.
    LoginTest.waitForSessionEnd(user[0]);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.midletDestroyed();
      }
    }, 10000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
