/*
 * Signs up a new name from the start screen and checks both sides. The test server must have the
 * user with one online resource, and the stored account must hold the name in displayName, the
 * typed second value in nickname, and conferenceEnabled set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Sign-up by keys on the registration form: the client registers the account in-band (NReg) on
 * the stream before SASL, the stand-in creates it, and the client logs in with it; the account is
 * stored for the next start, with the automatic login.
 */
public class SignUpTest
{
  @Test
  public void registersTheNewAccountAndLogsIn() throws Exception
  {
    LoginTest.startAtStartScreen();
    LoginTest.signUpByKeys("newcomer", "first-pass");

    LoginTest.waitForMainScreen();
    assertNotNull(LoginTest.chat().users().get("newcomer"));
    assertEquals(1, LoginTest.chat().onlineJids("newcomer").size());
    Contact stored = Contact.loadAccount();
    assertEquals("newcomer", stored.displayName);
    assertEquals("first-pass", stored.nickname);
    // This is the same flag StoredAccountTest seeds as true for a start that logs in by itself.
    assertTrue(stored.conferenceEnabled);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
