/*
 * Lists the server's gateways and lets the user add or remove an account on each, using a two-row
 * form for a new account. One instance switches between list mode and form mode through
 * formGateway. onItemSelected opens the form or starts a removal, onTextEntered fills the form
 * rows, onLeftKey sends the registration, and onRightKey leaves the form or the screen. The static
 * pending, pendingGateway and loggedIn are shared with registrationAnswered, which has no
 * instance. Each change ends in buildMenu, which refills every row, and paintContent then draws
 * the login marks over the list rows.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The list of the server's gateways to other chat networks (FontFactory.getGatewayIds), one row
 * each. A gateway the application reports as logged in (gatewayLoggedIn) gets a mark at the end
 * of its row.
 * <p>
 * A row shows the gateway and whether the user has an account on it (a roster item of the
 * gateway, Contact.getGatewayNames). FIRE on a gateway without an account opens its form: a row
 * for the user name and one for the password on the other network (FIRE types them in the system
 * editor); the left soft key registers them with the gateway (jabber:iq:register, NTReg,
 * ChatSessionController.sendRegistration) and the right soft key goes back to the list. FIRE on
 * a gateway with an account removes the account (NTReg remove, removeGateway). The gateway then
 * confirms its login with a presence (Contact.handlePresence: gatewayLoggedIn), or reports an
 * error the application shows. The logged-in gateways are kept while the application runs.
 */
public class GatewayScreen extends ItemContainer implements Recipient
{
  /** Colour of the logged-in mark. */
  private static final int MARK = 0x2E9E3E;

  /** Texts: account present, user name, password, register. No code that reads the string table fixes these ids. */
  static final short REGISTERED_TEXT = 976;
  static final short USER_TEXT = 977;
  static final short PASSWORD_TEXT = 978;
  static final short REGISTER_TEXT = 979;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;

  /** What the last NTReg request asked (the three requests share the id). */
  static final int NONE = 0;
  static final int ADD = 1;
  static final int REMOVE = 2;
  /**
   * Static so that registrationAnswered can read it without a screen instance; a new request
   * overwrites one that is still unanswered.
   */
  private static int pending = NONE;
  private static String pendingGateway;

  /** Ids of the gateways logged in, e.g. "msn", kept while the account is signed in. */
  private static final Vector loggedIn = new Vector();

  /** At sign-out: the account's gateway logins and its pending change are forgotten. */
  static void forgetLogins()
  {
    // With pending reset, an answer that arrives after sign-out removes nothing and only rebuilds
    // the screen.
    loggedIn.removeAllElements();
    pending = NONE;
    pendingGateway = null;
  }

  /** The gateway whose form is shown, or null for the list. */
  private String formGateway;
  private String userName = "";
  private String password = "";
  /** The form row the open editor is for. */
  private int editing;

  /**
   * Rebuilds all rows from formGateway and the typed values, so a password of "abc" shows as three
   * stars. It is synchronized with paintContent so that a paint never sees the rows half refilled.
   * A selection still in range is kept; otherwise it moves to the first row, or to -1 when there
   * is no gateway.
   */
  public synchronized void buildMenu()
  {
    items.removeAllElements();
    if (formGateway != null) {
      items.addElement(Contact.getString(USER_TEXT) + ": " + userName);
      items.addElement(Contact.getString(PASSWORD_TEXT) + ": " + stars(password.length()));
      setTitle(formGateway);
      setLeftLabel(Contact.getString(REGISTER_TEXT));
    } else {
      Vector ids = FontFactory.getGatewayIds();
      for (int i = 0; i < ids.size(); i++) {
        String id = (String) ids.elementAt(i);
        // The registered state is read again from the roster names on every rebuild, so a rebuild
        // after registrationAnswered shows a removal.
        items.addElement(isRegistered(id) ? id + " - " + Contact.getString(REGISTERED_TEXT) : id);
      }
      // A null title makes the base class lay out no title bar, and a null left label draws
      // nothing on the left of the list.
      setTitle(null);
      setLeftLabel(null);
    }
    if (selected < 0 || selected >= items.size()) {
      selected = items.size() > 0 ? 0 : -1;
    }
    // The right label is the same in both modes; onRightKey decides whether it closes the form or
    // the whole screen.
    setRightLabel(Contact.getString(CANCEL_TEXT));
    setDirty(true);
  }

  private static String stars(int n)
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < n; i++) {
      s.append('*');
    }
    return s.toString();
  }

  /** The gateway ids as the list shows them. */
  public Vector gatewayIds()
  {
    // Callers see an empty list while a form is shown, even though the gateways still exist.
    return formGateway == null ? FontFactory.getGatewayIds() : new Vector();
  }

  /** True while the form of a gateway is shown. */
  public boolean isForm()
  {
    return formGateway != null;
  }

  /** True when the user has an account on the gateway (a roster item of it). */
  public static boolean isRegistered(String id)
  {
    Vector gatewayNames = Contact.getApp().getGatewayNames();
    // A null name list counts as no account on any gateway.
    return gatewayNames != null && gatewayNames.contains(id);
  }

  /** True when the gateway confirmed the login of the user's account and the account is still there. */
  public static boolean isLoggedIn(String id)
  {
    // A login kept in loggedIn is not shown once the gateway name has left the roster names.
    return loggedIn.contains(id) && isRegistered(id);
  }

  /** The gateway serverId (its first label, e.g. "msn") reported a successful login. */
  public void gatewayLoggedIn(String serverId)
  {
    markLoggedIn(serverId);
    // Rebuilding and repainting at once shows the mark now; markLoggedIn alone would only affect
    // the next paint.
    buildMenu();
    repaint();
  }

  /** Keeps the login of the gateway, whichever screen is shown. */
  static void markLoggedIn(String serverId)
  {
    // The contains check stores each id once, so repeated login presences do not grow the list.
    if (!loggedIn.contains(serverId)) {
      loggedIn.addElement(serverId);
    }
  }

  /** The gateway's domain (id.domain). */
  private static String domainOf(String id)
  {
    // Gateway "msn" becomes "msn", a dot, and the account's domain.
    return id + "." + Contact.getDomain();
  }

  public void onItemSelected(int index)
  {
    if (formGateway != null) {
      // Remembered so that onTextEntered knows which field the returned text fills; any index
      // other than 0 is taken as the password.
      editing = index;
      // The editor starts from the current value, allows at most 64 characters, and masks input
      // for the password row; the result comes back in onTextEntered.
      controller.openComposer(this, null, Contact.getString(index == 0 ? USER_TEXT : PASSWORD_TEXT),
          index == 0 ? userName : password, 64, index == 0 ? TextField.ANY : TextField.PASSWORD, false,
          Contact.getString(OK_TEXT), Contact.getString(CANCEL_TEXT), false);
      return;
    }
    Vector ids = FontFactory.getGatewayIds();
    // Rows map one to one onto getGatewayIds, so -1 (no selection) or a stale index does nothing.
    if (index < 0 || index >= ids.size()) {
      return;
    }
    String id = (String) ids.elementAt(index);
    // A registered gateway is removed at once, without a form or a confirmation.
    if (isRegistered(id)) {
      pending = REMOVE;
      pendingGateway = id;
      // The session's events go to the application object before the request is sent, so the
      // answer cannot reach an earlier listener.
      Contact.getSessionController().setEventListener(controller);
      Contact.getSessionController().removeGateway(domainOf(id));
    } else {
      // Each opening starts with empty fields and the first row selected, so text typed in an
      // earlier form never carries over.
      formGateway = id;
      userName = "";
      password = "";
      selected = 0;
      buildMenu();
    }
  }

  /** The text of a form row, typed in the editor. */
  public void onTextEntered(String text)
  {
    if (editing == 0) {
      // The user name is trimmed and null becomes empty, so a name of only spaces makes onLeftKey
      // do nothing; the password is kept exactly as typed.
      userName = text == null ? "" : text.trim();
    } else {
      password = text == null ? "" : text;
    }
    buildMenu();
  }

  /** Registers the typed account with the gateway of the form. */
  public void onLeftKey()
  {
    // A user name is required, but an empty password is sent as it is.
    if (formGateway == null || userName.length() == 0) {
      return;
    }
    pending = ADD;
    pendingGateway = formGateway;
    Contact.getSessionController().setEventListener(controller);
    Contact.getSessionController().sendRegistration(domainOf(formGateway), userName, password);
    // The list comes back at once without waiting for the answer.
    formGateway = null;
    buildMenu();
  }

  /**
   * The answer (result) to the last NTReg request: a removed account is forgotten, with its
   * login; an added one waits for the gateway's login presence.
   */
  static void registrationAnswered(boolean result)
  {
    // Only a successful removal changes state: the gateway leaves both the shared roster name list
    // and the login list. A failure, or the answer to an ADD, only clears pending.
    if (result && pending == REMOVE && pendingGateway != null) {
      Vector gatewayNames = Contact.getApp().getGatewayNames();
      if (gatewayNames != null) {
        gatewayNames.removeElement(pendingGateway);
      }
      loggedIn.removeElement(pendingGateway);
    }
    // Cleared in every case, so a repeated answer does nothing more than rebuild the screen.
    pending = NONE;
    pendingGateway = null;
    // Only an active GatewayScreen is rebuilt; any other one picks up the change through
    // isRegistered at its next buildMenu.
    ItemContainer screen = Contact.getActiveScreen();
    if (screen instanceof GatewayScreen) {
      ((GatewayScreen) screen).buildMenu();
      screen.repaint();
    }
  }

  /** The rows, then a mark on the logged-in ones; not while buildMenu fills the rows anew. */
  public synchronized void paintContent(Graphics g)
  {
    // The base class paints the rows first; the marks are then drawn over their right ends.
    super.paintContent(g);
    if (formGateway != null) {
      return;
    }
    int rowHeight = getRowHeight();
    int size = font.getHeight() / 2;
    // The mark is a circle half a font height wide, 4 pixels left of the right inset; on a
    // 240-pixel screen with inset 6 and size 8 it starts at x 222.
    int x = getWidth() - getRightInset() - size - 4;
    int y = menuTop;
    Vector ids = FontFactory.getGatewayIds();
    g.setColor(MARK);
    // Walks rows from scrollTop down to the soft-key bar, like the base list, so row i is gateway
    // i.
    for (int i = scrollTop; i < ids.size() && y < getHeight() - getFooterHeight(); i++) {
      if (isLoggedIn((String) ids.elementAt(i))) {
        // The circle is centred in its row by (rowHeight - size) / 2.
        g.fillArc(x, y + (rowHeight - size) / 2, size, size, 0, 360);
      }
      y += rowHeight;
    }
  }

  public void onRightKey()
  {
    if (formGateway != null) {
      // The typed values stay in the fields until the next form opens and clears them.
      formGateway = null;
      buildMenu();
      return;
    }
    controller.showMainScreen();
  }
}
