/*
 * Bob's TestPeer stores a profile through ProfileKeys.submitProfile before alice asks for it, so
 * the answer to her request carries bob's fields. Carol has stored nothing, and only a message
 * dialog results. Both requests are identified in alice's sent stanzas by their id and addressee.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Another user's profile by keys (select the contact, options, profile menu, the contact's
 * profile): Bob submitted his profile from his own client, and alice's client shows it
 * (NOthrPrfl at bob's bare address), read-only; Carol has none, which says so (string 564).
 */
public class OtherProfileTest
{
  @Test
  public void showsTheContactsProfile() throws Exception
  {
    RosterHelper.logIn(null);
    TestPeer bob = RosterHelper.peer("bob");
    ProfileKeys.submitProfile(bob, new String[] {"nickname", "Bobby", "locality", "Leeds", "gender", "m"});

    ProfileKeys.chooseOn("bob", ProfileMenu.CONTACT_PROFILE_TEXT);
    RosterHelper.waitForSent("alice", "<iq [^>]*to=\"bob@chat.example\" id=\"NOthrPrfl\".*");
    ChatWindow window = (ChatWindow) ProfileKeys.waitForScreen(ChatWindow.class);
    assertFalse(window.isEditable());
    // The rows hold values only, in the form's order rather than the order submitted: nickname,
    // gender, then locality gives [Bobby, m, Leeds].
    assertEquals("[Bobby, m, Leeds]", ProfileKeys.rows(window));

    // SOFT2 closes bob's profile, so the main screen is back before carol is selected.
    EmulatorHarness.pressButton("SOFT2");
    ProfileKeys.chooseOn("carol", ProfileMenu.CONTACT_PROFILE_TEXT);
    assertEquals(Contact.getString((short) 564), ProfileKeys.waitForMessage());
    // Exactly one request for carol's profile went out, and the message dialog answers that one
    // request.
    assertTrue(RosterHelper.count("alice", "<iq [^>]*to=\"carol@chat.example\" id=\"NOthrPrfl\".*") == 1);
    RosterHelper.dismissMessage();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
