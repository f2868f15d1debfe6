/*
 * Builds the contact-related options-menu entries and carries out the one chosen. entries creates
 * fresh entry objects and records each one's text id, and run maps a chosen entry back to its
 * command. Commands that need text open the system editor after noting the command in editing, so
 * onTextEntered knows what the typed text is for. Choosing a status takes two steps, a list of six
 * show values and then the status text, with the chosen show kept in chosenShow in between.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The commands of the contact list's options menu that concern the contacts and the user's own
 * presence: add a contact, remove, rename or move the selected contact to another group, choose
 * a status (a show value and a status text) or a personal message, and show the online contacts
 * only. MainScreen puts the entries in its options menu and hands the chosen one to run; a text
 * is typed in the system editor (Contact.openComposer), which hands it to onTextEntered.
 * <p>
 * The roster changes go to the server as roster sets (NRstU); the rows follow its pushes
 * (Contact.onRosterUpdated). A new contact is asked for with a subscription request
 * (Contact.requestSubscription). The status text and the personal message take the code's profile round
 * trip: they wait in the application's pending values (jid2, nickname) while the profile form
 * goes to the server (Contact.saveProfile, NPrflS), and its answer applies them and sends
 * the presence (Contact.handleProfileUpdateReply).
 */
public class ContactActions implements Recipient, ItemListener
{
  /**
   * Texts of the entries, the editors and the show values (0 available, 1 free for chat, 2 away,
   * 3 extended away, 4 do not disturb, 5 invisible). No code that reads the string table fixes
   * these ids.
   */
  static final short ADD_TEXT = 870;
  static final short REMOVE_TEXT = 871;
  static final short RENAME_TEXT = 872;
  static final short MOVE_TEXT = 873;
  static final short STATUS_TEXT = 874;
  static final short MESSAGE_TEXT = 875;
  static final short ONLINE_ONLY_TEXT = 876;
  /**
   * FIRST_SHOW_TEXT is the first of SHOW_COUNT consecutive ids, 877 to 882; a show's code is its
   * offset from this id.
   */
  static final short FIRST_SHOW_TEXT = 877;
  private static final int SHOW_COUNT = 6;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Longest text the editors take. */
  private static final int MAX_LENGTH = 128;

  /** The profile request kind whose answer applies the pending status values (NPrflS). */
  private static final int STATUS_REQUEST = 5;

  private final Contact controller;

  /** The list whose menu the entries are in; the show list opens over it. */
  private final ItemContainer list;

  /** The text id of each entry handed out, by entry. */
  private Hashtable commands = new Hashtable();

  /** The entries of the show list, in show-code order. */
  private Contact[] showEntries;

  /** The command whose text the open editor takes. */
  private short editing;

  /** The contact the command is about. */
  private RosterItem target;

  /** The show value chosen before the status text is typed. */
  private int chosenShow;

  public ContactActions(Contact controller, ItemContainer list)
  {
    this.controller = controller;
    this.list = list;
  }

  /**
   * The entries for the options menu, in order: add a contact; remove, rename and move when the
   * selected row is a contact; status, personal message and online only.
   */
  public Vector entries(Object selectedRow)
  {
    // Cleared on every call, so only entries from the latest menu map to a command; older entries
    // make run return false.
    commands.clear();
    // The target is set only for a contact row, and the commands that read it are offered only
    // then.
    target = selectedRow instanceof RosterItem ? (RosterItem) selectedRow : null;
    Vector entries = new Vector();
    add(entries, ADD_TEXT);
    if (target != null) {
      add(entries, REMOVE_TEXT);
      add(entries, RENAME_TEXT);
      add(entries, MOVE_TEXT);
    }
    add(entries, STATUS_TEXT);
    add(entries, MESSAGE_TEXT);
    add(entries, ONLINE_ONLY_TEXT);
    return entries;
  }

  private void add(Vector entries, short text)
  {
    Contact entry = new Contact(0, Contact.getString(text), false, false);
    commands.put(entry, new Short(text));
    entries.addElement(entry);
  }

  /** The text id of an entry handed out by entries, or -1. */
  public short commandOf(Contact entry)
  {
    Short text = entry == null ? null : (Short) commands.get(entry);
    // An unknown or null entry gives -1, which matches no case in run.
    return text == null ? -1 : text.shortValue();
  }

  /** Runs the command of a chosen entry; false when the entry is not one of these. */
  public boolean run(Contact entry)
  {
    short command = commandOf(entry);
    Contact account = controller.getAccount();
    switch (command) {
      case ADD_TEXT:
        // The editor starts empty and uses the e-mail address constraint for a user@server
        // address.
        edit(ADD_TEXT, "", TextField.EMAILADDR);
        return true;
      case REMOVE_TEXT:
        // Removal needs no text, so it goes to the server at once without an editor.
        Contact.getSessionController().updateRoster(target.jid, null, 4, null);
        return true;
      case RENAME_TEXT:
        edit(RENAME_TEXT, target.getName(), TextField.ANY);
        return true;
      case MOVE_TEXT:
        // Only the first group is offered for editing; a contact with no groups starts from an
        // empty text.
        edit(MOVE_TEXT, target.groups != null && target.groups.length > 0 ? target.groups[0] : "", TextField.ANY);
        return true;
      case STATUS_TEXT:
        openShowList();
        return true;
      case MESSAGE_TEXT:
        // Prefilled from the account's jid2, or empty when there is no session account.
        edit(MESSAGE_TEXT, account == null ? "" : account.jid2, TextField.ANY);
        return true;
      case ONLINE_ONLY_TEXT:
        Contact.toggleOnlineOnly();
        return true;
      default:
        return false;
    }
  }

  /** Opens the list of show values over the contact list; choosing one asks for the status text. */
  private void openShowList()
  {
    showEntries = new Contact[SHOW_COUNT];
    for (int i = 0; i < SHOW_COUNT; i++) {
      showEntries[i] = new Contact(0, Contact.getString((short) (FIRST_SHOW_TEXT + i)), false, false);
    }
    // The panel stack is emptied before the show panel is pushed, so that panel is the only one
    // over the list.
    list.getStack().removeAllElements();
    list.getStack().push(Contact.createMenuPanel(showEntries, this, list, Contact.getString(STATUS_TEXT)));
  }

  private void edit(short command, String text, int constraints)
  {
    // Recorded before the editor opens; onTextEntered switches on it.
    editing = command;
    controller.openComposer(this, null, Contact.getString(command), text == null ? "" : text, MAX_LENGTH, constraints,
        false, Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** A show value was chosen: the status text comes next. */
  public void onEntryChosen(Contact entry)
  {
    list.getStack().removeAllElements();
    // The chosen entry is matched by identity against the entries built in openShowList, and its
    // position is the show code: the third entry gives 2. An entry that matches none opens no
    // editor.
    for (int i = 0; showEntries != null && i < showEntries.length; i++) {
      if (showEntries[i] == entry) {
        chosenShow = i;
        Contact account = controller.getAccount();
        edit(STATUS_TEXT, account == null ? "" : account.statusMessage, TextField.ANY);
        return;
      }
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  /** The text of the open editor, confirmed. */
  public void onTextEntered(String text)
  {
    // A null text counts as empty and every text is trimmed, so an entry of spaces only is empty.
    text = text == null ? "" : text.trim();
    Contact account = controller.getAccount();
    switch (editing) {
      case ADD_TEXT:
        // A bare name gets the own domain, so "friend" becomes "friend@" plus Contact.getDomain();
        // a text containing '@' is used as is.
        if (text.length() > 0) {
          // A user name alone names a user of the own server.
          controller.requestSubscription(text.indexOf('@') == -1 ? text + "@" + Contact.getDomain() : text);
        }
        break;
      case RENAME_TEXT:
        // An empty name is ignored; a rename keeps the contact's groups.
        if (text.length() > 0) {
          Contact.getSessionController().updateRoster(target.jid, text, 0, target.groups);
        }
        break;
      case MOVE_TEXT:
        // A move keeps the name and replaces all groups with the one typed; an empty text sends
        // null groups.
        Contact.getSessionController().updateRoster(target.jid, target.getName(), 0,
            text.length() == 0 ? null : new String[] { text });
        break;
      case STATUS_TEXT:
        // The show code goes into the account's recordId and is saved with it before the profile
        // request goes out.
        account.recordId = chosenShow;
        Contact.saveAccount(account);
        // The status text waits in jid2, and the form carries only the status field for the
        // profile answer to apply.
        controller.jid2 = text;
        ContactInfo form = new ContactInfo();
        form.status = text;
        controller.saveProfile(form, STATUS_REQUEST);
        break;
      case MESSAGE_TEXT:
        // The personal message waits in nickname and goes out as the form's description field,
        // with the same request kind.
        controller.nickname = text;
        form = new ContactInfo();
        form.description = text;
        controller.saveProfile(form, STATUS_REQUEST);
        break;
      default:
        break;
    }
  }
}
