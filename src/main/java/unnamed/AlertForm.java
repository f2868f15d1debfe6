/*
 * Wraps the platform TextBox so that entering text hands control back to the application canvas
 * through the controller. The constructor sizes the box to fit the initial text, adds only the
 * commands that were given a label, and registers itself as the listener. On OK, commandAction
 * passes the text to the Recipient before restoring the screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The system text editor the application shows instead of its canvas to let the user write a
 * text. Both commands return to the canvas; the OK command first hands the text to the
 * recipient. The text also stays readable with getString().
 */
public class AlertForm extends TextBox implements CommandListener
{
  private final Contact controller;
  private final Recipient recipient;
  private final ChatMessage message;
  private final boolean flagA;
  private final boolean flagB;
  private Command okCommand = null;
  private Command cancelCommand = null;

  /**
   * @param title         title of the editor
   * @param text          initial text, may be null
   * @param maxSize       most characters allowed (at least the initial text's length)
   * @param constraints   TextField input constraints
   * @param controller    the application object
   * @param recipient     who the text is for
   * @param message       the message it answers, may be null
   * @param flagA         kept for the owner
   * @param okLabel       label of the OK command, null for none
   * @param cancelLabel   label of the cancel command, null for none
   * @param flagB         kept for the owner
   */
  public AlertForm(String title, String text, int maxSize, int constraints, Contact controller,
      Recipient recipient, ChatMessage message, boolean flagA, String okLabel, String cancelLabel,
      boolean flagB)
  {
    // fitSize runs before super because TextBox rejects a maximum size below 1 and an initial text
    // longer than the maximum.
    super(title, text, fitSize(maxSize, text), constraints);
    this.controller = controller;
    this.recipient = recipient;
    this.message = message;
    this.flagA = flagA;
    this.flagB = flagB;
    if (okLabel != null) {
      okCommand = new Command(okLabel, Command.OK, 1);
      addCommand(okCommand);
    }
    if (cancelLabel != null) {
      cancelCommand = new Command(cancelLabel, Command.BACK, 2);
      addCommand(cancelCommand);
    }
    setCommandListener(this);
  }

  private static int fitSize(int maxSize, String text)
  {
    int size = maxSize;
    // Example: maxSize 10 with a 14-character text gives 14; maxSize 0 with a null text gives 1.
    if (text != null && text.length() > size) {
      size = text.length();
    }
    return size < 1 ? 1 : size;
  }

  /** Either command goes back to the application canvas; OK hands the text over first. */
  public void commandAction(Command c, Displayable d)
  {
    // Without a recipient, OK still closes the editor, but the text goes nowhere.
    if (c == okCommand && recipient != null) {
      recipient.onTextEntered(getString());
    }
    // Any other command leaves the editor on screen; none is added here.
    if (c == okCommand || c == cancelCommand) {
      controller.restoreScreen();
    }
  }
}
