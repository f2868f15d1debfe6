/*
 * Checks templates by keys from bob's chat. The first login stores four defaults, and the chat
 * menu opens the TemplateList. There the three-entry menu adds, edits and deletes templates, and
 * after each one the stored count is read back through Contact.loadTemplates. waitForRow waits for
 * the list to become the active screen again, so each editor has closed before the next step.
 * Finally the chosen template fills the editor and is sent unchanged to bob.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Templates by keys: the first login stores the four default templates (NTmplts); the chat with
 * bob opens their list from its menu (chat menu, templates), where the left soft key adds a new
 * one, changes it and deletes another, each kept in the store at once; the chosen one opens the
 * editor with its text, and OK sends it to bob, who receives it through the stand-in.
 */
public class TemplateTest
{
  @Test
  public void managesAndWritesAStoredTemplate() throws Exception
  {
    String alice = LoginTest.logInByKeys()[0];
    ChatKeys.waitUntilAvailable(alice);
    TestPeer bob = LoginTest.chat().peer("bob");
    assertEquals(4, Contact.loadTemplates().size());

    final RoomEventSender chats = ChatKeys.openChat("Bob");
    // Entry 1 of the chat's three-entry menu opens the template list.
    ChatKeys.chooseFromMenu(chats, 3, 1);
    final TemplateList list = (TemplateList) LoginTest.waitForScreen(TemplateList.class);
    assertEquals(4, list.items.size());

    // New
    ChatKeys.chooseFromMenu(list, 3, 0);
    ChatKeys.typeAndSend("See you at eight");
    waitForRow(list, "See you at eight");
    assertEquals(5, Contact.loadTemplates().size());

    // Edit: the same record, with the new text
    ChatKeys.selectRow(list, "See you at eight");
    // The record id is kept so the edit can be shown to update the same record rather than add
    // one.
    int record = list.getTemplates()[list.getIndex()].recordId;
    ChatKeys.chooseFromMenu(list, 3, 1);
    // The editor is emptied from position 0 to its size before the new text is typed.
    ChatKeys.waitForEditor().delete(0, ChatKeys.waitForEditor().size());
    ChatKeys.typeAndSend("See you at nine");
    waitForRow(list, "See you at nine");
    assertEquals(5, Contact.loadTemplates().size());
    assertTrue(list.items.indexOf("See you at eight") == -1);
    assertEquals(record, list.getTemplates()[list.items.indexOf("See you at nine")].recordId);

    // Delete a default one
    ChatKeys.selectRow(list, (String) list.items.elementAt(list.items.indexOf("See you at nine") == 0 ? 1 : 0));
    ChatKeys.chooseFromMenu(list, 3, 2);
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return list.items.size() == 4;
      }
    });
    assertEquals(4, Contact.loadTemplates().size());
    assertTrue(list.items.indexOf("See you at nine") != -1);

    // the chosen one starts the message
    ChatKeys.selectRow(list, "See you at nine");
    EmulatorHarness.pressButton("SELECT");
    TextBox editor = ChatKeys.waitForEditor();
    assertEquals("See you at nine", editor.getString());
    // Typing nothing sends the template text as the editor holds it.
    ChatKeys.typeAndSend("");
    assertNotNull(bob.waitFor(5000, "type=\"chat\"", "<body>See you at nine</body>"));
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Element 2 of the last message entry must be the text sent.
        return "See you at nine".equals(((String[]) chats.getMessages().lastElement())[2]);
      }
    });
  }

  private static void waitForRow(final TemplateList list, final String row) throws InterruptedException
  {
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The row must be listed and the list must be the active screen again, which means the
        // editor has closed.
        return list.items.indexOf(row) != -1 && Contact.getActiveScreen() == list;
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
