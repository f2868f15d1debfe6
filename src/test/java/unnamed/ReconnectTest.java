/*
 * Drives one drop-and-recover cycle through the emulator. Alice logs in by keys and a ping is run
 * by hand. The chat server is then taken down, and the test waits for card 9999. A fresh server is
 * started, the left soft key retries, and the test checks that the same main screen and a single
 * online session come back. The @After hook stops the services so the next test starts with none
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Keep-alive and reconnect: the login result starts the keep-alive timer, whose ping keeps the
 * session. When the stand-in drops the connection and cannot be reached any more, the
 * connection-lost card (9999) shows; once the stand-in is back, its Retry (left soft key) logs
 * in again and the main screen returns.
 */
public class ReconnectTest
{
  @Test
  public void showsTheConnectionLostCardAndRetries() throws Exception
  {
    String[] user = LoginTest.logInByKeys();
    ChatSessionController session = Contact.getApp().getSessionControllerInstance();
    assertNotNull("the keep-alive timer runs", ChatSessionController.getPingTimerOf(session));
    // The ping task runs on the test thread, so isConnected can be checked straight after it
    // without waiting on the timer.
    new PingTask(session, null).run();
    assertTrue(session.isConnected());
    ItemContainer main = Contact.getActiveScreen();

    LoginTest.chat().dropUser(user[0]);
    LoginTest.chat().stop();
    LanguageFailureTest.waitForCard(9999);

    LoginTest.useChat(EmulatorHarness.startChatServer());
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();
    assertSame(main, Contact.getActiveScreen());
    // The check passes only if the retry left exactly one online JID for the user on the new
    // server.
    assertEquals(1, LoginTest.chat().onlineJids(user[0]).size());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
