/*
 * The test runs the whole exchange by keys and then checks each stanza alice's client sent, in the
 * order they go out. It also checks the number the CountryScreen kept, the server's list of
 * validated numbers and the user's stored phone. The country list arrives asynchronously, so the
 * test waits for all of it before selecting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The own phone number by keys (options, profile menu, phone number): the IP-location service's
 * country list (NIPLoc countrylist), a country chosen with FIRE, the number typed; the service
 * corrects it to international form (NIPLoc correct) and the validation service stores it
 * (NPhNrVal set with the country code); the client keeps it as its token and says so.
 */
public class PhoneNumberTest
{
  @Test
  public void correctsAndValidatesTheNumber() throws Exception
  {
    RosterHelper.logIn(null);
    ProfileKeys.choose(ProfileMenu.PHONE_TEXT);
    RosterHelper.waitForSent("alice", "<iq [^>]*to=\"iplocation.chat.example\".*<countrylist xmlns=\"http://nimbuzz.com/protocol/countrylist\"/>.*");
    final CountryScreen countries = (CountryScreen) ProfileKeys.waitForScreen(CountryScreen.class);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The country list is complete at eight codes, and it must also be the active screen
        // before keys are pressed.
        return countries.getCodes().size() == 8 && Contact.getActiveScreen() == countries;
      }
    });
    // Codes and shown rows share indexes, so the index of NL also finds the row showing
    // Netherlands.
    int netherlands = countries.getCodes().indexOf("NL");
    assertEquals("Netherlands", countries.items.elementAt(netherlands));
    ProfileKeys.selectIndex(countries, netherlands);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("0612345678");
    // The number goes out exactly as typed, together with the chosen country code.
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NIPLoc\".*<n cc=\"NL\">0612345678</n>.*");
    String text = ProfileKeys.waitForMessage();
    // The corrected number drops the leading 0 and adds +31: 0612345678 becomes +31612345678. The
    // plus sign is escaped in the pattern.
    RosterHelper.waitForSent("alice", "<iq [^>]*type=\"set\" id=\"NPhNrVal\".*<p cc=\"NL\">\\+31612345678</p>.*");
    assertEquals("+31612345678", countries.getNumber());
    List<String[]> validated = RosterHelper.chat().validatedNumbers();
    assertEquals(1, validated.size());
    // Each validated entry holds the user, the number and the country code, in that order.
    assertEquals("alice +31612345678 NL", validated.get(0)[0] + " " + validated.get(0)[1] + " " + validated.get(0)[2]);
    assertEquals("+31612345678", RosterHelper.chat().users().get("alice").phone());
    assertTrue(text.length() > 0);
    RosterHelper.dismissMessage();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
