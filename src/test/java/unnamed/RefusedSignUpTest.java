/*
 * Signs up by keys with a name that has a space in it. The test waits until the connecting card is
 * gone and the compose screen shows the refusal. It then checks that the card's static timer was
 * cancelled, corrects the name on the form and logs in. The last check is that the chat server now
 * holds the corrected user.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;

/**
 * A user name that cannot be an address: the stand-in refuses the in-band registration
 * (not-acceptable, with its text) and the client shows the text. The connecting card it drops
 * leaves no timer behind that would end the MIDlet; the registration form comes back, and the
 * corrected name registers and logs in.
 */
public class RefusedSignUpTest
{
  @Test
  public void showsTheRefusalAndStaysOnTheForm() throws Exception
  {
    LoginTest.startAtStartScreen();
    LoginTest.signUpByKeys("bad name", "fir123");

    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        return Contact.introCanvas == null && screen instanceof ComposeScreen
            && ((ComposeScreen) screen).getText().startsWith("Choose a user name");
      }
    }, 20000);
    // The timer is a private static field of IntroCanvas, so reflection reads it. It must still be
    // non-null for the cancellation check below to mean anything.
    Field field = IntroCanvas.class.getDeclaredField("timeout");
    field.setAccessible(true);
    Timer timer = (Timer) field.get(null);
    assertNotNull(timer);
    try {
      // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching fail
      // means the timer still runs.
      timer.schedule(new TimerTask()
      {
        public void run()
        {
        }
      }, 1L);
      fail("the connecting card's timer still runs");
    } catch (IllegalStateException cancelled) {
    }

    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForForm(false);
    LoginTest.typeIntoRow(0, "good-name", false);
    LoginTest.typeIntoRow(1, "fir123", false);
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();
    assertNotNull(LoginTest.chat().users().get("good-name"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
