/*
 * Shows one stored log entry and the actions on it, with kind and entry fixed at construction.
 * buildMenu loads the stored text, marks the entry read once and lays out the rows; onLeftKey
 * pushes a two-entry options panel whose choice comes back through onEntryChosen, and the write
 * choice returns once more through onTextEntered. When the entry is null or the kind is not a log,
 * only the back label is set and the left key does nothing.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A request screen about one entry (a Contact record) of the given kind, with a flag. It keeps
 * its data; the right soft key returns to the main screen.
 * <p>
 * For an entry of a message log (kind 1 inbox, 2 sent, 3 buzzes) it shows the entry: the date,
 * then the stored text (Contact.readRecordValue), and marks it read (Contact.setActive). The
 * left soft key offers to write a message to the entry's address (sent as a normal message,
 * ChatSessionController.sendNormalMessage, and kept in the sent log) or to delete the entry; the right
 * soft key goes back to the log's list.
 */
public class SessionRequest extends ItemContainer implements ItemListener, Recipient
{
  /** Texts of the options; no code that reads the string table fixes these ids. */
  private static final short OPTIONS_TEXT = 15;
  private static final short WRITE_TEXT = 20;
  private static final short DELETE_TEXT = 26;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Most characters of a message typed in the editor. */
  private static final int MAX_MESSAGE = 1000;

  private final int kind;
  private final Contact entry;
  private final boolean flag;

  /** The stored text of the entry, or null. */
  private String text;

  /** The entries of the options menu, told apart by identity when one is chosen. */
  private Contact writeEntry;
  private Contact deleteEntry;

  public SessionRequest(int kind, Contact entry, boolean flag)
  {
    this.kind = kind;
    this.entry = entry;
    this.flag = flag;
  }

  /**
   * Guards every action that reads the entry, so a null entry is never dereferenced there.
   */
  private boolean isLogEntry()
  {
    return entry != null && ArrayRequest.isLog(kind);
  }

  /** The stored text shown, or null. */
  public String getText()
  {
    return text;
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString(CANCEL_TEXT));
    if (!isLogEntry()) {
      return;
    }
    setTitle(entry.displayName);
    // The stored text is read again on every build, so it follows the record.
    text = Contact.readRecordValue(kind, entry.actionCode);
    // autoLogin serves as the read mark: the record is marked active only the first time the entry
    // is shown.
    if (!entry.autoLogin) {
      Contact.setActive(kind, entry.actionCode, true);
      entry.autoLogin = true;
    }
    items.removeAllElements();
    // The first row joins the entry's nickname and version fields; the wrapped text follows.
    items.addElement(entry.nickname + " " + entry.version);
    // Usable width inside the screen's insets, less 8 pixels, for both the first and the other
    // lines.
    int width = getWidth() - getLeftInset() - getRightInset() - 8;
    String[] lines = RosterPanel.wrapLines(text == null ? "" : text, font, width, width, true);
    for (int i = 0; i < lines.length; i++) {
      items.addElement(lines[i]);
    }
    setLeftLabel(Contact.getString(OPTIONS_TEXT));
  }

  /** Opens the options: write to the entry's address, delete the entry. */
  public void onLeftKey()
  {
    if (!isLogEntry()) {
      return;
    }
    // Fresh entries every time; onEntryChosen compares them by identity, so entries from an
    // earlier options panel never match.
    writeEntry = new Contact(0, Contact.getString(WRITE_TEXT), false, false);
    deleteEntry = new Contact(0, Contact.getString(DELETE_TEXT), false, false);
    // Any open panels are dropped so only the options show.
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(new Contact[] { writeEntry, deleteEntry }, this, this, null));
    repaint();
  }

  public void onEntryChosen(Contact chosen)
  {
    // The panel closes whatever was chosen.
    getStack().removeAllElements();
    if (chosen == writeEntry) {
      controller.openComposer(this, null, entry.displayName, "", MAX_MESSAGE, TextField.ANY, false,
          Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
    } else if (chosen == deleteEntry) {
      // Once the record is removed the screen goes back to the log's list.
      Contact.removeRecord(kind, entry.actionCode);
      backToList();
    }
  }

  /** The editor's text goes to the entry's address as a normal message and into the sent log. */
  public void onTextEntered(String message)
  {
    // Empty or cancelled input sends nothing and logs nothing.
    if (message == null || message.length() == 0) {
      return;
    }
    // The entry's statusMessage field holds the address the reply goes to.
    controller.getSessionControllerInstance().sendNormalMessage(entry.statusMessage, message);
    // Kind 2 is the sent log; the new record keeps the address and the display name.
    Contact.addEntry(2, new Contact(0, entry.statusMessage, entry.displayName, null, true), message);
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onRightKey()
  {
    if (isLogEntry()) {
      backToList();
    } else {
      controller.showMainScreen();
    }
  }

  private void backToList()
  {
    controller.showContactList(kind, ArrayRequest.entriesOf(kind));
  }
}
