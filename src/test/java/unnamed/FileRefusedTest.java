/*
 * Drives the logged-in client through two refused file offers and checks that each side sees the
 * refusal. In the first, a helper thread waits for the incoming offer screen and presses the right
 * soft key while the main thread is blocked in FileKeys.send. The join then makes sure the key was
 * pressed before the server's records are checked. In the second, alice picks Bob and sends a file
 * by keys. The test reads the offer id from the stanza bob receives, answers it with a not-allowed
 * error, and waits for the finished task screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * A refused file offer, both ways: bob offers alice a file, the offer shows on her screen and
 * the right soft key refuses it (the client's not-allowed error); saf tells bob with a
 * not-allowed error and nothing is received. Then alice sends bob a file by keys and bob
 * refuses it: alice's task screen shows the error text saf sends.
 */
public class FileRefusedTest
{
  @Test
  public void refusedOffersEndTheTransfer() throws Exception
  {
    LoginTest.logInByKeys();
    final TestPeer bob = LoginTest.chat().peer("bob");
    // The refusal runs on its own thread because FileKeys.send blocks until the offer is answered
    // or 20000 ms pass. An interrupt ends the thread without pressing any key.
    Thread refuse = new Thread()
    {
      public void run()
      {
        try {
          LoginTest.waitForScreen(FileOffer.class);
          EmulatorHarness.pressButton("SOFT2");
        } catch (InterruptedException e) {
        }
      }
    };
    refuse.start();
    // A null result is what this test expects from an offer that was refused.
    assertNull(FileKeys.send(bob, "alice", "r1", "unwanted.bin", FileKeys.someBytes(100), null, 20000));
    refuse.join();
    // The error bob gets back carries the id NFTStrmInit_ followed by the stream id r1 that was
    // passed to send.
    String error = bob.waitFor(1000, "id=\"NFTStrmInit_r1\"", "type=\"error\"");
    assertTrue(error, error.indexOf("<not-allowed") != -1);
    assertTrue(LoginTest.chat().received("alice").toString().contains("<not-allowed"));
    assertNull(FileTransfers.receivedFile("unwanted.bin"));

    // alice's offer to bob, refused by him
    LoginTest.waitForScreen(MainScreen.class);
    final MainScreen main = ChatKeys.selectContact("Bob");
    FileKeys.choose(FileKeys.SEND_FILE);
    FileKeys.chooseFile(main, FileTransfers.FILES.length, 1);
    String offer = bob.waitFor(10000, "<si", "from=\"saf.chat.example\"");
    assertNotNull(offer);
    // The first id attribute in the offer is the one the error must echo, so that the client can
    // match the refusal to its request.
    Matcher id = Pattern.compile("id=\"([^\"]+)\"").matcher(offer);
    id.find();
    bob.send("<iq type=\"error\" to=\"saf.chat.example\" id=\"" + id.group(1) + "\"><error type=\"cancel\">"
        + "<not-allowed xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer screen = Contact.getActiveScreen();
        // Only a finished task screen counts, so its first item holds the final text and not a
        // progress line.
        return screen instanceof RequestTask && ((RequestTask) screen).isFinished();
      }
    }, 5000);
    assertEquals("The file was refused.", Contact.getActiveScreen().items.elementAt(0));
    assertTrue(!FileTransfers.isSending());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
