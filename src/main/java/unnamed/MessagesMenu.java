/*
 * Shows four fixed entries as a menu panel and dispatches the chosen one. The Contact records
 * serve only as menu entries, and onEntryChosen compares the chosen one by identity, so the panel
 * must be built from this menu object's own fields. The inbox, sent and buzz log entries pass
 * their list numbers 1, 2 and 3 both to showContactList and to ArrayRequest.entriesOf.
 */
package unnamed;

/**
 * The messages menu of the main screen's options: the inbox (NInbx), the sent messages (NSnt)
 * and the buzz log (NBzzLg), each as a list (Contact.showContactList), and a message to several
 * contacts at once (RecipientsScreen).
 */
final class MessagesMenu implements ItemListener
{
  /**
   * Texts of the entries. No code that reads the string table fixes these ids, except 550 and
   * 546, the inbox and buzz lines of the unread summary.
   */
  private static final short INBOX_TEXT = 550;
  private static final short SENT_TEXT = 24;
  private static final short BUZZ_LOG_TEXT = 546;
  private static final short TO_SEVERAL_TEXT = 25;

  private final ItemContainer screen;
  /**
   * Each open builds a new menu, so the entry texts are looked up again every time the menu opens.
   */
  private final Contact inbox = new Contact(0, Contact.getString(INBOX_TEXT), false, false);
  private final Contact sent = new Contact(0, Contact.getString(SENT_TEXT), false, false);
  private final Contact buzzLog = new Contact(0, Contact.getString(BUZZ_LOG_TEXT), false, false);
  private final Contact toSeveral = new Contact(0, Contact.getString(TO_SEVERAL_TEXT), false, false);

  private MessagesMenu(ItemContainer screen)
  {
    this.screen = screen;
  }

  /** Opens the menu as a panel over the screen (in place of the panels open there). */
  static void open(ItemContainer screen)
  {
    MessagesMenu menu = new MessagesMenu(screen);
    // Any open panels are dropped, so the menu becomes the only panel on the stack.
    screen.getStack().removeAllElements();
    screen.getStack().push(Contact.createMenuPanel(new Contact[] { menu.inbox, menu.sent, menu.buzzLog, menu.toSeveral },
        menu, screen, null));
    screen.repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    // The panel closes before the chosen screen opens, whichever entry was chosen.
    screen.getStack().removeAllElements();
    Contact controller = Contact.getApp();
    if (entry == inbox) {
      controller.showContactList(1, ArrayRequest.entriesOf(1));
    } else if (entry == sent) {
      controller.showContactList(2, ArrayRequest.entriesOf(2));
    } else if (entry == buzzLog) {
      controller.showContactList(3, ArrayRequest.entriesOf(3));
    } else if (entry == toSeveral) {
      RecipientsScreen recipients = new RecipientsScreen();
      // prepare runs before the recipients screen becomes the current screen and the active
      // container.
      recipients.prepare();
      controller.setCurrentScreen(recipients);
      controller.setActiveContainer(recipients);
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }
}
