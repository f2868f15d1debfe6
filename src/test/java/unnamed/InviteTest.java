/*
 * Sends an SMS invite by keys and checks what the server recorded. Choosing invite makes the
 * client ask for the languages (NILang). The test waits until the form of kind 13 holds the three
 * languages and is on display, then picks Nederlands and types two numbers separated by a comma.
 * The confirmation text must match the client's sent string, and exactly one invite request must
 * be recorded with the language code and both numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Inviting a friend by keys (options, profile menu, invite): the invite service's languages
 * (NILang) fill the invite form; FIRE on one asks for the numbers, and the SMS invite (NISndSMS)
 * is recorded by the stand-in, which sends no SMS; the client says the invite went out.
 */
public class InviteTest
{
  @Test
  public void sendsAnSmsInvite() throws Exception
  {
    RosterHelper.logIn(null);
    ProfileKeys.choose(ProfileMenu.INVITE_TEXT);
    RosterHelper.waitForSent("alice", "<iq [^>]*id=\"NILang\" to=\"invite.chat.example\".*");
    final ItemScreen form = (ItemScreen) ProfileKeys.waitForScreen(ItemScreen.class);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // All three must hold at once, because the form may be active before the language reply
        // has filled it.
        return form.getKind() == 13 && form.items.size() == 3 && Contact.getActiveScreen() == form;
      }
    });
    assertEquals("[English, Nederlands, Deutsch]", ProfileKeys.rows(form));
    // Index 1 is Nederlands, which the recorded request carries as nld.
    ProfileKeys.selectIndex(form, 1);
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("+31611111111,+31622222222");
    assertEquals(Contact.getString(InviteSender.SENT_TEXT), ProfileKeys.waitForMessage());
    List<String[]> invites = RosterHelper.chat().inviteRequests();
    assertEquals(1, invites.size());
    // The recorded fields are the user, the language code, the user again, and then each number
    // split off at the comma.
    assertEquals(Arrays.asList(new String[] {"alice", "nld", "alice", "+31611111111", "+31622222222"}),
        Arrays.asList(invites.get(0)));
    RosterHelper.dismissMessage();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
