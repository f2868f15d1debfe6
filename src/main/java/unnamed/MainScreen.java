package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The contact list. Its rows come from the sections in Contact.displayItems (stored notices,
 * visited rooms, contact groups): a header row per section and, while the section is expanded,
 * a row per entry. FIRE on a header opens or closes the section; FIRE on a contact or a room
 * opens a chat with it on the chat screen. The left soft key opens the options menu (sign out,
 * exit, messages: see MessagesMenu).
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
  private static final short SIGN_OUT_TEXT = 16;
  private static final short EXIT_TEXT = 6;
  private static final short MESSAGES_TEXT = 23;

  /** The entries of the options menu, told apart by identity when one is chosen. */
  private Contact signOutEntry;
  private Contact exitEntry;
  private Contact messagesEntry;

  /** The roster model the rows are built from (the application object). */
  public Contact rosterList;

  /** The object behind each row (RosterEntry, RosterItem, ChatRoom or Contact), as items. */
  private Vector rows = new Vector();

  /** Set while alerts wait on the chat screen; a marker is drawn in the list. */
  private boolean highlighted = false;

  /** False while another screen is in front of the list (see setVisible). */
  private boolean visible = true;

  public MainScreen()
  {
    rosterList = controller;
  }

  /** Builds the rows from the sections of the roster model; the left soft key opens the options. */
  public void build()
  {
    setLeftLabel(Contact.getString(OPTIONS_TEXT));
    items.removeAllElements();
    rows.removeAllElements();
    Vector sections = Contact.displayItems;
    if (sections != null) {
      for (int i = 0; i < sections.size(); i++) {
        addSection((RosterEntry) sections.elementAt(i));
      }
    }
    setDirty(true);
  }

  private void addSection(RosterEntry section)
  {
    Vector entries = entriesOf(section);
    int count = entries == null ? 0 : entries.size();
    addRow(section, section.name + " (" + count + ")");
    if (!section.expanded || entries == null) {
      return;
    }
    for (int i = 0; i < count; i++) {
      Object entry = entries.elementAt(i);
      addRow(entry, labelOf(entry));
    }
  }

  /** The entries a section lists: rooms, contacts or notices. */
  private static Vector entriesOf(RosterEntry section)
  {
    if (section instanceof ContactEntry) {
      return ((ContactEntry) section).getRooms();
    }
    if (section instanceof ContactGroup) {
      return ((ContactGroup) section).items;
    }
    if (section instanceof NoticeEntry) {
      return ((NoticeEntry) section).getItems();
    }
    return null;
  }

  private static String labelOf(Object entry)
  {
    if (entry instanceof RosterItem) {
      return ((RosterItem) entry).getDisplayName();
    }
    if (entry instanceof ChatRoom) {
      return ((ChatRoom) entry).roomJid;
    }
    if (entry instanceof Contact) {
      return ((Contact) entry).displayName;
    }
    return String.valueOf(entry);
  }

  private void addRow(Object row, String label)
  {
    rows.addElement(row);
    items.addElement(label == null ? "" : label);
  }

  /** Builds the rows again, keeping the selected row where it still exists. */
  public void rebuild()
  {
    int keep = selected;
    build();
    selected = keep < items.size() ? keep : items.size() - 1;
    repaint();
  }

  /**
   * Empties the rows; the next paint builds them again from the model (so a reset while the list
   * is shown, e.g. on the user's own presence, shows the list anew).
   */
  public void reset()
  {
    super.reset();
    rows.removeAllElements();
    setPosition(-1);
  }

  /** Takes the model again and repaints. */
  public void refresh()
  {
    rebuild();
    super.refresh();
  }

  /** The contact groups changed (added, removed or renamed). */
  public void refreshGroups()
  {
    rebuild();
  }

  /** Called when the list comes back after another screen. */
  public void refreshItems()
  {
    rebuild();
  }

  /** The roster changed (a roster push). */
  public void refreshList()
  {
    rebuild();
  }

  /** The stored notices changed. */
  public void reloadItems()
  {
    rebuild();
  }

  /** Something the list shows changed outside of it (event 6: a notice arrived). */
  public void notifyEvent(int event)
  {
    rebuild();
  }

  /** Repaints the rows as they are. */
  public void repaintList()
  {
    repaint();
  }

  /** Takes the changed name of a contact into its rows. */
  public void updateItem(RosterItem item)
  {
    if (item == null) {
      return;
    }
    for (int i = 0; i < rows.size(); i++) {
      Object row = rows.elementAt(i);
      if (row == item || (row instanceof RosterItem && ((RosterItem) row).sameAs(item))) {
        items.setElementAt(labelOf(item), i);
      }
    }
    repaint();
  }

  /** Selects a row; -1 clears the selection and scrolls back to the top. */
  public void select(int index)
  {
    if (index < 0 || index >= items.size()) {
      selected = -1;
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

  /** Closes the open menu panels and drops the alert marker, as the list is shown anew. */
  public void deactivate()
  {
    getStack().removeAllElements();
    clearTop();
    highlighted = false;
  }

  /** Ends the list at sign-out: rows and panels go, the model is released. */
  public void close()
  {
    reset();
    highlighted = false;
    visible = false;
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
   * Opens the options menu: a menu panel (Contact.createGroupItem) over the list with the
   * entries Sign out, Exit and Messages. The right soft key closes it.
   */
  public void onLeftKey()
  {
    signOutEntry = new Contact(0, Contact.getString(SIGN_OUT_TEXT), false, false);
    exitEntry = new Contact(0, Contact.getString(EXIT_TEXT), false, false);
    messagesEntry = new Contact(0, Contact.getString(MESSAGES_TEXT), false, false);
    getStack().removeAllElements();
    getStack().push(Contact.createGroupItem(new Contact[] { signOutEntry, exitEntry, messagesEntry }, this, this, null));
    repaint();
  }

  /** The entry chosen in the options menu: sign out (to the login form) or leave the application. */
  public void onMenuChanged(Contact entry)
  {
    getStack().removeAllElements();
    if (entry == signOutEntry) {
      controller.signOut();
    } else if (entry == exitEntry) {
      controller.exitApplication();
    } else if (entry == messagesEntry) {
      MessagesMenu.open(this);
    }
  }

  public void onItemChanged(int reason)
  {
  }

  public void onStateChanged(int screenState)
  {
  }

  public void onShow()
  {
    if (rows.isEmpty()) {
      build();
    }
    visible = true;
  }

  public void onItemSelected(int index)
  {
    Object row = rows.elementAt(index);
    if (row instanceof RosterEntry) {
      RosterEntry section = (RosterEntry) row;
      section.expanded = !section.expanded;
      rebuild();
    } else if (row instanceof RosterItem || row instanceof ChatRoom) {
      controller.registerItem(row);
      controller.openChatScreen();
    }
  }

  public void paintContent(Graphics g)
  {
    super.paintContent(g);
    if (highlighted && visible) {
      // marker for alerts waiting on the chat screen
      int size = styleSet.getHeight() / 2;
      g.setColor(0xFF9900);
      g.fillRect(getWidth() - getRightInset() - size - 2, menuTop + 2, size, size);
    }
  }
}
