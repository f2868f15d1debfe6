package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * The account screen shown when the application is not logged in, in one of its states (the
 * screen id). Screen 3 is the login form: a row for the user name and one for the password,
 * filled from the account of the last login or the stored one. Choosing a row opens the system
 * text editor (Contact.openComposer) on it; the left soft key logs in with the two values. The
 * other ids (e.g. 2 for a new account, 27 at start) are not built yet: their left soft key starts
 * the stored account's login. The right soft key quits.
 */
public class ConnectScreen extends StatefulScreen implements Recipient
{
  /** Screen id of the login form. */
  public static final int LOGIN_FORM = 3;

  /** Rows of the login form. */
  private static final int USER_NAME_ROW = 0;
  private static final int PASSWORD_ROW = 1;

  /**
   * Texts of the row labels. No code that reads the string table fixes their ids; these two ids
   * are used nowhere else.
   */
  private static final short USER_NAME_TEXT = 11;
  private static final short PASSWORD_TEXT = 12;

  /** Texts of the soft keys and of the editor's commands. */
  private static final short LOG_IN_TEXT = 10;
  private static final short OK_TEXT = 10;
  private static final short EXIT_TEXT = 6;
  private static final short CANCEL_TEXT = 14;

  /** Most characters the editor takes for a user name or a password. */
  private static final int MAX_LENGTH = 64;

  protected final int screenId;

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
    return screenId == LOGIN_FORM;
  }

  public void buildMenu()
  {
    if (isLoginForm()) {
      if (userName == null) {
        Contact last = controller.getAccount();
        fill(last != null ? last : Contact.loadAccount());
      }
      showRows();
    }
    setLeftLabel(Contact.getString(LOG_IN_TEXT));
    setRightLabel(Contact.getString(EXIT_TEXT));
  }

  /** Takes the user name and the password of the account (none when it is null). */
  protected void fill(Contact account)
  {
    this.account = account;
    userName = account != null ? account.displayName : "";
    password = account != null ? account.nickname : "";
  }

  /** The rows show the label and the value; the password shows one '*' per character. */
  private void showRows()
  {
    int keep = selected;
    items.removeAllElements();
    items.addElement(Contact.getString(USER_NAME_TEXT) + ": " + userName);
    StringBuffer hidden = new StringBuffer();
    for (int i = 0; i < password.length(); i++) {
      hidden.append('*');
    }
    items.addElement(Contact.getString(PASSWORD_TEXT) + ": " + hidden.toString());
    selected = keep >= 0 ? keep : USER_NAME_ROW;
    refresh();
  }

  /** Opens the system text editor on the row; the password row hides what is typed. */
  public void onItemSelected(int index)
  {
    if (!isLoginForm()) {
      return;
    }
    editedRow = index;
    boolean passwordRow = index == PASSWORD_ROW;
    controller.openComposer(this, null, Contact.getString(passwordRow ? PASSWORD_TEXT : USER_NAME_TEXT),
        passwordRow ? password : userName, MAX_LENGTH, passwordRow ? TextField.PASSWORD : TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** The editor's text goes into the row it was opened on. */
  public void onTextEntered(String text)
  {
    if (editedRow == USER_NAME_ROW) {
      userName = text.trim();
    } else if (editedRow == PASSWORD_ROW) {
      password = text;
    }
    editedRow = -1;
    showRows();
  }

  /**
   * The login form logs in with its values; without a user name it opens the user name's
   * editor instead. The other screens start the stored account's login.
   */
  public void onLeftKey()
  {
    if (!isLoginForm()) {
      controller.connectAccount();
    } else if (userName.length() == 0) {
      selected = USER_NAME_ROW;
      onItemSelected(USER_NAME_ROW);
    } else {
      logIn();
    }
  }

  /**
   * Makes the typed values the session's account and starts its login behind the progress card.
   * The account keeps the automatic login choice of the account the form was filled from; it is
   * stored when the session opens.
   */
  private void logIn()
  {
    Contact typed = new Contact(false, false, false, false, false, false);
    typed.displayName = userName;
    typed.nickname = password;
    typed.conferenceEnabled = account != null && account.conferenceEnabled && userName.equals(account.displayName);
    controller.setActiveContact(typed, false);
    controller.showLoginScreen(1, true, (short) 2);
    controller.connect((ListItemHost) controller, true);
  }

  public void onRightKey()
  {
    controller.exitApplication();
  }
}
