/*
 * Turns rooms off for alice on the server before login. The test waits for the client
 * configuration query (NClntConf) and for the stored settings to be marked authenticated, then
 * checks that the rooms section is absent. Next it opens the server settings page, edits its only
 * row to a new service and polls until the client's service info holds that value. The server's
 * stored account settings and the row's label must then agree. Last, a second session of alice
 * reads the account settings through jabber:iq:private and must get the same service back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Settings kept on the server. The client configuration (NClntConf) the stand-in gives alice has
 * the rooms turned off: the client keeps that in its settings record (the rooms section is not
 * shown). The account settings (options, Settings, Account settings): the service row's new
 * value, typed in the editor, goes to the server (NPXSSet), whose answer the client takes (the
 * service its account has); the stand-in keeps it for alice, as another session of hers reads
 * it back (NPXSGet).
 */
public class ServerSettingsTest
{
  @Test
  public void keepsTheClientConfigAndTheAccountSettings() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(chatserver.ChatServer chat)
      {
        chat.setRoomsEnabled("alice", false);
      }
    });
    RosterHelper.waitForSent("alice", ".*id=\"NClntConf\".*");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Once the stored settings are marked authenticated, the client configuration has been
        // taken in, so the next check sees its effect.
        return Contact.loadSettings().authenticated;
      }
    }, 5000);
    // A null chatSection means the rooms section was not built.
    assertNull(Contact.getApp().chatSection());
    ChatKeys.waitUntilAvailable("alice");

    SettingsKeys.open(SettingsMenu.SERVER_TEXT);
    ServerSettings settings = (ServerSettings) LoginTest.waitForScreen(ServerSettings.class);
    // The page has exactly one row, keyed SERVICE_KEY.
    assertEquals(Collections.singletonList(ServerSettings.SERVICE_KEY), settings.rowNames());
    SettingsKeys.select(settings, 0);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("voice.chat.example");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The client's service info keeps the service in jid2, which the client takes from the
        // server's answer.
        return "voice.chat.example".equals(Contact.getApp().getServiceInfo().jid2);
      }
    }, 5000);
    // conferenceEnabled is still true after the change of service.
    assertTrue(Contact.getApp().getServiceInfo().conferenceEnabled);
    // The server keeps the value for alice under the key "service".
    assertEquals(Collections.singletonMap("service", "voice.chat.example"), LoginTest.chat().accountSettings("alice"));
    assertEquals("service: voice.chat.example", String.valueOf(settings.items.elementAt(0)));

    // A second session of alice, with resource "other", reads the settings from the server rather
    // than from the client.
    TestPeer other = LoginTest.chat().localSession("alice", "other");
    other.send("<iq type=\"get\" id=\"g1\"><query xmlns=\"jabber:iq:private\"><nimbuzz xmlns=\"http://nimbuzz.com/protocol/accountsettings\"/></query></iq>");
    // The reply is matched by the id g1 and must carry the service the client set.
    RosterHelper.waitForReceived(other, ".*id=\"g1\".*<service>voice.chat.example</service>.*");
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
