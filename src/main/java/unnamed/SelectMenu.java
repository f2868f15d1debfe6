/*
 * Keeps an array of entry texts, a parallel array of chosen flags and a focused row, and draws
 * them as radio or check rows below an optional wrapped title. Keys and taps both end in choose,
 * which applies the tick limit and the EXCLUSIVE rule through setSelected and then asks the host
 * to repaint. handlePointer and paint use the same geometry (itemsTop for the first row's y,
 * rowHeight for the step), so a tap always lands on the row drawn there. setItems clears every
 * choice and the focus, so it must come before any setSelected.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A choice list drawn in a screen's content area: an optional wrapped title, then one row per
 * entry with a radio mark (mode EXCLUSIVE: exactly one entry chosen) or a check box (any other
 * mode: each entry toggles on its own). UP/DOWN move the focus, FIRE or a tap chooses.
 */
public class SelectMenu
{
  /** Mode in which choosing an entry clears the others. */
  public static final int EXCLUSIVE = 2;

  private static final int TEXT = 0x333333;
  private static final int WHITE = 0xFFFFFF;

  private final int width;
  private final int top;
  private final int margin;
  private final int mode;
  private final ItemContainer host;
  private Font font;

  /**
   * Null means no title; itemsTop and paint then start the rows at top.
   */
  private String[] titleLines = null;
  private Font titleFont;

  /**
   * items and chosen always have the same length, because setItems replaces both together; focus
   * indexes them and is 0 even when the list is empty.
   */
  private String[] items = new String[0];
  private boolean[] chosen = new boolean[0];
  private int focus = 0;

  /** Most check boxes ticked at once; a tick past it is refused. */
  private int most = Integer.MAX_VALUE;

  /**
   * @param width  width available, usually the canvas width
   * @param top    y of the first line
   * @param margin free space on the left and right
   * @param host   the screen that shows the menu
   * @param mode   EXCLUSIVE or another value for independent check boxes
   * @param font   font of the entries
   */
  public SelectMenu(int width, int top, int margin, ItemContainer host, int mode, Font font)
  {
    this.width = width;
    this.top = top;
    this.margin = margin;
    this.host = host;
    this.mode = mode;
    this.font = font;
    this.titleFont = font;
  }

  /** A text above the entries, wrapped to the menu width. */
  public void setTitle(String title, Font font)
  {
    titleFont = font;
    // The usable width, the menu width less both margins, is passed for the first and the other
    // lines alike; a null title removes the title rows.
    titleLines = title == null ? null
        : RosterPanel.wrapLines(title, font, width - 2 * margin, width - 2 * margin, true);
  }

  public void setItems(String[] items)
  {
    // A null array becomes an empty one, so the length checks elsewhere never meet null.
    this.items = items == null ? new String[0] : items;
    chosen = new boolean[this.items.length];
    focus = 0;
  }

  /** Chooses (or clears) an entry; in EXCLUSIVE mode choosing one clears the others. */
  public void setSelected(int index, boolean selected)
  {
    // An index outside the entries is ignored without effect, e.g. index 3 with three entries.
    if (index < 0 || index >= items.length) {
      return;
    }
    if (selected && mode == EXCLUSIVE) {
      for (int i = 0; i < chosen.length; i++) {
        chosen[i] = false;
      }
    }
    chosen[index] = selected;
    // The focus follows the last change, so paint highlights the entry just set.
    focus = index;
  }

  public void setMost(int most)
  {
    this.most = most;
  }

  /** True when the entry at index is chosen (ticked). */
  public boolean isSelected(int index)
  {
    // Any index outside the array reads as not chosen rather than throwing.
    return index >= 0 && index < chosen.length && chosen[index];
  }

  /** The first chosen entry, or -1. */
  public int getSelectedIndex()
  {
    for (int i = 0; i < chosen.length; i++) {
      if (chosen[i]) {
        return i;
      }
    }
    return -1;
  }

  /** Moves the focus or chooses; returns true when the game action was used. */
  public boolean handleKey(int gameAction)
  {
    // With no entries no key is consumed, so the screen can handle it itself.
    if (items.length == 0) {
      return false;
    }
    switch (gameAction) {
    case Canvas.UP:
      // UP and DOWN wrap around: UP on row 0 of four goes to row 3, DOWN on row 3 goes to row 0.
      focus = focus == 0 ? items.length - 1 : focus - 1;
      return true;
    case Canvas.DOWN:
      focus = focus == items.length - 1 ? 0 : focus + 1;
      return true;
    case Canvas.FIRE:
      choose(focus);
      return true;
    default:
      return false;
    }
  }

  /** Chooses the entry under the point; returns true when there is one. */
  public boolean handlePointer(int x, int y)
  {
    // Taps in the side margins are not taken.
    if (x < margin || x >= width - margin) {
      return false;
    }
    int first = itemsTop();
    int rowHeight = rowHeight();
    if (y < first) {
      return false;
    }
    // Example: top 10, no title, font height 14 gives rows of 20; a tap at y 55 gives (55 - 10) /
    // 20 = 2, the third row. Below the last row nothing is chosen.
    int row = (y - first) / rowHeight;
    if (row >= items.length) {
      return false;
    }
    focus = row;
    choose(row);
    return true;
  }

  private void choose(int index)
  {
    // The ticks are counted on every choice, so the limit holds even after setSelected or setItems
    // changed them.
    int ticked = 0;
    for (int i = 0; i < chosen.length; i++) {
      ticked += chosen[i] ? 1 : 0;
    }
    // The limit only refuses a new tick in check-box mode; clearing a tick is always allowed. With
    // setMost(2) and two ticked, a third is refused and nothing is repainted.
    if (mode != EXCLUSIVE && !chosen[index] && ticked >= most) {
      return;
    }
    // In EXCLUSIVE mode a choice always sets the entry, so FIRE on the chosen radio keeps it
    // chosen; otherwise the entry toggles.
    setSelected(index, mode == EXCLUSIVE ? true : !chosen[index]);
    if (host != null) {
      host.repaint();
    }
  }

  private int rowHeight()
  {
    // Six pixels of padding per row; paint draws the text 3 pixels down, centring it.
    return font.getHeight() + 6;
  }

  private int itemsTop()
  {
    int y = top;
    if (titleLines != null) {
      // The extra 4 matches the gap paint leaves after the title lines.
      y += titleLines.length * titleFont.getHeight() + 4;
    }
    return y;
  }

  public void paint(Graphics g)
  {
    int y = top;
    if (titleLines != null) {
      g.setFont(titleFont);
      g.setColor(TEXT);
      for (int i = 0; i < titleLines.length; i++) {
        g.drawString(titleLines[i], margin, y, Graphics.TOP | Graphics.LEFT);
        y += titleFont.getHeight();
      }
      y += 4;
    }
    int rowHeight = rowHeight();
    int rowWidth = width - 2 * margin;
    // The mark is 4 pixels smaller than the font: height 14 gives a 10-pixel mark, and with rows
    // of 20 markY is y + 5.
    int mark = font.getHeight() - 4;
    g.setFont(font);
    for (int i = 0; i < items.length; i++) {
      int color = TEXT;
      if (i == focus) {
        FontFactory.drawPanelBackgroundSelected(g, margin, y, rowWidth, rowHeight);
        color = WHITE;
      }
      g.setColor(color);
      int markY = y + (rowHeight - mark) / 2;
      if (mode == EXCLUSIVE) {
        g.drawArc(margin + 3, markY, mark, mark, 0, 360);
        if (chosen[i]) {
          // The filled dot sits 3 pixels inside the circle on each side.
          g.fillArc(margin + 6, markY + 3, mark - 6, mark - 6, 0, 360);
        }
      } else {
        g.drawRect(margin + 3, markY, mark, mark);
        if (chosen[i]) {
          g.fillRect(margin + 6, markY + 3, mark - 5, mark - 5);
        }
      }
      // Text starts 9 pixels past the mark's width from the margin: 3 before the mark, 6 after it.
      int textX = margin + mark + 9;
      // The entry is cut to the width left of the row after the mark, less 2 pixels.
      g.drawString(RosterPanel.truncateText(font, rowWidth - (textX - margin) - 2, items[i]), textX,
          y + 3, Graphics.TOP | Graphics.LEFT);
      y += rowHeight;
    }
  }
}
