/*
 * Builds and runs the menu of a room chat: writing, occupants, inviting, leaving and, for
 * moderators, kick, ban, unban and grant. open fills the menu, and onEntryChosen dispatches on the
 * identity of the chosen entry. A moderation entry sets command, makes this menu the session's
 * event listener and asks for a user list. handleIq catches that list reply, hands the listener
 * back and shows the names through choose. choose fills the parallel choices and values arrays,
 * and chosen applies command to the value picked.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The menu of a room's chat on the chat screen (RoomEventSender, left soft key): write to the
 * room (a groupchat message, ChatSessionController.sendRoomMessage; the own line is added at
 * once, as the room's echo is not shown), the occupants, invite a contact (the invite goes
 * through the room, inviteToRoom), leave the room (Contact.leaveChatRoom) and, for a
 * moderator, owner or admin, kick (NUToKickL, then NKickUser), ban (NUToBanL, NBanUser), unban
 * (NBUsersL, NUnbanUser) and grant moderator (NNonModUList, NGMod). A moderation entry asks the
 * room for its list first; the list's reply comes here (the session's event listener while it
 * is asked) and shows as a menu of user names, and the name chosen gets the command. The room
 * is a ChatRoom, or the group chat an invite opened (a ContactGroup with the room's address).
 */
final class RoomMenu implements ItemListener, Recipient, ListItemHost
{
  /**
   * Texts of the entries. No code that reads the string table fixes these ids; 20 is the chat
   * menu's Write, 10 and 14 are the OK and cancel labels of the other editors.
   */
  private static final short WRITE_TEXT = 20;
  static final short OCCUPANTS_TEXT = 963;
  static final short INVITE_TEXT = 964;
  static final short LEAVE_TEXT = 965;
  static final short KICK_TEXT = 967;
  static final short BAN_TEXT = 968;
  static final short UNBAN_TEXT = 969;
  static final short GRANT_TEXT = 970;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Most characters of a message typed in the editor. */
  private static final int MAX_MESSAGE = 1000;

  private final RoomEventSender screen;
  private final Object target;
  private final String room;

  /**
   * onEntryChosen compares entries by reference, so each menu owns its own Contact objects and
   * entries from another menu never match.
   */
  private final Contact write = entry(WRITE_TEXT);
  private final Contact occupants = entry(OCCUPANTS_TEXT);
  private final Contact invite = entry(INVITE_TEXT);
  private final Contact leave = entry(LEAVE_TEXT);
  private final Contact kick = entry(KICK_TEXT);
  private final Contact ban = entry(BAN_TEXT);
  private final Contact unban = entry(UNBAN_TEXT);
  private final Contact grant = entry(GRANT_TEXT);

  /** The moderation command whose list is asked for or shown, or null. */
  private Contact command;

  /** The entries of the list shown (contacts to invite, user names), and what they stand for. */
  private Contact[] choices = new Contact[0];
  /**
   * values[i] is what choices[i] stands for; choose always rebuilds both together so their lengths
   * stay equal.
   */
  private String[] values = new String[0];

  private RoomMenu(RoomEventSender screen, Object target)
  {
    this.screen = screen;
    this.target = target;
    this.room = roomOf(target);
  }

  private static Contact entry(short text)
  {
    return new Contact(0, Contact.getString(text), false, false);
  }

  /**
   * The room's name (the node of its address) when the chat target is a room: a ChatRoom, or a
   * group chat at the conference service; null for anything else.
   */
  static String roomOf(Object target)
  {
    if (target instanceof ChatRoom) {
      return ((ChatRoom) target).name;
    }
    if (target instanceof ContactGroup) {
      String jid = ((ContactGroup) target).jid;
      int at = jid == null ? -1 : jid.indexOf("@conference.");
      return at > 0 ? jid.substring(0, at) : null;
    }
    return null;
  }

  /** Whether the user may moderate the room (role moderator, or affiliation owner or admin). */
  static boolean moderates(Object target)
  {
    // A group chat opened from an invite is never a ChatRoom, so it gets no moderation entries.
    if (!(target instanceof ChatRoom)) {
      return false;
    }
    ChatRoom room = (ChatRoom) target;
    return "moderator".equals(room.role) || "owner".equals(room.affiliation) || "admin".equals(room.affiliation);
  }

  /** Opens the menu of the room's chat as a panel over the chat screen. */
  static void open(RoomEventSender screen, Object target)
  {
    RoomMenu menu = new RoomMenu(screen, target);
    Vector entries = new Vector();
    entries.addElement(menu.write);
    entries.addElement(menu.occupants);
    entries.addElement(menu.invite);
    entries.addElement(menu.leave);
    if (moderates(target)) {
      entries.addElement(menu.kick);
      entries.addElement(menu.ban);
      entries.addElement(menu.unban);
      entries.addElement(menu.grant);
    }
    Contact[] shown = new Contact[entries.size()];
    entries.copyInto(shown);
    menu.show(shown, null);
  }

  private void show(Contact[] entries, String title)
  {
    // Any open panel is removed first, so only one menu panel is ever on the stack.
    screen.getStack().removeAllElements();
    screen.getStack().push(Contact.createMenuPanel(entries, this, screen, title));
    screen.repaint();
  }

  public void onEntryChosen(Contact entry)
  {
    // The stack is cleared first so the chosen entry closes the menu; any list shown below pushes
    // a fresh panel.
    screen.getStack().removeAllElements();
    Contact controller = Contact.getApp();
    ChatSessionController session = Contact.getSessionController();
    if (entry == write) {
      controller.openComposer(this, null, room, "", MAX_MESSAGE, TextField.ANY, false, Contact.getString(OK_TEXT),
          Contact.getString(CANCEL_TEXT), false);
    } else if (entry == occupants) {
      showOccupants();
    } else if (entry == invite) {
      showContacts();
    } else if (entry == leave) {
      controller.leaveChatRoom(target, room);
    } else if (entry == kick || entry == ban || entry == unban || entry == grant) {
      // command and the listener are set before the request so that handleIq can recognise the
      // list reply and knows which command it serves.
      command = entry;
      session.setEventListener(this);
      if (entry == kick) {
        session.requestUsersToKick(room);
      } else if (entry == ban) {
        session.requestUsersToBan(room);
      } else if (entry == unban) {
        session.requestBannedUsers(room);
      } else {
        session.requestNonModerators(room);
      }
    } else {
      // Any other entry comes from a list shown by choose and is matched by reference; for the
      // occupants list command is null, so chosen only resets it.
      for (int i = 0; i < choices.length; i++) {
        if (entry == choices[i]) {
          chosen(values[i]);
        }
      }
    }
    screen.repaint();
  }

  /** The own nickname and the others in the room, as a list (choosing one only closes it). */
  private void showOccupants()
  {
    command = null;
    Vector names = screen.getOccupants(target);
    Contact account = Contact.getApp().getAccount();
    if (account != null && account.displayName != null) {
      // The user's own display name is placed first, and it is also used as that row's value.
      names.insertElementAt(account.displayName, 0);
    }
    choose(names, names, Contact.getString(OCCUPANTS_TEXT));
  }

  /** The contacts of the roster to invite. */
  private void showContacts()
  {
    RosterItem[] all = Contact.getApp().getRosterItems();
    Vector names = new Vector();
    Vector jids = new Vector();
    // A null roster gives empty lists, and choose then opens no panel.
    for (int i = 0; all != null && i < all.length; i++) {
      names.addElement(all[i].getDisplayName());
      jids.addElement(all[i].jid);
    }
    // For invites the values are roster addresses passed whole to inviteToRoom, not user names.
    command = invite;
    choose(names, jids, Contact.getString(INVITE_TEXT));
  }

  /** Shows the names as a list; choosing one hands its value to chosen. */
  private void choose(Vector names, Vector choiceValues, String title)
  {
    choices = new Contact[names.size()];
    values = new String[names.size()];
    for (int i = 0; i < choices.length; i++) {
      choices[i] = new Contact(0, (String) names.elementAt(i), false, false);
      values[i] = (String) choiceValues.elementAt(i);
    }
    // An empty list opens nothing; the menu is already closed by onEntryChosen.
    if (choices.length > 0) {
      show(choices, title);
    }
  }

  /** The user name (or contact) chosen from a list gets the command. */
  private void chosen(String value)
  {
    ChatSessionController session = Contact.getSessionController();
    // For value "ann" and domain d this is "ann@d". kick sends the bare name, ban, unban and grant
    // send this address, and grant also sends the name.
    String jid = value + "@" + Contact.getDomain();
    if (command == invite) {
      session.inviteToRoom(room, new String[] { value });
    } else if (command == kick) {
      session.kickUser(room, value);
    } else if (command == ban) {
      session.banUser(room, jid);
    } else if (command == unban) {
      session.unbanUser(room, jid);
    } else if (command == grant) {
      session.grantModerator(room, jid, value);
    }
    // Cleared after every choice, so later replies with the same ids no longer count as list
    // replies.
    command = null;
  }

  /** The text typed for the room: sent as a groupchat message, and shown as the own line. */
  public void onTextEntered(String text)
  {
    // Null or empty text sends nothing and adds no line.
    if (text == null || text.length() == 0) {
      return;
    }
    Contact.getSessionController().sendRoomMessage(room, text);
    // The own line is added locally right after sending.
    screen.addOwnMessage(target, text);
  }

  /**
   * The reply to a list request: the user names it holds are offered for the command; the
   * replies go to the application again. Other replies go on to the application.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    Contact controller = Contact.getApp();
    // A list reply counts only while a command is pending; otherwise the same ids go on to the
    // application.
    if (command != null && packet instanceof IqStanza && isList((IqStanza) packet)) {
      // The listener is handed back before the result code is checked, so a failed list reply also
      // ends the request.
      Contact.getSessionController().setEventListener(controller);
      if (resultCode == 3) {
        String[] names = Contact.getUsernamesA((IqStanza) packet);
        Vector list = new Vector();
        for (int i = 0; names != null && i < names.length; i++) {
          list.addElement(names[i]);
        }
        // The list's title follows the pending command; grant is the remaining case.
        choose(list, list, Contact.getString(command == kick ? KICK_TEXT : command == ban ? BAN_TEXT
            : command == unban ? UNBAN_TEXT : GRANT_TEXT));
        return;
      }
    }
    controller.handleIq(packet, resultCode);
  }

  private static boolean isList(IqStanza iq)
  {
    String id = iq.getAttribute("id");
    // These are the ids of the four moderation list requests.
    return "NUToKickL".equals(id) || "NUToBanL".equals(id) || "NBUsersL".equals(id) || "NNonModUList".equals(id);
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    Contact.getApp().handlePresence(presence, type);
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }
}
