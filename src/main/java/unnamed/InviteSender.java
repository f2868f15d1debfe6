/*
 * Asks for phone numbers, splits them, and sends one SMS invite request, then reports the outcome.
 * askNumbers opens the editor with this object as the recipient. onTextEntered parses the text,
 * opens a wait dialog and makes this object the session listener. handleIq takes the matching
 * answer, hands the listener back to the application object, and shows the result. While waiting,
 * presences and unrelated IQ packets pass straight on to the application object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The SMS invite, once its language is chosen on the invite form: the phone numbers are typed
 * in the system editor (several apart by commas or spaces) and go to the invite service with
 * the language and the own name (NISndSMS, ChatSessionController.sendSmsInvite). Its answer
 * shows the main screen with a message that the invite went out, or the error's text.
 */
final class InviteSender implements Recipient, ListItemHost, ConnectionListener2
{
  /** Texts; no code that reads the string table fixes these ids. */
  static final short NUMBERS_TEXT = 967;
  static final short SENT_TEXT = 968;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;
  private static final short ERROR_TEXT = 296;
  /**
   * Longest text the number editor accepts.
   */
  private static final int MAX_LENGTH = 200;

  /** The ISO 639-3 code of the invite's language. */
  private final String language;

  InviteSender(String language)
  {
    this.language = language;
  }

  void askNumbers()
  {
    Contact.getApp().openComposer(this, null, Contact.getString(NUMBERS_TEXT), "", MAX_LENGTH,
        TextField.ANY, false, Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** The numbers in the text, apart by commas, semicolons or spaces. */
  static String[] numbers(String text)
  {
    Vector found = new Vector();
    StringBuffer number = new StringBuffer();
    // The loop runs one place past the end and treats that place as a comma, so the last number is
    // stored without extra code. Runs of separators give no empty entries: "1, 2;;3" gives 1, 2
    // and 3. Every other character, such as a plus sign or a letter, stays in the number.
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : ',';
      if (c == ',' || c == ';' || c == ' ') {
        if (number.length() > 0) {
          found.addElement(number.toString());
          number.setLength(0);
        }
      } else {
        number.append(c);
      }
    }
    String[] result = new String[found.size()];
    found.copyInto(result);
    return result;
  }

  public void onTextEntered(String text)
  {
    String[] numbers = numbers(text == null ? "" : text);
    // Null text, or text with only separators, sends nothing and opens no dialog.
    if (numbers.length == 0) {
      return;
    }
    Contact controller = Contact.getApp();
    Contact account = controller.getAccount();
    controller.openDialog(1, null, null, Contact.getString(ProfileMenu.WAIT_TEXT), this, null);
    // This object must be the listener before the request goes out, so the answer reaches handleIq
    // here.
    Contact.getSessionController().setEventListener(this);
    // Without an account the own name is sent as an empty string.
    Contact.getSessionController().sendSmsInvite(numbers, account == null ? "" : account.displayName, language);
  }

  /** The answer of the invite service; other replies go on to the application. */
  public void handleIq(XmlElement packet, int resultCode)
  {
    Contact controller = Contact.getApp();
    // Only a send-SMS IQ stanza ends the invite; anything else goes on unchanged, together with
    // its result code.
    if (!(packet instanceof IqStanza) || !Contact.isSendSms((IqStanza) packet)) {
      controller.handleIq(packet, resultCode);
      return;
    }
    // The listener goes back to the application first, so later packets reach it; then the
    // previous display is restored.
    Contact.getSessionController().setEventListener(controller);
    controller.showPrevious();
    // Result code 3 counts as success; any other code shows the stanza's error text, or the
    // generic one when the stanza has none.
    if (resultCode == 3) {
      controller.showMainScreen();
      controller.showMessage(Contact.getString(SENT_TEXT), false, false);
    } else {
      String error = Contact.getErrorText((IqStanza) packet);
      controller.showMessage(error != null ? error : Contact.getString(ERROR_TEXT), true, false);
    }
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    Contact.getApp().handlePresence(presence, type);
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
