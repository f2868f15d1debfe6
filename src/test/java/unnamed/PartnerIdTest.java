/*
 * The JAD properties passed to EmulatorHarness.start give the client the Heartbeat-Host key. The
 * test then walks from the first ListScreen to the ConnectScreen and signs up a new user by keys.
 * Once the main screen shows, it checks three things: the stanza the client sent, the value the
 * chat server recorded, and that the user has exactly one online session.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The partner id: with the JAD key Heartbeat-Host, a new account registered in-band is marked
 * with its value at the user-properties service (NPartIDSet), once its session is open (before
 * that the server would end the stream); the login goes on as usual.
 */
public class PartnerIdTest
{
  @Test
  public void marksTheNewAccount() throws Exception
  {
    LoginTest.useChat(EmulatorHarness.startChatServer());
    Properties jad = new Properties();
    jad.setProperty("Heartbeat-Host", "partner-42");
    EmulatorHarness.start(jad);
    LoginTest.waitForScreen(ListScreen.class);
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(ConnectScreen.class);
    LoginTest.signUpByKeys("partnered", "first-pass");

    LoginTest.waitForMainScreen();
    // The JAD value is sent unchanged in the partner-id element.
    RosterHelper.waitForSent("partnered", "<iq [^>]*id=\"NPartIDSet\".*<partner-id>partner-42</partner-id>.*");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return "partner-42".equals(LoginTest.chat().partnerId("partnered"));
      }
    });
    // Exactly one session is online after the marking, so the login carried on in the same
    // session.
    assertEquals(1, LoginTest.chat().onlineJids("partnered").size());
    // The marking is sent only once for the new account.
    assertEquals(1, RosterHelper.count("partnered", "<iq [^>]*id=\"NPartIDSet\".*"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
