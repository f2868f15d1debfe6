/*
 * Shows that ChatMenuScreen.handleIq maps each buzz reply to its own dialog text. First the test
 * server refuses a real buzz, then replies built here are fed straight to the same screen. Every
 * expected text is built with Contact.localizedWith or Contact.getString from message ids, so the
 * test follows the localized texts rather than fixed strings. The private busy flag is read by
 * reflection to show that a result sets it and an error clears it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * The replies to a buzz that ChatMenuScreen.handleIq tells apart. First through the stand-in,
 * by keys: carol no longer has alice among her contacts, so the buzz service refuses alice's
 * buzz (cancel, registration-required) and the screen says so. Then every branch of the reply
 * handling with replies made here: the result, each error type and condition, and an error that
 * carries its own text.
 */
public class BuzzReplyTest
{
  /**
   * Message id of the sent text, also used as a literal in BuzzTest.
   */
  private static final short SENT = 583;

  @Test
  public void tellsEachReplyApart() throws Exception
  {
    LoginTest.logInByKeys();
    // Removing alice from carol's roster on the server is what makes the buzz service refuse with
    // registration-required.
    LoginTest.chat().users().get("carol").removeItem("alice@chat.example");
    RoomEventSender chats = ChatKeys.openChat("Carol");
    // Opens the chat menu (three entries) and chooses the third entry, index 2, which opens the
    // buzz screen.
    ChatKeys.chooseFromMenu(chats, 3, 2);
    ChatMenuScreen buzz = (ChatMenuScreen) LoginTest.waitForScreen(ChatMenuScreen.class);
    EmulatorHarness.pressButton("SOFT1");
    // The refused buzz must open the same text that the hand-made registration-required reply
    // gives at the end of the list below.
    waitForDialog(Contact.localizedWith((short) 162, "Carol"));
    assertTrue(LoginTest.chat().buzzes("carol").isEmpty());
    assertFalse(busy(buzz));

    // A result opens the sent text and leaves the screen busy; the next error clears busy again,
    // which the following assertion shows.
    assertReply(buzz, 3, null, null, null, Contact.localizedWith(SENT, "Carol"));
    assertTrue(busy(buzz));
    assertReply(buzz, 4, "cancel", "service-unavailable", null, Contact.localizedWith((short) 155, "Carol"));
    assertFalse(busy(buzz));
    assertReply(buzz, 4, "cancel", "not-acceptable", null, Contact.localizedWith((short) 161, "Carol"));
    assertReply(buzz, 4, "cancel", "registration-required", null, Contact.localizedWith((short) 162, "Carol"));
    // recipient-unavailable gives a named text only for the wait type; under cancel it falls back
    // to text 296, as do internal-server-error and auth forbidden.
    assertReply(buzz, 4, "cancel", "recipient-unavailable", null, Contact.getString((short) 296));
    // Every wait-type text that has its own message ends with this space and text 165.
    String later = " " + Contact.getString((short) 165);
    assertReply(buzz, 4, "wait", "resource-constraint", null, Contact.localizedWith((short) 164, "Carol") + later);
    assertReply(buzz, 4, "wait", "recipient-unavailable", null, Contact.localizedWith((short) 160, "Carol") + later);
    assertReply(buzz, 4, "wait", "service-unavailable", null, Contact.getString((short) 159) + later);
    assertReply(buzz, 4, "wait", "internal-server-error", null, Contact.getString((short) 296));
    // When the error carries a text element, that text is shown as it is instead of a localized
    // message.
    assertReply(buzz, 4, "modify", "bad-request", "The buzz kind is unknown.", "The buzz kind is unknown.");
    assertReply(buzz, 4, "auth", "forbidden", null, Contact.getString((short) 296));
  }

  /** Hands the screen a reply (3 result, 4 error) and checks the dialog it opens. */
  private static void assertReply(ChatMenuScreen screen, int code, String type, String condition, String text,
      String expected) throws Exception
  {
    IqStanza reply = new IqStanza();
    reply.setAttribute("id", "NBUZZ");
    reply.setAttribute("from", "buzz.chat.example");
    // Codes other than 3 all become error, so the assertions only use 3 and 4.
    reply.setAttribute("type", code == 3 ? "result" : "error");
    if (type != null) {
      XmlElement error = new XmlElement("error");
      error.setAttribute("type", type);
      XmlElement cause = new XmlElement(condition);
      // The condition element needs the stanza-errors namespace.
      cause.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
      error.addChild(cause);
      if (text != null) {
        XmlElement words = new XmlElement("text");
        words.setText(text);
        error.addChild(words);
      }
      reply.addChild(error);
    }
    // The reply is handed to the screen directly, without going through the connection.
    screen.handleIq(reply, code);
    ItemContainer dialog = Contact.getActiveScreen();
    assertTrue(dialog instanceof ComposeScreen);
    // Every reply, result or error, must open a ComposeScreen in mode 3.
    assertEquals(3, ((ComposeScreen) dialog).getMode());
    assertEquals(expected, ((ComposeScreen) dialog).getText());
  }

  private static void waitForDialog(final String text) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        return screen instanceof ComposeScreen && ((ComposeScreen) screen).getMode() == 3
            && text.equals(((ComposeScreen) screen).getText());
      }
    }, 5000);
  }

  private static boolean busy(ChatMenuScreen screen) throws Exception
  {
    // busy is a private field, so it is reached by reflection with its access check turned off.
    Field busy = ChatMenuScreen.class.getDeclaredField("busy");
    busy.setAccessible(true);
    return busy.getBoolean(screen);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
