/*
 * Checks, by keys, the text shown when a chat message cannot be delivered. A message to offline
 * carol must show the server's error text in the message dialog. After carol is removed from the
 * server, the next message must show the text for an unknown address. The same chat screen is used
 * for both sends.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A message to a contact who cannot take it, by keys: alice writes to carol, who is offline,
 * and the stand-in's error for the message carries the text the client shows (message type
 * error, shown as it is); after carol's account is removed from the stand-in, the next message
 * gets the error text for an unknown address.
 */
public class UndeliveredMessageTest
{
  @Test
  public void showsTheServersTextForAnOfflineAndAnUnknownContact() throws Exception
  {
    LoginTest.logInByKeys();
    RoomEventSender chats = ChatKeys.openChat("Carol");
    // Entry 0 of the chat's three-entry menu opens the editor.
    ChatKeys.chooseFromMenu(chats, 3, 0);
    ChatKeys.typeAndSend("Are you there?");
    waitForError("carol is offline. The message was not delivered.");
    // SELECT closes the dialog and returns to the chat screen, ready for the second send.
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(RoomEventSender.class);

    // removeUser must report success before the second message is sent.
    assertTrue(LoginTest.chat().users().removeUser("carol"));
    ChatKeys.chooseFromMenu(chats, 3, 0);
    ChatKeys.typeAndSend("Hello?");
    waitForError("carol@chat.example does not exist. The message was not delivered.");
  }

  /** Waits for the message dialog (mode 40) with this text. */
  private static void waitForError(final String text) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        // Mode 40 picks out the message dialog among ComposeScreen uses, and the text must match
        // exactly.
        return screen instanceof ComposeScreen && ((ComposeScreen) screen).getMode() == 40
            && text.equals(((ComposeScreen) screen).getText());
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
