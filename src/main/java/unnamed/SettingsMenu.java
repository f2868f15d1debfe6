/*
 * Builds a new menu object per open call: entryTexts gives the text ids in display order, a
 * Contact entry is made for each, and the panel is pushed with this menu as its listener.
 * onEntryChosen maps the chosen entry back to its text id by identity through the parallel entries
 * and texts arrays, then switches on the id to open the page or screen. indexOf lets other code
 * find an entry's row from the same list without building the menu.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * The settings menu of the main screen's options: the settings pages (RangeRequest: sounds,
 * vibration, contact list, connection), the accounts on other networks (GatewayScreen), the
 * account settings kept on the server (ServerSettings), a call request to the selected contact
 * and others ticked (CallRequests), the notices (the stored notices and the subscription
 * requests, NoticesScreen) and the WAP client (Contact.openWapClient).
 */
final class SettingsMenu implements ItemListener
{
  /** Text of the main screen's entry. No code that reads the string table fixes this id. */
  static final short SETTINGS_TEXT = 959;

  /**
   * Texts of the entries, told apart by them (entryTexts). No code that reads the string table
   * fixes these ids.
   */
  static final short SOUNDS_TEXT = 950;
  static final short VIBRATION_TEXT = 951;
  static final short LIST_TEXT = 952;
  static final short CONNECTION_TEXT = 953;
  static final short GATEWAYS_TEXT = 954;
  static final short SERVER_TEXT = 955;
  static final short CALL_TEXT = 956;
  static final short NOTICES_TEXT = 957;
  static final short WAP_TEXT = 958;

  private final ItemContainer screen;
  private final RosterItem contact;
  /**
   * entries and texts are parallel: texts[i] is the id of entries[i].
   */
  private Contact[] entries;
  private short[] texts;

  private SettingsMenu(ItemContainer screen, RosterItem contact)
  {
    this.screen = screen;
    this.contact = contact;
  }

  /**
   * Opens the menu as a panel over the screen (in place of the panels open there); selected is
   * the row selected on the list (the call entry shows when it is a contact).
   */
  static void open(ItemContainer screen, Object selected)
  {
    // A selection that is not a RosterItem leaves contact null, which hides the call entry.
    SettingsMenu menu = new SettingsMenu(screen, selected instanceof RosterItem ? (RosterItem) selected : null);
    menu.texts = entryTexts(menu.contact != null);
    menu.entries = new Contact[menu.texts.length];
    for (int i = 0; i < menu.texts.length; i++) {
      menu.entries[i] = new Contact(0, Contact.getString(menu.texts[i]), false, false);
    }
    // Replaces any panels already open on the screen.
    screen.getStack().removeAllElements();
    screen.getStack().push(Contact.createMenuPanel(menu.entries, menu, screen, null));
    screen.repaint();
  }

  /** The text ids of the entries, in order; the call entry only with a contact selected. */
  static short[] entryTexts(boolean withContact)
  {
    Vector v = new Vector();
    short[] all = {SOUNDS_TEXT, VIBRATION_TEXT, LIST_TEXT, CONNECTION_TEXT, GATEWAYS_TEXT, SERVER_TEXT, CALL_TEXT,
        NOTICES_TEXT, WAP_TEXT};
    for (int i = 0; i < all.length; i++) {
      // Only the call entry is dropped: without a contact eight ids remain and NOTICES_TEXT moves
      // from position 7 to 6.
      if (all[i] != CALL_TEXT || withContact) {
        // Boxed because Vector holds objects only.
        v.addElement(new Short(all[i]));
      }
    }
    short[] texts = new short[v.size()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = ((Short) v.elementAt(i)).shortValue();
    }
    return texts;
  }

  /** Position of the entry with this text id in entryTexts(withContact), or -1. */
  static int indexOf(short text, boolean withContact)
  {
    short[] texts = entryTexts(withContact);
    for (int i = 0; i < texts.length; i++) {
      if (texts[i] == text) {
        return i;
      }
    }
    return -1;
  }

  public void onEntryChosen(Contact entry)
  {
    // The panel closes before the chosen action runs.
    screen.getStack().removeAllElements();
    Contact controller = Contact.getApp();
    // -1 matches no case, so an entry not in this menu does nothing.
    short text = -1;
    for (int i = 0; i < entries.length; i++) {
      if (entries[i] == entry) {
        text = texts[i];
      }
    }
    switch (text) {
      case SOUNDS_TEXT:
        controller.openSettingsPage(RangeRequest.SOUNDS);
        break;
      case VIBRATION_TEXT:
        controller.openSettingsPage(RangeRequest.VIBRATION);
        break;
      case LIST_TEXT:
        controller.openSettingsPage(RangeRequest.LIST);
        break;
      case CONNECTION_TEXT:
        controller.openSettingsPage(RangeRequest.CONNECTION);
        break;
      case GATEWAYS_TEXT:
        // Each screen is prepared before it becomes the current screen and the active container.
        GatewayScreen gateways = new GatewayScreen();
        gateways.prepare();
        controller.setCurrentScreen(gateways);
        controller.setActiveContainer(gateways);
        break;
      case SERVER_TEXT:
        ServerSettings settings = new ServerSettings();
        settings.prepare();
        controller.setCurrentScreen(settings);
        controller.setActiveContainer(settings);
        break;
      case CALL_TEXT:
        // contact is not null here, since the call entry exists only with a contact selected.
        CallRequests.choose(contact);
        break;
      case NOTICES_TEXT:
        NoticesScreen notices = new NoticesScreen();
        notices.prepare();
        controller.setCurrentScreen(notices);
        controller.setActiveContainer(notices);
        break;
      case WAP_TEXT:
        controller.openWapClient();
        break;
      default:
        break;
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }
}
