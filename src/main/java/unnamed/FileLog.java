/*
 * A screen that lists stored entries of one kind, fixed when it is built. open creates it,
 * prepares it and makes it both the current screen and the active container. Each buildMenu call
 * reloads the entries from Contact.loadEntries and turns each stored Contact into one text row.
 */
package unnamed;

import java.util.Vector;

/**
 * The files (NIncomingFile, kind 6) or voice messages (NVcclps, kind 7) announced to the user, as
 * the code stores them (Contact.storeIncomingFile, Contact.storeVoiceMessage), newest
 * first: a row per entry with the sender, the file name, the date and time and, for a voice
 * message, its length in seconds. The right soft key goes back to the main screen.
 */
public class FileLog extends ItemContainer
{
  /** Texts of the titles; no code that reads the string table fixes the ids. */
  private static final short FILES_TEXT = 892;
  private static final short VOICE_TEXT = 894;

  private final int kind;
  private Contact[] entries;

  private FileLog(int kind)
  {
    this.kind = kind;
  }

  /** Shows the list of the kind (6 files, 7 voice messages). */
  static void open(int kind)
  {
    FileLog log = new FileLog(kind);
    Contact controller = Contact.getApp();
    log.prepare();
    controller.setCurrentScreen(log);
    controller.setActiveContainer(log);
  }

  /** The listed entries. */
  public Contact[] getEntries()
  {
    return entries;
  }

  public void buildMenu()
  {
    Vector stored = Contact.loadEntries(kind, false);
    // A null result from loadEntries gives an empty array rather than a failure, so getEntries
    // returns no null once buildMenu has run.
    entries = new Contact[stored == null ? 0 : stored.size()];
    if (stored != null) {
      stored.copyInto(entries);
    }
    setTitle(Contact.getString(kind == 7 ? VOICE_TEXT : FILES_TEXT));
    items.removeAllElements();
    for (int i = 0; i < entries.length; i++) {
      Contact entry = entries[i];
      // Each row joins four stored fields with spaces. For kind 7 the timestamp field follows with
      // a double quote after it, so a voice entry with timestamp 12 ends in 12".
      items.addElement(entry.displayName + "  " + entry.resource + "  " + entry.nickname + " " + entry.version
          + (kind == 7 ? "  " + entry.timestamp + "\"" : ""));
    }
    setRightLabel(Contact.getString((short) 14));
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
