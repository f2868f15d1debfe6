/*
 * Adapts the platform canvas to the application object. The constructor switches to full screen,
 * records the size in the statics and looks up the arrow keys' codes once; paint and the input
 * callbacks forward to Contact. The size is kept current both by sizeChanged and by paint
 * comparing the statics with the canvas. showNotify and sizeChanged set screenChanged, so the
 * following paint wipes the whole canvas before the application draws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The application's full-screen canvas. It paints by handing over to the application object
 * (which draws the intro screen or the active ItemContainer) and passes every key and pointer
 * event on to it. The statics describe the canvas for code that has no reference to it.
 */
public class Screen extends Canvas
{
  /** Set when another screen became active; the next paint clears the whole canvas first. */
  public static boolean screenChanged = false;

  /** True while the canvas is on the display. */
  public static boolean shown = false;

  /** True until the intro screen has been painted once while shown. */
  public static boolean firstPaint = true;

  /** Size of the canvas in pixels. */
  public static int width;
  public static int height;

  /** Key codes of the UP, DOWN, LEFT and RIGHT game actions on this handset. */
  public int upKeyCode;
  public int downKeyCode;
  public int leftKeyCode;
  public int rightKeyCode;

  /** The application object. */
  protected Contact controller;

  public Screen(Contact controller)
  {
    this.controller = controller;
    setFullScreenMode(true);
    // The size is read after setFullScreenMode, so the statics reflect the mode just set.
    updateSize(getWidth(), getHeight());
    upKeyCode = keyCodeOf(UP);
    downKeyCode = keyCodeOf(DOWN);
    leftKeyCode = keyCodeOf(LEFT);
    rightKeyCode = keyCodeOf(RIGHT);
  }

  private int keyCodeOf(int gameAction)
  {
    // getKeyCode throws IllegalArgumentException for a game action it does not accept; the field
    // is then left as 0.
    try {
      return getKeyCode(gameAction);
    } catch (IllegalArgumentException e) {
      return 0;
    }
  }

  private static void updateSize(int w, int h)
  {
    width = w;
    height = h;
    // ItemContainer.canvasWidth is kept equal to width here, so containers can lay out without a
    // reference to the canvas.
    ItemContainer.canvasWidth = w;
  }

  public int getScreenWidth()
  {
    return getWidth();
  }

  public int getScreenHeight()
  {
    return getHeight();
  }

  protected void paint(Graphics g)
  {
    // The size is compared on every paint, so the statics follow the canvas even when no
    // sizeChanged call came.
    if (width != getWidth() || height != getHeight()) {
      updateSize(getWidth(), getHeight());
    }
    if (screenChanged) {
      screenChanged = false;
      // The clip is widened to the whole canvas first; a repaint of a smaller area would otherwise
      // clear only that area.
      g.setClip(0, 0, width, height);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
    }
    controller.paint(g);
  }

  protected void sizeChanged(int w, int h)
  {
    updateSize(w, h);
    screenChanged = true;
    ItemContainer active = Contact.getActiveScreen();
    if (active != null) {
      // The active container is laid out again for the new size. With no active container, only
      // the repaint happens.
      active.invalidateLayout();
    }
    repaint();
  }

  protected void showNotify()
  {
    shown = true;
    screenChanged = true;
  }

  protected void hideNotify()
  {
    // A hide that comes after the canvas was made current again (the application sets the
    // same canvas current twice in a row) leaves it shown.
    shown = isShown();
  }

  protected void keyPressed(int keyCode)
  {
    controller.pressKey(keyCode);
  }

  /** A held key repeats its press, so lists keep scrolling. */
  protected void keyRepeated(int keyCode)
  {
    controller.pressKey(keyCode);
  }

  protected void keyReleased(int keyCode)
  {
    controller.releaseKey(keyCode);
  }

  protected void pointerPressed(int x, int y)
  {
    controller.pointerPressed(x, y);
  }

  protected void pointerDragged(int x, int y)
  {
    controller.pointerDragged(x, y);
  }

  protected void pointerReleased(int x, int y)
  {
    controller.pointerReleased(x, y);
  }
}
