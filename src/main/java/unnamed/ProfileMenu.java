/*
 * Builds the list of text ids for the selected row, turns each id into a Contact entry, and pushes
 * a menu panel with them onto the screen's panel stack after clearing that stack. When an entry is
 * chosen, onEntryChosen finds its id by identity through the parallel entries and commands arrays
 * and starts the matching action, mostly by handing over to another screen or to the application
 * object. The location, invite and e-mail actions open a progress dialog and point the session
 * controller's event listener either at this menu (location) or straight at the application. For
 * the location, handleIq takes the answer and makes the application the listener again. The
 * editing field ties the composer's later callback to the command that opened it.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.TextField;

/**
 * The profile menu of the main screen's options: the own profile (view and edit, ChatWindow),
 * and on the selected contact its profile, its location and sending it contacts
 * (ContactsToSend); then contact search (SearchScreen), the own phone number (CountryScreen:
 * the country list, the number's correction and its validation), the own location, inviting a
 * friend by SMS (the invite form, ItemScreen kinds 12/13) and changing the e-mail address.
 * <p>
 * The contact's location is asked at its bare address (NRLoc); this menu takes the answer
 * (Contact.handleGeoloc: GeoLocation, or string 295 when the contact has none) and passes every
 * other reply on to the application. The own location: the device gives none (no location API,
 * as on MicroEmulator, and the client advertises no GPS), so nothing is sent and string 295 says
 * so.
 */
final class ProfileMenu implements ItemListener, Recipient, ListItemHost, ConnectionListener2
{
  /** Texts of the entries. No code that reads the string table fixes these ids. */
  static final short MY_PROFILE_TEXT = 931;
  static final short CONTACT_PROFILE_TEXT = 932;
  static final short CONTACT_LOCATION_TEXT = 933;
  static final short SEND_CONTACTS_TEXT = 934;
  static final short SEARCH_TEXT = 935;
  static final short PHONE_TEXT = 936;
  static final short MY_LOCATION_TEXT = 937;
  static final short INVITE_TEXT = 938;
  static final short EMAIL_TEXT = 939;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;
  /** Progress text of a request ("please wait"), as the profile request shows it. */
  static final short WAIT_TEXT = 561;
  /** "No location for %s". */
  static final short NO_LOCATION_TEXT = 295;
  /** Kinds of the requests: the own profile (NPrflG), another user's (NOthrPrfl), the invite form (NILang). */
  private static final int OWN_PROFILE = 5;
  private static final int OTHER_PROFILE = 1;
  private static final int INVITE_FORM = 12;

  /** Longest text the editors take. */
  private static final int MAX_LENGTH = 128;

  private final ItemContainer screen;
  /**
   * The shared application object from Contact.getApp; every request and screen change of the menu
   * goes through it.
   */
  private final Contact controller;

  /** The contact the contact entries act on, or null. */
  private final RosterItem target;

  /** The entries, in order, and the text id of each. */
  private Contact[] entries;
  /**
   * Parallel to entries: commands[i] is the text id of entries[i], and onEntryChosen maps a chosen
   * entry back to its id through this index.
   */
  private short[] commands;

  /** The command whose text the open editor takes. */
  private short editing;

  /**
   * The application object is fetched once here and kept for the whole life of the menu.
   */
  private ProfileMenu(ItemContainer screen, RosterItem target)
  {
    this.screen = screen;
    this.target = target;
    this.controller = Contact.getApp();
  }

  /**
   * Opens the menu as a panel over the screen (in place of the panels open there); selected is
   * the object of the list's selected row (the contact entries show when it is a contact).
   */
  static void open(ItemContainer screen, Object selected)
  {
    // Any selected object that is not a RosterItem leaves target null; commandsFor then leaves out
    // the contact entries, so the actions that read target.jid are only offered when target is
    // set.
    ProfileMenu menu = new ProfileMenu(screen, selected instanceof RosterItem ? (RosterItem) selected : null);
    menu.commands = commandsFor(selected);
    menu.entries = new Contact[menu.commands.length];
    for (int i = 0; i < menu.commands.length; i++) {
      // Each entry is a new object, so onEntryChosen can tell entries apart by reference even if
      // two texts were equal.
      menu.entries[i] = new Contact(0, Contact.getString(menu.commands[i]), false, false);
    }
    // Clearing the stack first leaves this menu as the only panel over the screen.
    screen.getStack().removeAllElements();
    screen.getStack().push(Contact.createMenuPanel(menu.entries, menu, screen, null));
    screen.repaint();
  }

  /**
   * The text ids of the entries the menu offers for this selected row, in order: the contact
   * entries only when it is a contact.
   */
  static short[] commandsFor(Object selected)
  {
    // With a contact the list has nine entries, without one six; the shared entries keep the same
    // relative order in both lists.
    return selected instanceof RosterItem
        ? new short[] {MY_PROFILE_TEXT, CONTACT_PROFILE_TEXT, CONTACT_LOCATION_TEXT, SEND_CONTACTS_TEXT, SEARCH_TEXT,
            PHONE_TEXT, MY_LOCATION_TEXT, INVITE_TEXT, EMAIL_TEXT}
        : new short[] {MY_PROFILE_TEXT, SEARCH_TEXT, PHONE_TEXT, MY_LOCATION_TEXT, INVITE_TEXT, EMAIL_TEXT};
  }

  public void onEntryChosen(Contact entry)
  {
    // The panel is dropped before any action, so the screen below is uncovered whether or not an
    // action follows.
    screen.getStack().removeAllElements();
    // -1 matches no case, so an entry not found in entries falls to default and does nothing.
    short command = -1;
    for (int i = 0; i < entries.length; i++) {
      if (entries[i] == entry) {
        command = commands[i];
      }
    }
    switch (command) {
      case MY_PROFILE_TEXT:
        controller.requestProfile(null, OWN_PROFILE);
        break;
      case CONTACT_PROFILE_TEXT:
        // The profile request gets the bare address, e.g. a@b/phone becomes a@b.
        controller.requestProfile(bare(target.jid), OTHER_PROFILE);
        break;
      case CONTACT_LOCATION_TEXT:
        // The progress dialog comes up first; this menu then becomes the event listener, so its
        // handleIq sees the location answer before the application does.
        controller.openDialog(1, null, null, Contact.getString(WAIT_TEXT), this, null);
        Contact.getSessionController().setEventListener(this);
        Contact.getSessionController().requestLocation(bare(target.jid));
        break;
      case SEND_CONTACTS_TEXT:
        ContactsToSend picker = new ContactsToSend(target);
        // The picker is prepared before it is made current and active, so its rows exist when it
        // is first shown.
        picker.prepare();
        controller.setCurrentScreen(picker);
        controller.setActiveContainer(picker);
        break;
      case SEARCH_TEXT:
        SearchScreen.open();
        break;
      case PHONE_TEXT:
        CountryScreen.open();
        break;
      case MY_LOCATION_TEXT:
        sendOwnLocation();
        break;
      case INVITE_TEXT:
        // The form waits for the languages (the application fills it from the NILang answer).
        controller.showIndexedScreen(INVITE_FORM, -1);
        controller.openDialog(1, null, null, Contact.getString(WAIT_TEXT), this, null);
        // Unlike the location request, the application itself is the listener here, so this menu
        // never sees the invite-language answer.
        Contact.getSessionController().setEventListener(controller);
        Contact.getSessionController().requestInviteLanguages(INVITE_FORM);
        break;
      case EMAIL_TEXT:
        // Records which command opened the composer; onTextEntered acts only while this is
        // EMAIL_TEXT.
        editing = EMAIL_TEXT;
        // The composer gets TextField's e-mail address constraint and the 128-character limit.
        controller.openComposer(this, null, Contact.getString(EMAIL_TEXT), "", MAX_LENGTH, TextField.EMAILADDR, false,
            Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
        break;
      default:
        break;
    }
  }

  /**
   * The own location: the client reads no position (it uses no location API, which
   * MicroEmulator lacks too, and its presence advertises no GPS), so there is none to send:
   * nothing goes out and the user is told (string 295 with the own name).
   */
  private void sendOwnLocation()
  {
    Contact account = controller.getAccount();
    // A missing account gives an empty name in the message rather than a failure.
    controller.showMessage(Contact.localizedWith(NO_LOCATION_TEXT, account == null ? "" : account.displayName), true,
        false);
  }

  /** A bare address (a full one loses its resource). */
  static String bare(String jid)
  {
    // A null address gives slash -1 and is returned as null; an address without '/' is returned
    // unchanged.
    int slash = jid == null ? -1 : jid.indexOf('/');
    return slash < 0 ? jid : jid.substring(0, slash);
  }

  /** The e-mail address typed: it goes to the server (NUEmail), whose answer shows string 253. */
  public void onTextEntered(String text)
  {
    // Null becomes empty and surrounding spaces are trimmed, so blank input sends nothing.
    text = text == null ? "" : text.trim();
    if (editing == EMAIL_TEXT && text.length() > 0) {
      controller.openDialog(1, null, null, Contact.getString(WAIT_TEXT), this, null);
      // The application is the listener for the e-mail answer; this menu does not handle it.
      Contact.getSessionController().setEventListener(controller);
      Contact.getSessionController().registerEmail(text);
    }
  }

  /**
   * The answer to the location request: the location screen, or string 295 when the contact
   * has none (or an error came); other replies go on to the application.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    // Only an IQ with an id that Contact.isRosterLocation accepts is taken as the location answer;
    // anything else falls through to the application at the end.
    if (packet instanceof IqStanza && packet.getAttribute("id") != null && Contact.isRosterLocation((IqStanza) packet)) {
      IqStanza iq = (IqStanza) packet;
      // The application is made the listener again before the result is shown, so later replies no
      // longer pass through this menu.
      Contact.getSessionController().setEventListener(controller);
      controller.showPrevious();
      // Result code 3 goes to handleGeoloc; any other code shows the reply's error text, or string
      // 295 with the contact's name when the reply carries none.
      if (resultCode == 3) {
        controller.handleGeoloc(iq);
      } else {
        String text = Contact.getErrorText(iq);
        controller.showMessage(text != null ? text
            : Contact.localizedWith(NO_LOCATION_TEXT, target.getDisplayName()), true, false);
      }
      return;
    }
    controller.handleIq(packet, resultCode);
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    // Presence is not used here and goes straight to the application, so nothing is lost while
    // this menu is the listener.
    controller.handlePresence(presence, type);
  }

  /**
   * The empty callbacks below complete the listener interfaces; the menu reacts to none of them.
   */
  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  // The progress notice closed by the user: the screen below shows again.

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
