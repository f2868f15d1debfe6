/*
 * Lists a stored message log and lets the user delete from it. buildMenu derives the title, the
 * rows and the left key from kind and entries. The options menu is pushed onto the container's
 * stack, and the choice returns through onEntryChosen, which deletes through Contact. reload then
 * reads the log again and rebuilds the rows. Screens that are not logs (including every screen
 * from the flag constructor) get only the back key, and their entries are kept but not listed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A request screen about several entries (Contact records), of a given kind or with a flag. It
 * keeps its data; the right soft key returns to the main screen.
 * <p>
 * For a message log (kind 1 inbox NInbx, 2 sent NSnt, 3 buzzes NBzzLg; the entries as
 * Contact.loadEntries gives them, newest first) it is the list of the log: a row per entry
 * with the name and the date, unread entries marked. FIRE opens the entry
 * (Contact.showEntryScreen); the left soft key offers to delete the selected entry
 * (Contact.removeRecord) or all of them (Contact.deleteStore).
 */
public class ArrayRequest extends ItemContainer implements ItemListener
{
  /**
   * Texts of the title per log and of the options. No code that reads the string table fixes
   * these ids, except 550 and 546, the inbox and buzz lines of the unread summary.
   */
  private static final short INBOX_TEXT = 550;
  private static final short SENT_TEXT = 24;
  private static final short BUZZ_LOG_TEXT = 546;
  private static final short OPTIONS_TEXT = 15;
  private static final short DELETE_TEXT = 26;
  private static final short DELETE_ALL_TEXT = 27;

  /**
   * Colour of the unread mark.
   */
  private static final int UNREAD = 0xFF9900;

  /**
   * Stays 0 with the flag constructor, so such a screen is never a log.
   */
  private int kind = 0;
  private Contact[] entries;
  private boolean flag = false;

  /** The entries of the options menu, told apart by identity when one is chosen. */
  private Contact deleteEntry;
  private Contact deleteAllEntry;

  public ArrayRequest(int kind, Contact[] entries)
  {
    this.kind = kind;
    // A null array becomes empty, so the loops and length checks below need no null check.
    this.entries = entries == null ? new Contact[0] : entries;
  }

  public ArrayRequest(Contact[] entries, boolean flag)
  {
    this.entries = entries == null ? new Contact[0] : entries;
    this.flag = flag;
  }

  /** True for the kinds that are message logs. */
  static boolean isLog(int kind)
  {
    return kind == 1 || kind == 2 || kind == 3;
  }

  /** The entries of a log as the list shows them; an empty array when there are none. */
  static Contact[] entriesOf(int kind)
  {
    Vector stored = Contact.loadEntries(kind, false);
    // A null from loadEntries gives an empty array, never null.
    Contact[] result = new Contact[stored == null ? 0 : stored.size()];
    if (stored != null) {
      stored.copyInto(result);
    }
    return result;
  }

  /** The shown entries. */
  public Contact[] getEntries()
  {
    return entries;
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString((short) 14));
    if (!isLog(kind)) {
      return;
    }
    // Kind 1 takes the inbox title, 2 the sent title, and any other log kind (3) the buzz title.
    setTitle(Contact.getString(kind == 1 ? INBOX_TEXT : kind == 2 ? SENT_TEXT : BUZZ_LOG_TEXT));
    // The rows are cleared first, since buildMenu runs again after every reload.
    items.removeAllElements();
    for (int i = 0; i < entries.length; i++) {
      Contact entry = entries[i];
      // Each row joins the entry's displayName, nickname and version fields with spaces; rows and
      // entries share the same index.
      items.addElement(entry.displayName + "  " + entry.nickname + " " + entry.version);
    }
    // An empty log gets no options key; onLeftKey checks the same condition.
    setLeftLabel(entries.length > 0 ? Contact.getString(OPTIONS_TEXT) : null);
  }

  /** Reads the log again, e.g. after a delete. */
  private void reload()
  {
    entries = entriesOf(kind);
    buildMenu();
    setDirty(true);
    repaint();
  }

  public void onItemSelected(int index)
  {
    // The index is checked, because rows stand for entries only on a log.
    if (isLog(kind) && index >= 0 && index < entries.length) {
      controller.showEntryScreen(kind, entries[index], false);
    }
  }

  /** Opens the options of a log: delete the selected entry, delete all. */
  public void onLeftKey()
  {
    if (!isLog(kind) || entries.length == 0) {
      return;
    }
    // New menu entries are made each time. onEntryChosen tells them apart by identity, so the
    // chosen one must be the object held in these fields.
    deleteEntry = new Contact(0, Contact.getString(DELETE_TEXT), false, false);
    deleteAllEntry = new Contact(0, Contact.getString(DELETE_ALL_TEXT), false, false);
    // Clears any open panel, so the menu is the only one on the stack.
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(new Contact[] { deleteEntry, deleteAllEntry }, this, this, null));
    repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    // The menu closes whatever was chosen, even an unknown entry.
    getStack().removeAllElements();
    // Deletes by the entry's actionCode; selected must still point inside entries.
    if (entry == deleteEntry && selected >= 0 && selected < entries.length) {
      Contact.removeRecord(kind, entries[selected].actionCode);
      reload();
    } else if (entry == deleteAllEntry) {
      Contact.deleteStore(kind);
      reload();
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }

  /** The rows, and a mark beside each unread entry. */
  public void paintContent(Graphics g)
  {
    super.paintContent(g);
    int rowHeight = getRowHeight();
    // The mark is a square one third of the font height, right-aligned with 4 pixels to spare; a
    // 15-pixel font gives a 5-pixel square.
    int size = font.getHeight() / 3;
    int x = getWidth() - getRightInset() - size - 4;
    int y = menuTop;
    g.setColor(UNREAD);
    // Starts at the first visible row and stops at the bottom of the screen.
    for (int i = scrollTop; i < entries.length && y < getHeight(); i++) {
      // The sent log never shows marks; in the other logs, an entry whose autoLogin is false is
      // marked as unread.
      if (kind != 2 && !entries[i].autoLogin) {
        g.fillRect(x, y + (rowHeight - size) / 2, size, size);
      }
      y += rowHeight;
    }
  }
}
