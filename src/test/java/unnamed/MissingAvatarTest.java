/*
 * The avatar screen is opened by keys, and the test waits until the chat server has received
 * alice's request naming carol. It then checks that no avatar reached the screen, that the avatar
 * store has no hash for carol, and that the screen shows the very image object FontFactory returns
 * for no_avatar.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

/**
 * A contact without a picture: alice opens Carol's picture (options > files > picture); the
 * avatar service answers the request (NAvatReq) with the address only, nothing is pushed, and
 * the screen shows the "no_avatar" image.
 */
public class MissingAvatarTest
{
  @Test
  public void showsNoAvatarWhenThereIsNone() throws Exception
  {
    LoginTest.logInByKeys();
    ChatKeys.selectContact("Carol");
    FileKeys.choose(FileKeys.PICTURE);
    AvatarScreen screen = (AvatarScreen) LoginTest.waitForScreen(AvatarScreen.class);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // received("alice") gathers everything alice's client sent; the request is recognised by
        // carol's jid attribute alone.
        return LoginTest.chat().received("alice").toString().indexOf("jid=\"carol@chat.example\"") != -1;
      }
    }, 5000);
    // The one-second pause gives any pushed avatar time to arrive, so the null checks do not pass
    // merely because they ran too early.
    Thread.sleep(1000);
    assertNull(screen.getAvatar());
    assertNull(Contact.getAvatarStore().getAvatarHash("carol@chat.example"));
    assertSame(FontFactory.getImage("no_avatar"), screen.shownImage());
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
