/*
 * Holds the latest server-side settings in two static parallel vectors shared by every instance,
 * filled by remember each time a get or set result arrives. buildMenu turns rowNames into "name:
 * value" rows and onItemSelected maps a row index back through the same rowNames, so both rely on
 * the same order. An edited value leaves through the session controller; the rows only change once
 * the server's answer reaches remember again, which rebuilds the screen if it is the active one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

/**
 * The account settings kept on the server (jabber:iq:private, NPXSGet at the login and NPXSSet):
 * one row per setting the server returned last, "name: value", and a row for the service setting
 * while the server has none. FIRE on a row types its new value in the system editor, which goes
 * to the server (ChatSessionController.setAccountSetting); the server's answer carries all the settings,
 * which the rows and the application (Contact.serviceInfo: the service its first setting
 * names) take. The right soft key returns to the main screen.
 */
public class ServerSettings extends ItemContainer implements Recipient
{
  /**
   * The setting the application reads (the first one: the service the account has, its address
   * kept as serviceInfo.jid2). No code names it; this name is the stand-in's and the tests'.
   */
  static final String SERVICE_KEY = "service";

  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** The settings the server returned last, names and values in its order. */
  private static final Vector names = new Vector();
  private static final Vector values = new Vector();

  /** The setting the open editor is for. */
  private String editing;

  /** Takes the settings of an NPXSGet or NPXSSet result (query/nimbuzz, one element each). */
  static synchronized void remember(IqStanza iq)
  {
    // A missing query or settings element leaves both vectors empty.
    XmlElement query = iq.getQuery();
    XmlElement settings = query != null ? query.getChild("nimbuzz") : null;
    Vector children = settings != null ? settings.getChildren() : null;
    // Cleared before filling, so each reply replaces the settings rather than merging with them.
    names.removeAllElements();
    values.removeAllElements();
    for (int i = 0; children != null && i < children.size(); i++) {
      XmlElement setting = (XmlElement) children.elementAt(i);
      names.addElement(setting.getName());
      // A setting without text is kept as "", so valueOf gives non-null for every name the server
      // returned.
      values.addElement(setting.getText() == null ? "" : setting.getText());
    }
    // Only an instance that is the active screen is rebuilt; others pick up the values when they
    // next build their menu.
    ItemContainer screen = Contact.getActiveScreen();
    if (screen instanceof ServerSettings) {
      ((ServerSettings) screen).buildMenu();
      screen.repaint();
    }
  }

  /** The value the server returned last for the setting, or null. */
  static synchronized String valueOf(String name)
  {
    // With duplicate names the first one wins.
    int at = names.indexOf(name);
    return at < 0 ? null : (String) values.elementAt(at);
  }

  /** The names of the rows, in order. */
  synchronized Vector rowNames()
  {
    Vector rows = new Vector();
    for (int i = 0; i < names.size(); i++) {
      rows.addElement(names.elementAt(i));
    }
    // The service row is added last when the server sent none, so its value is null and it shows
    // "service: ".
    if (!rows.contains(SERVICE_KEY)) {
      rows.addElement(SERVICE_KEY);
    }
    return rows;
  }

  public synchronized void buildMenu()
  {
    items.removeAllElements();
    Vector rows = rowNames();
    for (int i = 0; i < rows.size(); i++) {
      String name = (String) rows.elementAt(i);
      String value = valueOf(name);
      items.addElement(name + ": " + (value == null ? "" : value));
    }
    // Keeps the selection in range after the rows shrank.
    if (selected < 0 || selected >= items.size()) {
      selected = 0;
    }
    setTitle(Contact.getString(SettingsMenu.SERVER_TEXT));
    setRightLabel(Contact.getString(CANCEL_TEXT));
    setDirty(true);
  }

  public void onItemSelected(int index)
  {
    Vector rows = rowNames();
    if (index < 0 || index >= rows.size()) {
      return;
    }
    editing = (String) rows.elementAt(index);
    String value = valueOf(editing);
    // The editor opens with the current value (or empty) and takes at most 128 characters of any
    // kind.
    controller.openComposer(this, null, editing, value == null ? "" : value, 128, TextField.ANY, false,
        Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
  }

  /** The new value of the setting goes to the server. */
  public void onTextEntered(String text)
  {
    if (editing == null) {
      return;
    }
    // This screen's controller is made the session's event listener before the request goes out.
    Contact.getSessionController().setEventListener(controller);
    // A null text is sent as empty; otherwise the value is trimmed.
    Contact.getSessionController().setAccountSetting(editing, text == null ? "" : text.trim());
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
