/*
 * Checks the stored-files screen by keys. Bob's two files reach the server while alice sits at the
 * login form, so they can only be listed from storage. Every action runs through option, which
 * opens the four-entry panel with SOFT1, and through choose, which waits for the panel's layout
 * before moving. waitForList guards the moments when the list is being read again. Rows are picked
 * by their text, the name, size and sender joined by two spaces, as ChatKeys.selectRow matches it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.nimbuzz.controller.datatypes.RosterItem;

import chatserver.TestPeer;

/**
 * Stored files at saf.&lt;domain&gt;: bob sends alice two files while she is offline; saf keeps
 * them. Alice logs in by keys and opens options > files > stored files (NFTStrFL): both are
 * listed. On the selected file the left soft key offers get (NFTGIBBF: saf pushes the file,
 * whose bytes arrive whole), details (NFTGFL, shown as a message), delete (NFTDelF, the list is
 * read again) and forward (NFTFwd, to a contact chosen from the roster, who then has it).
 */
public class StoredFilesTest
{
  @Test
  public void storedFilesAreListedFetchedForwardedAndDeleted() throws Exception
  {
    String[] alice = LoginTest.firstUser();
    // Stopping at the login form keeps alice offline while bob sends.
    LoginTest.startAtLoginForm();
    TestPeer bob = LoginTest.chat().peer("bob");
    byte[] first = FileKeys.someBytes(9000);
    byte[] second = FileKeys.someBytes(300);
    // Each send is asserted non-null within a 5-second limit, so both files exist before alice
    // logs in.
    assertNotNull(FileKeys.send(bob, "alice", "s1", "first.bin", first, null, 5000));
    assertNotNull(FileKeys.send(bob, "alice", "s2", "second.bin", second, null, 5000));
    LoginTest.typeIntoRow(0, alice[0]);
    LoginTest.typeIntoRow(1, alice[1]);
    EmulatorHarness.pressButton("SOFT1");
    LoginTest.waitForMainScreen();
    ChatKeys.waitUntilAvailable(alice[0]);

    FileKeys.choose(FileKeys.STORED);
    final StoredFiles list = (StoredFiles) LoginTest.waitForScreen(StoredFiles.class);
    waitForList(list, 2);
    // For the first file, jid holds the name, timestamp2 the 9000-byte length and jid2 bob's bare
    // JID.
    assertEquals("first.bin", list.getFiles()[0].jid);
    assertEquals(9000, list.getFiles()[0].timestamp2);
    assertEquals("bob@chat.example", list.getFiles()[0].jid2);

    // get: the file comes by in-band bytestream
    ChatKeys.selectRow(list, "first.bin  9000  bob@chat.example");
    // Entry 0 of the panel is get. The file then counts only once FileTransfers has all of its
    // bytes, compared whole below.
    option(list, 0);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return FileTransfers.receivedFile("first.bin") != null;
      }
    }, 10000);
    assertArrayEquals(first, FileTransfers.receivedFile("first.bin"));

    // forward the second file to carol
    ChatKeys.selectRow(list, "second.bin  300  bob@chat.example");
    // Entry 3 opens a chooser of roster contacts.
    option(list, 3);
    RosterItem[] contacts = Contact.getApp().getRosterItems();
    int carol = 0;
    // choose gets contacts.length as the entry count and carol's position in getRosterItems. carol
    // must be in the roster, or this loop runs past the end of the array.
    while (!contacts[carol].jid.equals("carol@chat.example")) {
      carol++;
    }
    choose(list, contacts.length, carol);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Forwarding is proven on the server side: carol's storage holds the file with bob's
        // original bytes.
        return LoginTest.chat().storedFiles("carol").contains("second.bin");
      }
    }, 5000);
    assertArrayEquals(second, LoginTest.chat().storedFile("carol", "second.bin"));

    // delete the first file: the list is read again
    ChatKeys.selectRow(list, "first.bin  9000  bob@chat.example");
    // Entry 2 deletes the file. The list is then read again and must shrink to the second file,
    // and alice's storage must no longer hold the first.
    option(list, 2);
    waitForList(list, 1);
    assertEquals("second.bin", list.getFiles()[0].jid);
    assertFalse(LoginTest.chat().storedFiles("alice").contains("first.bin"));

    // details of the second file
    ChatKeys.selectRow(list, "second.bin  300  bob@chat.example");
    // Entry 1 shows the details in a ComposeScreen whose text begins with the same row text.
    option(list, 1);
    ComposeScreen details = (ComposeScreen) LoginTest.waitForScreen(ComposeScreen.class);
    assertTrue(details.getText(), details.getText().startsWith("second.bin  300  bob@chat.example"));
  }

  /**
   * Requires loading to be finished and both the file array and the shown items to be at this
   * count, so a list that is only partly refreshed does not pass.
   */
  private static void waitForList(final StoredFiles list, final int files) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return !list.isLoading() && list.getFiles().length == files && list.items.size() == files;
      }
    }, 5000);
  }

  /** Opens the options of the selected file with the left soft key and chooses the entry. */
  private static void option(StoredFiles list, int index) throws Exception
  {
    EmulatorHarness.pressButton("SOFT1");
    // The panel always has 4 entries, in order get, details, delete, forward, matching the indexes
    // used in the test.
    choose(list, 4, index);
  }

  private static void choose(final StoredFiles list, final int entries, int index) throws Exception
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Contact panel = list.getCurrent();
        // The panel must exist, have the expected number of entries, and its first entry must have
        // a positive itemTop, so keys are not pressed before it is laid out.
        return panel != null && panel.entries != null && panel.entries.length == entries && panel.entries[0].itemTop > 0;
      }
    }, 5000);
    ChatKeys.choose(list, entries, index);
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
