package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the two choices set up in buildMenu for one roster contact, sends a request for the chosen
 * one, and reports the reply in a dialog.
 */
public class ChatMenuScreen extends ItemContainer implements ListItemHost, ConnectionListener2
{
  private RosterItem rosterItem = null;

  private SelectMenu menu = null;

  // set while the request for the contact is pending
  private boolean busy = false;

  public ChatMenuScreen(RosterItem item)
  {
    this.rosterItem = item;
    fullScreen = true;
  }

  public boolean handlePointerDrag(int x, int y) { return false; }

  public boolean handlePointerPress(int x, int y) { return false; }

  public boolean handlePointerRelease(int x, int y) { return false; }

  public boolean handleKeyPress(int key, int gameAction) { return false; }

  public void paintContent(Graphics g) { }

  public void setDisplayContext(Contact c) { }

  public void onShow() { }

  public void onLeftKey() { sendBuzz(); }

  /** The right soft key leaves the screen for the main screen, as its dialogs do. */
  public void onRightKey()
  {
    controller.showMainScreen();
  }

  public void onCancelled(int result)
  {
    controller.showMainScreen();
  }

  public void onDismissed(int result)
  {
    controller.showMainScreen();
  }

  /**
   * Command 3 returns to the main screen. While a request is pending (busy), the chat is closed
   * first.
   */
  public void onFireKey(int command)
  {
    if (command == 3)
    {
      if (busy)
        controller.showPrevious();
      controller.showMainScreen();
    }
  }

  /**
   * The selected index picks the request: 0 sends "chat" with string 157, 1 sends "message" with
   * string 163. Any other index sends an empty label and kind.
   */
  public void sendBuzz()
  {
    String buzzKind = "";
    controller.openDialog(1, null, null, Contact.localizedWith((short) 410, rosterItem.getDisplayName()), this, null);

    String label = "";

    if (buzzKind.compareTo("") == 0) {
      switch (this.menu.getSelectedIndex()) {
      case 0:
        label = Contact.getString((short) 157);
        buzzKind = "chat";
        break;
      case 1:
        buzzKind = "message";
        label = Contact.getString((short) 163);
      }
    }

    // The listener is added before sendBuzz so this screen is already registered when the reply
    // arrives.
    controller.getSessionControllerInstance().setEventListener(this);
    controller.getSessionControllerInstance().sendBuzz(rosterItem.jid, label, buzzKind);
  }

  public void buildMenu()
  {
    setTitle(RosterPanel.truncateText(titleFont, ItemContainer.canvasWidth, Contact.localizedWith((short) 725, rosterItem.getDisplayName())));
    // The item order here must match the indexes tested in sendBuzz.
    this.menu = new SelectMenu(ItemContainer.canvasWidth, menuTop, 4, this, 2, font);
    setContentMenu(this.menu);
    this.menu.setTitle(Contact.localizedWith((short) 156, rosterItem.getDisplayName()), font);
    String[] items = { Contact.getString((short) 157), Contact.getString((short) 163) };

    this.menu.setItems(items);
    this.menu.setSelected(0, true);

    setLeftLabel(Contact.getString((short) 10));
    setRightLabel(Contact.getString((short) 14));
  }

  /**
   * Only IqStanza packets are handled. Avatar messages go to the controller's generic error
   * handler. For buzz packets, code 4 clears busy and shows an error, code 3 sets busy and shows a
   * notice, and other codes are ignored.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    if ((packet instanceof IqStanza))
    {
      IqStanza res = (IqStanza)packet;
      if (Contact.isAvatarMessage(res)) {
        controller.handleAvatarIq(res, resultCode);
      } else if (Contact.isBuzzPacket(res))
        switch (resultCode) {
        case 4:
          this.busy = false;
          int type = Contact.getErrorType(res);
          int condition = Contact.getErrorCondition(packet);
          String errorText = null;

          switch (type)
          {
          case 1:
            switch (condition) {
            case 2:
              errorText = Contact.localizedWith((short) 155, rosterItem.getDisplayName());
              break;
            case 6:
              errorText = Contact.localizedWith((short) 162, rosterItem.getDisplayName());
              break;
            // Condition 5 falls through to the empty cases, keeping its text. Conditions 3, 4 and
            // unlisted ones leave errorText null, so the fallback below applies.
            case 5:
              errorText = Contact.localizedWith((short) 161, rosterItem.getDisplayName());
            case 3:
            case 4:
            }

            break;
          case 5:
            switch (condition) {
            case 4:
              errorText = Contact.localizedWith((short) 164, rosterItem.getDisplayName()) + " " + Contact.getString((short) 165);

              break;
            case 3:
              errorText = Contact.localizedWith((short) 160, rosterItem.getDisplayName()) + " " + Contact.getString((short) 165);

              break;
            case 2:
              errorText = Contact.getString((short) 159) + " " + Contact.getString((short) 165);
            }

            break;
          case 2:
          case 3:
          case 4:
          default:
            errorText = Contact.getErrorText(res);
          }

          // This fallback also covers getErrorText returning null, so the dialog never gets null
          // text.
          if (errorText == null) {
            errorText = Contact.getString((short) 296);
          }

          controller.openDialog(3, null, errorText, this);
          break;
        case 3:
          this.busy = true;
          controller.openDialog(3, null, Contact.localizedWith((short) 583, rosterItem.getDisplayName()), this);
        }
      // a call's answer that came while this screen listened goes on to the application
      else if (Contact.isRpResultIq(res))
        Contact.getApp().handleIq(res, resultCode);
    }
  }

  /**
   * ListItemHost: this screen waits only for iq replies, so a
   * presence changes nothing.
   */
  public void handlePresence(PresenceStanza presence, int type)
  {
  }
}
