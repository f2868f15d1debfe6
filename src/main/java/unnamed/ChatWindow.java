package unnamed;

/**
 * A window with the profile of a user (a ContactInfo): one row per profile value that is set.
 * The application also hands it to dialogs as their listener while it asks for a profile. The
 * state is 0 until the application marks the window as showing its data (1).
 */
public class ChatWindow extends StatefulScreen implements ConnectionListener2
{
  /** The shown data: a ContactInfo, or any object shown by its text. */
  private Object payload;

  public ChatWindow(int kind, ContactInfo info, boolean editable)
  {
    this(kind, info, editable, 0, 0, 0);
  }

  /**
   * kind is the profile request kind; editable, width, height and depth come from the request
   * and do not change what the window shows.
   */
  public ChatWindow(int kind, Object payload, boolean editable, int width, int height, int depth)
  {
    this.payload = payload;
  }

  /** Builds the rows and the labels; the window is then ready to be shown. */
  public void show()
  {
    prepare();
  }

  /** Same as show(). */
  public void build()
  {
    prepare();
  }

  public void setState(int state)
  {
    this.state = state;
  }

  public void buildMenu()
  {
    items.removeAllElements();
    if (payload instanceof ContactInfo) {
      ContactInfo info = (ContactInfo) payload;
      if (info.rosterItem != null) {
        setTitle(info.rosterItem.getDisplayName());
      } else if (info.nickname != null) {
        setTitle(info.nickname);
      }
      addRow(info.nickname);
      addRow(info.status);
      addRow(info.jid);
      addRow(info.gender);
      if (info.birthDay != null || info.birthMonth != null || info.birthYear != null) {
        addRow(part(info.birthDay) + "/" + part(info.birthMonth) + "/" + part(info.birthYear));
      }
      addRow(info.locality);
      addRow(info.region);
      addRow(info.country);
    } else if (payload != null) {
      addRow(payload.toString());
    }
    setRightLabel(Contact.getString((short) 14));
  }

  private void addRow(String value)
  {
    if (value != null && value.length() > 0) {
      items.addElement(value);
    }
  }

  private static String part(String value)
  {
    return value == null ? "" : value;
  }

  /** The right soft key leaves the window for the main screen. */
  public void onRightKey()
  {
    controller.showMainScreen();
  }

  // A dialog opened for this window has already closed itself; the window just shows again.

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
