/*
 * Adds the call title, the left label and the first tick to the shared tick-list screen. Before
 * every key or pointer press is handled, the tick limit is refreshed from the service info.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Call's tick list (the one of the message to several): the contacts of the roster, the one
 * selected on the list ticked, at most as many as the call service's maximum (the NMaxC answer,
 * Contact.getServiceInfo().recordId); the left soft key calls the ticked ones in one request
 * (CallRequests.call), the right soft key goes back to the main screen.
 */
final class CallRecipients extends RecipientsScreen
{
  private final RosterItem selected;

  CallRecipients(RosterItem selected)
  {
    this.selected = selected;
  }

  public void buildMenu()
  {
    super.buildMenu();
    setTitle(Contact.getString(SettingsMenu.CALL_TEXT));
    setLeftLabel(Contact.getString(SettingsMenu.CALL_TEXT));
    RosterItem[] contacts = getContacts();
    for (int i = 0; i < contacts.length; i++) {
      // Compares by identity, so only the very roster object passed in is ticked.
      if (contacts[i] == selected) {
        menu.setSelected(i, true);
      }
    }
  }

  /** The maximum may have been answered since the list opened: it holds for the next tick. */
  public boolean handleKeyPress(int keyCode, int gameAction)
  {
    // Returns false, so the press is not treated as handled here and the list still acts on it.
    menu.setMost(Contact.getApp().getServiceInfo().recordId);
    return false;
  }

  public boolean handlePointerPress(int x, int y)
  {
    // A pointer press goes through the key path only to refresh the limit; the 0, 0 arguments are
    // not used.
    return handleKeyPress(0, 0);
  }

  /** Calls the ticked contacts (none ticked: nothing happens). */
  public void onLeftKey()
  {
    RosterItem[] chosen = ticked(menu, getContacts());
    if (chosen.length > 0) {
      // The main screen is shown first, so the calling dialog that call opens sits in front of it.
      controller.showMainScreen();
      CallRequests.call(chosen);
    }
  }
}
