/*
 * Both halves go through ProfileKeys. A menu entry is chosen, the resulting dialog's text is
 * compared with the localized string filled in with a user name, and the dialog is dismissed
 * before the next step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * No location: Carol never gave one, so asking for hers shows string 295 with her name; the own
 * location cannot be sent (the client reads no position; MicroEmulator has no location API), so
 * nothing goes out and the same message names the user.
 */
public class NoLocationTest
{
  @Test
  public void saysThereIsNoLocation() throws Exception
  {
    RosterHelper.logIn(null);
    ProfileKeys.chooseOn("carol", ProfileMenu.CONTACT_LOCATION_TEXT);
    // Only the request for carol's location is awaited; the message must follow her answer.
    RosterHelper.waitForSent("alice", "<iq [^>]*to=\"carol@chat.example\" id=\"NRLoc\".*");
    assertEquals(Contact.localizedWith(ProfileMenu.NO_LOCATION_TEXT, "carol"), ProfileKeys.waitForMessage());
    RosterHelper.dismissMessage();

    ProfileKeys.choose(ProfileMenu.MY_LOCATION_TEXT);
    assertEquals(Contact.localizedWith(ProfileMenu.NO_LOCATION_TEXT, "alice"), ProfileKeys.waitForMessage());
    RosterHelper.dismissMessage();
    // Exactly one stanza containing geoloc left alice's client, the request for carol's location,
    // so choosing the own location sent nothing.
    assertEquals(1, RosterHelper.count("alice", ".*geoloc.*"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
