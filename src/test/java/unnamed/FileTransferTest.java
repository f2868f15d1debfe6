/*
 * Sends a file from alice to Bob by keys and then receives one from bob, checking the bytes at
 * every end. For the outgoing file, the Taker on bob collects the bytestream and acknowledges it.
 * The test then compares the bytes bob read and the copy the server stored with the packaged
 * resource. For the incoming file, a helper thread presses the left soft key on the offer screen
 * while FileKeys.send blocks on the main thread. The test then waits for the received bytes and
 * for the incoming-files entry. The steps depend on their order, because each one starts from the
 * screen the one before leaves.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * A file to a contact and one from a contact, by keys, through the stand-in's saf service:
 * alice selects Bob, options > files > send file and a file; the offer (NFTStrmInit_), the
 * bytestream in 4096-byte Base64 blocks and the close go through saf to bob (a peer that accepts
 * and acknowledges), who gets the bytes whole. Then bob sends alice a file of three blocks: the
 * offer shows on alice's screen, the left soft key accepts it, the bytes arrive whole, and the
 * file is listed under options > files > incoming files (NIncomingFile).
 */
public class FileTransferTest
{
  @Test
  public void sendsAndReceivesAFileWhole() throws Exception
  {
    LoginTest.logInByKeys();
    TestPeer bob = LoginTest.chat().peer("bob");
    // The Taker is set up on bob before the offer goes out. Later, received() gives the bytes it
    // gathered, closed() reports the stream's close, and finish() ends it.
    FileKeys.Taker taker = new FileKeys.Taker(bob);
    final MainScreen main = ChatKeys.selectContact("Bob");
    FileKeys.choose(FileKeys.SEND_FILE);
    FileKeys.chooseFile(main, FileTransfers.FILES.length, 0);
    final byte[] sent = FileKeys.resource(FileTransfers.FILES[0]);
    // Waits up to 10 s for a stanza to bob that holds all three fragments. This is the notice
    // naming splash.png that arrives after the transfer.
    assertNotNull(bob.waitFor(10000, "<file", "name=\"splash.png\"", "<message"));
    assertTrue(taker.closed());
    // The same bytes are checked twice more: once in the stream bob read and once in the copy the
    // server stored under bob.
    assertArrayEquals(sent, taker.received());
    assertArrayEquals(sent, LoginTest.chat().storedFile("bob", "splash.png"));
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Both conditions must hold at once: the sending flag is cleared and the task screen is
        // finished. Either one on its own could be seen while the transfer is still closing.
        return !FileTransfers.isSending() && Contact.getActiveScreen() instanceof RequestTask
            && ((RequestTask) Contact.getActiveScreen()).isFinished();
      }
    }, 5000);
    taker.finish();

    // bob sends a file of three blocks; alice accepts with the left soft key
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    // 10000 bytes make three blocks: 4096 + 4096 + 1808.
    final byte[] photo = FileKeys.someBytes(10000);
    Thread accept = new Thread()
    {
      public void run()
      {
        try {
          LoginTest.waitForScreen(FileOffer.class);
          EmulatorHarness.pressButton("SOFT1");
        } catch (InterruptedException e) {
        }
      }
    };
    accept.start();
    // A non-null result this time, because the offer was accepted.
    assertNotNull(FileKeys.send(bob, "alice", "p1", "photo.bin", photo, null, 20000));
    accept.join();
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return FileTransfers.receivedFile("photo.bin") != null;
      }
    }, 5000);
    assertArrayEquals(photo, FileTransfers.receivedFile("photo.bin"));

    // listed as an incoming file
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // loadEntries(6, false) can return null before the first entry is saved, so the null check
        // comes before the size check. Exactly one entry must be listed.
        return Contact.loadEntries(6, false) != null && Contact.loadEntries(6, false).size() == 1;
      }
    }, 5000);
    // the notice rebuilds the main screen's rows (closing a menu opened meanwhile)
    Thread.sleep(1000);
    LoginTest.waitForScreen(MainScreen.class);
    FileKeys.choose(FileKeys.INCOMING);
    FileLog log = (FileLog) LoginTest.waitForScreen(FileLog.class);
    // The single entry keeps the file name in resource and the sender's bare address in
    // statusMessage.
    assertEquals(1, log.getEntries().length);
    assertEquals("photo.bin", log.getEntries()[0].resource);
    assertEquals("bob@chat.example", log.getEntries()[0].statusMessage);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
