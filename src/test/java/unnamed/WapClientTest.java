/*
 * Opens the WAP client entry from the settings while the emulator refuses platform requests. It
 * waits for string 408, filled in with the service address, on a compose screen. It then asserts
 * the address was still requested exactly once, and that select returns to the main screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The WAP client (options, Settings, WAP client): the client asks the MIDlet to open the
 * service's address (platformRequest); on a device that refuses it, the code's message
 * (string 408 with the address) shows and the select key closes it.
 */
public class WapClientTest
{
  @Test
  public void showsTheMessageWhenTheDeviceRefuses() throws Exception
  {
    LoginTest.logInByKeys();
    RecordingEmulator emulator = RecordingEmulator.install();
    // Refusal is switched on before the entry is opened, so the request made from it is the
    // refused one.
    emulator.setRefuse(true);
    SettingsKeys.open(SettingsMenu.WAP_TEXT);
    final String url = "http://services.chat.example/redir/mobile/wapclient";
    final String text = Contact.localizedWith((short) 408, url);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        return shown instanceof ComposeScreen && text.equals(((ComposeScreen) shown).getText());
      }
    }, 5000);
    // The refused request is still recorded, so the list holds the address exactly once.
    assertEquals(Collections.singletonList(url), emulator.requests());
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(MainScreen.class);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
