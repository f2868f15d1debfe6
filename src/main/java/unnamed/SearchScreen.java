/*
 * Runs a contact search as a short exchange with the session controller. open makes a screen,
 * remembered in the static current, and opens the editor. onTextEntered starts a first-page
 * request, and request shows the screen with a wait dialog and points the controller's event
 * listener at this screen. handleIq takes the search reply, gives the listener back to the
 * application, then either stores and shows the users with their page position or reports an error
 * or no results. The page menu sends further requests for the same text, using the first or last
 * user's address as the marker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * Contact search: the text typed in the system editor goes to the search service (NSCtcts, a
 * page of at most 20 users, ChatSessionController.searchContacts) and the users found are
 * listed, one row each (name, or else user name, and address). FIRE on a row adds the user (Contact.requestSubscription:
 * a subscription request, unless already a contact). The left soft key opens the page menu:
 * Add, the next and the previous page (the markers are the addresses of the page's last and
 * first user), a new search. The right soft key goes back to the main screen. No user found:
 * the main screen shows again with a message.
 */
final class SearchScreen extends ItemContainer implements Recipient, ListItemHost, ItemListener, ConnectionListener2
{
  /** Texts; no code that reads the string table fixes these ids. */
  static final short TITLE_TEXT = 935;
  static final short NO_RESULTS_TEXT = 961;
  static final short NEXT_TEXT = 962;
  static final short PREVIOUS_TEXT = 963;
  static final short NEW_SEARCH_TEXT = 964;
  static final short ADD_TEXT = ContactActions.ADD_TEXT;
  private static final short MENU_TEXT = 15;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;
  /** A request failed and the server gave no text. */
  private static final short ERROR_TEXT = 296;
  private static final int MAX_LENGTH = 64;

  /** Paging directions of ChatSessionController.searchContacts. */
  private static final int FIRST_PAGE = 0;
  private static final int AFTER = 1;
  private static final int BEFORE = 2;

  /** Page positions of Contact.parseSetPosition. */
  private static final int FIRST_OF_MORE = 0;
  private static final int LAST = 3;
  private static final int SINGLE = 5;

  /** The text searched for. */
  private String text = "";

  /**
   * The users of the page shown (Contact(username, name, jid): jid2 the user name, displayName
   * the name, statusMessage the address).
   */
  private Vector found = new Vector();

  /** Where the page is among all (see Contact.parseSetPosition). */
  private int pagePosition = SINGLE;

  /**
   * Entries of the page menu built last. onEntryChosen compares the chosen entry with them by
   * identity, and each is null when its entry was not offered.
   */
  private Contact addEntry;
  private Contact nextEntry;
  private Contact previousEntry;
  private Contact newSearchEntry;

  /** The search screen open last. */
  private static SearchScreen current;

  /** Asks for the text to search for. */
  static void open()
  {
    current = new SearchScreen();
    current.askText();
  }

  static SearchScreen current()
  {
    return current;
  }

  private void askText()
  {
    Contact controller = Contact.getApp();
    // The editor starts with the text of the last search, so a new search can edit it.
    controller.openComposer(this, null, Contact.getString(TITLE_TEXT), text, MAX_LENGTH, TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  public void onTextEntered(String typed)
  {
    text = typed == null ? "" : typed.trim();
    // Emptying found marks a new search. If nothing is found, handleIq then returns to the main
    // screen, while an empty later page keeps the current page shown.
    found = new Vector();
    request(FIRST_PAGE, null);
  }

  /** Sends the search for a page and shows the screen, with the progress notice over it. */
  private void request(int direction, String marker)
  {
    Contact controller = Contact.getApp();
    prepare();
    controller.setCurrentScreen(this);
    controller.setActiveContainer(this);
    controller.openDialog(1, null, null, Contact.getString(ProfileMenu.WAIT_TEXT), this, null);
    // Until the reply arrives every event comes here; handleIq and handlePresence pass the rest on
    // to the application.
    Contact.getSessionController().setEventListener(this);
    Contact.getSessionController().searchContacts(text, direction, marker);
  }

  public void buildMenu()
  {
    setTitle(Contact.getString(TITLE_TEXT));
    items.removeAllElements();
    for (int i = 0; i < found.size(); i++) {
      Contact user = (Contact) found.elementAt(i);
      // A user with a null or empty name is shown by user name.
      String name = user.displayName != null && user.displayName.length() > 0 ? user.displayName : user.jid2;
      items.addElement(name + " (" + user.statusMessage + ")");
    }
    // A selection of -1, which handleIq sets for a new page, becomes the first row when the page
    // has rows.
    if (selected < 0 && items.size() > 0) {
      selected = 0;
    }
    setLeftLabel(Contact.getString(MENU_TEXT));
    setRightLabel(Contact.getString(CANCEL_TEXT));
  }

  /** The users of the page shown: {user name, address, name} each. */
  String[][] results()
  {
    String[][] rows = new String[found.size()][];
    for (int i = 0; i < rows.length; i++) {
      Contact user = (Contact) found.elementAt(i);
      rows[i] = new String[] {user.jid2, user.statusMessage, user.displayName};
    }
    return rows;
  }

  boolean hasNext()
  {
    // A next page exists for FIRST_OF_MORE and for position 4, which hasPrevious also accepts.
    // SINGLE gives neither Next nor Previous.
    return pagePosition == FIRST_OF_MORE || pagePosition == 4;
  }

  boolean hasPrevious()
  {
    return pagePosition == LAST || pagePosition == 4;
  }

  /** The answer of the search service; other replies go on to the application. */
  public void handleIq(XmlElement packet, int resultCode)
  {
    Contact controller = Contact.getApp();
    if (!(packet instanceof IqStanza) || !Contact.isSearchContacts((IqStanza) packet)) {
      controller.handleIq(packet, resultCode);
      return;
    }
    IqStanza iq = (IqStanza) packet;
    // The listener goes back to the application before any other step, so later replies, including
    // those after an error, no longer come to this screen.
    Contact.getSessionController().setEventListener(controller);
    controller.showPrevious();
    // Only result code 3 counts as success. Any other code shows the server's error text, or the
    // generic one, and leaves found and the page position as they were.
    if (resultCode != 3) {
      String error = Contact.getErrorText(iq);
      controller.showMessage(error != null ? error : Contact.getString(ERROR_TEXT), true, false);
      return;
    }
    Vector users = Contact.parseUserSearchResult(iq);
    if (users == null || users.size() == 0) {
      // With no page shown yet, the main screen returns under the message. On a later page the old
      // page and its position stay, so Next or Previous can be offered again.
      if (found.size() == 0) {
        controller.showMainScreen();
      }
      controller.showMessage(Contact.getString(NO_RESULTS_TEXT), false, false);
      return;
    }
    found = users;
    XmlElement query = iq.getFirstChild();
    // A reply with no child element is taken as the only page.
    pagePosition = query == null ? SINGLE : Contact.parseSetPosition(query, users.size());
    selected = -1;
    prepare();
    controller.setCurrentScreen(this);
    controller.setActiveContainer(this);
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    Contact.getApp().handlePresence(presence, type);
  }

  /** FIRE adds the user of the row. */
  public void onItemSelected(int row)
  {
    if (row >= 0 && row < found.size()) {
      // The subscription is requested for the address, which is kept in statusMessage.
      Contact.getApp().requestSubscription(((Contact) found.elementAt(row)).statusMessage);
    }
  }

  /** Opens the page menu: Add, Next, Previous (where there are such pages), New search. */
  public void onLeftKey()
  {
    Vector entries = new Vector();
    // Add needs a valid selected row, Next and Previous depend on the stored page position, and
    // New search is always offered, so the menu is never empty.
    addEntry = selected >= 0 && selected < found.size() ? entry(entries, ADD_TEXT) : null;
    nextEntry = hasNext() ? entry(entries, NEXT_TEXT) : null;
    previousEntry = hasPrevious() ? entry(entries, PREVIOUS_TEXT) : null;
    newSearchEntry = entry(entries, NEW_SEARCH_TEXT);
    Contact[] menu = new Contact[entries.size()];
    entries.copyInto(menu);
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(menu, this, this, null));
    repaint();
  }

  private static Contact entry(Vector entries, short text)
  {
    Contact entry = new Contact(0, Contact.getString(text), false, false);
    entries.addElement(entry);
    return entry;
  }

  public void onEntryChosen(Contact entry)
  {
    // The menu panel is closed before acting, so a new request or editor is not shown under it.
    getStack().removeAllElements();
    if (entry == addEntry) {
      onItemSelected(selected);
    } else if (entry == nextEntry) {
      // The next page is asked for after the address of the page's last user, and the previous
      // page before its first user's; the search text stays the same.
      request(AFTER, ((Contact) found.lastElement()).statusMessage);
    } else if (entry == previousEntry) {
      request(BEFORE, ((Contact) found.firstElement()).statusMessage);
    } else if (entry == newSearchEntry) {
      askText();
    }
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onFireKey(int command)
  {
  }

  public void onDismissed(int result)
  {
  }

  public void onCancelled(int result)
  {
  }
}
