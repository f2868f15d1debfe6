/*
 * Adds, removes and fails gateway accounts through the Other networks list, and checks each step
 * both on the client and at the test chat server. The register helper opens a row's form with
 * FIRE, types the name and password, and submits them. It then waits for the form to close, so the
 * steps that follow press keys on the list again. Rows are picked by index, so the order of
 * gatewayIds decides which network each step acts on. Each step waits both for the client's flags
 * and for the server's account list before moving on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Accounts on other networks, by keys (options, Settings, Other networks): the list shows the
 * stand-in's gateways; FIRE on msn opens its form, the user name and password are typed, the
 * left soft key registers them (NTReg); the gateway accepts, joins the roster and reports the
 * login, which marks the row. FIRE on the registered gateway removes the account. A password
 * the gateway refuses (yahoo, "wrong") gets its error presence: the client shows
 * "yahoo.&lt;domain&gt; : " and the text 523, forgets the account and removes it (NTReg remove).
 */
public class GatewayTest
{
  @Test
  public void addsAndRemovesAnAccountAndShowsAGatewayError() throws Exception
  {
    // Element 0 of logInByKeys' result is the user name, which the server uses as the key for its
    // account lists and sent stanzas.
    String alice = LoginTest.logInByKeys()[0];
    SettingsKeys.open(SettingsMenu.GATEWAYS_TEXT);
    final GatewayScreen list = (GatewayScreen) LoginTest.waitForScreen(GatewayScreen.class);
    // This order fixes the rows that the register calls below depend on: row 0 is msn and row 1 is
    // yahoo.
    assertEquals(Arrays.asList("msn", "yahoo", "aim", "icq", "gtalk"), list.gatewayIds());

    // add an account on msn
    register(list, 0, "alice.msn", "secret");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return GatewayScreen.isLoggedIn("msn");
      }
    }, 5000);
    assertEquals(Collections.singletonList("msn.chat.example"), LoginTest.chat().gatewayAccounts(alice));
    // The pattern is matched against what alice sent; the .* parts let the query's contents span
    // between the tags.
    RosterHelper.waitForSent(alice, "<iq type=\"set\" id=\"NTReg\" to=\"msn.chat.example\">.*<username>alice.msn</username>.*");

    // remove it
    SettingsKeys.fire(list, 0, new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !GatewayScreen.isRegistered("msn") && !GatewayScreen.isLoggedIn("msn");
      }
    });
    // The removal counts only once the server has no gateway account left for alice.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return LoginTest.chat().gatewayAccounts("alice").isEmpty();
      }
    }, 5000);

    // a password the gateway refuses
    LoginTest.waitForScreen(GatewayScreen.class);
    register(list, 1, "alice.yahoo", "wrong");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        // The null check on getText comes before startsWith, so a compose screen with no text yet
        // simply keeps the wait going.
        return shown instanceof ComposeScreen && ((ComposeScreen) shown).getText() != null
            && ((ComposeScreen) shown).getText().startsWith("yahoo.chat.example : ");
      }
    }, 5000);
    // The expected text is the domain and " : " followed by text 523 formatted with the same
    // domain.
    assertEquals("yahoo.chat.example : " + Contact.localizedWith((short) 523, "yahoo.chat.example"),
        ((ComposeScreen) Contact.getActiveScreen()).getText());
    // After the refused password the client sends a remove for the yahoo registration without any
    // key press, and the server then drops the account.
    RosterHelper.waitForSent(alice, "<iq[^>]*to=\"yahoo.chat.example\"[^>]*>.*<remove/>.*");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return LoginTest.chat().gatewayAccounts("alice").isEmpty();
      }
    }, 5000);
    assertTrue(!GatewayScreen.isRegistered("yahoo"));
  }

  /** FIRE on the gateway's row opens its form; types the account and registers it (left soft key). */
  private static void register(final GatewayScreen list, int row, String user, String password) throws Exception
  {
    // SettingsKeys.fire presses FIRE on the row and waits until the list has switched to its form.
    SettingsKeys.fire(list, row, new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return list.isForm();
      }
    });
    LoginTest.typeIntoRow(0, user);
    LoginTest.typeIntoRow(1, password);
    EmulatorHarness.pressButton("SOFT1");
    // Waiting for the form to close keeps the next FIRE from going into the form instead of the
    // list.
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !list.isForm();
      }
    }, 5000);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
