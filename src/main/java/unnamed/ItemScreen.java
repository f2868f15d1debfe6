/*
 * Drives one form whose behaviour depends on an integer kind, taking its rows from the first
 * source present: setItems entries, the offered roster contacts, or the single roster contact.
 * Every constructor records the new form in the static lastForm, which is what setKind changes, so
 * creating another form redirects it. For language forms the order is construct, setItems,
 * setKind, then show, which builds the form again and installs it as both current screen and
 * active container. Answering or closing a kind 1 form goes through onRequestFormClosed; other
 * kinds leave for the main screen.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * A form screen opened by the application's show...Screen methods. Its kind (the first
 * constructor argument) says which form it is; the other arguments are the data the form is
 * about: an index, any object, a roster contact with an index or a flag, or a roster contact
 * with a list of contacts it offers. The application keeps one form at a time (currentForm).
 * <p>
 * Known kinds: 1 asks about a contact that wants to add the user: its rows accept or deny the
 * request (the left soft key accepts), the right soft key leaves it unanswered; either way the
 * pending queue moves on. 6 lists the contacts a roster contact sent: FIRE on one adds it
 * (Contact.requestSubscription, a subscription request). A form waiting for the invite languages (kind 12
 * or 14) gets them with setItems (each a String[] {code, name}), is switched to kind 13 or 15
 * with setKind and shown again with show(); FIRE on a language then asks for the numbers to
 * invite (InviteSender).
 */
public class ItemScreen extends ItemContainer
{
  /** The form created last: the one setKind switches. */
  private static ItemScreen lastForm = null;

  /**
   * Texts and rows of the answers to a subscription request (kind 1). No code that reads the
   * string table fixes the ids.
   */
  static final short ACCEPT_TEXT = 883;
  static final short DENY_TEXT = 884;
  static final int ACCEPT_ROW = 1;
  static final int DENY_ROW = 2;

  /**
   * Not final, unlike the other fields set by constructors: setKind rewrites it later, and every
   * key and selection handler reads it when the event arrives.
   */
  private int kind;
  /**
   * -1 means no preselected row; buildMenu applies it only when it falls inside the rows built.
   */
  private int index = -1;
  private Object data = null;
  private RosterItem rosterItem = null;
  private RosterItem[] rosterItems = null;
  private boolean flag = false;

  /** Entries set by setItems: String[] {code, name} or any object shown with toString(). */
  private Vector entries = null;

  public ItemScreen(int kind, int index)
  {
    this.kind = kind;
    this.index = index;
    lastForm = this;
  }

  public ItemScreen(int kind, Object data)
  {
    this.kind = kind;
    this.data = data;
    lastForm = this;
  }

  public ItemScreen(int kind, RosterItem item, Contact controller, int index)
  {
    this.kind = kind;
    this.rosterItem = item;
    this.controller = controller;
    this.index = index;
    lastForm = this;
  }

  public ItemScreen(int kind, RosterItem item, Contact controller, boolean flag)
  {
    this.kind = kind;
    this.rosterItem = item;
    this.controller = controller;
    this.flag = flag;
    lastForm = this;
  }

  public ItemScreen(int kind, RosterItem item, RosterItem[] items, Contact controller)
  {
    this.kind = kind;
    this.rosterItem = item;
    this.rosterItems = items;
    this.controller = controller;
    lastForm = this;
  }

  /**
   * Switches the form created last to another kind, e.g. 13 or 15 to pick an invite language.
   * Static, as it acts on the form created last (lastForm);
   * the application calls it on its currentForm, which is that form.
   */
  public static void setKind(int kind)
  {
    if (lastForm != null) {
      lastForm.kind = kind;
    }
  }

  /** The entries the form offers; shown with show(). */
  public void setItems(Vector entries)
  {
    this.entries = entries;
  }

  /** Builds the form again from its kind and data and makes it the displayed screen. */
  public void show()
  {
    prepare();
    controller.setCurrentScreen(this);
    controller.setActiveContainer(this);
  }

  /** Title from the roster contact; rows from the entries, the offered contacts or the contact. */
  public void buildMenu()
  {
    // Cleared first because a form can be built more than once, e.g. show after setKind.
    items.removeAllElements();
    if (rosterItem != null) {
      setTitle(rosterItem.getDisplayName());
    }
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        Object entry = entries.elementAt(i);
        if (entry instanceof String[]) {
          String[] pair = (String[]) entry;
          // The last element is shown, the name of a {code, name} pair; onItemSelected reads
          // element 0 as the code.
          items.addElement(pair[pair.length - 1]);
        } else {
          items.addElement(entry);
        }
      }
    } else if (rosterItems != null) {
      for (int i = 0; i < rosterItems.length; i++) {
        items.addElement(rosterItems[i].getDisplayName());
      }
    } else if (rosterItem != null) {
      // The jid takes row 0, which puts the accept and deny texts on rows 1 and 2, matching
      // ACCEPT_ROW and DENY_ROW.
      items.addElement(rosterItem.jid);
      if (kind == 1) {
        items.addElement(Contact.getString(ACCEPT_TEXT));
        items.addElement(Contact.getString(DENY_TEXT));
        selected = ACCEPT_ROW;
        setLeftLabel(Contact.getString(ACCEPT_TEXT));
      }
    }
    // Checked after the kind 1 default, so a valid index overrides the accept preselection; e.g.
    // index 2 on a kind 1 form selects deny, while -1 leaves row 1.
    if (index >= 0 && index < items.size()) {
      selected = index;
    }
    setRightLabel(Contact.getString((short) 14));
  }

  /**
   * On a subscription request (kind 1), the accept and deny rows answer it; on contacts sent
   * (kind 6) the row's contact is added; on the invite languages (13, 15) the row's language is
   * chosen.
   */
  public void onItemSelected(int row)
  {
    // Row 0, the jid, answers nothing.
    if (kind == 1 && rosterItem != null && (row == ACCEPT_ROW || row == DENY_ROW)) {
      answer(row == ACCEPT_ROW);
    } else if (kind == 6 && entries == null && rosterItems != null && row >= 0 && row < rosterItems.length) {
      controller.requestSubscription(rosterItems[row].jid);
    } else if ((kind == 13 || kind == 15) && entries != null && row >= 0 && row < entries.size()
        && entries.elementAt(row) instanceof String[]) {
      // Entries that are not String[] are shown as rows but do nothing here.
      new InviteSender(((String[]) entries.elementAt(row))[0]).askNumbers();
    }
  }

  /** The form's kind (see the class comment). */
  public int getKind()
  {
    return kind;
  }

  /** On a subscription request (kind 1), the left soft key accepts it. */
  public void onLeftKey()
  {
    if (kind == 1 && rosterItem != null) {
      answer(true);
    }
  }

  /**
   * Answers the subscription request: subscribed lets the contact see the user's presence, and
   * the user asks back to see the contact's, unless already seeing or asking (so both rosters
   * follow); unsubscribed denies it. Then the next request or the screen before shows.
   */
  private void answer(boolean accept)
  {
    ChatSessionController session = Contact.getSessionController();
    if (accept) {
      session.sendPresence(7, rosterItem.jid, "0", 0);
      RosterItem known = controller.findRosterItem(rosterItem.jid);
      // Asks back only for an unknown contact, or one whose subscription is neither 1 nor 3 and
      // whose ask is not 1; e.g. a known contact with subscription 3 gets no second request.
      if (known == null || (known.subscription != 1 && known.subscription != 3 && known.ask != 1)) {
        session.sendPresence(5, rosterItem.jid, null, 0);
      }
    } else {
      session.sendPresence(8, rosterItem.jid, null, 0);
    }
    // Marked answered before the form is closed, through the same call the right soft key makes.
    SubscriptionRequests.answered(rosterItem);
    controller.onRequestFormClosed(1, 0);
  }

  /**
   * Closes the form. A kind 1 form lets the application drop the answered request and show the
   * next pending one or the screen saved before; any other form returns to the main screen.
   */
  public void onRightKey()
  {
    if (kind == 1) {
      // Unlike answer, this never calls SubscriptionRequests.answered, so the request is left
      // without an answer.
      controller.onRequestFormClosed(1, 0);
    } else {
      controller.showMainScreen();
    }
  }
}
