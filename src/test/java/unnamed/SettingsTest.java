/*
 * Checks by keys that each settings change is stored and applied at once. For every row, fire
 * changes the value and the test then reads it back with Contact.loadSettings, loadCounters or
 * loadAccount. Between pages, SOFT2 and a wait for MainScreen close the page, so incoming chat
 * messages are handled with the settings screen gone. The sound checks rely on the platform info
 * recording the requested sound name, or null when none was requested.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * The settings pages, by keys (options, Settings, Sounds / Contact list / Connection): FIRE
 * changes an option, which is saved in the settings record (NSttngs, read back as the next start
 * reads it, Contact.loadSettings) and applied at once: with the chat sound off a chat message
 * from bob asks for no sound, turned on again the next one asks for the chat sound (the
 * emulator here has no audio line, so the sound is asked for but not loaded); "online only"
 * reaches the contact groups; the transport is kept for the next start. The traffic counters
 * (NBtCnt) are set back to 0 and saved.
 */
public class SettingsTest
{
  @Test
  public void changesSavesAndAppliesSettings() throws Exception
  {
    String alice = LoginTest.logInByKeys()[0];
    ChatKeys.waitUntilAvailable(alice);
    TestPeer bob = LoginTest.chat().peer("bob");

    // the chat sound: 70 (default) -> 100 -> off
    RangeRequest sounds = SettingsKeys.openPage(SettingsMenu.SOUNDS_TEXT);
    // The row index is looked up once and reused. Each fire waits for the row text to change, so
    // two fires take the chat sound from 70 to 100 and then from 100 to 0.
    int chat = sounds.rowOf(RangeRequest.CHAT_SOUND);
    SettingsKeys.fire(sounds, chat);
    assertEquals(100, Contact.loadSettings().count2);
    SettingsKeys.fire(sounds, chat);
    assertEquals(0, Contact.getSettingsRecord().count2);
    // Checking both the in-memory record and the stored one shows the change reached storage too.
    assertEquals(0, Contact.loadSettings().count2);
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);

    bob.send("<message to=\"alice@chat.example\" type=\"chat\" id=\"s1\"><body>One</body></message>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        RoomEventSender chats = Contact.getApp().getChatHandler();
        return chats != null && chats.getItems().size() == 1;
      }
    }, 5000);
    // One chat in the handler only shows the message arrived. The half-second pause gives a sound
    // request time to appear before asserting that there is none.
    Thread.sleep(500);
    assertNull(Contact.getPlatformInfo().getRequestedSound());

    sounds = SettingsKeys.openPage(SettingsMenu.SOUNDS_TEXT);
    SettingsKeys.fire(sounds, sounds.rowOf(RangeRequest.CHAT_SOUND));
    // From off, the next step is 30, not the default 70.
    assertEquals(30, Contact.loadSettings().count2);
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    bob.send("<message to=\"alice@chat.example\" type=\"chat\" id=\"s2\"><body>Two</body></message>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return "chat".equals(Contact.getPlatformInfo().getRequestedSound());
      }
    }, 5000);

    // online only, applied to the groups at once
    RangeRequest list = SettingsKeys.openPage(SettingsMenu.LIST_TEXT);
    // This row is checked with a condition rather than by its text: both the stored awaitingReply
    // flag and the contact section's onlineOnly must be set.
    SettingsKeys.fire(list, list.rowOf(RangeRequest.ONLINE_ONLY), new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.loadSettings().awaitingReply && Contact.contactSection.onlineOnly;
      }
    });
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);

    // the transport of the next start, and the counters set back
    assertTrue(Contact.getApp().getCounters().blockIndex > 0);
    RangeRequest connection = SettingsKeys.openPage(SettingsMenu.CONNECTION_TEXT);
    SettingsKeys.fire(connection, connection.rowOf(RangeRequest.TRANSPORT), new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The transport row counts as changed once the stored contentWidth reads 2.
        return Contact.loadSettings().contentWidth == 2;
      }
    });
    SettingsKeys.fire(connection, connection.rowOf(RangeRequest.COUNTERS));
    assertEquals(0, Contact.loadCounters().blockIndex);
    // The auto-login row's effect is seen only on the stored account, whose conferenceEnabled must
    // turn false.
    SettingsKeys.fire(connection, connection.rowOf(RangeRequest.AUTO_LOGIN), new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !Contact.loadAccount().conferenceEnabled;
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
