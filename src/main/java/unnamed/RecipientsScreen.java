/*
 * Lists every roster contact as a check box, collects the ticked ones when the left soft key is
 * pressed and keeps them in chosen until the editor answers through onTextEntered. The send step
 * logs one sent entry per contact and sends the text to all their addresses in a single sendToMany
 * call, then returns to the main screen. tickList and ticked are static and take the screen and
 * contacts as arguments, so they keep no state of their own.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.TextField;

/**
 * A message to several contacts at once: the contacts of the roster as check boxes (FIRE
 * ticks or clears one); the left soft key opens the system editor, and its text goes to the
 * ticked contacts in one message (ChatSessionController.sendToMany, extended addressing) and
 * into the sent log, one entry per contact. The right soft key goes back to the main screen.
 */
public class RecipientsScreen extends ItemContainer implements Recipient
{
  /** Texts of the title and the soft key; no code that reads the string table fixes the ids. */
  private static final short TO_SEVERAL_TEXT = 25;
  private static final short WRITE_TEXT = 20;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Most characters of a message typed in the editor. */
  private static final int MAX_MESSAGE = 1000;

  private RosterItem[] contacts = new RosterItem[0];

  protected SelectMenu menu;

  /** The contacts ticked when the editor was opened. */
  private RosterItem[] chosen = new RosterItem[0];

  public void buildMenu()
  {
    setTitle(Contact.getString(TO_SEVERAL_TEXT));
    RosterItem[] all = controller.getRosterItems();
    // A null roster becomes an empty array, so the check list and ticked work on zero contacts.
    contacts = all == null ? new RosterItem[0] : all;
    menu = tickList(this, contacts);
    setLeftLabel(Contact.getString(WRITE_TEXT));
    setRightLabel(Contact.getString(CANCEL_TEXT));
  }

  /** The contacts the screen offers, in the order of the check boxes. */
  public RosterItem[] getContacts()
  {
    return contacts;
  }

  /** The contacts as check boxes (their names) over the screen's content. */
  static SelectMenu tickList(ItemContainer screen, RosterItem[] contacts)
  {
    String[] names = new String[contacts.length];
    for (int i = 0; i < contacts.length; i++) {
      names[i] = contacts[i].getDisplayName();
    }
    // The check list spans the canvas width from the screen's menuTop; setContentMenu makes it the
    // screen's content.
    SelectMenu menu = new SelectMenu(ItemContainer.canvasWidth, screen.menuTop, 4, screen, 0, screen.font);
    menu.setItems(names);
    screen.setContentMenu(menu);
    return menu;
  }

  /** The contacts whose check boxes are ticked, in order. */
  static RosterItem[] ticked(SelectMenu menu, RosterItem[] contacts)
  {
    // Two passes: the first counts ticks so the array has exactly that size, the second fills it
    // in list order; e.g. ticks on rows 0 and 2 of three give two contacts.
    int count = 0;
    for (int i = 0; i < contacts.length; i++) {
      if (menu.isSelected(i)) {
        count++;
      }
    }
    RosterItem[] chosen = new RosterItem[count];
    count = 0;
    for (int i = 0; i < contacts.length; i++) {
      if (menu.isSelected(i)) {
        chosen[count++] = contacts[i];
      }
    }
    return chosen;
  }

  /** Opens the editor when at least one contact is ticked. */
  public void onLeftKey()
  {
    // The recipients are fixed here, so ticking or unticking after the editor opens does not
    // change who gets the message.
    chosen = ticked(menu, contacts);
    if (chosen.length == 0) {
      return;
    }
    controller.openComposer(this, null, title, "", MAX_MESSAGE, TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  public void onTextEntered(String text)
  {
    // Empty text or no chosen contacts sends nothing and leaves the screen as it is.
    if (text == null || text.length() == 0 || chosen.length == 0) {
      return;
    }
    String[] jids = new String[chosen.length];
    for (int i = 0; i < chosen.length; i++) {
      jids[i] = chosen[i].jid;
      // Each contact gets its own sent-log entry with the same text before the one send for all.
      Contact.addEntry(2, new Contact(0, chosen[i].jid, chosen[i].getDisplayName(), null, true), text);
    }
    controller.getSessionControllerInstance().sendToMany(jids, text);
    controller.showMainScreen();
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
