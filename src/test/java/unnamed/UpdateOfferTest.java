/*
 * Drives a full login with the server set to report 1.7.0 as the latest client. It then checks
 * three things: the client sent exactly one version check, carrying 1.6.0; the compose screen
 * showed the offer; and the select key led to one recorded platform request before the MIDlet was
 * destroyed. The RecordingEmulator is installed before any login key is pressed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The version check (NVM to update.&lt;domain&gt;): the stand-in knows 1.7.0, newer than the
 * MIDlet's 1.6.0, so after the login the client offers it (string 465); the select key opens
 * its address through the MIDlet (platformRequest) and the MIDlet ends, as the code does.
 */
public class UpdateOfferTest
{
  @Test
  public void offersANewerVersion() throws Exception
  {
    String[] user = LoginTest.firstUser();
    LoginTest.startAtLoginForm();
    // Set after startAtLoginForm and before SOFT1, so the value is already in place when the
    // version check follows the login.
    LoginTest.chat().setLatestClientVersion("1.7.0");
    RecordingEmulator emulator = RecordingEmulator.install();
    LoginTest.typeIntoRow(0, user[0]);
    LoginTest.typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    // The expected text is string 465 with "1.7.0" filled in. The condition below compares the
    // screen text against it exactly.
    final String offer = Contact.localizedWith((short) 465, "1.7.0");
    // Polls for at most 5000 ms until the active screen is a ComposeScreen whose text equals the
    // offer.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        return shown instanceof ComposeScreen && offer.equals(((ComposeScreen) shown).getText());
      }
    }, 5000);
    // Equality with a one-element list means the client checked exactly once and sent its own
    // version, not the newer one.
    assertEquals(Collections.singletonList("1.6.0"), LoginTest.chat().versionChecks());
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return EmulatorHarness.midletDestroyed();
      }
    }, 5000);
    // Read only after the MIDlet is destroyed, so the single recorded request is the one the
    // select key caused.
    assertEquals(Collections.singletonList("http://update.chat.example/midp/1.7.0"), emulator.requests());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
