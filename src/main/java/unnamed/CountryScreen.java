/*
 * Takes the user through three service requests for the own phone number while this screen is the
 * session's event listener. open shows a wait dialog and asks for the countries; the answer fills
 * parallel name and code vectors and shows the list. A chosen country and a typed number go out
 * for correction. The corrected number is kept in number and sent for validation. The validation
 * answer, or any failure, hands the listener back to the application and shows a message.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The own phone number: the country list of the IP-location service (NIPLoc, countrylist), one
 * row a country; FIRE on one asks for the number in the system editor, which the service puts in
 * international form (NIPLoc, correct); the corrected number then goes to the validation service
 * with the country code (NPhNrVal set), whose answer the application keeps as the token
 * (Contact.handleToken) and a message shows. The right soft key goes back to the main screen.
 */
final class CountryScreen extends ItemContainer implements Recipient, ListItemHost, ConnectionListener2
{
  /** Texts; no code that reads the string table fixes these ids. */
  static final short TITLE_TEXT = 936;
  static final short NUMBER_TEXT = 969;
  static final short VALIDATED_TEXT = 970;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;
  private static final short ERROR_TEXT = 296;
  private static final int MAX_LENGTH = 32;

  /** The countries offered: names and codes, in the service's order. */
  private Vector names = new Vector();
  /**
   * Same length and order as names: the code for row i is element i of codes.
   */
  private Vector codes = new Vector();

  /** The country chosen, and the number as the service corrected it. */
  private String country;
  private String number;

  /** The screen open last. */
  private static CountryScreen current;

  /** Asks the service for the countries; the list shows when they come. */
  static void open()
  {
    // The new screen replaces current before any request is sent, so current() names the screen
    // that waits for these answers.
    current = new CountryScreen();
    Contact controller = Contact.getApp();
    controller.openDialog(1, null, null, Contact.getString(ProfileMenu.WAIT_TEXT), current, null);
    // The screen becomes the event listener before the request, so the country-list answer reaches
    // handleIq.
    Contact.getSessionController().setEventListener(current);
    Contact.getSessionController().requestCountryList(null);
  }

  static CountryScreen current()
  {
    return current;
  }

  public void buildMenu()
  {
    setTitle(Contact.getString(TITLE_TEXT));
    items.removeAllElements();
    for (int i = 0; i < names.size(); i++) {
      items.addElement(names.elementAt(i));
    }
    // A selection is set only when there is none and there are rows, so a rebuild keeps the chosen
    // row.
    if (selected < 0 && items.size() > 0) {
      selected = 0;
    }
    setRightLabel(Contact.getString(CANCEL_TEXT));
  }

  /** The country codes of the rows. */
  Vector getCodes()
  {
    return codes;
  }

  /** The number as the service corrected it, or null. */
  String getNumber()
  {
    return number;
  }

  /** FIRE on a country asks for the number. */
  public void onItemSelected(int row)
  {
    // Rows outside the code list are ignored.
    if (row < 0 || row >= codes.size()) {
      return;
    }
    country = (String) codes.elementAt(row);
    controller.openComposer(this, null, Contact.getString(NUMBER_TEXT), "", MAX_LENGTH, TextField.PHONENUMBER, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** The number typed goes to the service for its international form. */
  public void onTextEntered(String text)
  {
    text = text == null ? "" : text.trim();
    // An empty number, or no country chosen yet, sends nothing.
    if (text.length() == 0 || country == null) {
      return;
    }
    controller.openDialog(1, null, null, Contact.getString(ProfileMenu.WAIT_TEXT), this, null);
    Contact.getSessionController().setEventListener(this);
    Contact.getSessionController().sendLocationCorrection(country, text);
  }

  /**
   * The answers: the country list (shown), the corrected number (sent for validation), the
   * validation (kept by the application, and said); other replies go on to the application.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    Contact controller = Contact.getApp();
    // Only IQ packets that carry an id are examined; everything else goes to the application
    // unchanged.
    IqStanza iq = packet instanceof IqStanza && packet.getAttribute("id") != null ? (IqStanza) packet : null;
    boolean location = iq != null && Contact.isIpLocation(iq);
    boolean token = iq != null && Contact.isTokenResult(iq);
    if (!location && !token) {
      controller.handleIq(packet, resultCode);
      return;
    }
    // Any result code other than 3 ends the flow. The listener goes back to the application first,
    // and a failed token answer is also passed on. Then the previous screen is shown, with the
    // service's error text or a generic one.
    if (resultCode != 3) {
      Contact.getSessionController().setEventListener(controller);
      if (token) {
        // the application drops its token
        controller.handleIq(packet, resultCode);
      }
      controller.showPrevious();
      String error = Contact.getErrorText(iq);
      controller.showMessage(error != null ? error : Contact.getString(ERROR_TEXT), true, false);
      return;
    }
    if (token) {
      // On success the application takes the token, then the main screen shows a message naming
      // the validated number.
      Contact.getSessionController().setEventListener(controller);
      controller.handleIq(packet, resultCode);
      controller.showPrevious();
      controller.showMainScreen();
      controller.showMessage(Contact.localizedWith(VALIDATED_TEXT, number), false, false);
    } else if (iq.getChild("countrylist") != null) {
      Contact.getSessionController().setEventListener(controller);
      // Fresh vectors replace the old lists, so a second answer does not append to the first.
      names = new Vector();
      codes = new Vector();
      Contact.parseCountryList(iq, names, codes);
      prepare();
      // The list is made current before showPrevious runs.
      controller.setCurrentScreen(this);
      controller.showPrevious();
    } else {
      // The corrected number is kept for the confirmation message; the listener stays on this
      // screen, so the validation answer comes back here.
      number = Contact.getCorrectValue(iq);
      Contact.getSessionController().sendPhoneValidation("set", number, null, country);
    }
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    // Presence is forwarded so it is not lost while this screen is the event listener.
    Contact.getApp().handlePresence(presence, type);
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }

  /**
   * The wait dialog's keys are ignored; the flow moves on through the answers in handleIq.
   */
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
