/*
 * Drives a two-way chat and a message to several contacts through emulator keys and test peers,
 * checking what the client lays out, renders and stores at each step. The first user logs in by
 * keys, and peers bob and carol come from the running chat server. Incoming stanzas and line
 * layout are handled outside the test thread, so each check first polls client state: chat handler
 * items, the message and entry vectors, and the records in store 2. The long-message part derives
 * a text length from the client's own wrapping routine, so that the name width alone decides where
 * the smiley lands.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Chat both ways, by keys, through the stand-in: bob (a peer the test drives) writes to alice;
 * the chat with bob opens on alice's chat screen with bob's name in its colour and the smiley
 * as an image. Alice opens the chat from the contact list, writes in the system editor, and bob
 * receives it; the message is kept in the sent log. A long message of bob's wraps with its
 * smiley on the last line where it fits. Then a message to several contacts (bob and
 * carol) from the main screen's messages menu reaches both in one stanza (extended addressing).
 */
public class ChatTest
{
  @Test
  public void chatsBothWaysAndWritesToSeveral() throws Exception
  {
    String alice = LoginTest.logInByKeys()[0];
    ChatKeys.waitUntilAvailable(alice);
    TestPeer bob = LoginTest.chat().peer("bob");
    TestPeer carol = LoginTest.chat().peer("carol");

    // The body puts ":)" between words, so the laid-out line needs a text piece, a smiley piece
    // and another text piece.
    bob.send("<message to=\"alice@chat.example\" type=\"chat\" id=\"m1\"><body>Hello :) there</body></message>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The chat handler can still be null just after login, so it is checked before its items
        // are read; one item means bob's message opened exactly one chat.
        RoomEventSender chats = Contact.getApp().getChatHandler();
        return chats != null && chats.getItems().size() == 1;
      }
    }, 5000);

    final RoomEventSender chats = ChatKeys.openChat("Bob");
    // The chat found under the label "Bob" must have bob's roster entry selected, so the label
    // leads to the right JID.
    assertEquals("bob@chat.example", ((RosterItem) chats.getSelectedItem()).jid);
    Vector lines = chats.getMessages();
    // Each message is kept as a String array whose index 2 holds the body as received, with the
    // smiley characters still in it.
    assertEquals("Hello :) there", ((String[]) lines.elementAt(0))[2]);
    // Entries exist only after layout, so the first one is read only once at least one is there.
    waitForLayout(chats);
    RoomEventSender.Entry first = (RoomEventSender.Entry) chats.getEntries().elementAt(0);
    // The name piece's jid2 is the sender label with its colon and trailing space; its width is
    // the name width used further down.
    assertEquals("Bob: ", first.name.jid2);
    assertTrue(isPaletteColour(first.colour));
    boolean smiley = false;
    // Walks the pieces of the first line. A piece with recordId 2 counts as the smiley, and
    // getSmileyImage at that same index must give an image.
    for (int i = 0; i < first.line.children.size(); i++) {
      Contact piece = (Contact) first.line.children.elementAt(i);
      if (piece.recordId == 2) {
        smiley = true;
        assertNotNull(first.line.getSmileyImage(i));
      }
    }
    assertTrue("the smiley is drawn as an image", smiley);

    // Entry 0 of the chat screen's 3 menu entries opens the editor; typeAndSend fills it in and
    // sends.
    ChatKeys.chooseFromMenu(chats, 3, 0);
    ChatKeys.typeAndSend("Hi Bob, all good");
    // All three fragments must be in one stanza; the from attribute is matched up to the slash
    // because a resource follows.
    assertNotNull(bob.waitFor(5000, "type=\"chat\"", "<body>Hi Bob, all good</body>", "from=\"alice@chat.example/"));
    // The reply joins bob's incoming message in the same chat, so the count reaches 2.
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return chats.getMessages().size() == 2;
      }
    });
    // Store 2 must hold exactly one record, the reply; its text is read back through the entry's
    // actionCode.
    Vector sent = Contact.loadEntries(2, false);
    assertEquals(1, sent.size());
    assertEquals("Hi Bob, all good", Contact.readRecordValue(2, ((Contact) sent.elementAt(0)).actionCode));

    // a line closed inside a long text leaves no width behind: a smiley that fits after the
    // text's last piece stays on that line (the text is made so that the name's width decides)
    Font font = chats.font;
    // The width the wrap below works against: the chat width minus both insets and a further 4
    // pixels.
    int width = chats.getWidth() - chats.getLeftInset() - chats.getRightInset() - 4;
    int name = font.stringWidth(first.name.jid2);
    int smileyWidth = Contact.getSmileyWidth();
    String text = "";
    String[] parts;
    // Adds one "i" per pass and wraps the text as the client would, with the first line shortened
    // by the name and a 2-pixel gap. It stops when there are at least two lines, the last line
    // plus the smiley fits without the name, and it would not fit with the name; 400 characters
    // caps the search. With width 200, name 40 and smiley 16, a last line of 150 stops it (168 <
    // 200, 208 >= 200), while 120 does not (178 < 200).
    do {
      text += "i";
      parts = RosterPanel.wrapLines(text + " ", font, width - 2 - name, width, true);
    } while (text.length() < 400 && (parts.length < 2 || 2 + font.stringWidth(parts[parts.length - 1]) + smileyWidth >= width
        || 2 + name + font.stringWidth(parts[parts.length - 1]) + smileyWidth < width));
    // A space and the smiley follow the text, as in the local wrap, which was given the text with
    // a trailing space.
    bob.send("<message to=\"alice@chat.example\" type=\"chat\" id=\"m2\"><body>" + text + " :)</body></message>");
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The last entry's last piece must be the smiley (recordId 2) before the line is checked.
        Vector entries = chats.getEntries();
        return chats.getMessages().size() == 3 && !entries.isEmpty()
            && ((Contact) ((RoomEventSender.Entry) entries.lastElement()).line.children.lastElement()).recordId == 2;
      }
    });
    Contact last = ((RoomEventSender.Entry) chats.getEntries().lastElement()).line;
    // The last line must start with the same text the local wrap ended on, so the smiley closing
    // that line shares it with the text instead of moving to a line of its own.
    assertEquals(parts[parts.length - 1], ((Contact) last.children.elementAt(0)).jid2);

    // back to the main screen, then messages > to several: tick Bob and Carol, write, send
    EmulatorHarness.pressButton("SOFT2");
    // The second SOFT2 completes the way back from the chat to the main screen.
    EmulatorHarness.pressButton("SOFT2");
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    LoginTest.chooseOption(MainScreen.MESSAGES_TEXT);
    // Entry 3 of the 4 in the messages menu is the one for several recipients.
    ChatKeys.choose(main, 4, 3);
    RecipientsScreen recipients = (RecipientsScreen) LoginTest.waitForScreen(RecipientsScreen.class);
    RosterItem[] contacts = recipients.getContacts();
    // focus is the row the cursor is on. DOWN is pressed only up to each target's index, so the
    // rows are visited in list order and bob and carol are each selected once, whichever comes
    // first.
    int focus = 0;
    for (int i = 0; i < contacts.length; i++) {
      if (contacts[i].jid.equals("bob@chat.example") || contacts[i].jid.equals("carol@chat.example")) {
        for (; focus < i; focus++) {
          EmulatorHarness.pressButton("DOWN");
        }
        EmulatorHarness.pressButton("SELECT");
      }
    }
    // SOFT1 confirms the ticked recipients and opens the editor.
    EmulatorHarness.pressButton("SOFT1");
    ChatKeys.typeAndSend("Dinner at eight?");
    assertNotNull(bob.waitFor(5000, "<body>Dinner at eight?</body>", "to=\"bob@chat.example\""));
    assertNotNull(carol.waitFor(5000, "<body>Dinner at eight?</body>", "to=\"carol@chat.example\""));
    // Counts the stanzas the server received from alice that carry both the extended-addressing
    // namespace and the body; exactly one shows the client sent one stanza for both recipients,
    // not one per contact.
    int multicasts = 0;
    for (Object stanza : LoginTest.chat().received("alice")) {
      String xml = String.valueOf(stanza);
      if (xml.indexOf("http://jabber.org/protocol/address") != -1 && xml.indexOf("Dinner at eight?") != -1) {
        multicasts++;
      }
    }
    assertEquals("one message for both", 1, multicasts);
    // The message to several adds two records to store 2, taking it from 1 to 3.
    assertEquals(3, Contact.loadEntries(2, false).size());
    LoginTest.waitForScreen(MainScreen.class);
  }

  /**
   * Polls for up to 5 seconds until the chat has at least one laid-out entry, reading getEntries
   * again on each poll.
   */
  private static void waitForLayout(final RoomEventSender chats) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !chats.getEntries().isEmpty();
      }
    }, 5000);
  }

  /**
   * True only when the colour equals a value of Contact.LIGHT_PALETTE; an empty palette gives
   * false.
   */
  private static boolean isPaletteColour(int colour)
  {
    for (int i = 0; i < Contact.LIGHT_PALETTE.length; i++) {
      if (Contact.LIGHT_PALETTE[i] == colour) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs after the test even when it fails, so the services the login started do not outlive it.
   */
  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
