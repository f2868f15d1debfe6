/*
 * The dialog keeps its text, contact and listener, and paintContent lays the text out into centred
 * lines on demand. The layout is dropped whenever the text or the font may have changed. The
 * active flag, set by activate and cleared by deactivate or close, guards every key handler, so a
 * shown dialog acts on at most one of FIRE, the left key or the right key. Mode 1 ignores FIRE and
 * the left key and leaves only the right key.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A dialog the application shows in front of the current screen (Contact.currentDialog): a message,
 * a prompt or a progress notice, with an optional title and contact. The mode tells the kind
 * (1 is a progress notice that waits for a reply; 3 and 40 are messages; the others come from
 * the screen that opened it) and is handed back to the listener as the command:
 * FIRE gives onFireKey(mode), the left soft key onDismissed(mode) and the right soft key
 * onCancelled(mode). The dialog closes itself (Contact.showPrevious) before telling the
 * listener, so the listener may open the next screen.
 */
public class ComposeScreen extends ItemContainer
{
  private int mode;

  /** The contact the dialog is about, or null. */
  private RosterItem item;

  /** The text shown; null shows the contact's name. */
  private String text;

  private ConnectionListener2 listener;

  /** True between activate and deactivate. */
  private boolean active = false;

  /** The text broken into lines for the content width; null until laid out. */
  private String[] lines = null;

  public ComposeScreen(int mode, RosterItem item, String text, ConnectionListener2 listener)
  {
    // Same as the constructor taking text before item, with no title; only the argument order
    // differs.
    this(mode, item, null, text, listener);
  }

  public ComposeScreen(int mode, RosterItem item, String title, String text,
      ConnectionListener2 listener)
  {
    this.mode = mode;
    this.item = item;
    this.text = text;
    this.listener = listener;
    // A null title leaves the container's title as it was.
    if (title != null) {
      setTitle(title);
    }
  }

  /** A dialog that starts with the given text. */
  public ComposeScreen(int mode, String text, RosterItem item, ConnectionListener2 listener)
  {
    this(mode, item, null, text, listener);
  }

  /** Builds the dialog before it is shown. */
  public void activate()
  {
    active = true;
    prepare();
  }

  /** The dialog is no longer shown. */
  public void deactivate()
  {
    active = false;
    getStack().removeAllElements();
    clearTop();
  }

  /**
   * False while a progress notice (mode 1) waits for its reply; the application then holds
   * other messages until it is gone.
   */
  public boolean isReady()
  {
    return mode != 1;
  }

  /** The text shown (null shows the contact's name). */
  public String getText()
  {
    return text;
  }

  /** The kind of the dialog, handed to the listener as the command. */
  public int getMode()
  {
    return mode;
  }

  public void setText(String text)
  {
    this.text = text;
    // Dropping the layout makes the next paint wrap the new text, and setDirty asks for that
    // paint.
    lines = null;
    setDirty(true);
  }

  /** Removes the text. */
  public void clear()
  {
    setText(null);
  }

  /** Lays the text out again, e.g. after a font change. */
  public void rebuild()
  {
    lines = null;
    buildMenu();
    setDirty(true);
  }

  public void reset()
  {
    super.reset();
    lines = null;
  }

  public void buildMenu()
  {
    // every dialog closes with the right soft key; a progress notice only with it
    setRightLabel(Contact.getString((short) 14));
  }

  public boolean handleKeyPress(int keyCode, int gameAction)
  {
    // Select and FIRE are consumed even when nothing happens, while inactive or in mode 1, so no
    // other handler sees them.
    if (keyCode == selectKey || gameAction == Canvas.FIRE) {
      if (active && mode != 1) {
        // The dialog closes before the listener is told, so the listener finds the previous screen
        // back and may open another.
        close();
        if (listener != null) {
          listener.onFireKey(mode);
        }
      }
      return true;
    }
    return false;
  }

  public void onLeftKey()
  {
    if (active && mode != 1) {
      close();
      if (listener != null) {
        listener.onDismissed(mode);
      }
    }
  }

  public void onRightKey()
  {
    // No mode check: the right key is the only way out of a progress notice.
    if (active) {
      close();
      if (listener != null) {
        listener.onCancelled(mode);
      }
    }
  }

  public boolean handlePointerRelease(int x, int y)
  {
    // a tap on the text acts as FIRE
    return handleKeyPress(selectKey, Canvas.FIRE);
  }

  private void close()
  {
    // Cleared before the screen changes, so a second press during the switch does nothing.
    active = false;
    // Without a controller, the dialog only becomes inactive.
    if (controller != null) {
      controller.showPrevious();
    }
  }

  public void paintContent(Graphics g)
  {
    String shown = text;
    // A null text falls back to the contact's name; with neither, nothing is drawn.
    if (shown == null && item != null) {
      shown = item.getDisplayName();
    }
    if (shown == null) {
      return;
    }
    // Text keeps 4 pixels of padding inside the left and right insets.
    int x = getLeftInset() + 4;
    int width = getWidth() - x - getRightInset() - 4;
    if (lines == null) {
      // The text is wrapped once and reused until setText, rebuild or reset drops the lines.
      lines = RosterPanel.wrapLines(shown, font, width, width, true);
    }
    int lineHeight = font.getHeight() + 2;
    // Centred vertically but never above menuTop: 5 lines of 22 pixels in a 100-pixel area give an
    // offset of -5, which is moved up to menuTop, and the text runs off the bottom.
    int y = menuTop + (getItemAreaHeight() - lines.length * lineHeight) / 2;
    if (y < menuTop) {
      y = menuTop;
    }
    g.setFont(font);
    g.setColor(0x333333);
    for (int i = 0; i < lines.length; i++) {
      // Each line is centred on the full screen width, not on the space between the insets.
      g.drawString(lines[i], getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += lineHeight;
    }
  }
}
