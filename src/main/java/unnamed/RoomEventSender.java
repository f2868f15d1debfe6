/*
 * Keeps the open chats as Chat records in one Vector, each with its raw lines (kind, sender,
 * text), room occupants, chat state, online flag and unread mark, and current indexes the one
 * shown. Incoming messages and events go through addLine or the occupant and member methods, which
 * mark a chat not being read as unread or drop the laid-out cache of the one being read. In state
 * 1 painting lays the selected chat out lazily into the entries cache, wrapped to the screen
 * width, and draws the last lines that fit unless the user scrolled; state 0 draws the base list
 * with marks beside its rows. Most methods are synchronized on the screen, so events and painting
 * see chats, current and entries in a consistent state, and every change to the chats or to
 * current clears the cache so it never holds another chat's lines.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The chat screen: the open chats and the lines of the selected one. A chat is kept for a
 * contact (RosterItem), a group chat (ContactGroup or another RosterEntry) or a room (ChatRoom).
 * Messages, information lines ("ROOMINFO", "GROUP", "OTHER") and the room and group events the
 * application reports all go to the chat they concern.
 * <p>
 * State 0 shows the list of chats, state 1 the lines of the selected chat. FIRE opens the
 * selected chat; the right soft key goes back to the list and from there to the main screen.
 * In a chat with a contact the left soft key opens the chat menu: write a message (the system
 * editor, Contact.openComposer), write one from a stored template (TemplateList), or
 * buzz the contact (Contact.openRosterItem). A sent message is added to the chat and to the
 * sent log (NSnt). In a room's chat (a ChatRoom, or the group chat an invite opened) the left
 * soft key opens the room's menu (RoomMenu); a room just entered shows its lines at once. Each
 * sender's name is drawn in its own colour (Contact.lookupColor) and
 * smileys in the text as their images (Contact.parseSmileys, wrapLines, getSmileyImage).
 * <p>
 * The session controller tells the screen of every message with text (ChatEventHandler): while
 * the screen is not shown, the main screen marks that lines wait; a message for the inbox
 * brings up the unread summary.
 */
public class RoomEventSender extends StatefulScreen implements ChatEventHandler, ItemListener, Recipient
{
  /**
   * Texts of the chat menu's soft key and entries. No code that reads the string table fixes
   * these ids; 10 and 14 are the OK and cancel labels of the other editors.
   */
  private static final short MENU_TEXT = 15;
  private static final short WRITE_TEXT = 20;
  private static final short TEMPLATES_TEXT = 21;
  private static final short BUZZ_TEXT = 22;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Most characters of a message typed in the editor. */
  private static final int MAX_MESSAGE = 1000;

  /** Line kind of a message; the information lines carry the kind the application gives. */
  private static final String MESSAGE = "MSG";

  /**
   * Drawing colours as 0xRRGGBB: message text, information lines, the unread and typing marks, and
   * the offline mark.
   */
  private static final int TEXT = 0x333333;
  private static final int INFO = 0x996600;
  private static final int MARK = 0xFF9900;
  private static final int OFFLINE = 0x999999;

  /** The open chats, oldest first. */
  private Vector chats = new Vector();

  /** Index of the selected chat in chats, -1 for none. */
  private int current = -1;

  /** Lines of the selected chat broken to the screen width: String[] {kind, text line}. */
  private Vector entries = new Vector();

  /** Index of the first shown line in state 1; -1 keeps the last lines in view. */
  private int lineTop = -1;

  /** Holds the colours given to the senders (Contact.lookupColor keeps them in its children). */
  private final Contact colours = new Contact(0, (Vector) null);

  /** The entries of the chat menu, told apart by identity when one is chosen. */
  private Contact writeEntry;
  private Contact templatesEntry;
  private Contact buzzEntry;

  /** The contact the editor was opened for, or null. */
  private RosterItem writingTo;

  /** One laid-out line of a chat: its pieces of text and smileys, and the sender's name piece. */
  static class Entry
  {
    /**
     * kind picks the text colour; name is the sender piece created in layoutLines, compared by
     * identity in paintEntry to draw it in colour, and null for lines without a sender.
     */
    final String kind;
    final Contact line;
    final Contact name;
    final int colour;

    Entry(String kind, Contact line, Contact name, int colour)
    {
      this.kind = kind;
      this.line = line;
      this.name = name;
      this.colour = colour;
    }
  }

  /** One open chat. */
  private static class Chat
  {
    /**
     * The chat's key: a RosterItem is matched by sameAs, any other target only by reference (see
     * indexOf).
     */
    final Object target;

    /** String[] {kind, sender or null, text}. */
    final Vector lines = new Vector();

    /** Occupant nicknames of a room, in order of arrival. */
    final Vector occupants = new Vector();

    /** Chat state code of the contact (MessageStanza.getChatState; 1 composing); -1 for none. */
    int chatState = -1;

    /**
     * Starts true; contactAvailable and contactUnavailable set it, and false draws a grey mark
     * beside the chat in the list.
     */
    boolean online = true;

    /** Lines came in while the chat was not shown. */
    boolean unread;

    Chat(Object target)
    {
      this.target = target;
    }
  }

  /** Builds the screen; the application calls it once after creating it. */
  public void init()
  {
    prepare();
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString(CANCEL_TEXT));
    fillRows();
  }

  // ---- chats ----

  /**
   * Opens a chat for obj (a contact, group or room) unless it is open. It becomes the selected
   * chat unless another chat is being read.
   */
  public synchronized void addItem(Object obj)
  {
    // entered is decided before open, since open adds the chat and indexOf would then find it.
    boolean entered = obj instanceof ChatRoom && indexOf(obj) == -1;
    int at = open(obj);
    if (entered) {
      // a room just entered shows its lines at once
      select(at);
      // A room just entered goes straight to state 1 with the menu key, whatever chat was shown
      // before.
      state = 1;
      setLeftLabel(Contact.getString(MENU_TEXT));
    } else if (at != -1 && (state != 1 || current == -1)) {
      select(at);
    } else {
      fillRows();
    }
  }

  /** Index of the chat for obj, opened when needed; -1 for null. */
  private int open(Object obj)
  {
    // A null target opens nothing, so callers get -1 and add no line.
    if (obj == null) {
      return -1;
    }
    int at = indexOf(obj);
    if (at == -1) {
      // New chats are appended, keeping the oldest-first order of the list.
      chats.addElement(new Chat(obj));
      at = chats.size() - 1;
    }
    return at;
  }

  /** The open chats' targets. */
  public synchronized Vector getItems()
  {
    // A new Vector of the targets is returned, so callers may change it without touching chats.
    Vector targets = new Vector();
    for (int i = 0; i < chats.size(); i++) {
      targets.addElement(((Chat) chats.elementAt(i)).target);
    }
    return targets;
  }

  /** Closes the chat of room; an unknown one is ignored. */
  public synchronized void removeRoom(Object room)
  {
    int at = indexOf(room);
    if (at == -1) {
      return;
    }
    // current keeps pointing at the same chat: closing the shown chat returns to the list, and
    // closing one before it shifts current down by one, e.g. current 3 becomes 2 when chat 1
    // closes.
    chats.removeElementAt(at);
    if (current == at) {
      current = -1;
      state = 0;
    } else if (current > at) {
      current--;
    }
    // The cache may hold the closed chat's lines, so it is dropped.
    clearCache();
    fillRows();
    repaint();
  }

  /**
   * Leaves the shown chat for the list. With back, a list left empty gives way to the main
   * screen.
   */
  public void showChatList(boolean back)
  {
    boolean empty;
    // The state changes under the lock; showMainScreen and repaint are called after it is
    // released.
    synchronized (this) {
      state = 0;
      getStack().removeAllElements();
      setLeftLabel(null);
      lineTop = -1;
      clearCache();
      fillRows();
      empty = chats.isEmpty();
    }
    // With back false, chats left, or the screen not active, the list is only repainted.
    if (back && empty && isActive()) {
      controller.showMainScreen();
    } else {
      repaint();
    }
  }

  /** The group chat or room with this name (the part before '@'), or null. */
  public synchronized Object findRoom(String name)
  {
    for (int i = 0; i < chats.size(); i++) {
      Object target = ((Chat) chats.elementAt(i)).target;
      // Contacts are skipped, so only a group chat or room can be returned even when a contact has
      // the same name.
      if (!(target instanceof RosterItem) && matches(target, name)) {
        return target;
      }
    }
    return null;
  }

  /** The chat target named name: a room or group by its name, a contact by its address. */
  public synchronized Object findItem(String name)
  {
    for (int i = 0; i < chats.size(); i++) {
      Object target = ((Chat) chats.elementAt(i)).target;
      if (matches(target, name)) {
        return target;
      }
    }
    return null;
  }

  /** The selected chat's target, or null. */
  public synchronized Object getSelectedItem()
  {
    return current == -1 ? null : ((Chat) chats.elementAt(current)).target;
  }

  /** Selects the chat of group, opening it when needed. */
  public synchronized void selectGroup(ContactGroup group)
  {
    // A null group gives -1 from open and selects nothing.
    int at = open(group);
    if (at != -1) {
      select(at);
    }
  }

  /** Whether a chat with the contact is open. */
  public synchronized boolean isTracked(RosterItem item)
  {
    return chatOf(item) != null;
  }

  /** The screen that shows the selected chat. */
  public ItemContainer getActiveScreen()
  {
    return this;
  }

  // ---- lines ----

  /**
   * Adds a message from the address from to the chat of target, opening the chat when needed;
   * id is the message id.
   */
  public synchronized void addMessage(Object target, String from, String text, String id)
  {
    // id is not stored; the line keeps only kind, sender and text.
    addLine(target, MESSAGE, from, text);
  }

  /** Adds an information line of the given kind to the chat of target (opened when needed). */
  public synchronized void addInfoLine(Object target, String kind, String text)
  {
    // A null sender makes the line draw without a name prefix, in the information colour.
    addLine(target, kind, null, text);
  }

  /** Adds a line to the chat of target, opening the chat when needed. */
  private void addLine(Object target, String kind, String from, String text)
  {
    int at = open(target);
    // Null text is dropped after the chat was opened, so a chat may open without a line.
    if (at == -1 || text == null) {
      return;
    }
    Chat chat = (Chat) chats.elementAt(at);
    chat.lines.addElement(new String[] { kind, from, text });
    // Only the chat being read in state 1 drops its cache, so the next paint lays it out with the
    // new line; any other chat is marked unread and the list rows are redone.
    if (current != -1 && chats.elementAt(current) == chat && state == 1) {
      clearCache();
    } else {
      chat.unread = true;
      fillRows();
    }
    repaint();
  }

  /** Adds a line the user sent to the chat of target. */
  public synchronized void addOwnMessage(Object target, String text)
  {
    // The sender is the own full address, so the line gets a name prefix and colour like any other
    // sender.
    addLine(target, MESSAGE, controller.getFullJid(), text);
  }

  /** The occupants of a room's chat (nicknames, in order of arrival), empty for none. */
  public synchronized Vector getOccupants(Object room)
  {
    Vector copy = new Vector();
    Chat chat = chatOf(room);
    // Occupant nicknames come first, and for a group its member names follow; a target with no
    // open chat gives an empty Vector.
    for (int i = 0; chat != null && i < chat.occupants.size(); i++) {
      copy.addElement(chat.occupants.elementAt(i));
    }
    if (chat != null && room instanceof ContactGroup) {
      for (int i = 0; i < ((ContactGroup) room).items.size(); i++) {
        copy.addElement(((RosterItem) ((ContactGroup) room).items.elementAt(i)).getDisplayName());
      }
    }
    return copy;
  }

  /** Lines of the chat of target (String[] {kind, sender, text}), or null when it is not open. */
  public synchronized Vector getLines(Object target)
  {
    Chat chat = chatOf(target);
    // This is the chat's own Vector, not a copy.
    return chat == null ? null : chat.lines;
  }

  /** Lines of the selected chat (String[] {kind, sender, text}), or null with none selected. */
  public synchronized Vector getMessages()
  {
    return current == -1 ? null : ((Chat) chats.elementAt(current)).lines;
  }

  /** The selected chat's lines as laid out for the screen (Entry objects). */
  public Vector getEntries()
  {
    return entries;
  }

  /** Drops the laid-out lines, e.g. when the font changed. */
  public synchronized void clearCache()
  {
    // The next paint in state 1 lays the chat out again, since paintLines rebuilds an empty cache.
    entries.removeAllElements();
  }

  /** Lays the selected chat out again. */
  public synchronized void reload()
  {
    clearCache();
    layoutLines();
    repaint();
  }

  // ---- contact and room events ----

  /** Stores the chat state code of the contact (e.g. composing); -1 leaves it as it is. */
  public synchronized void setChatState(RosterItem item, int chatState)
  {
    Chat chat = chatOf(item);
    // -1 and chats that are not open are ignored; the value 1 makes paintLines draw the typing
    // dots.
    if (chat != null && chatState != -1) {
      chat.chatState = chatState;
      repaint();
    }
  }

  public synchronized void contactAvailable(RosterItem item)
  {
    setOnline(item, true);
  }

  public synchronized void contactUnavailable(RosterItem item)
  {
    setOnline(item, false);
  }

  private void setOnline(RosterItem item, boolean online)
  {
    Chat chat = chatOf(item);
    if (chat != null) {
      chat.online = online;
      fillRows();
      repaint();
    }
  }

  public synchronized void memberJoined(ContactGroup group, RosterItem member)
  {
    // The member is added to the group even when no chat is open for it; only the title update
    // needs the chat to be shown.
    group.add(member);
    roomChanged(group);
  }

  public synchronized void memberLeft(Object group, RosterItem member)
  {
    // Groups that are not a ContactGroup have no member list here, so they are ignored.
    if (group instanceof ContactGroup) {
      ((ContactGroup) group).remove(member);
      roomChanged(group);
    }
  }

  public synchronized void occupantJoined(ChatRoom room, String nick)
  {
    addOccupant(room, nick);
  }

  public synchronized void moderatorJoined(ChatRoom room, String nick)
  {
    // Moderators are listed like any other occupant.
    addOccupant(room, nick);
  }

  public synchronized void occupantLeft(ChatRoom room, String nick)
  {
    removeOccupant(room, nick);
  }

  public synchronized void occupantKicked(ChatRoom room, String nick)
  {
    removeOccupant(room, nick);
  }

  public synchronized void occupantBanned(ChatRoom room, String nick)
  {
    removeOccupant(room, nick);
  }

  private void addOccupant(ChatRoom room, String nick)
  {
    Chat chat = chatOf(room);
    // Null and duplicate nicknames are not added, so a repeated join does not raise the count.
    if (chat != null && nick != null && !chat.occupants.contains(nick)) {
      chat.occupants.addElement(nick);
      roomChanged(room);
    }
  }

  private void removeOccupant(ChatRoom room, String nick)
  {
    Chat chat = chatOf(room);
    if (chat != null) {
      // A nickname not in the list changes nothing but still refreshes the title.
      chat.occupants.removeElement(nick);
      roomChanged(room);
    }
  }

  private void roomChanged(Object room)
  {
    // The title is only updated while this room's chat is the one shown.
    if (state == 1 && getSelectedItem() == room) {
      updateRoomInfo();
    }
  }

  /** Shows the selected room's name and occupant count in the title. */
  public synchronized void updateRoomInfo()
  {
    Object target = getSelectedItem();
    if (target == null) {
      return;
    }
    String title = nameOf(target);
    if (target instanceof ChatRoom) {
      // A room counts the occupants kept here, a group its members; e.g. a room with 4 occupants
      // reads "name (4)".
      title = title + " (" + chatOf(target).occupants.size() + ")";
    } else if (target instanceof ContactGroup) {
      title = title + " (" + ((ContactGroup) target).size() + ")";
    }
    setTitle(title);
    repaint();
  }

  // ---- helpers ----

  private int indexOf(Object target)
  {
    for (int i = 0; i < chats.size(); i++) {
      Object other = ((Chat) chats.elementAt(i)).target;
      // Contacts match by sameAs, so two RosterItem objects for the same contact share one chat;
      // other targets match only by reference.
      if (other == target || (other instanceof RosterItem && target instanceof RosterItem
          && ((RosterItem) other).sameAs((RosterItem) target))) {
        return i;
      }
    }
    return -1;
  }

  private Chat chatOf(Object target)
  {
    int at = target == null ? -1 : indexOf(target);
    return at == -1 ? null : (Chat) chats.elementAt(at);
  }

  private static boolean matches(Object target, String name)
  {
    if (name == null) {
      return false;
    }
    if (target instanceof RosterItem) {
      return ((RosterItem) target).matches(name);
    }
    if (target instanceof ContactGroup && ((ContactGroup) target).jid != null) {
      String jid = ((ContactGroup) target).jid;
      int at = jid.indexOf('@');
      // A group's address matches on its part before '@', ignoring case, e.g. "team" matches a jid
      // "Team@host".
      if (name.equalsIgnoreCase(at == -1 ? jid : jid.substring(0, at))) {
        return true;
      }
    }
    // Failing that, the shown name is compared ignoring case.
    String own = nameOf(target);
    return own != null && own.equalsIgnoreCase(name);
  }

  private static String nameOf(Object target)
  {
    if (target instanceof RosterItem) {
      return ((RosterItem) target).getDisplayName();
    }
    if (target instanceof ChatRoom) {
      return ((ChatRoom) target).name;
    }
    if (target instanceof RosterEntry) {
      return ((RosterEntry) target).name;
    }
    // An unknown target type shows its toString value.
    return String.valueOf(target);
  }

  /** The name shown for a sender address: a contact's name, else the part before '@'. */
  private String senderName(Chat chat, String from)
  {
    if (from == null) {
      return null;
    }
    // In a contact's chat, any address the contact matches shows its display name; other senders
    // show the part before '@', e.g. "anna@host/phone" shows "anna".
    if (chat.target instanceof RosterItem && ((RosterItem) chat.target).matches(from)) {
      return ((RosterItem) chat.target).getDisplayName();
    }
    int at = from.indexOf('@');
    return at == -1 ? from : from.substring(0, at);
  }

  private void select(int index)
  {
    current = index;
    Chat chat = (Chat) chats.elementAt(index);
    // Selecting a chat clears its unread mark, puts its last lines in view and drops the old
    // layout.
    chat.unread = false;
    lineTop = -1;
    clearCache();
    setTitle(nameOf(chat.target));
    fillRows();
    repaint();
  }

  /** The list rows: one per chat. */
  private void fillRows()
  {
    items.removeAllElements();
    for (int i = 0; i < chats.size(); i++) {
      items.addElement(nameOf(((Chat) chats.elementAt(i)).target));
    }
    if (current != -1) {
      // The list selection follows current, so returning to the list highlights the chat last
      // read.
      selected = current;
    }
    setDirty(true);
  }

  /** Breaks the selected chat's lines to the content width into entries. */
  private void layoutLines()
  {
    entries.removeAllElements();
    if (current == -1) {
      return;
    }
    Chat chat = (Chat) chats.elementAt(current);
    // The width leaves 4 pixels besides the insets; paintLines draws from 2 pixels in.
    int width = getWidth() - getLeftInset() - getRightInset() - 4;
    for (int i = 0; i < chat.lines.size(); i++) {
      String[] line = (String[]) chat.lines.elementAt(i);
      String sender = senderName(chat, line[1]);
      Vector pieces = new Vector();
      Contact name = null;
      int colour = INFO;
      if (sender != null) {
        // The name piece is the sender plus ": "; its colour is looked up by the bare lower-case
        // address, so every resource of one sender gets the same colour.
        name = new Contact(1, sender + ": ", -1, -1);
        pieces.addElement(name);
        colour = colours.lookupColor(0, bare(line[1]), true);
      }
      // Only messages are scanned for smileys; an information line is a single plain text piece.
      if (MESSAGE.equals(line[0])) {
        Contact parsed = Contact.parseSmileys(line[2]);
        // When parseSmileys gives no children, the raw text becomes one piece.
        if (parsed.children != null) {
          for (int j = 0; j < parsed.children.size(); j++) {
            pieces.addElement(parsed.children.elementAt(j));
          }
        } else {
          pieces.addElement(new Contact(1, line[2], -1, -1));
        }
      } else {
        pieces.addElement(new Contact(1, line[2], -1, -1));
      }
      // Name and text are wrapped together and flow across lines; every wrapped line becomes one
      // Entry with the source line's kind, name and colour.
      Contact[] parts = new Contact(0, pieces).wrapLines(font, width);
      for (int j = 0; parts != null && j < parts.length; j++) {
        entries.addElement(new Entry(line[0], parts[j], name, colour));
      }
    }
  }

  /** The address without its resource, in lower case, as the key of a sender's colour. */
  private static String bare(String from)
  {
    // from must not be null; layoutLines only calls this when senderName found a sender. E.g.
    // "Anna@Host/Phone" gives "anna@host".
    int slash = from.indexOf('/');
    return (slash == -1 ? from : from.substring(0, slash)).toLowerCase();
  }

  // ---- keys and drawing ----

  public boolean handleKeyPress(int keyCode, int gameAction)
  {
    // In the list, keys are left to the base class.
    if (state != 1) {
      return false;
    }
    if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
      int shown = visibleLines();
      // With lineTop -1 scrolling starts from the bottom view, and the result is clamped to 0
      // through entries minus shown; e.g. 30 lines with 10 shown start at 20, and UP gives 19.
      // Once set, lineTop stays fixed and new lines no longer move the view until a chat is
      // selected again.
      int top = lineTop == -1 ? Math.max(0, entries.size() - shown) : lineTop;
      top += gameAction == Canvas.UP ? -1 : 1;
      lineTop = Math.max(0, Math.min(top, Math.max(0, entries.size() - shown)));
      return true;
    }
    // the soft keys act as usual; the list keys do nothing while a chat is shown
    return !isActionKey(keyCode, gameAction, true) && !isActionKey(keyCode, gameAction, false);
  }

  public void onItemSelected(int index)
  {
    synchronized (this) {
      select(index);
      state = 1;
      Object target = getSelectedItem();
      // The menu key is offered for contacts and for targets RoomMenu.roomOf recognises; other
      // chats get no left key.
      setLeftLabel(target instanceof RosterItem || RoomMenu.roomOf(target) != null ? Contact.getString(MENU_TEXT) : null);
    }
    // updateRoomInfo runs after the lock is released; it takes the lock itself.
    updateRoomInfo();
  }

  // ---- writing ----

  /** In a chat with a contact: opens the chat menu (write, templates, buzz). */
  public void onLeftKey()
  {
    // Room chats get RoomMenu first; only then does a contact chat get the three-entry chat menu.
    if (state == 1 && RoomMenu.roomOf(getSelectedItem()) != null) {
      RoomMenu.open(this, getSelectedItem());
      return;
    }
    if (state != 1 || !(getSelectedItem() instanceof RosterItem)) {
      return;
    }
    // The entries are new objects each time, and onEntryChosen compares the chosen one by identity
    // with the latest three.
    writeEntry = new Contact(0, Contact.getString(WRITE_TEXT), false, false);
    templatesEntry = new Contact(0, Contact.getString(TEMPLATES_TEXT), false, false);
    buzzEntry = new Contact(0, Contact.getString(BUZZ_TEXT), false, false);
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(new Contact[] { writeEntry, templatesEntry, buzzEntry }, this, this, null));
    repaint();
  }

  /** An entry of the chat menu was chosen. */
  public void onEntryChosen(Contact entry)
  {
    getStack().removeAllElements();
    Object target = getSelectedItem();
    // If the selection is no longer a contact, the choice is dropped.
    if (!(target instanceof RosterItem)) {
      return;
    }
    RosterItem item = (RosterItem) target;
    if (entry == writeEntry) {
      write(item, "");
    } else if (entry == templatesEntry) {
      openTemplates(item);
    } else if (entry == buzzEntry) {
      controller.openRosterItem(item);
    }
  }

  /** Opens the list of the stored templates (TemplateList) for a message to the contact. */
  private void openTemplates(RosterItem item)
  {
    TemplateList templates = new TemplateList(this, item);
    templates.prepare();
    controller.setCurrentScreen(templates);
    controller.setActiveContainer(templates);
  }

  /** Opens the system editor for a message to the contact, starting with text. */
  void write(RosterItem item, String text)
  {
    // writingTo holds the contact until the editor answers; onTextEntered clears it first, so a
    // second answer sends nothing.
    writingTo = item;
    controller.openComposer(this, null, item.getDisplayName(), text, MAX_MESSAGE, TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /**
   * The editor's text: sent to the contact as a chat message, added to the chat and to the sent
   * log. Empty text sends nothing.
   */
  public void onTextEntered(String text)
  {
    RosterItem item = writingTo;
    writingTo = null;
    if (item == null || text == null || text.length() == 0) {
      return;
    }
    // The message is sent before it is logged and added to the chat.
    controller.getSessionControllerInstance().sendDirectMessage(item, text, 0, true);
    Contact.addEntry(2, new Contact(0, item.jid, item.getDisplayName(), null, true), text);
    addOwnMessage(item, text);
  }

  // ---- alerts ----

  /**
   * A message with text arrived (1 normal, kept in the inbox; 2 chat; 3 group chat). While the
   * chats are not shown, the main screen marks that lines wait; a normal message also brings up
   * the unread summary.
   */
  public void notifyEvent(int event)
  {
    // While this screen is shown it only repaints; the main screen mark and the summary are for
    // when it is not.
    if (isActive()) {
      repaint();
      return;
    }
    MainScreen main = controller.getMainScreen();
    if (main != null) {
      main.setHighlighted(true);
      main.repaint();
    }
    // Only event 1 brings up the unread summary and the popup.
    if (event == 1) {
      controller.showUnreadSummary(true);
      controller.showActivePopup();
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onRightKey()
  {
    if (state == 1) {
      // From a chat the right key returns to the list without the back behaviour, so an empty list
      // stays shown.
      showChatList(false);
    } else {
      controller.showMainScreen();
    }
  }

  private int visibleLines()
  {
    // Lines are one pixel more than the font height apart, the spacing paintLines uses; at least 1
    // is returned so a tiny area still shows one line.
    int rows = getItemAreaHeight() / (font.getHeight() + 1);
    return rows < 1 ? 1 : rows;
  }

  public void paintContent(Graphics g)
  {
    // Painting holds the lock so chats, current and entries do not change while a frame is drawn.
    synchronized (this) {
      if (state == 1) {
        paintLines(g);
      } else {
        super.paintContent(g);
        paintMarks(g);
      }
    }
  }

  /** Marks beside the list rows: new lines (orange) and contacts gone offline (grey). */
  private void paintMarks(Graphics g)
  {
    // Marks assume rows spaced font height plus 4; the square is a third of the font height, e.g.
    // 5 pixels for a 15-pixel font.
    int rowHeight = font.getHeight() + 4;
    int size = font.getHeight() / 3;
    int x = getWidth() - getRightInset() - size - 4;
    int y = menuTop;
    for (int i = scrollTop; i < chats.size() && y < getHeight(); i++) {
      Chat chat = (Chat) chats.elementAt(i);
      if (chat.unread || !chat.online) {
        g.setColor(chat.unread ? MARK : OFFLINE);
        g.fillRect(x, y + (rowHeight - size) / 2, size, size);
      }
      y += rowHeight;
    }
  }

  /**
   * One laid-out line: the sender's name in the sender's colour, text in the text colour (the
   * colour of information lines for them), smileys as their images.
   */
  private void paintEntry(Graphics g, Entry entry, int x, int y)
  {
    Vector pieces = entry.line.children;
    for (int i = 0; pieces != null && i < pieces.size(); i++) {
      Contact piece = (Contact) pieces.elementAt(i);
      // recordId 2 marks a smiley piece; its image is fetched by the piece's index in the line,
      // and x moves by the fixed smiley width even when no image is found.
      if (piece.recordId == 2) {
        Image image = entry.line.getSmileyImage(i);
        if (image != null) {
          g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
        x += Contact.getSmileyWidth();
      } else {
        boolean message = MESSAGE.equals(entry.kind);
        // The sender piece is found by identity; other pieces take the message or information
        // colour by the line's kind.
        g.setColor(piece == entry.name ? entry.colour : message ? TEXT : INFO);
        g.drawString(piece.jid2, x, y, Graphics.TOP | Graphics.LEFT);
        x += font.stringWidth(piece.jid2);
      }
    }
  }

  /** The selected chat's lines, the last ones in view unless scrolled, and a typing mark. */
  private void paintLines(Graphics g)
  {
    // The cache is empty after any change to the chat, so the layout is rebuilt here on demand.
    if (entries.isEmpty()) {
      layoutLines();
    }
    int shown = visibleLines();
    // The same start as in handleKeyPress: with lineTop -1 the last lines that fit are drawn.
    int top = lineTop == -1 ? Math.max(0, entries.size() - shown) : lineTop;
    int lineHeight = font.getHeight() + 1;
    int x = getLeftInset() + 2;
    int y = menuTop;
    g.setFont(font);
    for (int i = top; i < entries.size() && i < top + shown; i++) {
      paintEntry(g, (Entry) entries.elementAt(i), x, y);
      y += lineHeight;
    }
    if (current != -1 && ((Chat) chats.elementAt(current)).chatState == 1) {
      // the contact is typing
      int dot = 3;
      // Three 3-pixel dots, 2 pixels apart, sit 2 pixels above the footer.
      int dotY = getHeight() - getFooterHeight() - dot - 2;
      g.setColor(MARK);
      for (int i = 0; i < 3; i++) {
        g.fillRect(x + i * (dot + 2), dotY, dot, dot);
      }
    }
  }
}
