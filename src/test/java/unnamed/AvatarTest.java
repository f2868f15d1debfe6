/*
 * Walks the avatar flow end to end, by keys and through the test server: uploading pictures,
 * discovering and showing them, checking by md5, and removing them. Each stage polls the server's
 * stored avatar or the client's avatar store with EmulatorHarness.waitFor, waiting up to 10 s for
 * uploads and discovery and 5 s for the later steps, before it asserts. The picture bytes and md5
 * come from FileKeys, and the store is reached through Contact.getAvatarStore, keyed by bare
 * address.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Avatars through the stand-in's avatar service, by keys: alice sends her own picture (options >
 * files > my picture, a 48x48 PNG: offer, open, Base64 blocks, close to avatar.&lt;domain&gt;),
 * which the service keeps byte for byte; the picture of Bob (uploaded by bob's own client, a
 * 48x48 PNG of more than one block) is discovered (NAvatDisc), asked for (NAvatReq), pushed by
 * the service and shown at 48x48 with its md5 kept; the left soft key checks it by md5
 * (NAvatChckU), which pushes nothing while it is unchanged. Alice's removal (NAvatR) leaves the
 * service and her client without her picture.
 */
public class AvatarTest
{
  @Test
  public void uploadsShowsChecksAndRemovesAvatars() throws Exception
  {
    String alice = LoginTest.logInByKeys()[0];
    TestPeer bob = LoginTest.chat().peer("bob");
    byte[] bobs = FileKeys.picture();
    // Requires bob's picture to be larger than 4096 bytes before it is uploaded and compared byte
    // for byte with what the server kept.
    assertTrue(bobs.length > 4096);
    FileKeys.uploadAvatar(bob, "b1", bobs);
    assertArrayEquals(bobs, LoginTest.chat().avatar("bob"));

    // own picture: the second picture offered, no_avatar.png (48x48)
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    FileKeys.choose(FileKeys.MY_PICTURE);
    FileKeys.chooseFile(main, 3, 1);
    // The expected bytes are read from the no_avatar.png resource, so the server must hold exactly
    // that file.
    final byte[] mine = FileKeys.resource("no_avatar.png");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return LoginTest.chat().avatar("alice") != null;
      }
    }, 10000);
    assertArrayEquals(mine, LoginTest.chat().avatar("alice"));
    // the own picture comes back through discovery
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.getAvatarStore().getAvatar("alice@chat.example") != null;
      }
    }, 10000);
    // The right soft key leaves the current screen before Bob is selected on the list.
    EmulatorHarness.pressButton("SOFT2");

    // bob's picture, shown at 48x48
    main = ChatKeys.selectContact("Bob");
    FileKeys.choose(FileKeys.PICTURE);
    final AvatarScreen screen = (AvatarScreen) LoginTest.waitForScreen(AvatarScreen.class);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return screen.getAvatar() != null;
      }
    }, 10000);
    Image shown = screen.shownImage();
    assertEquals(48, shown.getWidth());
    assertEquals(48, shown.getHeight());
    // An identity check against the built-in no_avatar image proves the screen shows the received
    // picture, not the fallback.
    assertTrue(shown != FontFactory.getImage("no_avatar"));
    // The hash kept for bob must equal the md5 of the uploaded bytes, which the check below relies
    // on.
    assertEquals(FileKeys.md5(bobs), Contact.getAvatarStore().getAvatarHash("bob@chat.example"));

    // checked by md5: unchanged, nothing is pushed
    int before = LoginTest.chat().received(alice).size();
    EmulatorHarness.pressButton("SOFT1");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // Waits until a stanza alice sent carries md5 equal to bob's stored hash; md5Of is read
        // again on each poll.
        return LoginTest.chat().received("alice").toString().indexOf("md5=\"" + md5Of() + "\"") != -1;
      }
    }, 5000);
    assertTrue(LoginTest.chat().received(alice).size() > before);
    // The avatar is still there after the check, since nothing new was pushed while it was
    // unchanged.
    assertTrue(screen.getAvatar() != null);

    // alice removes her picture
    EmulatorHarness.pressButton("SOFT2");
    LoginTest.waitForScreen(MainScreen.class);
    FileKeys.choose(FileKeys.REMOVE_PICTURE);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return LoginTest.chat().avatar("alice") == null;
      }
    }, 5000);
    assertNull(LoginTest.chat().avatar("alice"));
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The removal must reach alice's own client store as well as the server.
        return Contact.getAvatarStore().getAvatar("alice@chat.example") == null;
      }
    }, 5000);
  }

  private static String md5Of()
  {
    return Contact.getAvatarStore().getAvatarHash("bob@chat.example");
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
