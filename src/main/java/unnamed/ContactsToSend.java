/*
 * Lists every roster contact except the recipient as check boxes. On the left soft key it sends
 * the ticked ones to the recipient in one call, returns to the main screen and confirms. The
 * contacts array and the tick list are built together in buildMenu, so box i stands for
 * contacts[i].
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Sending contacts to a friend: the other contacts of the roster as check boxes (FIRE ticks or
 * clears one); the left soft key sends the ticked ones to the friend in one roster exchange
 * message (rosterx, ChatSessionController.sendContacts) and says so; the right soft key
 * goes back to the main screen.
 */
final class ContactsToSend extends ItemContainer
{
  /** Texts; no code that reads the string table fixes these ids. */
  static final short SEND_TEXT = 965;
  static final short SENT_TEXT = 966;

  /** The friend the contacts go to. */
  private final RosterItem recipient;

  private RosterItem[] contacts = new RosterItem[0];

  private SelectMenu menu;

  ContactsToSend(RosterItem recipient)
  {
    this.recipient = recipient;
  }

  public void buildMenu()
  {
    setTitle(recipient.getDisplayName());
    RosterItem[] all = controller.getRosterItems();
    // Two passes over the roster: the first counts and the second fills, so the array has exactly
    // one slot per offered contact; a null roster gives none.
    int count = 0;
    for (int i = 0; all != null && i < all.length; i++) {
      // The recipient is left out by jid, ignoring case.
      if (!all[i].jid.equalsIgnoreCase(recipient.jid)) {
        count++;
      }
    }
    contacts = new RosterItem[count];
    count = 0;
    for (int i = 0; all != null && i < all.length; i++) {
      if (!all[i].jid.equalsIgnoreCase(recipient.jid)) {
        contacts[count++] = all[i];
      }
    }
    menu = RecipientsScreen.tickList(this, contacts);
    setLeftLabel(Contact.getString(SEND_TEXT));
    setRightLabel(Contact.getString((short) 14));
  }

  /** The contacts offered, in the order of the check boxes. */
  RosterItem[] getContacts()
  {
    return contacts;
  }

  /** Sends the ticked contacts (none ticked: nothing happens). */
  public void onLeftKey()
  {
    RosterItem[] chosen = RecipientsScreen.ticked(menu, contacts);
    // With nothing ticked the key does nothing and the screen stays.
    if (chosen.length == 0) {
      return;
    }
    // The send and the log come before the screen change, and the confirmation naming the
    // recipient is shown over the main screen.
    Contact.getSessionController().sendContacts(chosen, recipient);
    Contact.logContactsSent();
    controller.showMainScreen();
    controller.showMessage(Contact.localizedWith(SENT_TEXT, recipient.getDisplayName()), false, false);
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
