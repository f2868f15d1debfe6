/*
 * Exits from the main screen's options menu while online, then waits for the session to end at the
 * server and for the MIDlet's exit flag, and checks the stored account afterwards.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Exit by keys from the main screen's options menu while online: the session ends at the
 * stand-in (an unavailable presence, then the stream's end) and the MIDlet ends itself through
 * its own exit path. The stored account keeps its automatic login.
 */
public class ExitTest
{
  @Test
  public void exitsThroughTheOptionsMenu() throws Exception
  {
    String[] user = LoginTest.logInByKeys();
    LoginTest.chooseOption(MainScreen.EXIT_TEXT);
    LoginTest.waitForSessionEnd(user[0]);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.midletDestroyed();
      }
    }, 5000);
    // The stored account must still have conferenceEnabled set after the exit.
    assertTrue(Contact.loadAccount().conferenceEnabled);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
