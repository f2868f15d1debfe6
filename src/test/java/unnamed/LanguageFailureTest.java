/*
 * Starts the MIDlet while the JVM's HTTP proxy points at a port nothing listens on, so the
 * language list cannot be fetched and the intro screen shows card 12. Once the chat server is
 * running, the left soft key retries. The language list then appears, and choosing the language
 * leads on to the start screen.
 */
package unnamed;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

/**
 * A failed language download on the first start: while nothing answers at the HTTP proxy the
 * language list cannot be fetched, and the intro screen shows its failure card (12) with Retry;
 * once the services are up, Retry fetches the list and the start goes on.
 */
public class LanguageFailureTest
{
  @Test
  public void showsTheFailureCardAndRetries() throws Exception
  {
    // Binding to port 0 gets a free port. Closing it right away leaves a local port with no
    // listener, so every proxy connection is refused.
    ServerSocket unused = new ServerSocket(0);
    int closedPort = unused.getLocalPort();
    unused.close();
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(closedPort));
    EmulatorHarness.start(null);
    waitForCard(12);

    LoginTest.useChat(EmulatorHarness.startChatServer());
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForScreen(ListScreen.class);
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(ConnectScreen.class);
  }

  /** Waits until the intro screen shows this card. */
  static void waitForCard(final int card) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Card 12 is checked only while the intro canvas exists and a Screen is current, so the
        // Retry key goes to it.
        IntroCanvas shown = Contact.introCanvas;
        return shown != null && shown.getScreenId() == card && EmulatorHarness.current() instanceof Screen;
      }
    }, 20000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
