/*
 * Builds a popup panel of eight entries over a given screen and acts on the one chosen. This
 * object also listens to the second panel of files, so that choice returns to the same
 * onEntryChosen. Entries are told apart by identity, which is why each menu makes its own Contact
 * rows. Sending reads a file, opens the task screen through sendRosterRequest, and hands the bytes
 * with that screen to FileTransfers.send.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The files menu of the main screen's options: send a file to the selected contact (a file of
 * the application's own, FileTransfers.FILES, through saf.&lt;domain&gt;; the task screen
 * RequestTask shows the outcome), the incoming files (NIncomingFile) and voice messages
 * (NVcclps) as lists (FileLog), a voice message (the code's check: "not supported", string 708,
 * where the platform has no AMR, else the recording permission of Contact.checkAccess), the
 * stored files (StoredFiles), the own picture: send one (a PNG of FileTransfers.FILES to
 * avatar.&lt;domain&gt;) or remove it (NAvatR), and the picture of the selected contact (the own
 * when no contact is selected; AvatarScreen).
 */
final class FilesMenu implements ItemListener
{
  /** Texts of the entries; no code that reads the string table fixes these ids, except 708. */
  static final short FILES_TEXT = 890;
  private static final short SEND_FILE_TEXT = 891;
  private static final short INCOMING_TEXT = 892;
  private static final short VOICE_MESSAGE_TEXT = 893;
  private static final short VOICE_MESSAGES_TEXT = 894;
  private static final short STORED_TEXT = 895;
  private static final short MY_PICTURE_TEXT = 896;
  private static final short REMOVE_PICTURE_TEXT = 897;
  private static final short PICTURE_TEXT = 898;
  private static final short NO_AMR_TEXT = 708;

  /** Task kinds: a file to contacts, the own picture. */
  private static final int FILE_TASK = 30;
  private static final int PICTURE_TASK = 41;

  private final ItemContainer screen;
  /** The selected contact, or null. */
  private final RosterItem contact;
  private final Contact sendFile = entry(SEND_FILE_TEXT);
  private final Contact incoming = entry(INCOMING_TEXT);
  private final Contact voiceMessage = entry(VOICE_MESSAGE_TEXT);
  private final Contact voiceMessages = entry(VOICE_MESSAGES_TEXT);
  private final Contact stored = entry(STORED_TEXT);
  private final Contact myPicture = entry(MY_PICTURE_TEXT);
  private final Contact removePicture = entry(REMOVE_PICTURE_TEXT);
  private final Contact picture = entry(PICTURE_TEXT);

  /** The files offered once a send was chosen (their names), and for which task. */
  private Contact[] fileEntries;
  private String[] fileNames;
  private int task;

  private FilesMenu(ItemContainer screen, Object selected)
  {
    this.screen = screen;
    this.contact = selected instanceof RosterItem ? (RosterItem) selected : null;
  }

  /**
   * Menu rows are plain Contact objects that carry only the entry text. onEntryChosen compares
   * them by reference, not by text.
   */
  private static Contact entry(short textId)
  {
    return new Contact(0, Contact.getString(textId), false, false);
  }

  /** Opens the menu as a panel over the screen (in place of the panels open there). */
  static void open(ItemContainer screen, Object selectedRow)
  {
    FilesMenu menu = new FilesMenu(screen, selectedRow);
    screen.getStack().removeAllElements();
    screen.getStack().push(Contact.createMenuPanel(new Contact[] { menu.sendFile, menu.incoming, menu.voiceMessage,
        menu.voiceMessages, menu.stored, menu.myPicture, menu.removePicture, menu.picture }, menu, screen, null));
    screen.repaint();
  }

  /** Offers the files (the pictures only for the own picture) as a second panel. */
  private void offerFiles(int kind)
  {
    // task is kept so that the later choice of a file knows where to send it.
    task = kind;
    int count = 0;
    String[] names = new String[FileTransfers.FILES.length];
    for (int i = 0; i < FileTransfers.FILES.length; i++) {
      // For the own picture only names ending in .png pass, which with the current FILES leaves
      // splash.png, no_avatar.png and smile.png. A file task keeps all five.
      if (kind == FILE_TASK || FileTransfers.FILES[i].endsWith(".png")) {
        names[count++] = FileTransfers.FILES[i];
      }
    }
    // Both arrays are sized exactly to count, so fileEntries[i] and fileNames[i] always belong
    // together.
    fileNames = new String[count];
    fileEntries = new Contact[count];
    for (int i = 0; i < count; i++) {
      fileNames[i] = names[i];
      fileEntries[i] = new Contact(0, names[i], false, false);
    }
    screen.getStack().push(Contact.createMenuPanel(fileEntries, this, screen, null));
    screen.repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    // Every choice first closes all panels; offerFiles then pushes a new one, so only the file
    // list stays open.
    screen.getStack().removeAllElements();
    Contact controller = Contact.getApp();
    if (entry == sendFile) {
      // With no contact selected, choosing to send a file only closes the menu.
      if (contact != null) {
        offerFiles(FILE_TASK);
      }
    } else if (entry == incoming) {
      FileLog.open(6);
    } else if (entry == voiceMessage) {
      if (!controller.amrSupported) {
        controller.showMessage(Contact.getString(NO_AMR_TEXT), false, false);
      } else {
        controller.checkAccess(false);
      }
    } else if (entry == voiceMessages) {
      FileLog.open(7);
    } else if (entry == stored) {
      StoredFiles.open();
    } else if (entry == myPicture) {
      offerFiles(PICTURE_TASK);
    } else if (entry == removePicture) {
      Contact.getSessionController().removeAvatar();
    } else if (entry == picture) {
      AvatarScreen.open(contact);
    } else if (fileEntries != null) {
      for (int i = 0; i < fileEntries.length; i++) {
        if (entry == fileEntries[i]) {
          send(fileNames[i]);
        }
      }
    }
  }

  /** Sends the file: to the contact, or as the own picture; the task screen shows. */
  private void send(String name)
  {
    byte[] data = FileTransfers.readFile(name);
    // A file that cannot be read is dropped without any message, and the menu is already closed.
    if (data == null) {
      return;
    }
    Contact controller = Contact.getApp();
    RosterItem[] recipients = task == FILE_TASK ? new RosterItem[] { contact } : null;
    // The screen active after sendRosterRequest is used as the progress screen only if it is a
    // RequestTask. Otherwise null is passed and no task screen gets the outcome.
    controller.sendRosterRequest(task, null, false, recipients, -1);
    ItemContainer shown = Contact.getActiveScreen();
    RequestTask progress = shown instanceof RequestTask ? (RequestTask) shown : null;
    FileTransfers.send(task == FILE_TASK ? "saf" : "avatar", recipients, name, data, progress);
  }

  /**
   * Empty: the menu reacts only to chosen entries.
   */
  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }
}
