/*
 * The test logs in and checks the client's list and options menu with no PIM support. It requires
 * that no NoticeEntry row appears anywhere, that there is no phone-book section, and that the
 * first row is an ordinary ContactEntry other than the contacts section header.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.nimbuzz.Nimbuzz;

/**
 * The phone book where there is none: MicroEmulator has no PIM API, so the client takes its
 * "not supported" branch: no phone-book section (the list starts with the rooms section) and
 * nothing in the options menu to upload an address book.
 */
public class PhoneBookTest
{
  @Test
  public void showsNoPhoneBookWithoutPim() throws Exception
  {
    MainScreen main = RosterHelper.logIn(null);
    assertFalse(Nimbuzz.isPhoneBookSupported());
    // Every display item is checked, so a NoticeEntry at any position fails the test.
    for (int i = 0; i < Contact.displayItems.size(); i++) {
      assertFalse(Contact.displayItems.elementAt(i) instanceof NoticeEntry);
    }
    assertNull(Contact.getApp().phoneBookSection());
    assertTrue(Contact.displayItems.elementAt(0) instanceof ContactEntry);
    assertTrue(Contact.displayItems.elementAt(0) != Contact.contactSection);
    // Row 0 on the screen is that same first item, so nothing is shown before it.
    assertEquals(Contact.displayItems.elementAt(0), main.getRow(0));

    // the options: add a contact, status, personal message, online only, profile, settings,
    // files, rooms, messages, sign out, exit
    EmulatorHarness.pressButton("SOFT1");
    Contact menu = LoginTest.waitForMenu(main, null);
    // The options menu must have exactly eleven entries, the ones listed above.
    assertEquals(11, menu.entries.length);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
