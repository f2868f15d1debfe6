/*
 * Covers both directions of voice messages in one run. First it takes the send path, which must
 * end in string 708 and return to the main screen on select. Then bob sends 6000 bytes with FORM
 * to alice through FileKeys.send. The test waits until entry store 7 holds exactly one entry, then
 * opens the voice message list and checks the file's name, its sender and the duration from FORM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Voice messages: sending one (options > files > voice message) ends in the code's own "not
 * supported" message (string 708), since MicroEmulator plays no AMR and records nothing. A voice
 * message bob's client sends through saf (an .amr file whose form carries the voicemessage tag and
 * its length) is kept there for alice, who is told with a message: it is stored in NVcclps and
 * listed under options > files > voice messages.
 */
public class VoiceMessageTest
{
  /**
   * The tags field carries voicemessage, and duration 5 is the value later asserted as the listed
   * entry's timestamp.
   */
  private static final String FORM = "<x xmlns=\"jabber:x:data\" type=\"result\"><field var=\"tags\"><value>voicemessage</value></field>"
      + "<field var=\"duration\"><value>5</value></field></x>";

  @Test
  public void voiceMessagesAreNotSentHereButReceivedAndListed() throws Exception
  {
    LoginTest.logInByKeys();
    FileKeys.choose(FileKeys.VOICE_MESSAGE);
    ComposeScreen shown = (ComposeScreen) LoginTest.waitForScreen(ComposeScreen.class);
    assertEquals(Contact.getString((short) 708), shown.getText());
    EmulatorHarness.pressButton("SELECT");
    LoginTest.waitForScreen(MainScreen.class);

    TestPeer bob = LoginTest.chat().peer("bob");
    byte[] voice = FileKeys.someBytes(6000);
    // Both a non-null answer to the send and a server copy of all 6000 bytes must hold before the
    // client side is polled.
    assertNotNull(FileKeys.send(bob, "alice", "v1", "voice.amr", voice, FORM, 5000));
    assertEquals(6000, LoginTest.chat().storedFile("alice", "voice.amr").length);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Read repeatedly until exactly one entry is there; a null result counts as not yet
        // stored.
        Vector stored = Contact.loadEntries(7, false);
        return stored != null && stored.size() == 1;
      }
    }, 5000);
    // the message rebuilds the main screen's rows (closing a menu opened meanwhile)
    Thread.sleep(1000);
    FileKeys.choose(FileKeys.VOICE_MESSAGES);
    FileLog log = (FileLog) LoginTest.waitForScreen(FileLog.class);
    // The single entry maps the file name to resource, the sender's bare address to statusMessage
    // and the form's duration to timestamp.
    assertEquals(1, log.getEntries().length);
    assertEquals("voice.amr", log.getEntries()[0].resource);
    assertEquals("bob@chat.example", log.getEntries()[0].statusMessage);
    assertEquals(5, log.getEntries()[0].timestamp);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
