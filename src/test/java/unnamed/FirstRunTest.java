/*
 * Checks the first start up to both forms. After the language is chosen, the saved language is en
 * and its stored data can be read. DOWN then SELECT on the start screen opens the registration
 * form with two rows. The right soft key goes back, and the left soft key then opens the login
 * form with three rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The first start, by keys: the language list, then the start screen, where the new user chooses
 * between the registration form and the login form. The chosen language and its file are saved,
 * so the next start skips the list (StoredAccountTest starts with them).
 */
public class FirstRunTest
{
  @Test
  public void offersRegistrationAndLoginAfterTheLanguage() throws Exception
  {
    LoginTest.startAtStartScreen();
    assertEquals("en", FontFactory.getLanguage());
    assertNotNull(FontFactory.readSavedData());

    EmulatorHarness.pressButton("DOWN");
    EmulatorHarness.pressButton("SELECT");
    ConnectScreen registration = LoginTest.waitForForm(false);
    assertEquals(2, registration.getCount());

    // the right soft key goes back to the start screen, whose first row is the login form
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(ConnectScreen.class);
    // Waiting for the class alone is not enough, because the registration form is also a
    // ConnectScreen; only isStartScreen tells the two apart.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return ((ConnectScreen) Contact.getActiveScreen()).isStartScreen();
      }
    }, 5000);
    EmulatorHarness.pressButton("SOFT1");
    ConnectScreen login = LoginTest.waitForForm(true);
    assertTrue(login.getCount() == 3);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
