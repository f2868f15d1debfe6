/*
 * Lists stored files and drives requests on them. open registers the screen with FileTransfers and
 * calls reload, which shows a wait row and requests the list; replies come back to onReply keyed
 * by the request id. The left soft key builds a four-entry options panel for the selected file,
 * and onEntryChosen tells entries apart by identity, including a second panel of roster contacts
 * for forwarding. While loading, the wait row shifts every file down one row, which onLeftKey's
 * index arithmetic relies on.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * The files kept for the user at saf.&lt;domain&gt;: the list comes with NFTStrFL
 * (ChatSessionController.requestFileList, all types; Contact.parseFileList reads the reply), one row
 * per file with its name, size and sender. The left soft key opens the options on the selected
 * file: get it (NFTGIBBF, the file then comes by in-band bytestream, see FileTransfers), its
 * details (NFTGFL, shown as a message), delete it (NFTDelF; the list is read again) and forward
 * it to a contact chosen from the roster (NFTFwd). An error reply shows its text. The right soft
 * key goes back to the main screen.
 */
public class StoredFiles extends ItemContainer implements ItemListener
{
  /**
   * Texts of the title and the options; no code that reads the string table fixes the ids, except
   * 364, the code's "please wait" of this list, and 296, its general error.
   */
  private static final short STORED_TEXT = 895;
  private static final short WAIT_TEXT = 364;
  private static final short OPTIONS_TEXT = 15;
  private static final short GET_TEXT = 900;
  private static final short DETAILS_TEXT = 901;
  private static final short DELETE_TEXT = 26;
  private static final short FORWARD_TEXT = 902;
  private static final short ERROR_TEXT = 296;

  /** The files of the last list (Contact: jid the name, timestamp2 the size, jid2 the sender). */
  private Contact[] files = new Contact[0];
  /**
   * True from construction, so the first build shows the wait row.
   */
  private boolean loading = true;

  private Contact getEntry;
  private Contact detailsEntry;
  private Contact deleteEntry;
  private Contact forwardEntry;
  /** The contacts offered to forward to, and their entries. */
  private RosterItem[] contacts;
  private Contact[] contactEntries;
  /** The file the open menu is about. */
  private String chosen;

  /** Opens the list and asks saf for it. */
  static void open()
  {
    StoredFiles screen = new StoredFiles();
    // Registered so FileTransfers can pass replies to this screen; onRightKey clears it.
    FileTransfers.storedFiles = screen;
    Contact controller = Contact.getApp();
    screen.prepare();
    controller.setCurrentScreen(screen);
    controller.setActiveContainer(screen);
    screen.reload();
  }

  /** Asks for the list again. */
  void reload()
  {
    // The wait row is drawn before the request goes out.
    loading = true;
    rebuild();
    Contact.getSessionController().requestFileList("all");
  }

  /** The files listed. */
  public Contact[] getFiles()
  {
    return files;
  }

  /** True while the list is asked for. */
  public boolean isLoading()
  {
    return loading;
  }

  public void buildMenu()
  {
    setTitle(Contact.getString(STORED_TEXT));
    items.removeAllElements();
    // While loading the wait row is row 0, ahead of the files.
    if (loading) {
      items.addElement(Contact.getString(WAIT_TEXT));
    }
    for (int i = 0; i < files.length; i++) {
      Contact file = files[i];
      items.addElement(file.jid + "  " + file.timestamp2 + (file.jid2 != null ? "  " + file.jid2 : ""));
    }
    // With no files there is no options label.
    setLeftLabel(files.length > 0 ? Contact.getString(OPTIONS_TEXT) : null);
    setRightLabel(Contact.getString((short) 14));
  }

  private void rebuild()
  {
    buildMenu();
    setDirty(true);
    repaint();
  }

  /** A reply to one of the requests (FileTransfers.take). */
  void onReply(IqStanza iq, String id, int type)
  {
    // Type 4 is an error reply; only a failed list request clears loading, so its wait row goes
    // away; every error shows a message.
    if (type == 4) {
      String text = Contact.getErrorText(iq);
      if (id.equals("NFTStrFL")) {
        loading = false;
        rebuild();
      }
      controller.showMessage(text != null ? text : Contact.getString(ERROR_TEXT), false, false);
      return;
    }
    if (id.equals("NFTStrFL")) {
      Vector list = Contact.parseFileList(iq);
      // A missing list gives an empty array.
      files = new Contact[list == null ? 0 : list.size()];
      if (list != null) {
        list.copyInto(files);
      }
      loading = false;
      rebuild();
    } else if (id.equals("NFTDelF")) {
      // A successful delete asks for the list again.
      reload();
    } else if (id.equals("NFTGFL")) {
      XmlElement get = iq.getChild("get");
      XmlElement file = get != null ? get.getChild("file") : null;
      if (file != null) {
        XmlElement desc = file.getChild("desc");
        XmlElement sender = file.getChild("sender");
        // Details show as name, size, then sender and description when present.
        controller.showMessage(file.getAttribute("name") + "  " + file.getAttribute("size")
            + (sender != null ? "  " + sender.getText() : "") + (desc != null ? "  " + desc.getText() : ""), false, false);
      }
    }
  }

  /** A file asked for with get came whole. */
  void onFileReceived(String name)
  {
    // Only redraws the rows.
    rebuild();
  }

  /** Opens the options on the selected file. */
  public void onLeftKey()
  {
    if (selected < 0 || selected >= items.size() || files.length == 0) {
      return;
    }
    // Example: loading with three files and row 2 selected gives file 1; row 0, the wait row,
    // gives -1 and nothing opens.
    int index = selected - (loading ? 1 : 0);
    if (index < 0 || index >= files.length) {
      return;
    }
    chosen = files[index].jid;
    getEntry = new Contact(0, Contact.getString(GET_TEXT), false, false);
    detailsEntry = new Contact(0, Contact.getString(DETAILS_TEXT), false, false);
    deleteEntry = new Contact(0, Contact.getString(DELETE_TEXT), false, false);
    forwardEntry = new Contact(0, Contact.getString(FORWARD_TEXT), false, false);
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(new Contact[] { getEntry, detailsEntry, deleteEntry, forwardEntry }, this, this, null));
    repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    getStack().removeAllElements();
    ChatSessionController session = Contact.getSessionController();
    if (entry == getEntry) {
      // Getting a file goes through FileTransfers rather than the session controller.
      FileTransfers.requestStored(chosen);
    } else if (entry == detailsEntry) {
      session.requestFileDetails(chosen);
    } else if (entry == deleteEntry) {
      session.deleteStoredFile(chosen);
    } else if (entry == forwardEntry) {
      RosterItem[] all = controller.getRosterItems();
      // A null roster counts as empty; then no contact panel is pushed.
      contacts = all == null ? new RosterItem[0] : all;
      contactEntries = new Contact[contacts.length];
      for (int i = 0; i < contacts.length; i++) {
        contactEntries[i] = new Contact(0, contacts[i].getDisplayName(), false, false);
      }
      if (contacts.length > 0) {
        getStack().push(Contact.createMenuPanel(contactEntries, this, this, null));
      }
    } else if (contactEntries != null) {
      for (int i = 0; i < contactEntries.length; i++) {
        if (entry == contactEntries[i]) {
          session.forwardFile(new RosterItem[] { contacts[i] }, chosen);
        }
      }
      contactEntries = null;
    }
    repaint();
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onRightKey()
  {
    // Unregistered before leaving, so later replies no longer reach this screen.
    FileTransfers.storedFiles = null;
    controller.showMainScreen();
  }
}
