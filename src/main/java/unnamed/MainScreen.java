/*
 * Flattens the roster model into two parallel vectors, items with each row's label and rows with
 * the object behind it, so one index means the same row in both. build fills both from the
 * sections and notice counts; rebuild and reset wrap it and clamp the selection, and most change
 * notices end in rebuild. Key handling reads the row object back by index: FIRE dispatches on its
 * type, and the options entries are told apart by identity in onEntryChosen and optionIndex.
 * paintContent draws the base list, then overlays a presence square per contact row and the alert
 * marker.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The contact list. Its rows come from the sections in Contact.displayItems (stored notices,
 * visited rooms, contact groups): a header row per section and, while the section is expanded,
 * a row per entry. FIRE on a header opens or closes the section; FIRE on a contact or a room
 * opens a chat with it on the chat screen (a visited room the user is not in is entered again,
 * see RoomsMenu.join). The left soft key opens the options menu (the contact commands of
 * ContactActions, the profile menu: see ProfileMenu, files: see FilesMenu, rooms: see RoomsMenu,
 * settings: see SettingsMenu, messages: see MessagesMenu, sign out, exit).
 * <p>
 * A contact row shows the contact's name and status text, and a marker of its presence
 * (getRowState). A contact group's header counts its online and all contacts; the contacts are
 * kept in name order by the groups. With the list option "online only" (ContactGroup.onlineOnly,
 * Contact.toggleOnlineOnly) a group lists its online contacts only; groups left empty by a
 * roster change are not shown. While subscription requests or other notices wait
 * (Contact.subscriptionRequestCount, Contact.itemCounts), a notices row comes first with their count; FIRE on
 * it shows the first request still waiting for an answer.
 * <p>
 * The list model stays in the application object (rosterList); the screen only keeps the rows
 * built from it and builds them again when told that the model changed.
 */
public class MainScreen extends ItemContainer implements ListItemHost, ItemListener
{
  /**
   * Texts of the soft key and of the options menu. No code that reads the string table fixes
   * the ids of the first two; 6 is the exit of the account screens.
   */
  private static final short OPTIONS_TEXT = 15;
  static final short SIGN_OUT_TEXT = 16;
  static final short EXIT_TEXT = 6;
  static final short MESSAGES_TEXT = 23;
  static final short PROFILE_TEXT = 930;
  static final short SETTINGS_TEXT = SettingsMenu.SETTINGS_TEXT;

  /** The entries of the options menu, told apart by identity when one is chosen. */
  private Contact signOutEntry;
  /**
   * Created anew each time the options menu opens, so identity checks only match entries of the
   * menu opened last.
   */
  private Contact exitEntry;
  private Contact messagesEntry;
  private Contact profileEntry;
  private Contact filesEntry;
  private Contact roomsEntry;
  private Contact settingsEntry;

  /** The entries of the options menu opened last, in order. */
  private Contact[] options = new Contact[0];

  /** The contact commands of the options menu. */
  private ContactActions contactActions;

  /** Text of the notices row (the title of the code's notices summary). */
  private static final short NOTICES_TEXT = 548;

  /** The object of the notices row. */
  private static final Object NOTICES = new Object();

  /** Row states (getRowState): not a contact, then what a contact row's marker shows. */
  public static final int NOT_A_CONTACT = -1;
  public static final int OFFLINE = 0;
  public static final int AVAILABLE = 1;
  public static final int AWAY = 2;
  public static final int BUSY = 3;
  /** The user asked to see the contact's presence; no answer yet. */
  public static final int PENDING = 4;
  /** The user does not see the contact's presence (subscription none or from). */
  public static final int NOT_SHARED = 5;

  /**
   * Indexed by row state 0 to 5, OFFLINE to NOT_SHARED, so its order must follow those constants;
   * NOT_A_CONTACT never indexes it.
   */
  private static final int[] STATE_COLORS = {0x999999, 0x33AA33, 0xFF9900, 0xCC0000, 0xFF9900, 0x999999};

  /** The roster model the rows are built from (the application object). */
  public Contact rosterList;

  /** The object behind each row (RosterEntry, RosterItem, ChatRoom or Contact), as items. */
  private Vector rows = new Vector();

  /** Set while alerts wait on the chat screen; a marker is drawn in the list. */
  private boolean highlighted = false;

  /** False while another screen is in front of the list (see setVisible). */
  private boolean visible = true;

  /**
   * rosterList takes the inherited controller as it is at construction, so the list model and the
   * controller are one object.
   */
  public MainScreen()
  {
    rosterList = controller;
    contactActions = new ContactActions(controller, this);
  }

  /**
   * Builds the rows from the sections of the roster model, the notices row from what is stored
   * now (Contact.updateItemCounts); the left soft key opens the options.
   */
  public synchronized void build()
  {
    // Counts are refreshed before the notices row reads them below.
    controller.updateItemCounts();
    setLeftLabel(Contact.getString(OPTIONS_TEXT));
    // Both vectors are cleared together and filled only through addRow, which keeps their indexes
    // aligned.
    items.removeAllElements();
    rows.removeAllElements();
    // Slot 3 of itemCounts is left out and waiting requests are added; e.g. a total of 5 with 2 in
    // slot 3 and 1 request labels the row (4).
    int notices = Contact.totalItemCount() - Contact.itemCounts[3] + Contact.subscriptionRequestCount();
    if (notices > 0) {
      addRow(NOTICES, Contact.getString(NOTICES_TEXT) + " (" + notices + ")");
    }
    Vector sections = Contact.displayItems;
    if (sections != null) {
      for (int i = 0; i < sections.size(); i++) {
        addSection((RosterEntry) sections.elementAt(i));
      }
    }
    // build itself never touches the selection; rebuild and reset clamp it afterwards.
    setDirty(true);
  }

  private void addSection(RosterEntry section)
  {
    Vector entries = entriesOf(section);
    int count = entries == null ? 0 : entries.size();
    // Plain roster groups, neither ContactEntry nor community, with no contacts are skipped header
    // and all; community groups show even when empty.
    if (section instanceof ContactGroup && !(section instanceof ContactEntry) && !((ContactGroup) section).community
        && ((ContactGroup) section).size() == 0) {
      // a roster group no contact is left in
      return;
    }
    // These headers count the group's full items, ignoring the online-only filter, so a header can
    // read (2/7) while only the 2 online rows are listed; other sections show how many entries
    // they list.
    if (section instanceof ContactGroup && (section == Contact.contactSection || !(section instanceof ContactEntry))) {
      // a group of contacts counts the online ones and all
      Vector all = ((ContactGroup) section).items;
      addRow(section, section.name + " (" + onlineCount(all) + "/" + all.size() + ")");
    } else {
      addRow(section, section.name + " (" + count + ")");
    }
    // Collapsed sections, or those with no entry list, keep only their header row.
    if (!section.expanded || entries == null) {
      return;
    }
    for (int i = 0; i < count; i++) {
      Object entry = entries.elementAt(i);
      addRow(entry, labelOf(entry));
    }
  }

  /** The entries a section lists: rooms, contacts (the online ones only, if so set) or notices. */
  private static Vector entriesOf(RosterEntry section)
  {
    // The contact section is excluded here, so it falls through to the later branches instead of
    // listing rooms.
    if (section instanceof ContactEntry && section != Contact.contactSection) {
      return ((ContactEntry) section).getRooms();
    }
    if (section instanceof ContactGroup) {
      ContactGroup group = (ContactGroup) section;
      // Without the filter the group's own vector is returned, not a copy; with it a new vector of
      // the online members is built in group order.
      if (!group.onlineOnly) {
        return group.items;
      }
      Vector online = new Vector();
      for (int i = 0; i < group.items.size(); i++) {
        if (((RosterItem) group.items.elementAt(i)).isOnline()) {
          online.addElement(group.items.elementAt(i));
        }
      }
      return online;
    }
    if (section instanceof NoticeEntry) {
      return ((NoticeEntry) section).getItems();
    }
    // Any other section has no entries, so only its header with a count of 0 appears.
    return null;
  }

  private static int onlineCount(Vector contacts)
  {
    int online = 0;
    for (int i = 0; i < contacts.size(); i++) {
      if (((RosterItem) contacts.elementAt(i)).isOnline()) {
        online++;
      }
    }
    return online;
  }

  /** A contact's row: its name, then its status text and personal message where it has them. */
  private static String labelOf(Object entry)
  {
    if (entry instanceof RosterItem) {
      RosterItem item = (RosterItem) entry;
      StringBuffer label = new StringBuffer(item.getDisplayName());
      // Status text first, then personal message, each appended after a dash only when non-empty;
      // e.g. name Ann, status Busy and no message give Ann - Busy.
      String[] texts = {item.getStatusText(), item.getPersonalMessage()};
      for (int i = 0; i < texts.length; i++) {
        if (texts[i] != null && texts[i].length() > 0) {
          label.append(" - ").append(texts[i]);
        }
      }
      return label.toString();
    }
    if (entry instanceof ChatRoom) {
      return ((ChatRoom) entry).name;
    }
    if (entry instanceof Contact) {
      return ((Contact) entry).displayName;
    }
    return String.valueOf(entry);
  }

  private void addRow(Object row, String label)
  {
    rows.addElement(row);
    // A null label becomes an empty string, so items never holds null.
    items.addElement(label == null ? "" : label);
  }

  /** Builds the rows again, keeping the selected row where it still exists. */
  public synchronized void rebuild()
  {
    int keep = selected;
    build();
    // Clamps by index, not by object: selection 9 over 6 new rows becomes 5, no rows at all gives
    // -1, and a kept index may now point at a different object.
    selected = keep < items.size() ? keep : items.size() - 1;
    repaint();
  }

  /**
   * Builds the rows anew from the model and lays the screen out again at the next paint (so a
   * reset while the list is shown, e.g. on the user's own presence, shows the list anew). The
   * selection and an open options menu stay, and the rows are never empty meanwhile, so no key
   * is lost.
   */
  public synchronized void reset()
  {
    int keep = selected;
    // The open panels are copied out before super.reset and pushed back bottom first afterwards,
    // which is what keeps an open options menu across the reset.
    Vector panels = new Vector();
    for (int i = 0; i < getStack().size(); i++) {
      panels.addElement(getStack().elementAt(i));
    }
    super.reset();
    for (int i = 0; i < panels.size(); i++) {
      getStack().push(panels.elementAt(i));
    }
    build();
    selected = keep < items.size() ? keep : items.size() - 1;
    setPaintedRowCount(-1);
  }

  /** Takes the model again and repaints. */
  public void refresh()
  {
    rebuild();
    super.refresh();
  }

  /** Something the list shows changed outside of it (event 6: a notice arrived). */
  public void notifyEvent(int event)
  {
    rebuild();
  }

  /**
   * Takes the change of a contact (name, presence, texts) into the list: the rows are built
   * again, as the contact's place in its groups and the headers' online counts may change too.
   */
  public synchronized void updateItem(RosterItem item)
  {
    if (item != null) {
      rebuild();
    }
  }

  /** Selects a row; -1 clears the selection and scrolls back to the top. */
  public void select(int index)
  {
    if (index < 0 || index >= items.size()) {
      selected = -1;
      // Only a cleared selection scrolls to the top; a valid index keeps the current scroll
      // position.
      scrollTop = 0;
    } else {
      selected = index;
    }
    setDirty(true);
  }

  /** Shows the list marker for waiting alerts (true) or hides it. */
  public void setHighlighted(boolean highlighted)
  {
    this.highlighted = highlighted;
  }

  /**
   * The list is in front (true) or behind another screen. Coming to the front builds the rows
   * again, so changes made meanwhile (e.g. a new language) show.
   */
  public void setVisible(boolean visible)
  {
    this.visible = visible;
    if (visible) {
      rebuild();
    }
  }

  /**
   * Closes the open menu panels and drops the alert marker, as the list is shown anew. A list
   * that stays on display (e.g. a late answer of the login shows it again) keeps an open menu.
   */
  public void deactivate()
  {
    // When isDrawnLast is false the stack is emptied and clearTop runs; the alert marker is
    // cleared either way.
    if (!isDrawnLast()) {
      getStack().removeAllElements();
      clearTop();
    }
    highlighted = false;
  }

  /** Ends the list at sign-out: rows and panels go, the model is released. */
  public void close()
  {
    reset();
    highlighted = false;
    visible = false;
  }

  /** The object behind a row (a section, a contact, a room, a notice), or null. */
  public synchronized Object getRow(int index)
  {
    // Out-of-range indexes, including the -1 of no selection, give null, which stateOf turns into
    // NOT_A_CONTACT.
    return index >= 0 && index < rows.size() ? rows.elementAt(index) : null;
  }

  /** The object behind the selected row, or null. */
  public Object getSelectedRow()
  {
    return getRow(selected);
  }

  /** What the marker of a row shows (OFFLINE ... NOT_SHARED), NOT_A_CONTACT for other rows. */
  public int getRowState(int index)
  {
    return stateOf(getRow(index));
  }

  private static int stateOf(Object row)
  {
    if (!(row instanceof RosterItem)) {
      return NOT_A_CONTACT;
    }
    RosterItem item = (RosterItem) row;
    int presence = item.getPresence();
    // Checked before the subscription test, so ask 1 with presence 5 shows PENDING whatever the
    // subscription.
    if (item.ask == 1 && presence == 5) {
      return PENDING;
    }
    if (presence == 5) {
      // Presence 5 without a pending ask: subscription 1 or 3 gives OFFLINE, anything else
      // NOT_SHARED.
      return item.subscription == 1 || item.subscription == 3 ? OFFLINE : NOT_SHARED;
    }
    // Other presences map by range: 1 or below AVAILABLE, 2 to 3 AWAY, the rest BUSY; e.g.
    // presence 4 gives BUSY.
    return presence <= 1 ? AVAILABLE : presence <= 3 ? AWAY : BUSY;
  }

  /** Every contact of the roster. */
  public RosterItem[] getRosterItems()
  {
    return rosterList.getRosterItems();
  }

  /**
   * Replies to the requests sent for the list (e.g. the query of Contact.openInputScreen) go
   * on to the application object.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    controller.handleIq(packet, resultCode);
  }

  public void handlePresence(PresenceStanza presence, int type)
  {
    controller.handlePresence(presence, type);
  }

  /**
   * Opens the options menu: a menu panel (Contact.createMenuPanel) over the list with the
   * contact commands (ContactActions), then Profile (ProfileMenu), Messages, Sign out and Exit.
   * The right soft key closes it.
   */
  public void onLeftKey()
  {
    signOutEntry = new Contact(0, Contact.getString(SIGN_OUT_TEXT), false, false);
    exitEntry = new Contact(0, Contact.getString(EXIT_TEXT), false, false);
    // The contact commands come first and are built for the row selected now; the fixed entries
    // follow in the order appended below.
    Vector entries = contactActions.entries(getSelectedRow());
    profileEntry = new Contact(0, Contact.getString(PROFILE_TEXT), false, false);
    entries.addElement(profileEntry);
    settingsEntry = new Contact(0, Contact.getString(SETTINGS_TEXT), false, false);
    entries.addElement(settingsEntry);
    // Created here but appended after Files and Rooms, so the menu reads commands, Profile,
    // Settings, Files, Rooms if offered, Messages, Sign out, Exit.
    messagesEntry = new Contact(0, Contact.getString(MESSAGES_TEXT), false, false);
    filesEntry = new Contact(0, Contact.getString(FilesMenu.FILES_TEXT), false, false);
    entries.addElement(filesEntry);
    roomsEntry = new Contact(0, Contact.getString(RoomsMenu.ROOMS_TEXT), false, false);
    // roomsEntry is created even when not appended, so the identity checks still compare against
    // it; optionIndex then returns -1 for the rooms text.
    if (!Contact.getSettings().authenticated) {
      // rooms are offered while the client configuration turns them on (the rooms section shows)
      entries.addElement(roomsEntry);
    }
    entries.addElement(messagesEntry);
    entries.addElement(signOutEntry);
    entries.addElement(exitEntry);
    options = new Contact[entries.size()];
    entries.copyInto(options);
    getStack().removeAllElements();
    getStack().push(Contact.createMenuPanel(options, this, this, null));
    repaint();
  }

  /** Position of the entry with this text id in the options menu opened last, or -1. */
  public int optionIndex(short textId)
  {
    for (int i = 0; i < options.length; i++) {
      // Fixed entries map back to their text ids by identity; any other entry is asked of
      // contactActions for its command id.
      short id = options[i] == signOutEntry ? SIGN_OUT_TEXT : options[i] == exitEntry ? EXIT_TEXT
          : options[i] == messagesEntry ? MESSAGES_TEXT : options[i] == profileEntry ? PROFILE_TEXT
          : options[i] == filesEntry ? FilesMenu.FILES_TEXT : options[i] == roomsEntry ? RoomsMenu.ROOMS_TEXT
          : options[i] == settingsEntry ? SETTINGS_TEXT : contactActions.commandOf(options[i]);
      if (id == textId) {
        return i;
      }
    }
    return -1;
  }

  /** The entry chosen in the options menu: sign out (to the login form) or leave the application. */
  public void onEntryChosen(Contact entry)
  {
    // The options panel is removed before any action runs, including those that open another menu.
    getStack().removeAllElements();
    if (entry == signOutEntry) {
      controller.signOut();
    } else if (entry == exitEntry) {
      controller.exitApplication();
    } else if (entry == messagesEntry) {
      MessagesMenu.open(this);
    } else if (entry == profileEntry) {
      ProfileMenu.open(this, getSelectedRow());
    } else if (entry == filesEntry) {
      FilesMenu.open(this, getSelectedRow());
    } else if (entry == roomsEntry) {
      RoomsMenu.open(this);
    } else if (entry == settingsEntry) {
      SettingsMenu.open(this, getSelectedRow());
    } else {
      contactActions.run(entry);
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onPanelClosed(int screenState)
  {
  }

  public void onShow()
  {
    // Rows are built on the first show only; later shows keep the current rows.
    if (rows.isEmpty()) {
      build();
    }
    visible = true;
  }

  public void onItemSelected(int index)
  {
    // Order matters: a section header toggles, a room not joined is entered again, a joined room
    // or a contact opens a chat, and the notices row is matched by identity last.
    Object row = rows.elementAt(index);
    if (row instanceof RosterEntry) {
      RosterEntry section = (RosterEntry) row;
      // The flag lives on the model's section, so the open or closed state outlasts every rebuild.
      section.expanded = !section.expanded;
      rebuild();
    } else if (row instanceof ChatRoom && !controller.isRoomJoined(((ChatRoom) row).name)) {
      // a visited room is entered again
      RoomsMenu.join(this, ((ChatRoom) row).name);
    } else if (row instanceof RosterItem || row instanceof ChatRoom) {
      controller.registerItem(row);
      controller.openChatScreen();
      // the chat chosen on the list is the one shown, with its lines
      RoomEventSender chats = controller.getChatHandler();
      // Selects the chat at the position of this row's object among the chat handler's items,
      // after registerItem and openChatScreen have run.
      chats.onItemSelected(chats.getItems().indexOf(row));
    } else if (row == NOTICES) {
      openNotices();
    }
  }

  /** Shows the first subscription request waiting for an answer, if there is one. */
  private void openNotices()
  {
    RosterItem request = Contact.getFirstSubscriptionRequest();
    if (request != null) {
      controller.container = this;
      controller.showRosterItemFlagScreen(1, request, false);
    }
  }

  public synchronized void paintContent(Graphics g)
  {
    super.paintContent(g);
    // the presence marker at the end of each contact row
    int mark = font.getHeight() / 2;
    int rowHeight = getRowHeight();
    int x = getWidth() - getRightInset() - mark - 4;
    // Walks the visible rows from scrollTop, one rowHeight each, starting at menuTop and stopping
    // at the footer, so the squares line up with the base list.
    for (int i = scrollTop, y = menuTop; i < rows.size() && y < getHeight() - getFooterHeight(); i++, y += rowHeight) {
      int state = stateOf(rows.elementAt(i));
      if (state != NOT_A_CONTACT) {
        if (i == selected) {
          // framed, to stand out on the selection bar
          g.setColor(0xFFFFFF);
          // One pixel larger on each side than the marker drawn over it.
          g.fillRect(x - 1, y + (rowHeight - mark) / 2 - 1, mark + 2, mark + 2);
        }
        g.setColor(STATE_COLORS[state]);
        // OFFLINE and NOT_SHARED share a colour in STATE_COLORS, as do AWAY and PENDING, so
        // outline versus fill is what tells them apart.
        if (state == PENDING || state == NOT_SHARED) {
          g.drawRect(x, y + (rowHeight - mark) / 2, mark - 1, mark - 1);
        } else {
          g.fillRect(x, y + (rowHeight - mark) / 2, mark, mark);
        }
      }
    }
    // Drawn only while the list is in front; setHighlighted only sets the flag and waits for the
    // next paint.
    if (highlighted && visible) {
      // marker for alerts waiting on the chat screen
      int size = font.getHeight() / 2;
      g.setColor(0xFF9900);
      g.fillRect(getWidth() - getRightInset() - size - 2, menuTop + 2, size, size);
    }
  }
}
