/*
 * Runs two contact searches, one for an unknown name and one with an empty text, and expects the
 * no-results message both times.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * A contact search that finds no one: the main screen shows again with the "no results"
 * message; an empty text sends no search fields and finds no one either.
 */
public class EmptySearchTest
{
  @Test
  public void saysNoUserWasFound() throws Exception
  {
    RosterHelper.logIn(null);
    ProfileKeys.choose(ProfileMenu.SEARCH_TEXT);
    RosterHelper.type("nobody");
    assertEquals(Contact.getString(SearchScreen.NO_RESULTS_TEXT), ProfileKeys.waitForMessage());
    RosterHelper.dismissMessage();

    ProfileKeys.choose(ProfileMenu.SEARCH_TEXT);
    RosterHelper.type("");
    assertEquals(Contact.getString(SearchScreen.NO_RESULTS_TEXT), ProfileKeys.waitForMessage());
    // Each search sent one NSCtcts iq, so two in all.
    assertEquals(2, RosterHelper.count("alice", "<iq [^>]*id=\"NSCtcts\".*"));
    // The empty text must not add a search field with an empty value.
    assertEquals(0, RosterHelper.count("alice", "<iq [^>]*id=\"NSCtcts\".*var=\"search\".*<value></value>.*"));
    RosterHelper.dismissMessage();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
