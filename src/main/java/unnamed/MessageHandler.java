package unnamed;

/**
 * The screen for entering a chat room. While it is current, the application reports the room's
 * errors to it (dialogs with it as the listener) and sends it the replies about a room it has
 * just created: when the configuration form arrives, the default configuration (no password)
 * is submitted.
 */
public class MessageHandler extends ItemContainer implements ConnectionListener2, ListItemHost
{
  /** What the screen is for, as the application opened it. */
  private int mode;

  public MessageHandler(int mode)
  {
    this.mode = mode;
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString((short) 14));
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }

  /** A reply about the room: the configuration form (kind 1) is answered with the defaults. */
  public void handleIq(XmlElement packet, int resultCode)
  {
    if (resultCode != 4 && packet instanceof IqStanza && packet.getAttribute("id") != null) {
      IqStanza iq = (IqStanza) packet;
      if (Contact.roomIqKind(iq) == 1) {
        Contact.getAccountManager().sendIqRemove(Contact.getRoomJid(iq), null);
      }
    }
  }

  /** Presences go on to the application object. */
  public void handlePresence(PresenceStanza presence, int type)
  {
    controller.handlePresence(presence, type);
  }

  // The dialog has closed itself; this screen shows again.

  public void onFireKey(int command)
  {
    repaint();
  }

  public void onDismissed(int result)
  {
    repaint();
  }

  public void onCancelled(int result)
  {
    repaint();
  }
}
