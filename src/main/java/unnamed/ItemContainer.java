/*
 * All screens share static key codes, the draw mode, and shownScreen, which makes onShow run once
 * when a different screen is first drawn. Input goes first to an open panel, then to the subclass
 * hook, then to the soft keys, then to the SelectMenu or the default list, and each handler ends
 * by asking the application object for a repaint. Layout is lazy: most setters only mark the
 * screen dirty, and draw recomputes the bar heights and the scrolling before it paints. A pointer
 * press is only remembered; the action fires on release in the same zone or row, and a drag
 * scrolls the list by whole rows.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen drawn inside the application canvas (Screen). A screen has a title bar,
 * a soft-key bar with a left and a right label, and a content area between them. The content is
 * what the subclass paints (paintContent; by default a list of rows with one selected), plus an
 * optional SelectMenu. Menu panels (Contact objects in list mode) opened over the screen live on
 * two stacks and get keys and pointer events before the screen itself.
 * <p>
 * The application object forwards the canvas events to the active screen (onKeyPressed,
 * onKeyReleased, pointerPressed/Dragged/Released) and paints it with draw. Subclasses hook in by
 * overriding buildMenu, paintContent, handleKeyPress, handlePointerPress/Drag/Release,
 * onLeftKey, onRightKey, onItemSelected, onShow and setDisplayContext.
 * <p>
 * Note: setMode(int) is static here, so a subclass cannot declare an instance setMode(int).
 */
public abstract class ItemContainer
{
  /** Canvas width every screen lays out to; Screen keeps it up to date. */
  public static int canvasWidth;

  /** Key code of the left soft key (a copy of the application's "LSK"); 0 when unknown. */
  public static int leftSoftKey = -6;

  /** Key code of the right soft key (a copy of the application's "RSK"); 0 when unknown. */
  public static int rightSoftKey = -7;

  /** An extra key code that acts as the left soft key; 0 for none. */
  public static int extraLeftKey = 0;

  /** An extra key code that acts as the right soft key; 0 for none. */
  public static int extraRightKey = 0;

  /** Key code of the centre select key, which acts like the FIRE game action. */
  public static int selectKey = -5;

  /**
   * Draw mode set by the application when the row count of the active screen changes: 5 while
   * the screen has rows (the selection bar is drawn), 0 when it has none.
   */
  private static int mode = 0;

  /** The screen drawn last, so that onShow runs once each time a screen comes to the front. */
  private static ItemContainer shownScreen = null;

  private static final int BACKGROUND = 0xFBF9FB;
  private static final int TEXT = 0x333333;
  private static final int WHITE = 0xFFFFFF;

  /** Pointer zones of the soft-key bar. */
  private static final int ZONE_NONE = 0;
  private static final int ZONE_LEFT = 1;
  private static final int ZONE_RIGHT = 2;

  /** The application object. */
  protected Contact controller;

  /** When true the content uses the whole width: no side insets and no scroll bar. */
  protected boolean fullScreen = false;

  /** Font of the title bar. */
  protected Font titleFont;

  /** Font of the content text and of the soft-key labels. */
  protected Font font;

  /** First y of the content area, just below the title bar. */
  protected int menuTop;

  protected String title = null;
  protected String leftLabel = null;
  protected String rightLabel = null;

  /** A choice list shown in the content area; it gets the keys the screen leaves. */
  protected SelectMenu contentMenu = null;

  /** Rows of the default list; each is shown with its toString(). */
  protected Vector items = new Vector();

  /** Index of the selected row, -1 for none. */
  protected int selected = -1;

  /** Index of the first visible row. */
  protected int scrollTop = 0;

  /** Row count seen by the last paint; -1 forces a refresh on the next one. */
  private int paintedRowCount = 0;

  /** Set when the layout must be computed again before the next paint. */
  private boolean dirty = true;

  /** Menu panels opened over the screen, the current one on top. */
  private Stack menuStack = new Stack();

  /** Panels opened over the current panel; tapping the current panel closes them. */
  private Stack topStack = new Stack();

  private int headerHeight;
  private int footerHeight;
  /**
   * Soft-key third the current press began in; a release acts only when it ends in the same third.
   */
  private int pressedZone = ZONE_NONE;
  /**
   * Row the press began on; it is cleared by any scroll, so a drag never chooses a row.
   */
  private int pressedRow = -1;
  /**
   * Y that the drag distance is measured from; it moves only after a whole row is scrolled.
   */
  private int lastY;

  protected ItemContainer()
  {
    controller = Contact.getApp();
    titleFont = FontFactory.getBoldFont(FontFactory.getFontSize());
    font = FontFactory.getFont(FontFactory.getFontSize());
    // The first screen built takes the width from the canvas; later screens keep whatever value is
    // already set.
    if (canvasWidth == 0) {
      canvasWidth = Screen.width;
    }
    // Runs before any subclass field is set, so a subclass's title and rows arrive later through
    // prepare or its own setters.
    layout();
  }

  // ---- keys ----

  /**
   * True when keyCode is the left (left == true) or right soft key. A configured code (leftSoftKey,
   * rightSoftKey) must match exactly; without one, the usual handset codes count when the key has no
   * game action.
   */
  public static boolean matchesKey(int keyCode, int gameAction, boolean left)
  {
    int code = left ? leftSoftKey : rightSoftKey;
    // A configured code replaces the fallback list entirely; with rightSoftKey -7, the code -22 no
    // longer counts.
    if (code != 0) {
      return keyCode == code;
    }
    // Without a configured code, a key that has a game action is never a soft key, so the fallback
    // codes cannot take over FIRE or the arrows.
    if (gameAction != 0) {
      return false;
    }
    if (left) {
      return keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == 57345;
    }
    return keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == 57346;
  }

  /**
   * True when keyCode performs the left (left == true) or right soft-key action: the soft key
   * itself or the extra key code (extraLeftKey, extraRightKey).
   */
  public static boolean isActionKey(int keyCode, int gameAction, boolean left)
  {
    int extra = left ? extraLeftKey : extraRightKey;
    // The extra code is checked first and matches whatever game action the key has.
    if (extra != 0 && keyCode == extra) {
      return true;
    }
    return matchesKey(keyCode, gameAction, left);
  }

  public static void setMode(int newMode)
  {
    mode = newMode;
  }

  /**
   * A key went down. An open menu panel takes it first (the right soft key closes a panel that
   * does not use it); then the subclass (handleKeyPress); then the soft keys; then the SelectMenu
   * or the default list.
   */
  public void onKeyPressed(int keyCode, int gameAction)
  {
    Contact panel = getFocusPanel();
    if (panel != null && panel.isTextPanel() && (keyCode == selectKey || gameAction == Canvas.FIRE
        || isActionKey(keyCode, gameAction, true) || isActionKey(keyCode, gameAction, false))) {
      // a popup text closes with the select key or either soft key
      closePanel(panel);
      // closePanel only takes the panel off the stacks, so the application object is told as well.
      controller.closePopup(panel);
      repaint();
      return;
    }
    if (panel != null) {
      // A panel keeps every key while it is open, even one it does not use; an unused right
      // soft-key action closes it instead of reaching the screen.
      if (!panel.handleKeyAction(keyCode, gameAction) && isActionKey(keyCode, gameAction, false)) {
        closePanel(panel);
      }
      repaint();
      return;
    }
    // The subclass sees the key before the soft keys, so returning true lets it redefine them.
    if (handleKeyPress(keyCode, gameAction)) {
      repaint();
      return;
    }
    if (isActionKey(keyCode, gameAction, true)) {
      onLeftKey();
    } else if (isActionKey(keyCode, gameAction, false)) {
      onRightKey();
    } else if (contentMenu != null) {
      // The select key becomes FIRE so that it acts like the FIRE game action; every other key
      // passes on only its game action.
      contentMenu.handleKey(keyCode == selectKey ? Canvas.FIRE : gameAction);
    } else {
      moveSelection(keyCode == selectKey ? Canvas.FIRE : gameAction);
    }
    repaint();
  }

  /** Keys act when pressed, so a release only ends the press. */
  public void onKeyReleased(int keyCode, int gameAction)
  {
    // It also clears a soft-key press, so a key release between a pointer press and its release
    // cancels that tap.
    pressedZone = ZONE_NONE;
  }

  private void moveSelection(int gameAction)
  {
    // Up from the first row wraps to the last, and down from the last wraps to the first; with 3
    // rows, up from row 0 selects row 2.
    int count = items.size();
    if (count == 0) {
      return;
    }
    if (gameAction == Canvas.UP) {
      selected = selected <= 0 ? count - 1 : selected - 1;
      scrollToSelection();
    } else if (gameAction == Canvas.DOWN) {
      selected = selected >= count - 1 ? 0 : selected + 1;
      scrollToSelection();
    } else if (gameAction == Canvas.FIRE && selected >= 0) {
      // FIRE with no selection (-1) does nothing.
      onItemSelected(selected);
    }
  }

  // ---- pointer ----

  public void pointerPressed(int x, int y)
  {
    lastY = y;
    pressedZone = ZONE_NONE;
    pressedRow = -1;
    // While any panel is open the press goes only to the panels, never to the soft-key bar or the
    // content.
    if (hasPanels()) {
      pressPanels(x, y);
      repaint();
      return;
    }
    int h = getHeight();
    // The bar is split into thirds: on a 240-pixel screen, x below 80 is the left key, x above 160
    // is the right key, and the middle does nothing. Nothing fires until release.
    if (y >= h - getFooterHeight()) {
      int w = getWidth();
      if (x < w / 3) {
        pressedZone = ZONE_LEFT;
      } else if (x > w - w / 3) {
        pressedZone = ZONE_RIGHT;
      }
      return;
    }
    if (handlePointerPress(x, y)) {
      repaint();
      return;
    }
    if (contentMenu != null) {
      contentMenu.handlePointer(x, y);
    } else {
      int row = rowAt(y);
      // A press selects the row at once, but the row is chosen only on a release over the same
      // row.
      if (row >= 0) {
        selected = row;
        pressedRow = row;
      }
    }
    repaint();
  }

  public void pointerDragged(int x, int y)
  {
    if (hasPanels()) {
      Contact panel = getFocusPanel();
      if (panel != null) {
        panel.handleDrag(x, y);
      }
      lastY = y;
      return;
    }
    if (handlePointerDrag(x, y)) {
      lastY = y;
      repaint();
      return;
    }
    int rowHeight = getRowHeight();
    // Integer division scrolls whole rows only: with 20-pixel rows, a 35-pixel drag upwards moves
    // scrollTop on by one row, and lastY takes the full new y, so the remaining 15 pixels are
    // dropped. Dragging up shows later rows.
    int moved = (lastY - y) / rowHeight;
    if (moved != 0) {
      // Any scroll cancels the pending row choice.
      pressedRow = -1;
      scrollTop += moved;
      clampScroll();
      lastY = y;
      repaint();
    }
  }

  public void pointerReleased(int x, int y)
  {
    if (hasPanels()) {
      Contact panel = getFocusPanel();
      if (panel != null) {
        panel.handleTap(x, y);
      }
      repaint();
      return;
    }
    // The zone is read and cleared first, so one press fires at most one soft key.
    int zone = pressedZone;
    pressedZone = ZONE_NONE;
    if (zone != ZONE_NONE) {
      // The release must still be inside the bar and in the same third as the press; sliding out
      // cancels the tap.
      if (y >= getHeight() - getFooterHeight()) {
        int w = getWidth();
        if (zone == ZONE_LEFT && x < w / 3) {
          onLeftKey();
        } else if (zone == ZONE_RIGHT && x > w - w / 3) {
          onRightKey();
        }
      }
      repaint();
      return;
    }
    if (handlePointerRelease(x, y)) {
      repaint();
      return;
    }
    // With a SelectMenu shown, a release never chooses a default row; otherwise press and release
    // must hit the same row with no scroll in between.
    if (contentMenu == null && pressedRow >= 0 && rowAt(y) == pressedRow) {
      onItemSelected(pressedRow);
    }
    pressedRow = -1;
    repaint();
  }

  /** Offers the press to the panels from the top down until one takes it. */
  private void pressPanels(int x, int y)
  {
    // Panels on topStack are drawn over the menuStack ones, so they are offered the press first;
    // in each stack the top panel goes first.
    for (int i = topStack.size() - 1; i >= 0; i--) {
      if (((Contact) topStack.elementAt(i)).handlePress(x, y)) {
        return;
      }
    }
    for (int i = menuStack.size() - 1; i >= 0; i--) {
      if (((Contact) menuStack.elementAt(i)).handlePress(x, y)) {
        return;
      }
    }
  }

  // ---- menu panels ----

  /** The current menu panel: the top of the main stack, or null. */
  public Contact getCurrent()
  {
    synchronized (menuStack) {
      // The stack's lock is held across empty() and peek(), so no other thread can pop the stack
      // between the two calls.
      return menuStack.empty() ? null : (Contact) menuStack.peek();
    }
  }

  /** The main panel stack; push a panel on it to open it. */
  public Stack getStack()
  {
    return menuStack;
  }

  /** Panels opened over the current one. */
  public Stack getTopStack()
  {
    return topStack;
  }

  /** Closes the panels opened over the current one. */
  public void clearTop()
  {
    topStack.removeAllElements();
  }

  private boolean hasPanels()
  {
    return !menuStack.empty() || !topStack.empty();
  }

  /** The panel that gets the keys: the top of topStack, else the current panel. */
  private Contact getFocusPanel()
  {
    if (!topStack.empty()) {
      return (Contact) topStack.peek();
    }
    return getCurrent();
  }

  private void closePanel(Contact panel)
  {
    // The panel is removed from topStack when it is there, else from menuStack; removing a panel
    // that is on neither stack does nothing.
    if (!topStack.removeElement(panel)) {
      menuStack.removeElement(panel);
    }
  }

  // ---- building and state ----

  /**
   * Builds the screen before it is shown: tells the subclass the application object
   * (setDisplayContext), lets it build its content (buildMenu) and lays it out.
   */
  public void prepare()
  {
    // The order matters: buildMenu may rely on what setDisplayContext received, and refresh then
    // lays out with the new title and rows.
    setDisplayContext(controller);
    buildMenu();
    refresh();
  }

  /** Empties the screen: rows, selection, scrolling and open panels. */
  public void reset()
  {
    items.removeAllElements();
    selected = -1;
    scrollTop = 0;
    paintedRowCount = 0;
    // Open panels are dropped without telling them or the application object.
    menuStack.removeAllElements();
    topStack.removeAllElements();
    dirty = true;
  }

  /** Marks the layout for computing again (true) before the next paint. */
  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  public void invalidateLayout()
  {
    dirty = true;
  }

  /** Lays the screen out again and asks for a repaint. */
  public void refresh()
  {
    dirty = true;
    repaint();
  }

  public void setTitle(String title)
  {
    this.title = title;
    dirty = true;
    // Laid out at once because the header height depends on whether there is a title; layout
    // clears dirty again.
    layout();
  }

  public void setLeftLabel(String label)
  {
    // Takes effect at the next draw; no layout is needed, because the bar height does not depend
    // on the labels.
    leftLabel = label;
  }

  public void setRightLabel(String label)
  {
    rightLabel = label;
  }

  public void setContentMenu(SelectMenu menu)
  {
    contentMenu = menu;
  }

  /** Index of the selected row, -1 for none. */
  public int getIndex()
  {
    return selected;
  }

  /** Number of rows. */
  public int getCount()
  {
    return items.size();
  }

  /** Row count seen by the last paint. */
  public int getPaintedRowCount()
  {
    return paintedRowCount;
  }

  /** Sets the row count seen by the last paint; -1 makes the next paint refresh the screen. */
  public void setPaintedRowCount(int count)
  {
    this.paintedRowCount = count;
  }

  /** True when this screen is the one drawn last (it has stayed on display since it came). */
  protected boolean isDrawnLast()
  {
    return shownScreen == this;
  }

  /** True when this is the screen the canvas shows and the canvas is on the display. */
  public boolean isActive()
  {
    return Screen.shown && Contact.getActiveScreen() == this;
  }

  // ---- geometry ----

  public int getWidth()
  {
    return Screen.width;
  }

  public int getHeight()
  {
    return Screen.height;
  }

  public int getScreenWidth()
  {
    return Screen.width;
  }

  public int getScreenHeight()
  {
    return Screen.height;
  }

  /** Height of the title bar; 0 without a title. */
  public int getHeaderHeight()
  {
    return headerHeight;
  }

  /** Same as getHeaderHeight(). */
  public int getTopBarHeight()
  {
    return headerHeight;
  }

  /** Height of the soft-key bar. */
  public int getFooterHeight()
  {
    return footerHeight;
  }

  /** Same as getFooterHeight(). */
  public int getBottomBarHeight()
  {
    return footerHeight;
  }

  /** Height of the content area between the two bars. */
  public int getItemAreaHeight()
  {
    return getHeight() - headerHeight - footerHeight;
  }

  /** Free space left of the content. */
  public int getLeftInset()
  {
    return fullScreen ? 0 : 2;
  }

  /** Free space right of the content; it holds the scroll bar. */
  public int getRightInset()
  {
    return fullScreen ? 0 : 6;
  }

  /** Height of one row of the default list. */
  protected int getRowHeight()
  {
    return font.getHeight() + 4;
  }

  /** Computes the bar heights and keeps the selection in view. */
  private void layout()
  {
    // Without a title the header is 0 and menuTop is 2. The footer follows the content font even
    // when there are no labels, so a 16-pixel font gives a 24-pixel bar.
    headerHeight = title == null ? 0 : titleFont.getHeight() + 4;
    // The soft-key bar is 1.5 font heights, like the intro screen's.
    footerHeight = font.getHeight() * 3 / 2;
    menuTop = headerHeight + 2;
    // The selection is pulled back into range: past the end goes to the last row, none goes to the
    // first row, and with no rows it ends at -1.
    if (selected >= items.size()) {
      selected = items.size() - 1;
    }
    if (selected < 0 && items.size() > 0) {
      selected = 0;
    }
    scrollToSelection();
    dirty = false;
  }

  private int visibleRows()
  {
    // 4 pixels of the area are left free; a 200-pixel area with 20-pixel rows holds 9 rows, and an
    // area too small for one row still counts as 1.
    int rows = (getItemAreaHeight() - 4) / getRowHeight();
    return rows < 1 ? 1 : rows;
  }

  private void scrollToSelection()
  {
    if (selected >= 0) {
      // Scrolls only as far as needed, so that the selection becomes the first or the last visible
      // row; with 9 visible rows, scrollTop 0 and selection 12, scrollTop becomes 4.
      if (selected < scrollTop) {
        scrollTop = selected;
      } else if (selected >= scrollTop + visibleRows()) {
        scrollTop = selected - visibleRows() + 1;
      }
    }
    clampScroll();
  }

  private void clampScroll()
  {
    // max is negative when all rows fit, and the next check then sets 0, so a short list never
    // scrolls.
    int max = items.size() - visibleRows();
    if (scrollTop > max) {
      scrollTop = max;
    }
    if (scrollTop < 0) {
      scrollTop = 0;
    }
  }

  /** Row of the default list under y, or -1. */
  private int rowAt(int y)
  {
    int top = menuTop;
    // Above the content top, on the soft-key bar, or below the last row gives -1.
    if (y < top || y >= getHeight() - footerHeight) {
      return -1;
    }
    // With menuTop 2, 20-pixel rows and scrollTop 3, y 45 gives row 3 + 43 / 20 = 5.
    int row = scrollTop + (y - top) / getRowHeight();
    return row < items.size() ? row : -1;
  }

  // ---- painting ----

  /**
   * Paints the whole screen: background, content (paintContent and the SelectMenu), title bar,
   * soft-key bar and the open menu panels.
   */
  public void draw(Graphics g)
  {
    // The dirty flag set by setDirty, invalidateLayout and refresh is acted on here, before
    // anything is painted.
    if (dirty) {
      layout();
    }
    // onShow runs before painting, so it can still change what this paint shows; switching between
    // two screens calls it every time.
    if (shownScreen != this) {
      shownScreen = this;
      onShow();
    }
    int w = getWidth();
    int h = getHeight();
    g.setClip(0, 0, w, h);
    g.setColor(BACKGROUND);
    g.fillRect(0, 0, w, h);

    // Content is clipped between the bars so that long rows or subclass drawing cannot cover them.
    g.setClip(0, headerHeight, w, h - headerHeight - footerHeight);
    paintContent(g);
    if (contentMenu != null) {
      contentMenu.paint(g);
    }
    g.setClip(0, 0, w, h);

    if (title != null) {
      FontFactory.drawPanelBackground(g, 0, 0, w, headerHeight);
      g.setColor(WHITE);
      g.setFont(titleFont);
      // The title is cut to the width less 4 pixels and centred 2 pixels below the top.
      g.drawString(RosterPanel.truncateText(titleFont, w - 4, title), w / 2, 2,
          Graphics.TOP | Graphics.HCENTER);
    }

    int barY = h - footerHeight;
    FontFactory.drawBar(g, 0, barY, w, footerHeight);
    g.setColor(WHITE);
    g.setFont(font);
    // Labels are centred vertically in the bar; each is cut to half the width less 4 pixels, so
    // the left and right labels never overlap.
    int labelY = barY + (footerHeight - font.getHeight()) / 2;
    if (leftLabel != null) {
      g.drawString(RosterPanel.truncateText(font, w / 2 - 4, leftLabel), 2, labelY,
          Graphics.TOP | Graphics.LEFT);
    }
    if (rightLabel != null) {
      g.drawString(RosterPanel.truncateText(font, w / 2 - 4, rightLabel), w - 2, labelY,
          Graphics.TOP | Graphics.RIGHT);
    }

    // Panels are painted last, in stack order, so the newest one is on top; the clip is reset
    // before each panel in case a panel changed it.
    for (int i = 0; i < menuStack.size(); i++) {
      g.setClip(0, 0, w, h);
      ((Contact) menuStack.elementAt(i)).paintPanel(g);
    }
    for (int i = 0; i < topStack.size(); i++) {
      g.setClip(0, 0, w, h);
      ((Contact) topStack.elementAt(i)).paintPanel(g);
    }
    g.setClip(0, 0, w, h);
  }

  /** Asks the canvas for a repaint. */
  protected void repaint()
  {
    // Without an application object the request is skipped.
    if (controller != null) {
      controller.repaintScreen();
    }
  }

  // ---- hooks for subclasses ----

  /** Builds the screen's content, title and soft-key labels; called by prepare(). */
  public void buildMenu()
  {
  }

  /** Told the application object before the content is built. */
  public void setDisplayContext(Contact c)
  {
  }

  /** Called when the screen comes to the front, before it is painted. */
  public void onShow()
  {
  }

  /** Paints the content area (clipped to it). By default: the rows with the selection. */
  public void paintContent(Graphics g)
  {
    int count = items.size();
    if (count == 0) {
      return;
    }
    int x = getLeftInset();
    int width = getWidth() - x - getRightInset();
    int rowHeight = getRowHeight();
    int y = menuTop;
    int bottom = getHeight() - footerHeight;
    g.setFont(font);
    for (int i = scrollTop; i < count && y < bottom; i++) {
      Object item = items.elementAt(i);
      String text = item == null ? "" : item.toString();
      // The selection bar is drawn only while mode is not 0; in mode 0 every row uses the plain
      // text colour.
      if (i == selected && mode != 0) {
        FontFactory.drawPanelBackgroundSelected(g, x, y, width, rowHeight);
        g.setColor(WHITE);
      } else {
        g.setColor(TEXT);
      }
      g.drawString(RosterPanel.truncateText(font, width - 6, text), x + 3, y + 2,
          Graphics.TOP | Graphics.LEFT);
      y += rowHeight;
    }
    // scroll bar when the rows do not fit
    int shown = visibleRows();
    if (!fullScreen && count > shown) {
      int area = bottom - menuTop;
      // The thumb's length is the visible share of the area, at least 6 pixels: an area of 180
      // with 9 of 27 rows shown gives 60. Its top moves in proportion to scrollTop over the
      // largest scrollTop, here 18, so scrollTop 18 puts it 120 below menuTop.
      int barHeight = Math.max(6, area * shown / count);
      int barY = menuTop + (area - barHeight) * scrollTop / Math.max(1, count - shown);
      g.setColor(TEXT);
      g.fillRect(getWidth() - 4, barY, 3, barHeight);
    }
  }

  /** A key for the screen; return true when it was used. */
  public boolean handleKeyPress(int keyCode, int gameAction)
  {
    return false;
  }

  /** A pointer press in the content area; return true when it was used. */
  public boolean handlePointerPress(int x, int y)
  {
    return false;
  }

  /** A pointer drag; return true when it was used. */
  public boolean handlePointerDrag(int x, int y)
  {
    return false;
  }

  /** A pointer release outside the soft-key bar; return true when it was used. */
  public boolean handlePointerRelease(int x, int y)
  {
    return false;
  }

  /** The left soft key was pressed. */
  public void onLeftKey()
  {
  }

  /** The right soft key was pressed. */
  public void onRightKey()
  {
  }

  /** A row of the default list was chosen (FIRE or a tap). */
  public void onItemSelected(int index)
  {
  }
}
