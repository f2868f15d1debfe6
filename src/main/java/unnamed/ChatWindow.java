/*
 * buildMenu turns the payload into rows. An editable own profile gets one labelled row per field,
 * in the index order shared by field and setField. Any other ContactInfo gets only its non-empty
 * values, and any other payload gets one row from toString. Editing goes through onItemSelected,
 * which remembers the row and opens the composer, and then onTextEntered, which stores the trimmed
 * value, rebuilds the rows and selects that row again. onLeftKey compares the status and personal
 * message with the values of the last save to set the pending values before saving.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A window with the profile of a user (a ContactInfo): one row per profile value that is set.
 * The application also hands it to dialogs as their listener while it asks for a profile. The
 * state is 0 until the application marks the window as showing its data (1).
 * <p>
 * The own profile (kind 2, the answer to NPrflG or NPrflGdn; also kinds 10 and 9, the answers
 * to NPrflSG and NPrflWG) can be edited: it lists every field with its label, FIRE on a row
 * opens the system editor for that field, and the left soft key saves the form
 * (Contact.saveProfile: NPrflS, for kind 10 NPrflSSet, for kind 9 NPrflWS, to the profile
 * service). A changed status text or
 * personal message waits in the application's pending values (jid2, nickname), which the
 * answer applies to the own presence (Contact.handleProfileUpdateReply).
 */
public class ChatWindow extends StatefulScreen implements ConnectionListener2, Recipient
{
  /** The kinds of the own profile, which can be edited (NPrflG/NPrflGdn, NPrflSG, NPrflWG). */
  static final int OWN_PROFILE = 2;
  static final int OWN_PROFILE_SG = 10;
  static final int OWN_PROFILE_WG = 9;

  /** The profile request kinds of the save (NPrflS, NPrflSSet, NPrflWS). */
  private static final int SAVE_REQUEST = 5;
  private static final int SAVE_REQUEST_SG = 6;
  private static final int SAVE_REQUEST_WG = 7;

  /**
   * Labels of the fields of an editable profile, in row order (nickname, status, personal
   * message, gender, birth day, month, year, locality, region, country), and of the save key.
   * No code that reads the string table fixes these ids.
   */
  static final short FIRST_FIELD_TEXT = 950;
  static final int FIELD_COUNT = 10;
  static final short SAVE_TEXT = 960;
  private static final short OK_TEXT = 10;
  private static final short CANCEL_TEXT = 14;
  private static final int MAX_LENGTH = 128;

  /** The shown data: a ContactInfo, or any object shown by its text. */
  private Object payload;

  /** The profile request kind the window shows the answer of. */
  private int kind;

  /** The field whose value the open editor takes. */
  private int editedField = -1;

  /** The status text and personal message as they came, to tell whether the user changed them. */
  private String oldStatus;
  private String oldMessage;

  public ChatWindow(int kind, ContactInfo info, boolean editable)
  {
    // Passes zero for the size values, which the window does not use.
    this(kind, info, editable, 0, 0, 0);
  }

  /**
   * kind is the profile request kind; editable, width, height and depth come from the request
   * and do not change what the window shows.
   */
  public ChatWindow(int kind, Object payload, boolean editable, int width, int height, int depth)
  {
    this.payload = payload;
    this.kind = kind;
    // For any other payload, oldStatus and oldMessage stay null.
    if (payload instanceof ContactInfo) {
      oldStatus = ((ContactInfo) payload).status;
      oldMessage = ((ContactInfo) payload).description;
    }
  }

  /** Whether the window shows the own profile, which the user can change. */
  public boolean isEditable()
  {
    // Both conditions are needed: an own-profile kind whose payload is not a ContactInfo stays
    // read-only.
    return (kind == OWN_PROFILE || kind == OWN_PROFILE_SG || kind == OWN_PROFILE_WG) && payload instanceof ContactInfo;
  }

  /** Builds the rows and the labels; the window is then ready to be shown. */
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
    // The rows are rebuilt from scratch each time, so an edited value shows at once.
    items.removeAllElements();
    if (payload instanceof ContactInfo) {
      ContactInfo info = (ContactInfo) payload;
      if (info.rosterItem != null) {
        // The roster name comes first and the nickname second; with neither, the title is left as
        // it was.
        setTitle(info.rosterItem.getDisplayName());
      } else if (info.nickname != null) {
        setTitle(info.nickname);
      }
      if (isEditable()) {
        for (int i = 0; i < FIELD_COUNT; i++) {
          String value = field(info, i);
          // Row i takes label id FIRST_FIELD_TEXT + i, so the gender row uses 953; an unset field
          // shows as the label, a colon and nothing after it.
          items.addElement(Contact.getString((short) (FIRST_FIELD_TEXT + i)) + ": " + (value == null ? "" : value));
        }
        setLeftLabel(Contact.getString(SAVE_TEXT));
        setRightLabel(Contact.getString(CANCEL_TEXT));
        // Returning here keeps the save and cancel labels and skips the read-only rows below.
        return;
      }
      addRow(info.nickname);
      addRow(info.status);
      addRow(info.description);
      addRow(info.gender);
      // The date row shows when any part is set, with missing parts left empty: a day of 5 and a
      // year of 1990 without a month give "5//1990".
      if (info.birthDay != null || info.birthMonth != null || info.birthYear != null) {
        addRow(part(info.birthDay) + "/" + part(info.birthMonth) + "/" + part(info.birthYear));
      }
      addRow(info.locality);
      addRow(info.region);
      addRow(info.country);
    } else if (payload != null) {
      addRow(payload.toString());
    }
    setRightLabel(Contact.getString(CANCEL_TEXT));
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

  /** The value of the field shown in row i of an editable profile. */
  static String field(ContactInfo info, int i)
  {
    // Indices 0 to 9 must match the label order; any other index falls through to country.
    switch (i) {
      case 0: return info.nickname;
      case 1: return info.status;
      case 2: return info.description;
      case 3: return info.gender;
      case 4: return info.birthDay;
      case 5: return info.birthMonth;
      case 6: return info.birthYear;
      case 7: return info.locality;
      case 8: return info.region;
      default: return info.country;
    }
  }

  private static void setField(ContactInfo info, int i, String value)
  {
    switch (i) {
      case 0: info.nickname = value; break;
      case 1: info.status = value; break;
      case 2: info.description = value; break;
      case 3: info.gender = value; break;
      case 4: info.birthDay = value; break;
      case 5: info.birthMonth = value; break;
      case 6: info.birthYear = value; break;
      case 7: info.locality = value; break;
      case 8: info.region = value; break;
      default: info.country = value; break;
    }
  }

  /** FIRE on a row of the own profile opens the editor for its field. */
  public void onItemSelected(int row)
  {
    // Rows beyond the ten fields, or a window that cannot be edited, are ignored; this also keeps
    // the cast below valid.
    if (!isEditable() || row < 0 || row >= FIELD_COUNT) {
      return;
    }
    editedField = row;
    String value = field((ContactInfo) payload, row);
    // Rows 4 to 6, the birth day, month and year, take numeric input; the others take any text, up
    // to 128 characters.
    controller.openComposer(this, null, Contact.getString((short) (FIRST_FIELD_TEXT + row)), value == null ? "" : value,
        MAX_LENGTH, row >= 4 && row <= 6 ? TextField.NUMERIC : TextField.ANY, false, Contact.getString(OK_TEXT),
        Contact.getString(CANCEL_TEXT), false);
  }

  /** The edited value: the row shows it; it is sent with the save. */
  public void onTextEntered(String text)
  {
    if (!isEditable() || editedField < 0) {
      return;
    }
    // A null result is stored as "", so a field the user clears is stored as an empty value.
    setField((ContactInfo) payload, editedField, text == null ? "" : text.trim());
    int row = editedField;
    // Reset before the rebuild, so text that arrives without a new selection is ignored.
    editedField = -1;
    prepare();
    // The selection is set after prepare, which rebuilds the rows.
    selected = row;
    controller.setCurrentScreen(this);
    controller.setActiveContainer(this);
  }

  /**
   * The left soft key saves the own profile: the form goes to the profile service; a changed
   * status text or personal message also becomes the own presence once the service answered.
   */
  public void onLeftKey()
  {
    if (!isEditable()) {
      return;
    }
    ContactInfo info = (ContactInfo) payload;
    // A null status is never made pending, but a status cleared to "" differs from a non-empty old
    // one and does become pending.
    if (info.status != null && !info.status.equals(oldStatus)) {
      controller.jid2 = info.status;
    }
    if (info.description != null && !info.description.equals(oldMessage)) {
      controller.nickname = info.description;
    }
    // The baseline moves to the saved values before the service answers, so saving twice in a row
    // makes them pending only once.
    oldStatus = info.status;
    oldMessage = info.description;
    // Kind 10 saves with request 6, kind 9 with request 7, and every other kind, the plain own
    // profile among them, with request 5.
    controller.saveProfile(info, kind == OWN_PROFILE_SG ? SAVE_REQUEST_SG : kind == OWN_PROFILE_WG ? SAVE_REQUEST_WG
        : SAVE_REQUEST);
  }

  /** The right soft key leaves the window for the main screen. */
  public void onRightKey()
  {
    controller.showMainScreen();
  }

  // A dialog opened for this window has already closed itself; the window just shows again.

  public void onFireKey(int command)
  {
    // The dialog's mode is ignored; all three callbacks only repaint.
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
