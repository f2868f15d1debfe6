/*
 * The login form's row 2 takes a number, and SOFT2 sends it. The test then waits until the client
 * shows a ComposeScreen while the emulator's current displayable is a Screen. The chat server's
 * request list must hold exactly that number, and SELECT must lead to the login form whose
 * screenId is SMS_LOGIN_FORM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Password by SMS from the login form: its last row takes a phone number, the request reaches
 * the stand-in's password service (which records it instead of sending an SMS) behind card 15,
 * and its answer shows as the code's own dialog of a sent password; FIRE there leads to the
 * login form for the password the message brings (screen 5).
 */
public class PasswordSmsTest
{
  @Test
  public void asksForThePasswordBySms() throws Exception
  {
    LoginTest.startAtLoginForm();
    LoginTest.openRow(2);
    EmulatorHarness.typeText("+15550100");
    EmulatorHarness.pressButton("SOFT2");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Both conditions must hold together: the client's dialog is active and the emulator is
        // showing it. The wait allows up to 10000 ms.
        return Contact.getActiveScreen() instanceof ComposeScreen && EmulatorHarness.current() instanceof Screen;
      }
    }, 10000);
    // One recorded request shows the number was sent once, exactly as typed.
    assertEquals(1, LoginTest.chat().passwordSmsRequests().size());
    assertEquals("+15550100", LoginTest.chat().passwordSmsRequests().get(0));

    EmulatorHarness.pressButton("SELECT");
    ConnectScreen form = LoginTest.waitForForm(true);
    assertEquals(ConnectScreen.SMS_LOGIN_FORM, form.screenId);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
