package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Graphics;

/**
 * The account screen shown when there is no usable login (mode 2) or a login failed (mode 3,
 * and mode 2 after a refused authentication). It shows the message set with setTitle and
 * offers to try the stored account again (left soft key) or to leave the application (right).
 * getState() is 0 until the user answers and 1 after a retry.
 */
public class AlertScreen extends StatefulScreen
{
  /** True while an account screen waits for the result of the login it started. */
  private static boolean shown = false;

  private final int mode;
  private short flags = 0;
  private String message = null;
  private String[] lines = null;

  public AlertScreen(int mode)
  {
    this.mode = mode;
  }

  /** Marks whether an account screen waits for a login result. */
  public static void setShown(boolean value)
  {
    shown = value;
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
    lines = null;
    refresh();
  }

  public void buildMenu()
  {
    setLeftLabel(Contact.getString((short) 69));
    setRightLabel(Contact.getString((short) 6));
  }

  public void paintContent(Graphics g)
  {
    if (message == null) {
      return;
    }
    int x = getLeftInset() + 2;
    int width = getWidth() - x - getRightInset() - 2;
    if (lines == null) {
      lines = RosterPanel.wrapLines(message, styleSet, width, width, true);
    }
    g.setFont(styleSet);
    g.setColor(0x333333);
    int y = menuTop + 2;
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
      y += styleSet.getHeight();
    }
  }

  /** Retry: logs in again with the stored account. */
  public void onLeftKey()
  {
    state = 1;
    shown = true;
    controller.connectAccount();
  }

  /** Leaves the application. */
  public void onRightKey()
  {
    Nimbuzz.exitApplication();
  }
}
