/*
 * Changes the e-mail address through the profile menu, then checks the sent NUEmail iq, the
 * confirmation string 253 and the address now held by the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Changing the e-mail address by keys (options, profile menu, e-mail, the address in the
 * editor): the registration set (NUEmail) changes it at the stand-in, and the client says so
 * (string 253).
 */
public class EmailTest
{
  @Test
  public void changesTheEmailAddress() throws Exception
  {
    RosterHelper.logIn(null);
    ProfileKeys.choose(ProfileMenu.EMAIL_TEXT);
    RosterHelper.type("alice@example.org");
    // The pattern requires the NUEmail iq to carry the new address in its email element.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NUEmail\".*<email>alice@example.org</email>.*");
    assertEquals(Contact.getString((short) 253), ProfileKeys.waitForMessage());
    assertEquals("alice@example.org", RosterHelper.chat().users().get("alice").email());
    RosterHelper.dismissMessage();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
