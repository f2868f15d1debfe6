/*
 * Drives the logged-out account screens from one class: the constant screenId picks which of the
 * start screen, login form or registration form each method acts on. buildMenu fills a form once
 * from the session's or the stored account, then rebuilds the rows. Choosing a row opens the text
 * editor, whose result comes back through onTextEntered; it is written into userName or password
 * and the rows are redrawn. The left soft key ends in logIn, which builds a new account from the
 * typed values, hands it to the controller and starts the connection. The SMS row instead starts
 * the password request.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The account screen shown when the application is not logged in, in one of its states (the
 * screen id):
 * <ul>
 * <li>27, the start screen of a first run: a row to log in (to screen 3) and one for a new
 * account (to screen 2); the left soft key or FIRE takes the selected row.</li>
 * <li>3, the login form (and 5, the same form after a password sent by SMS): a row for the user
 * name, one for the password, filled from the account of the last login or the stored one, and
 * one to ask for the password by SMS (the phone number goes to the password service while card
 * 15 shows, and the answer comes as the intro screen's dialog). The left soft key logs in with
 * the two values.</li>
 * <li>2, the registration form: user name and password rows; the left soft key registers the
 * account in-band on the unauthenticated stream (the login's onReady sends NReg for a registering
 * account) and then logs in with it.</li>
 * </ul>
 * Choosing a user name, password or phone row opens the system text editor (Contact.openComposer)
 * on it. The right soft key quits, except on the registration form, where it goes back to the
 * start screen.
 */
public class ConnectScreen extends StatefulScreen implements Recipient
{
  /** Screen id of the registration form. */
  public static final int REGISTRATION_FORM = 2;

  /** Screen id of the login form. */
  public static final int LOGIN_FORM = 3;

  /** Screen id of the login form shown after the password was sent by SMS. */
  public static final int SMS_LOGIN_FORM = 5;

  /** Screen id of the start screen. */
  public static final int START = 27;

  /** Rows of the forms. */
  private static final int USER_NAME_ROW = 0;
  /**
   * These indices match the order in which showRows adds the rows; the SMS row exists only on the
   * login form, so index 2 has no row on the registration form.
   */
  private static final int PASSWORD_ROW = 1;
  private static final int SMS_ROW = 2;

  /** Rows of the start screen. */
  private static final int LOG_IN_ROW = 0;
  private static final int NEW_ACCOUNT_ROW = 1;

  /** The card shown while the password service answers (IntroCanvas). */
  private static final int SMS_CARD = 15;

  /**
   * Texts of the row labels. No code that reads the string table fixes their ids; these ids are
   * used nowhere else.
   */
  private static final short USER_NAME_TEXT = 11;
  private static final short PASSWORD_TEXT = 12;
  private static final short NEW_ACCOUNT_TEXT = 13;
  private static final short SMS_TEXT = 17;
  private static final short PHONE_NUMBER_TEXT = 18;

  /** Texts of the soft keys and of the editor's commands. */
  private static final short LOG_IN_TEXT = 10;
  /**
   * OK_TEXT has the same id as LOG_IN_TEXT, so the start screen and the login form show the same
   * left label.
   */
  private static final short OK_TEXT = 10;
  private static final short REGISTER_TEXT = 19;
  private static final short EXIT_TEXT = 6;
  private static final short CANCEL_TEXT = 14;

  /** Most characters the editor takes for a user name or a password. */
  private static final int MAX_LENGTH = 64;

  /** Most characters the editor takes for a phone number. */
  private static final int MAX_PHONE_LENGTH = 20;

  /**
   * Fixed at construction and tested by every branch, so one instance serves a single screen
   * state.
   */
  protected final int screenId;

  /**
   * Null until the first buildMenu of a form fills them; buildMenu refills only while userName is
   * null, so later rebuilds keep what was typed.
   */
  protected String userName = null;
  protected String password = null;

  /** The account the form was filled from; null when there was none. */
  private Contact account = null;

  /** The row whose editor is open, -1 for none. */
  private int editedRow = -1;

  public ConnectScreen(int screenId)
  {
    this.screenId = screenId;
  }

  /** Builds the screen before it is shown. */
  public void build()
  {
    prepare();
  }

  /** True when the screen is the login form. */
  public boolean isLoginForm()
  {
    return screenId == LOGIN_FORM || screenId == SMS_LOGIN_FORM;
  }

  /** True when the screen is the registration form. */
  public boolean isRegistrationForm()
  {
    return screenId == REGISTRATION_FORM;
  }

  /** True when the screen is the start screen. */
  public boolean isStartScreen()
  {
    return screenId == START;
  }

  /** True when the screen takes a user name and a password. */
  private boolean isForm()
  {
    return isLoginForm() || isRegistrationForm();
  }

  public void buildMenu()
  {
    if (isForm()) {
      if (userName == null) {
        // The session's account wins; only the login form falls back to the stored account, so the
        // registration form starts empty when there is no session account.
        Contact last = controller.getAccount();
        fill(last != null ? last : isLoginForm() ? Contact.loadAccount() : null);
      }
      showRows();
    } else if (isStartScreen()) {
      // The start screen's rows are fixed; clearing first keeps repeated builds from doubling
      // them, and the selection resets to the log-in row each time.
      items.removeAllElements();
      items.addElement(Contact.getString(LOG_IN_TEXT));
      items.addElement(Contact.getString(NEW_ACCOUNT_TEXT));
      selected = LOG_IN_ROW;
      refresh();
    }
    if (isRegistrationForm()) {
      setLeftLabel(Contact.getString(REGISTER_TEXT));
      setRightLabel(Contact.getString(CANCEL_TEXT));
    } else {
      setLeftLabel(Contact.getString(isStartScreen() ? OK_TEXT : LOG_IN_TEXT));
      setRightLabel(Contact.getString(EXIT_TEXT));
    }
  }

  /** Takes the user name and the password of the account (none when it is null). */
  protected void fill(Contact account)
  {
    this.account = account;
    // With no account both values become empty strings rather than null, so showRows and onLeftKey
    // can read their lengths.
    userName = account != null ? account.displayName : "";
    password = account != null ? account.nickname : "";
  }

  /**
   * The rows show the label and the value; the password shows one '*' per character. The login
   * form ends with the row that asks for the password by SMS.
   */
  private void showRows()
  {
    // The list is rebuilt by clearing it, so the selection is saved first; a value below 0
    // (nothing selected) falls back to the user-name row.
    int keep = selected;
    items.removeAllElements();
    items.addElement(Contact.getString(USER_NAME_TEXT) + ": " + userName);
    StringBuffer hidden = new StringBuffer();
    // One '*' per character: a 6-character password shows as "******", so only its length is
    // visible.
    for (int i = 0; i < password.length(); i++) {
      hidden.append('*');
    }
    items.addElement(Contact.getString(PASSWORD_TEXT) + ": " + hidden.toString());
    if (isLoginForm()) {
      items.addElement(Contact.getString(SMS_TEXT));
    }
    selected = keep >= 0 ? keep : USER_NAME_ROW;
    refresh();
  }

  /**
   * On the start screen the row opens its form; on a form it opens the system text editor on
   * the row: the password row hides what is typed, the SMS row takes a phone number.
   */
  public void onItemSelected(int index)
  {
    if (isStartScreen()) {
      if (index == LOG_IN_ROW) {
        controller.showConnectScreen(LOGIN_FORM);
      } else if (index == NEW_ACCOUNT_ROW) {
        controller.showConnectScreen(REGISTRATION_FORM);
      }
      return;
    }
    if (!isForm()) {
      return;
    }
    // Remembered so that onTextEntered knows which row the editor's text belongs to.
    editedRow = index;
    if (index == SMS_ROW) {
      // The phone editor starts empty and takes at most 20 characters; the number is not kept on
      // the screen.
      controller.openComposer(this, null, Contact.getString(PHONE_NUMBER_TEXT), "", MAX_PHONE_LENGTH,
          TextField.PHONENUMBER, false, Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
      return;
    }
    boolean passwordRow = index == PASSWORD_ROW;
    // The editor starts from the current value, and the password row uses the PASSWORD constraint
    // so the input is masked.
    controller.openComposer(this, null, Contact.getString(passwordRow ? PASSWORD_TEXT : USER_NAME_TEXT),
        passwordRow ? password : userName, MAX_LENGTH, passwordRow ? TextField.PASSWORD : TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /**
   * The editor's text goes into the row it was opened on; a phone number asks the password
   * service to send the password by SMS, behind card 15, which gets the answer.
   */
  public void onTextEntered(String text)
  {
    int row = editedRow;
    // Cleared before use, so a callback with no editor open has row -1 and only redraws the rows.
    editedRow = -1;
    if (row == USER_NAME_ROW) {
      // The user name is trimmed but the password is kept as typed, so spaces count in a password.
      userName = text.trim();
    } else if (row == PASSWORD_ROW) {
      password = text;
    } else if (row == SMS_ROW) {
      // A blank number sends nothing; the card is opened before the request so that it is showing
      // when introCanvas gets the answer.
      if (text.trim().length() > 0) {
        controller.openCardScreen(SMS_CARD, true, (short) 2);
        Contact.requestPasswordSms(text.trim(), Contact.introCanvas);
      }
      // Returns without showRows because the SMS row holds no value to redraw.
      return;
    }
    showRows();
  }

  /**
   * The start screen takes the selected row. A form without a user name opens the user name's
   * editor; the login form logs in with its values, the registration form registers them. The
   * other screens start the stored account's login.
   */
  public void onLeftKey()
  {
    if (isStartScreen()) {
      if (selected >= 0) {
        onItemSelected(selected);
      }
    } else if (!isForm()) {
      // Reached only for a screen id other than 2, 3, 5 or 27.
      controller.connectAccount();
    } else if (userName.length() == 0) {
      selected = USER_NAME_ROW;
      onItemSelected(USER_NAME_ROW);
    } else {
      logIn(isRegistrationForm());
    }
  }

  /**
   * Makes the typed values the session's account and starts its login behind the progress card.
   * A new account (register) is marked registering: once the stream is open, onReady registers it
   * (NReg) before the login. The account keeps the automatic login choice of the account the
   * form was filled from; it is stored when the session opens.
   */
  private void logIn(boolean register)
  {
    Contact typed = new Contact(false, false, false, false, false, false);
    typed.displayName = userName;
    typed.nickname = password;
    // Automatic login carries over only for the same user name. If the form was filled from
    // account "user1" with conferenceEnabled true, typing "user1" keeps true and typing "user2"
    // gives false. With no filled account it is false.
    typed.conferenceEnabled = account != null && account.conferenceEnabled && userName.equals(account.displayName);
    // a login after a sign-out starts the keep-alive again (signOut stops it)
    Contact.keepAliveEnabled = true;
    // The account is set before connect, so the connection logs in with the typed values; register
    // marks the account for registration first.
    controller.setAccount(typed, register);
    controller.openCardScreen(1, true, (short) 2);
    controller.connect(controller, true);
  }

  /** The registration form goes back to the start screen; the others quit. */
  public void onRightKey()
  {
    if (isRegistrationForm()) {
      // The registration form returns to the start screen instead of quitting.
      controller.showConnectScreen(START);
    } else {
      controller.exitApplication();
    }
  }
}
