package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * A stored template used when writing, by keys: the first login stores the four default
 * templates (NTmplts); with one more of the user's, the chat with bob offers them all in its
 * menu (chat menu, templates), the chosen one opens the editor with its text, and OK sends it to
 * bob, who receives it through the stand-in.
 */
public class TemplateTest
{
  @Test
  public void writesAStoredTemplate() throws Exception
  {
    String alice = LoginTest.logInByKeys()[0];
    ChatKeys.waitUntilAvailable(alice);
    TestPeer bob = LoginTest.chat().peer("bob");
    assertEquals(4, Contact.loadTemplates().size());
    assertTrue(Contact.saveTemplate(new Contact("", "See you at eight", false)));
    Vector templates = Contact.loadTemplates();
    int index = -1;
    for (int i = 0; i < templates.size(); i++) {
      if ("See you at eight".equals(((Contact) templates.elementAt(i)).jid2)) {
        index = i;
      }
    }
    assertTrue(index != -1);

    final RoomEventSender chats = ChatKeys.openChat("Bob");
    ChatKeys.chooseFromMenu(chats, 3, 1);
    ChatKeys.choose(chats, templates.size(), index);
    TextBox editor = ChatKeys.waitForEditor();
    assertEquals("See you at eight", editor.getString());
    ChatKeys.typeAndSend("");
    assertNotNull(bob.waitFor(5000, "type=\"chat\"", "<body>See you at eight</body>"));
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return "See you at eight".equals(((String[]) chats.getMessages().lastElement())[2]);
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
