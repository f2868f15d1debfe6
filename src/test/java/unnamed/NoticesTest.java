/*
 * The stored account and one inbox entry are written in the Runnable passed to
 * EmulatorHarness.start. The client then logs in by itself, and the test only inspects the main
 * screen's rows and the counters kept in Contact.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The list's counters of what waits for the user: with a stored inbox message (written before
 * the start through the code's own addEntry, with the stored account that logs in by itself),
 * the main screen starts with a notices row counting it, before the sections.
 */
public class NoticesTest
{
  @Test
  public void countsTheWaitingNotices() throws Exception
  {
    final String[] user = LoginTest.firstUser();
    LoginTest.useChat(EmulatorHarness.startChatServer());
    EmulatorHarness.start(null, new Runnable()
    {
      public void run()
      {
        StoredAccountTest.seedAccount(user);
        Contact message = new Contact(false, false, false, false, false, false);
        message.statusMessage = RosterHelper.jid("bob");
        message.displayName = "Bob";
        message.jid2 = "";
        message.jid = "m1";
        // addEntry must report success; otherwise the counters checked below would start from
        // nothing.
        assertTrue(Contact.addEntry(1, message, "See you at noon"));
      }
    });
    MainScreen main = RosterHelper.waitForList();
    // itemCounts[0] counts the waiting inbox entries. Row 0 is the notices row with that count in
    // its label, and row 1 is the first of displayItems, so the notices row comes ahead of every
    // section.
    assertEquals(1, Contact.itemCounts[0]);
    assertEquals("NO TEXT (1)", RosterHelper.label(main, 0));
    assertEquals(Contact.displayItems.elementAt(0), main.getRow(1));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
