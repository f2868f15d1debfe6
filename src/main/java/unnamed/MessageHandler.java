package unnamed;

/**
 * The room entry screen while a room is being created (Contact.enterRoom with create). While it
 * is current, the application reports the room's errors to it (dialogs with it as the listener)
 * and sends it the replies about the room: when the configuration form arrives after status 201
 * (NReqRCForm), it is submitted with the password the user typed (NSRCfgForm); once that is
 * accepted, the room opens (Contact.roomCreated). Other replies go on to the application. The
 * right soft key gives the creation up: the room is destroyed (NCRCreat) and the main screen
 * shows.
 */
public class MessageHandler extends ItemContainer implements ConnectionListener2, ListItemHost
{
  /** Text of the waiting row; no code that reads the string table fixes the id. */
  private static final short CREATING_TEXT = 966;

  /** What the screen is for, as the application opened it. */
  private int mode;

  /** The room being created and the password it gets (null for none). */
  private String room;
  private String password;

  public MessageHandler(int mode)
  {
    this.mode = mode;
  }

  /** The room being created and its password, as the user typed them. */
  public void setRoom(String room, String password)
  {
    this.room = room;
    this.password = password;
    setTitle(room);
    items.removeAllElements();
    items.addElement(Contact.localizedWith(CREATING_TEXT, room));
    setDirty(true);
    repaint();
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString((short) 14));
  }

  /** Gives the creation up: the room (if created) is destroyed. */
  public void onRightKey()
  {
    if (room != null) {
      controller.cancelRoomCreation(room);
    } else {
      controller.showMainScreen();
    }
  }

  /**
   * A reply about the room: the configuration form (kind 1) is answered with the password; the
   * accepted configuration (kind 2) opens the room, a refused one shows the server's text. Other
   * replies go on to the application.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    if (packet instanceof IqStanza && packet.getAttribute("id") != null) {
      IqStanza iq = (IqStanza) packet;
      int kind = Contact.roomIqKind(iq);
      if (kind == 1 && resultCode != 4) {
        Contact.getAccountManager().sendIqRemove(Contact.getRoomJid(iq), password);
        return;
      }
      if (kind == 2 && resultCode != 4) {
        room = null;
        controller.roomCreated();
        return;
      }
    }
    controller.handleIq(packet, resultCode);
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
