/*
 * Adds dave on the server, logs bob in as a peer and opens the send-contacts picker on bob's row,
 * which offers Carol alone. SELECT ticks her and SOFT1 sends; bob's peer must then get a rosterx
 * message from alice whose item names Carol with the add action. In the other direction, bob's
 * peer sends a rosterx item for Dave. The client shows it in an ItemScreen, and selecting it sends
 * a subscribe presence and adds Dave to the client's roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.ChatServer;
import chatserver.TestPeer;

/**
 * Sending contacts by keys (select Bob, options, profile menu, send contacts; tick Carol, send
 * with the left soft key): Bob's client gets the roster exchange (rosterx). Receiving: Bob sends
 * Dave; alice's client lists him and FIRE adds him (a subscription request).
 */
public class SendContactsTest
{
  @Test
  public void sendsAndReceivesContacts() throws Exception
  {
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(ChatServer chat)
      {
        chat.users().addUser("dave", "secret");
      }
    });
    TestPeer bob = RosterHelper.peer("bob");
    ProfileKeys.chooseOn("bob", ProfileMenu.SEND_CONTACTS_TEXT);
    final ContactsToSend picker = (ContactsToSend) ProfileKeys.waitForScreen(ContactsToSend.class);
    // Exactly one contact is offered, and it is Carol.
    assertEquals(1, picker.getContacts().length);
    assertEquals("Carol", picker.getContacts()[0].getDisplayName());
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.pressButton("SOFT1");
    // The pattern accepts any resource of alice's, with the rosterx namespace anywhere after the
    // opening tag.
    String sent = RosterHelper.waitForReceived(bob, "<message [^>]*from=\"alice@chat.example/.*rosterx.*");
    // The stanza is the assertion's message, so a failure prints it. The item's jid is checked
    // within one tag; the name, action and recipient are only looked for anywhere in the text.
    assertTrue(sent, sent.matches(".*<item [^>]*jid=\"carol@chat.example\"[^>]*/>.*") && sent.indexOf("name=\"Carol\"") > 0
        && sent.indexOf("action=\"add\"") > 0 && sent.indexOf("to=\"bob@chat.example\"") > 0);
    // A confirmation message follows the send and is closed back to the list.
    ProfileKeys.waitForMessage();
    RosterHelper.dismissMessage();

    // The message has no type and goes to alice's bare address; its one item offers Dave with the
    // add action.
    bob.send("<message to=\"alice@chat.example\"><x xmlns=\"http://jabber.org/protocol/rosterx\">"
        + "<item action=\"add\" jid=\"dave@chat.example\" name=\"Dave\"/></x></message>");
    final ItemScreen offered = (ItemScreen) ProfileKeys.waitForScreen(ItemScreen.class);
    assertEquals(6, offered.getKind());
    // The offer lists Dave as its only row.
    assertEquals("[Dave]", ProfileKeys.rows(offered));
    ProfileKeys.selectIndex(offered, 0);
    EmulatorHarness.pressButton("SELECT");
    // The alternation accepts the to and type attributes in either order.
    RosterHelper.waitForSent("alice", "<presence [^>]*to=\"dave@chat.example\"[^>]*type=\"subscribe\".*|<presence [^>]*type=\"subscribe\"[^>]*to=\"dave@chat.example\".*");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return RosterHelper.contact("dave") != null;
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
