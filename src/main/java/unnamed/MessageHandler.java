/*
 * Drives the screen through a room's creation in two phases. setRoom puts up a single waiting row.
 * handleIq then does one of two things: it reads the configuration form the service sent into
 * maxUsers, isPublic and persistent and calls showForm, or, on the accepted configuration, it
 * clears room and hands control to the application. While the form is shown, onItemSelected and
 * onTextEntered change those fields and redraw the rows, and onLeftKey copies them into the submit
 * stanza. Setting room to null is the shared signal that the creation has ended: every handler
 * checks it, so keys and replies arriving after that are ignored or passed on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The room entry screen while a room is being created (Contact.enterRoom with create). While it
 * is current, the application reports the room's errors to it (dialogs with it as the listener)
 * and sends it the replies about the room. After status 201 the room's configuration form comes
 * (NReqRCForm) and shows as rows: the most users (FIRE types the number), public and persistent
 * (FIRE turns them on or off), the password (FIRE types it; the one typed for the room comes
 * first) and the instant room. The left soft key submits the configuration (NSRCfgForm); FIRE on
 * the instant room row takes the service's defaults instead (NIRoom). Once the room is
 * configured it opens (Contact.roomCreated). The right soft key gives the creation up: the room
 * is destroyed (NCRCreat) and the main screen shows. Other replies go on to the application.
 */
public class MessageHandler extends ItemContainer implements ConnectionListener2, ListItemHost, Recipient
{
  /**
   * Texts of the rows and the soft key; no code that reads the string table fixes the ids, except
   * 10 and 14, the OK and cancel labels of the editors.
   */
  private static final short CREATING_TEXT = 966;
  static final short MAX_USERS_TEXT = 974;
  static final short PUBLIC_TEXT = 975;
  static final short PERSISTENT_TEXT = 976;
  static final short INSTANT_TEXT = 977;
  private static final short ON_TEXT = 978;
  private static final short OFF_TEXT = 979;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** Rows of the configuration form. */
  static final int MAX_USERS_ROW = 0;
  /**
   * The row numbers are the positions at which showForm adds its rows. If that order changes,
   * these values must change with it, or onItemSelected acts on the wrong row.
   */
  static final int PUBLIC_ROW = 1;
  static final int PERSISTENT_ROW = 2;
  static final int PASSWORD_ROW = 3;
  static final int INSTANT_ROW = 4;

  /** What the screen is for, as the application opened it. */
  private int mode;

  /** The room being created (null once it is configured or given up) and its settings. */
  private String room;
  private String password;
  /**
   * These defaults hold until readForm takes the service's values from the configuration form.
   */
  private int maxUsers = 25;
  private boolean isPublic = true;
  private boolean persistent = true;

  /** Whether the configuration form has come (its rows are shown). */
  private boolean form;

  /** The row whose value the editor takes. */
  private int editing = -1;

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
    // The rows are replaced by the one waiting line and form stays false. Until the configuration
    // form arrives, FIRE and the left soft key are therefore ignored and only cancelling works.
    items.removeAllElements();
    items.addElement(Contact.localizedWith(CREATING_TEXT, room));
    setDirty(true);
    repaint();
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString(CANCEL_TEXT));
  }

  /** The settings the form would submit: most users, public, persistent, password. */
  public String[] getSettings()
  {
    return new String[] { String.valueOf(maxUsers), String.valueOf(isPublic), String.valueOf(persistent), password };
  }

  public boolean isFormShown()
  {
    return form;
  }

  /** Shows the form's rows with the current settings. */
  private synchronized void showForm()
  {
    form = true;
    // The selection survives the rebuild, so toggling public leaves the cursor on row 1. An index
    // outside the five rows (for example -1) falls back to row 0.
    int keep = selected;
    items.removeAllElements();
    items.addElement(Contact.getString(MAX_USERS_TEXT) + ": " + maxUsers);
    items.addElement(Contact.getString(PUBLIC_TEXT) + ": " + Contact.getString(isPublic ? ON_TEXT : OFF_TEXT));
    items.addElement(Contact.getString(PERSISTENT_TEXT) + ": " + Contact.getString(persistent ? ON_TEXT : OFF_TEXT));
    // The password shows as one asterisk per character, so "abc" shows as "***". A null password
    // shows an empty value.
    StringBuffer hidden = new StringBuffer();
    for (int i = 0; password != null && i < password.length(); i++) {
      hidden.append('*');
    }
    items.addElement(Contact.getString(RoomsMenu.PASSWORD_TEXT) + ": " + hidden);
    items.addElement(Contact.getString(INSTANT_TEXT));
    selected = keep >= 0 && keep < items.size() ? keep : 0;
    // The left soft key gets its label only now, because onLeftKey submits nothing before the form
    // has come.
    setLeftLabel(Contact.getString(OK_TEXT));
    setDirty(true);
    repaint();
  }

  /** A row of the form: edit the number or the password, switch a flag, or take the instant room. */
  public void onItemSelected(int row)
  {
    // Nothing happens before the form has come or after the creation has ended (room null).
    if (!form || room == null) {
      return;
    }
    if (row == MAX_USERS_ROW || row == PASSWORD_ROW) {
      // editing tells onTextEntered which field the typed text belongs to. The composer takes at
      // most 32 characters and starts from the current value; it accepts only digits for the
      // number and hides the input for the password.
      editing = row;
      controller.openComposer(this, null, Contact.getString(row == MAX_USERS_ROW ? MAX_USERS_TEXT : RoomsMenu.PASSWORD_TEXT),
          row == MAX_USERS_ROW ? String.valueOf(maxUsers) : password == null ? "" : password, 32,
          row == MAX_USERS_ROW ? TextField.NUMERIC : TextField.PASSWORD, false, Contact.getString(OK_TEXT),
          Contact.getString(CANCEL_TEXT), false);
    } else if (row == PUBLIC_ROW) {
      // The flag flips and the rows are rebuilt at once; nothing is sent until the left soft key.
      isPublic = !isPublic;
      showForm();
    } else if (row == PERSISTENT_ROW) {
      persistent = !persistent;
      showForm();
    } else if (row == INSTANT_ROW) {
      // The instant room takes the service's defaults and ignores the values edited here. room is
      // cleared before roomCreated, so later keys and replies no longer act on this room.
      Contact.getSessionController().finishRoomCreation(room);
      room = null;
      controller.roomCreated();
    }
  }

  public void onTextEntered(String text)
  {
    if (editing == MAX_USERS_ROW) {
      try {
        // Only a positive whole number replaces the count: " 50 " gives 50, while "0", "-3" or
        // "abc" leave the earlier value, such as 25.
        int value = Integer.parseInt(text.trim());
        if (value > 0) {
          maxUsers = value;
        }
      } catch (NumberFormatException e) {
        // the number stays as it was
      }
    } else if (editing == PASSWORD_ROW) {
      // Any text, the empty one included, becomes the password that onLeftKey passes to
      // createRoomConfigSubmit.
      password = text;
    }
    // The editor is closed either way, so text arriving without a row having been chosen again
    // changes no field and only redraws.
    editing = -1;
    showForm();
  }

  /** Submits the configuration with the settings of the rows. */
  public void onLeftKey()
  {
    if (!form || room == null) {
      return;
    }
    // The stanza comes prepared with the room and password. Only the value children of the three
    // known fields are rewritten; other fields, and any field without a value child, keep what the
    // stanza already holds.
    IqStanza submit = Contact.createRoomConfigSubmit(room, password);
    XmlElement x = submit.getQuery().getChild("x");
    Vector fields = x.getChildren("field");
    for (int i = 0; fields != null && i < fields.size(); i++) {
      XmlElement field = (XmlElement) fields.elementAt(i);
      String var = field.getAttribute("var");
      XmlElement value = field.getChild("value");
      if (value == null) {
        continue;
      }
      if ("muc#roomconfig_maxusers".equals(var)) {
        value.setText(String.valueOf(maxUsers));
      } else if ("muc#roomconfig_publicroom".equals(var)) {
        // Flags are written as "1" or "0", which readForm also reads back as on and off.
        value.setText(isPublic ? "1" : "0");
      } else if ("muc#roomconfig_persistentroom".equals(var)) {
        value.setText(persistent ? "1" : "0");
      }
    }
    // room stays set after sending, because only the accepted reply (kind 2 in handleIq) ends the
    // creation. Pressing the key again before that reply sends another submit.
    Contact.getSessionController().sendPacket(submit);
  }

  /** Gives the creation up: the room, once its form came, is destroyed; one that existed is left. */
  public void onRightKey()
  {
    // room is cleared first, so replies that still arrive fall through handleIq to the
    // application. When no room is left (already configured or given up), the key just returns to
    // the main screen.
    String name = room;
    room = null;
    if (name != null) {
      controller.cancelRoomCreation(name, form);
    } else {
      controller.showMainScreen();
    }
  }

  /**
   * A reply about the room: the configuration form (kind 1) shows with the values it holds; the
   * accepted configuration (kind 2) opens the room, a refused one shows the server's text. Other
   * replies go on to the application.
   */
  public void handleIq(XmlElement packet, int resultCode)
  {
    // Only stanzas with an id are examined. A reply with result code 4, or one arriving after room
    // was cleared, is passed on like any other.
    if (packet instanceof IqStanza && packet.getAttribute("id") != null) {
      IqStanza iq = (IqStanza) packet;
      int kind = Contact.roomIqKind(iq);
      if (kind == 1 && resultCode != 4 && room != null) {
        // readForm runs before showForm, so the rows show the service's values rather than the
        // defaults.
        readForm(iq);
        showForm();
        return;
      }
      if (kind == 2 && resultCode != 4 && room != null) {
        room = null;
        controller.roomCreated();
        return;
      }
    }
    controller.handleIq(packet, resultCode);
  }

  /** Takes the most users, public and persistent from the form the service sent. */
  private void readForm(IqStanza iq)
  {
    // A missing query, x or field list leaves the current values, and a field without value text
    // is skipped.
    XmlElement query = iq.getQuery();
    XmlElement x = query == null ? null : query.getChild("x");
    Vector fields = x == null ? null : x.getChildren("field");
    for (int i = 0; fields != null && i < fields.size(); i++) {
      XmlElement field = (XmlElement) fields.elementAt(i);
      String var = field.getAttribute("var");
      XmlElement value = field.getChild("value");
      String text = value == null ? null : value.getText();
      if (text == null) {
        continue;
      }
      if ("muc#roomconfig_maxusers".equals(var)) {
        try {
          // The number is taken as sent, without the positive check that onTextEntered applies, so
          // even 0 from the service is shown.
          maxUsers = Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
          // the default stays
        }
      } else if ("muc#roomconfig_publicroom".equals(var)) {
        // Only "1" or "true" turn a flag on; any other text, such as "0" or "false", turns it off.
        isPublic = text.equals("1") || text.equals("true");
      } else if ("muc#roomconfig_persistentroom".equals(var)) {
        persistent = text.equals("1") || text.equals("true");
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
