/*
 * Adds a wrapped message to the ConnectScreen forms and keeps the wrapped lines until setTitle
 * changes the message. Every account screen shares the static awaitingLogin flag: onLeftKey raises
 * it before passing the retry to ConnectScreen, and setAwaitingLogin lets other code clear it. The
 * left key keeps ConnectScreen's own text on the two forms and the retry text in every other mode.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Graphics;

/**
 * The account screen with a message: shown when a login failed (mode 3) or a registration was
 * refused (mode 2, e.g. a taken user name), and as the registration form when there is no screen
 * to go back to (mode 2 without a message). Modes 3 and 2 are the login and registration forms of
 * ConnectScreen with the message below their rows, so the user can type the user name or
 * password again and log in or register; the form is filled from the account that failed,
 * without its password. In the other modes the left soft key tries the stored account again.
 * The right soft key leaves the application (the registration form goes back to the start
 * screen). getState() is 0 until the user answers and 1 after a retry.
 */
public class AlertScreen extends ConnectScreen
{
  /** True while an account screen waits for the result of the login it started. */
  private static boolean awaitingLogin = false;

  /** Text of the left soft key outside the login form. */
  private static final short RETRY_TEXT = 69;

  private short flags = 0;
  private String message = null;
  /**
   * Wrapped lines of the message, built on the first paint and dropped whenever the message
   * changes.
   */
  private String[] lines = null;

  public AlertScreen(int mode)
  {
    super(mode);
  }

  /** Marks whether an account screen waits for a login result. */
  public static void setAwaitingLogin(boolean value)
  {
    awaitingLogin = value;
  }

  /** Option flags of the screen; kept for the screen's owner (0: none). */
  public void setFlags(short flags)
  {
    this.flags = flags;
  }

  /** The message shown in the content area; null clears it. */
  public void setTitle(String message)
  {
    this.message = message;
    // Dropping the lines makes the next paint wrap the new text.
    lines = null;
    refresh();
  }

  /** The message shown, or null. */
  public String getMessage()
  {
    return message;
  }

  public void buildMenu()
  {
    super.buildMenu();
    // The login and registration forms keep the left key text that ConnectScreen set.
    if (!isLoginForm() && !isRegistrationForm()) {
      setLeftLabel(Contact.getString(RETRY_TEXT));
    }
  }

  /** The failed password is not offered again. */
  protected void fill(Contact account)
  {
    super.fill(account);
    // Runs after the base fill, so it clears the password that fill copied in.
    password = "";
  }

  /** The rows, then the message below them. */
  public void paintContent(Graphics g)
  {
    super.paintContent(g);
    if (message == null) {
      return;
    }
    // Keeps a two-pixel margin inside the insets on each side.
    int x = getLeftInset() + 2;
    int width = getWidth() - x - getRightInset() - 2;
    if (lines == null) {
      lines = RosterPanel.wrapLines(message, font, width, width, true);
    }
    g.setFont(font);
    g.setColor(0x333333);
    // The message starts just below the last row, one row height per item counted from menuTop.
    int y = menuTop + 2 + items.size() * getRowHeight();
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
      y += font.getHeight();
    }
  }

  /** Logs in with the form's values (mode 3) or retries the stored account. */
  public void onLeftKey()
  {
    // Both values are set before the base class acts, so they already hold when its login starts.
    state = 1;
    awaitingLogin = true;
    super.onLeftKey();
  }

  /** Leaves the application; the registration form goes back to the start screen. */
  public void onRightKey()
  {
    if (isRegistrationForm()) {
      super.onRightKey();
      return;
    }
    Nimbuzz.quit();
  }
}
