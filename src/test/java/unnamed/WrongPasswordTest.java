/*
 * Logs in with the password plus "-wrong" and expects the login form back as an AlertScreen
 * carrying string 523, with the name kept and the password emptied. Only the password row is then
 * retyped before the main screen is reached. The qop list is set between the two attempts, so only
 * the second login meets it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A wrong password, typed as a person does (see LoginTest): the server refuses it and the login
 * form shows again with the refusal's message and the user name kept; the user types the right
 * password there and logs in, this time with a challenge that offers several qop options in one
 * quoted list.
 */
public class WrongPasswordTest
{
  @Test
  public void showsTheLoginFormAgainWithTheMessage() throws Exception
  {
    String[] user = LoginTest.firstUser();
    LoginTest.startAtLoginForm();
    LoginTest.typeIntoRow(0, user[0]);
    LoginTest.typeIntoRow(1, user[1] + "-wrong");
    EmulatorHarness.pressButton("SOFT1");

    AlertScreen again = (AlertScreen) LoginTest.waitForScreen(AlertScreen.class);
    assertTrue(again.isLoginForm());
    assertEquals(Contact.getString((short) 523), again.getMessage());
    assertEquals(user[0], again.userName);
    assertEquals("", again.password);

    // Changed after the refusal and before the retry, so the successful login is the one that
    // answers the challenge with two qop options.
    LoginTest.chat().setSaslQop("auth,auth-int");
    // Only row 1 needs typing again, since the alert kept row 0's user name and cleared the
    // password.
    LoginTest.typeIntoRow(1, user[1]);
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
