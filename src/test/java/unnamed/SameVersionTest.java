/*
 * Sets the server's latest client version to 1.6.0 before login and waits for the client's version
 * query (id NVM). After a short pause, no ComposeScreen dialog may be offering anything. Opening
 * the Sounds settings page and leaving it brings the main screen back. The counts then show the
 * query was sent once and the server recorded a single check of 1.6.0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * The version check when the MIDlet's version (1.6.0) is the latest the stand-in knows: no
 * offer shows, and the check is not asked again when the main screen comes back (here from a
 * settings page).
 */
public class SameVersionTest
{
  @Test
  public void offersNothingAndDoesNotAskAgain() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(chatserver.ChatServer chat)
      {
        chat.setLatestClientVersion("1.6.0");
      }
    });
    RosterHelper.waitForSent("alice", ".*id=\"NVM\".*");
    // The pause leaves time for an offer dialog to appear before the assertion that none did.
    Thread.sleep(500);
    assertFalse(Contact.getActiveScreen() instanceof ComposeScreen);
    LoginTest.waitForScreen(MainScreen.class);
    SettingsKeys.openPage(SettingsMenu.SOUNDS_TEXT);
    // SOFT2 leaves the settings page, which brings the main screen back in front.
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    // This pause gives a repeated query time to be sent, so a count of 1 is not just read too
    // early.
    Thread.sleep(500);
    assertEquals(1, RosterHelper.count("alice", ".*id=\"NVM\".*"));
    assertEquals(Collections.singletonList("1.6.0"), LoginTest.chat().versionChecks());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
