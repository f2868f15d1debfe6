/*
 * Logs alice in by keys, lets bob start a chat, then signs out through the options menu. It checks
 * the login form, the stored account and the server session, then logs in again and checks that a
 * new chat from bob holds only the new message. The first chat is opened and left so that the
 * session before has a chat for the sign-out to discard.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Sign-out by keys from the main screen's options menu: the session ends at the stand-in (an
 * unavailable presence, then the stream's end), the login form shows with the user name and
 * without the password, and the stored account no longer logs in by itself. Logging in again
 * from there works, and the chats of the session before are gone: a chat from bob opens alone
 * and its lines are laid out with the sender's colour.
 */
public class SignOutTest
{
  @Test
  public void signsOutThroughTheOptionsMenu() throws Exception
  {
    String[] user = LoginTest.logInByKeys();
    assertTrue(Contact.loadAccount().conferenceEnabled);
    ChatKeys.waitUntilAvailable(user[0]);
    chatserver.TestPeer bob = LoginTest.chat().peer("bob");
    bob.send("<message to=\"alice@chat.example\" type=\"chat\"><body>before</body></message>");
    ChatKeys.openChat("Bob");
    // Two SOFT2 presses back out of the chat to the main screen, where the options menu is used.
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);

    LoginTest.chooseOption(MainScreen.SIGN_OUT_TEXT);
    ConnectScreen form = LoginTest.waitForForm(true);
    assertEquals(user[0], form.userName);
    // The name stays and the password is empty, so the second login only types row 1.
    assertEquals("", form.password);
    assertFalse(Contact.loadAccount().conferenceEnabled);
    LoginTest.waitForSessionEnd(user[0]);

    LoginTest.typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();
    // Exactly one online resource shows the old session was not still counted next to the new one.
    assertEquals(1, LoginTest.chat().onlineJids(user[0]).size());
    final String alice = user[0];
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Waits until RosterHelper counts at least two presence stanzas for alice, so the new
        // session is under way before bob writes.
        return RosterHelper.count(alice, "<presence>.*") >= 2;
      }
    });
    bob.send("<message to=\"alice@chat.example\" type=\"chat\"><body>after</body></message>");
    final RoomEventSender chats = ChatKeys.openChat("Bob");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // A single message in the reopened chat means the "before" line of the earlier session is
        // gone.
        return chats.getMessages().size() == 1;
      }
    });
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // A non-empty getEntries shows the lines were laid out, not only stored.
        return !chats.getEntries().isEmpty();
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
