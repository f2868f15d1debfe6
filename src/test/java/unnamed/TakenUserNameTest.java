/*
 * Signs up with a name the server already has. The refused registration must bring back the
 * registration form, here an AlertScreen, with string 517, the name kept and the password empty,
 * and it must leave the existing user's password untouched. A second name typed on the same form
 * must then register and log in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A user name that is already taken: the stand-in refuses the in-band registration (conflict)
 * and the registration form shows again with the code's message (string 517), the name kept and
 * the password cleared; another name then registers and logs in on the same stream.
 */
public class TakenUserNameTest
{
  @Test
  public void showsTheRegistrationFormWithTheMessage() throws Exception
  {
    String[] user = LoginTest.firstUser();
    LoginTest.startAtStartScreen();
    LoginTest.signUpByKeys(user[0], "another-pass");

    AlertScreen again = (AlertScreen) LoginTest.waitForScreen(AlertScreen.class);
    assertTrue(again.isRegistrationForm());
    assertEquals(Contact.getString((short) 517), again.getMessage());
    assertEquals(user[0], again.userName);
    assertEquals("", again.password);
    // The refused attempt did not change the existing user's password on the server.
    assertEquals(user[1], LoginTest.chat().users().get(user[0]).password());

    // Row 0 is retyped with the new name, with the extra false argument. Row 1 takes the password
    // again, and SOFT1 submits.
    LoginTest.typeIntoRow(0, "second-choice", false);
    LoginTest.typeIntoRow(1, "another-pass");
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();
    assertNotNull(LoginTest.chat().users().get("second-choice"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
