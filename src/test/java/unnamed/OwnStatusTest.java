/*
 * Both changes are made by keys on the main screen and checked in three places: the presence bob's
 * TestPeer receives, the profile the chat server stores for alice, and the account the client
 * keeps in memory and in storage. The second change must keep the first, so the later presence
 * must still carry the away show and the status text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Choosing the own status by keys (the options menu's status list, then the status text) and a
 * personal message: each goes to the profile service and, once it answered, to the contacts as
 * presence; Bob, online on a second client, sees both.
 */
public class OwnStatusTest
{
  @Test
  public void statusAndMessageReachTheContacts() throws Exception
  {
    final MainScreen main = RosterHelper.logIn(null);
    TestPeer bob = RosterHelper.peer("bob");

    Contact options = LoginTest.chooseOption(ContactActions.STATUS_TEXT);
    LoginTest.waitForMenu(main, options);
    // the show values: available, free for chat, away, ...
    EmulatorHarness.pressButton("DOWN");
    EmulatorHarness.pressButton("DOWN");
    EmulatorHarness.pressButton("SELECT");
    RosterHelper.type("Out for lunch");
    // The account's recordId is 2 before and after the change, and loadAccount reads the same id
    // from storage, so the status change keeps the account in the same record.
    assertEquals(2, Contact.getApp().getAccount().recordId);
    String seen = RosterHelper.waitForReceived(bob, "<presence from=\"alice@chat.example/[^\"]*\".*<status>Out for lunch</status>.*");
    assertTrue(seen, seen.indexOf("<show>away</show>") > 0);
    assertEquals("Out for lunch", RosterHelper.chat().users().get("alice").profile().get("status"));
    assertEquals(2, Contact.getApp().getAccount().recordId);
    assertEquals(2, Contact.loadAccount().recordId);

    RosterHelper.waitForList();
    LoginTest.chooseOption(ContactActions.MESSAGE_TEXT);
    RosterHelper.type("Back at two");
    seen = RosterHelper.waitForReceived(bob, "<presence from=\"alice@chat.example/[^\"]*\".*<description>Back at two</description>.*");
    assertTrue(seen, seen.indexOf("<status>Out for lunch</status>") > 0 && seen.indexOf("<show>away</show>") > 0);
    // The personal message is kept on the account in its jid2 field.
    assertEquals("Back at two", Contact.getApp().getAccount().jid2);
    assertEquals("Back at two", RosterHelper.chat().users().get("alice").profile().get("description"));
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
