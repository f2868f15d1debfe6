/*
 * Builds one row per collected notice and acts on the chosen one by its list number, which each
 * entry carries in retryCount. buildMenu records SubscriptionRequests.changes() in built.
 * paintContent compares against it on every draw and rebuilds when a request was answered
 * elsewhere. Rows and entries are rebuilt together, so an index from onItemSelected points at the
 * matching entry.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * The notices, as the code collects them (Contact.collectAllItems): the entries of the inbox
 * (list 1), the buzz log (3), the missed calls (4), the received files (6) and voice clips (7)
 * and the subscription requests waiting (5), newest first, each row with the kind (the texts of
 * the unread summary) and who it is from. FIRE opens an entry: a message or a buzz shows it, a
 * missed call calls back (CallRequests), a request shows its form (accept or deny); files and
 * voice clips are only listed. The rows are built again when a request was answered meanwhile.
 * The right soft key returns to the main screen.
 */
public class NoticesScreen extends ItemContainer
{
  /** The text of a subscription request. No code that reads the string table fixes this id. */
  static final short REQUEST_TEXT = 984;

  /** The entries of the rows. */
  private Vector entries = new Vector();

  /** SubscriptionRequests.changes() when the rows were built. */
  private int built = -1;

  public void buildMenu()
  {
    items.removeAllElements();
    // requests kept on the phone whose form was closed unanswered wait again
    SubscriptionRequests.restore();
    // The counter is read after restore, so a change made by restore itself does not set off
    // another rebuild on the next paint.
    built = SubscriptionRequests.changes();
    Vector all = controller.collectAllItems();
    entries = all == null ? new Vector() : all;
    for (int i = 0; i < entries.size(); i++) {
      Contact entry = (Contact) entries.elementAt(i);
      // A row names the sender by display name, falling back to statusMessage. The missed-call and
      // request cases also use statusMessage as the JID.
      String who = entry.displayName != null && entry.displayName.length() > 0 ? entry.displayName : entry.statusMessage;
      items.addElement(Contact.getString(kindText(entry.retryCount)) + ": " + who);
    }
    // The selection is kept while still in range; otherwise it moves to the first row, or to -1
    // when there are no notices.
    if (selected < 0 || selected >= items.size()) {
      selected = items.size() > 0 ? 0 : -1;
    }
    setTitle(Contact.getString(SettingsMenu.NOTICES_TEXT));
    setRightLabel(Contact.getString((short) 14));
    setDirty(true);
  }

  /** The text of a list's kind, as the unread summary names them. */
  static short kindText(int list)
  {
    switch (list) {
      case 1:
        return 550;
      case 3:
        return 546;
      case 4:
        return 549;
      case 6:
        return 547;
      case 7:
        return 551;
      default:
        // Every list without its own text, list 5 included, is labelled as a request.
        return REQUEST_TEXT;
    }
  }

  /** The entries of the rows, in order. */
  public Vector getEntries()
  {
    return entries;
  }

  public void onItemSelected(int index)
  {
    // Out-of-range indexes, such as -1 on an empty list, do nothing.
    if (index < 0 || index >= entries.size()) {
      return;
    }
    Contact entry = (Contact) entries.elementAt(index);
    switch (entry.retryCount) {
      case 1:
      case 3:
        controller.showEntryScreen(entry.retryCount, entry, false);
        break;
      case 4:
        // A missed call is called back only when its JID is still found in the roster.
        RosterItem caller = controller.findRosterItem(entry.statusMessage);
        if (caller != null) {
          CallRequests.call(caller);
        }
        break;
      case SubscriptionRequests.LIST:
        Vector waiting = Contact.getSubscriptionRequests();
        for (int i = 0; waiting != null && i < waiting.size(); i++) {
          RosterItem request = (RosterItem) waiting.elementAt(i);
          if (request.jid.equalsIgnoreCase(entry.statusMessage)) {
            // the form answers the first request waiting (Contact.onRequestFormClosed)
            synchronized (waiting) {
              waiting.removeElement(request);
              waiting.insertElementAt(request, 0);
            }
            controller.container = this;
            controller.showRosterItemFlagScreen(1, request, false);
            return;
          }
        }
        // When no waiting request matches the entry's JID, choosing the row does nothing.
        break;
      default:
        break;
    }
  }

  /** The rows, built again first when a request was answered meanwhile (e.g. on its form). */
  public void paintContent(javax.microedition.lcdui.Graphics g)
  {
    if (built != SubscriptionRequests.changes()) {
      buildMenu();
    }
    super.paintContent(g);
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
