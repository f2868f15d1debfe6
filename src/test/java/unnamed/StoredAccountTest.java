/*
 * Checks a start that finds an account already stored. seedAccount and seedLanguage write the
 * records through the client's own save methods inside the start's Runnable, and the test waits
 * for the main screen without pressing any key. SettingsStartTest reuses seedAccount, so changes
 * here also change what that test starts with.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * The next start with a stored account: the records an earlier start left (the language and its
 * file, and the account saved by a successful login, with its automatic login) are written
 * before the start through the code's own save methods; the start skips the language list and
 * the account logs in by itself, with no key pressed, to the main screen.
 */
public class StoredAccountTest
{
  @Test
  public void logsInByItself() throws Exception
  {
    final String[] user = LoginTest.firstUser();
    LoginTest.useChat(EmulatorHarness.startChatServer());
    // Seeding inside the start's Runnable puts the records in place before the client reads them.
    EmulatorHarness.start(null, new Runnable()
    {
      public void run()
      {
        seedAccount(user);
      }
    });
    LoginTest.waitForMainScreen();
    assertEquals(user[0], Contact.getApp().getAccount().displayName);
    assertEquals(1, LoginTest.chat().onlineJids(user[0]).size());
    // conferenceEnabled is still true after the login, so the login by itself stays on for the
    // start after this one.
    assertTrue(Contact.loadAccount().conferenceEnabled);
  }

  /**
   * Writes the records of an earlier start: the language (seedLanguage) and the user's account
   * (name, password), stored to log in by itself.
   */
  static void seedAccount(String[] user)
  {
    seedLanguage();
    // The six-flag constructor is used here, and only the three fields below are set.
    Contact account = new Contact(false, false, false, false, false, false);
    account.displayName = user[0];
    account.nickname = user[1];
    account.conferenceEnabled = true;
    Contact.saveAccount(account);
  }

  /**
   * Writes the records of a language chosen at an earlier start ("en", the stand-in's only one)
   * and of its file: a string table without strings, as the stand-in serves it.
   */
  static void seedLanguage()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      // Six bytes in all: four from writeInt and two from writeShort, flushed before toByteArray.
      data.writeInt(2);
      data.writeShort(0);
      data.flush();
      assertTrue(Contact.saveLanguage("en"));
      assertTrue(Contact.saveLanguageFile(bytes.toByteArray()));
      // The saved language data must read back before the client starts.
      assertNotNull(FontFactory.readSavedData());
    } catch (IOException e) {
      // The IOException is rethrown unchecked because this runs from Runnable.run, which cannot
      // throw checked exceptions.
      throw new IllegalStateException(e.toString());
    }
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
