/*
 * A screen for one incoming file offer that ties the user's choice back to FileTransfers by stream
 * id. show replaces any offer screen still on display. The left key accepts and the right key
 * refuses, and both keys then return to the main screen.
 */
package unnamed;

/**
 * A file offered through saf.&lt;domain&gt; (FileTransfers): the rows show its name, its size
 * and the sender; the left soft key accepts it, the right soft key refuses it (not-allowed).
 * Either way the main screen shows again.
 */
public class FileOffer extends ItemContainer
{
  /** Texts of the title and the soft keys; no code that reads the string table fixes the ids. */
  private static final short OFFER_TEXT = 899;
  private static final short ACCEPT_TEXT = 10;
  private static final short REFUSE_TEXT = 14;

  private final String sid;
  private final String name;
  private final int size;
  private final String sender;

  private FileOffer(String sid, String name, int size, String sender)
  {
    this.sid = sid;
    this.name = name;
    this.size = size;
    this.sender = sender;
  }

  /**
   * Shows the offer in place of the current screen; an offer shown there and not yet answered is
   * refused, so its sender is not kept waiting.
   */
  static void show(String sid, String name, int size, String sender)
  {
    // Only one offer is on screen at a time. Refusing the replaced one also removes it from the
    // incoming table of FileTransfers and answers its offer stanza.
    ItemContainer shown = Contact.getActiveScreen();
    if (shown instanceof FileOffer) {
      FileTransfers.refuse(((FileOffer) shown).sid);
    }
    FileOffer offer = new FileOffer(sid, name, size, sender);
    Contact controller = Contact.getApp();
    offer.prepare();
    controller.setCurrentScreen(offer);
    controller.setActiveContainer(offer);
  }

  public void buildMenu()
  {
    setTitle(Contact.getString(OFFER_TEXT));
    items.removeAllElements();
    // String.valueOf turns a null name into the text "null" instead of failing. The size row shows
    // the number parsed from the offer, which is 0 when it could not be parsed.
    items.addElement(String.valueOf(name));
    items.addElement(String.valueOf(size));
    if (sender != null) {
      items.addElement(sender);
    }
    setLeftLabel(Contact.getString(ACCEPT_TEXT));
    setRightLabel(Contact.getString(REFUSE_TEXT));
  }

  /** The stream id of the offered file. */
  public String getSid()
  {
    return sid;
  }

  public void onLeftKey()
  {
    FileTransfers.accept(sid);
    controller.showMainScreen();
  }

  public void onRightKey()
  {
    FileTransfers.refuse(sid);
    controller.showMainScreen();
  }
}
