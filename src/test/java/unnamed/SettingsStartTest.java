/*
 * Checks that a settings record written before the client starts is read at start-up. The Runnable
 * given to EmulatorHarness.start seeds the account and saves a settings record. The test then
 * waits for the roster and checks the record held in memory, the contact section's onlineOnly flag
 * and the two sound rows on the Sounds page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The settings record left by an earlier start (NSttngs, written with the code's saveSettings
 * before the start, as StoredAccountTest does the account): the start reads it, the contact list
 * takes "online only" and the Sounds page (options, Settings, Sounds) shows the chat sound off
 * and the message sound at 30.
 */
public class SettingsStartTest
{
  @Test
  public void startsWithTheStoredSettings() throws Exception
  {
    final String[] user = LoginTest.firstUser();
    LoginTest.useChat(EmulatorHarness.startChatServer());
    // The records are written inside the start's Runnable so that they already exist when the
    // client reads them.
    EmulatorHarness.start(null, new Runnable()
    {
      public void run()
      {
        StoredAccountTest.seedAccount(user);
        // count2 of 0 and index of 30 are what the chat and message rows show below. awaitingReply
        // true is what contactSection.onlineOnly must take up.
        Contact settings = new Contact(false, false, false, false);
        settings.count2 = 0;
        settings.index = 30;
        settings.awaitingReply = true;
        assertTrue(Contact.saveSettings(settings));
      }
    });
    RosterHelper.waitForList();
    ChatKeys.waitUntilAvailable(user[0]);
    assertEquals(0, Contact.getSettingsRecord().count2);
    assertTrue(Contact.contactSection.onlineOnly);
    RangeRequest sounds = SettingsKeys.openPage(SettingsMenu.SOUNDS_TEXT);
    // With count2 at 0, the chat row shows string 973 after its label. The message row shows the
    // number 30 itself.
    assertEquals(Contact.getString(RangeRequest.CHAT_SOUND) + ": " + Contact.getString((short) 973),
        String.valueOf(sounds.items.elementAt(sounds.rowOf(RangeRequest.CHAT_SOUND))));
    assertEquals(Contact.getString(RangeRequest.MESSAGE_SOUND) + ": 30",
        String.valueOf(sounds.items.elementAt(sounds.rowOf(RangeRequest.MESSAGE_SOUND))));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
