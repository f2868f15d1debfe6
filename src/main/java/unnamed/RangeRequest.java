/*
 * Builds the rows of one settings page from a fixed list of option ids, each row the option's
 * label plus its current value, read from the shared settings record or, for login and counters,
 * from the stored account and the traffic counters. FIRE on a row calls change, which steps that
 * option to its next value and saves it; fillRows then rebuilds every row's text. On/off options
 * have no value text, and paintContent draws their box after the base class has drawn the rows,
 * deciding filled or empty through isOn. The starting row given to the constructor is only used
 * when buildMenu runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A settings screen: a page (first argument) with an optional starting entry. The application
 * copies its settings before opening it (copyTemplate), so a change can be compared with the
 * copy. It keeps its data; the right soft key returns to the main screen.
 * <p>
 * Each page lists options of the settings record (NSttngs, Contact.getSettingsRecord), one row
 * each with its value (a number, or a box filled while the option is on). FIRE on a row changes the option to its next value; the change is saved
 * and applied at once (Contact.applySettingsChanges), and the start reads the record again
 * (Contact.loadSettings). Pages: SOUNDS (the volume of the chat, message and call sounds, 0 is
 * off), VIBRATION (on or off for the same events), LIST (the contact list options and the
 * roster kept on the phone), CONNECTION (the transport of the next login, the stored account's
 * login by itself, and the traffic counters NBtCnt: FIRE sets them back to 0).
 */
public class RangeRequest extends ItemContainer
{
  /** The pages. */
  public static final int SOUNDS = 1;
  public static final int VIBRATION = 2;
  public static final int LIST = 3;
  public static final int CONNECTION = 4;

  /** The options, as the text id of their label. No code that reads the string table fixes these ids. */
  public static final short CHAT_SOUND = 960;
  public static final short MESSAGE_SOUND = 961;
  public static final short CALL_SOUND = 962;
  public static final short CHAT_VIBRATION = 963;
  public static final short MESSAGE_VIBRATION = 964;
  public static final short CALL_VIBRATION = 965;
  public static final short ONLINE_ONLY = 966;
  public static final short SECOND_OPTION = 967;
  public static final short ROSTER_CACHE = 968;
  public static final short TRANSPORT = 969;
  public static final short AUTO_LOGIN = 970;
  public static final short COUNTERS = 971;
  /** Texts of the values. */
  private static final short OFF_TEXT = 973;
  private static final short SOCKET_TEXT = 974;
  private static final short HTTP_TEXT = 975;

  /** The volumes a sound takes in turn (0 is off). */
  private static final int[] VOLUMES = {0, 30, 70, 100};

  /** Vibration lengths (ms) of the defaults (Contact(false x4)): chat, message, call. */
  private static final int[] VIBRATIONS = {1600, 200, 800};

  /**
   * The page chosen at construction; an unknown value gives a page with no rows.
   */
  private final int page;
  /**
   * -1 means no starting row; buildMenu then selects the first row when there is one.
   */
  private int start = -1;

  /** The option of each row. */
  private short[] options = new short[0];

  public RangeRequest(int page, int start)
  {
    this.page = page;
    this.start = start;
  }

  public RangeRequest(int page)
  {
    this.page = page;
  }

  public void buildMenu()
  {
    switch (page) {
      case SOUNDS:
        options = new short[] {CHAT_SOUND, MESSAGE_SOUND, CALL_SOUND};
        break;
      case VIBRATION:
        options = new short[] {CHAT_VIBRATION, MESSAGE_VIBRATION, CALL_VIBRATION};
        break;
      case LIST:
        options = new short[] {ONLINE_ONLY, SECOND_OPTION, ROSTER_CACHE};
        break;
      case CONNECTION:
        options = new short[] {TRANSPORT, AUTO_LOGIN, COUNTERS};
        break;
      default:
        // An unknown page gets no options, so fillRows leaves the list empty.
        options = new short[0];
        break;
    }
    fillRows();
    // A start outside 0 to rows-1 is ignored, e.g. start 5 on a three-row page selects row 0.
    if (start >= 0 && start < items.size()) {
      selected = start;
    } else if (items.size() > 0) {
      selected = 0;
    }
    setRightLabel(Contact.getString((short) 14));
  }

  private void fillRows()
  {
    // All rows are rebuilt from the record each time, so the values shown after a change are read
    // back from the record.
    items.removeAllElements();
    for (int i = 0; i < options.length; i++) {
      String value = valueOf(options[i]);
      // A row with a value reads label, ": " and value; an on/off row shows only its label and
      // gets its box from paintContent.
      items.addElement(value == null ? Contact.getString(options[i]) : Contact.getString(options[i]) + ": " + value);
    }
    setDirty(true);
  }

  /** The row of the option on this page, or -1. */
  public int rowOf(short option)
  {
    // Linear search over this page's options; an option of another page gives -1.
    for (int i = 0; i < options.length; i++) {
      if (options[i] == option) {
        return i;
      }
    }
    return -1;
  }

  /** The value of an option as its row shows it; null for an on/off option (see isOn, paintContent). */
  private String valueOf(short option)
  {
    // The record is fetched on each call, so rows show what it holds at that moment.
    Contact settings = Contact.getSettingsRecord();
    switch (option) {
      case CHAT_SOUND:
        // Each sound maps to its own field of the record: chat to count2, message to index, call
        // to blockIndex.
        return volume(settings.count2);
      case MESSAGE_SOUND:
        return volume(settings.index);
      case CALL_SOUND:
        return volume(settings.blockIndex);
      case CHAT_VIBRATION:
        return null;
      case MESSAGE_VIBRATION:
        return null;
      case CALL_VIBRATION:
        return null;
      case ONLINE_ONLY:
        return null;
      case SECOND_OPTION:
        return null;
      case ROSTER_CACHE:
        return null;
      case TRANSPORT:
        // contentWidth 2 shows the HTTP text; any other value shows the socket text.
        return Contact.getString(settings.contentWidth == 2 ? HTTP_TEXT : SOCKET_TEXT);
      case AUTO_LOGIN:
        return null;
      case COUNTERS:
        Contact counters = controller.getCounters();
        // The two counter fields show side by side, e.g. blockIndex 1200 and recordId 3400 give
        // "1200 / 3400".
        return counters.blockIndex + " / " + counters.recordId;
      default:
        // An option not known here gets an empty value, so its row reads "label: " and gets no
        // box.
        return "";
    }
  }

  private static String volume(int level)
  {
    // 0 or less shows the off text; e.g. 30 shows "30".
    return level > 0 ? String.valueOf(level) : Contact.getString(OFF_TEXT);
  }

  /** True when an on/off option is on. */
  public boolean isOn(short option)
  {
    Contact settings = Contact.getSettingsRecord();
    switch (option) {
      case CHAT_VIBRATION:
        // A vibration counts as on while its stored length is above 0; change stores either 0 or
        // the default length.
        return settings.digestWordD > 0;
      case MESSAGE_VIBRATION:
        return settings.maxWidth > 0;
      case CALL_VIBRATION:
        return settings.itemHeight > 0;
      case ONLINE_ONLY:
        return settings.awaitingReply;
      case SECOND_OPTION:
        return settings.autoAway;
      case ROSTER_CACHE:
        return settings.deferred;
      case AUTO_LOGIN:
        // Login by itself is read from the stored account, not the settings record; no stored
        // account counts as off.
        Contact account = Contact.loadAccount();
        return account != null && account.conferenceEnabled;
      default:
        return false;
    }
  }

  /** The rows, then a box at the end of each on/off row, filled while the option is on. */
  public void paintContent(Graphics g)
  {
    super.paintContent(g);
    int rowHeight = getRowHeight();
    int size = font.getHeight() / 2;
    // The box is half a font height square and ends 6 pixels left of the right inset; e.g. a
    // 16-pixel font gives an 8-pixel box.
    int x = getWidth() - getRightInset() - size - 6;
    int y = menuTop;
    // Rows start at scrollTop so the boxes follow the base class's scrolling, and drawing stops at
    // the footer.
    for (int i = scrollTop; i < options.length && y < getHeight() - getFooterHeight(); i++) {
      // The box goes only on rows whose valueOf is null, the same test fillRows uses to leave out
      // the value text.
      if (valueOf(options[i]) == null) {
        g.setColor(i == selected ? 0xFFFFFF : 0x333333);
        if (isOn(options[i])) {
          g.fillRect(x, y + (rowHeight - size) / 2, size, size);
        } else {
          // The outline is drawn one pixel smaller because drawRect covers width+1 pixels, so
          // filled and empty boxes take the same size×size area.
          g.drawRect(x, y + (rowHeight - size) / 2, size - 1, size - 1);
        }
      }
      y += rowHeight;
    }
  }

  /** FIRE on a row: the option takes its next value, which is saved and applied at once. */
  public void onItemSelected(int index)
  {
    // An index outside the options is ignored, so FIRE on an empty page changes nothing.
    if (index < 0 || index >= options.length) {
      return;
    }
    change(options[index]);
    // Rows are rebuilt after every change so the new value shows at once.
    fillRows();
  }

  /** Sets the option to its next value, saves and applies it. */
  public void change(short option)
  {
    Contact settings = Contact.getSettingsRecord();
    // Login by itself lives on the stored account, not the settings record, so it skips
    // beginSettingsChange and applySettingsChanges.
    if (option == AUTO_LOGIN) {
      Contact account = Contact.loadAccount();
      if (account != null) {
        account.conferenceEnabled = !account.conferenceEnabled;
        Contact.saveAccount(account);
        Contact active = controller.getAccount();
        // The account in use gets the same flag when it is a different object with the same
        // display name, so it agrees with the stored one.
        if (active != null && active != account && account.displayName.equals(active.displayName)) {
          active.conferenceEnabled = account.conferenceEnabled;
        }
      }
      return;
    }
    // The counters are zeroed and stamped with the current time before saving; like login, this
    // does not go through the settings change calls.
    if (option == COUNTERS) {
      Contact counters = controller.getCounters();
      counters.blockIndex = 0;
      counters.recordId = 0;
      counters.timestamp2 = System.currentTimeMillis();
      Contact.saveCounters(counters);
      return;
    }
    // The field changes between beginSettingsChange and applySettingsChanges, so every settings
    // option is saved and applied by this one pair of calls.
    Contact.beginSettingsChange();
    switch (option) {
      case CHAT_SOUND:
        settings.count2 = nextVolume(settings.count2);
        break;
      case MESSAGE_SOUND:
        settings.index = nextVolume(settings.index);
        break;
      case CALL_SOUND:
        settings.blockIndex = nextVolume(settings.blockIndex);
        break;
      case CHAT_VIBRATION:
        // Turning a vibration on stores its default length, e.g. 200 ms for messages; turning it
        // off stores 0.
        settings.digestWordD = settings.digestWordD > 0 ? 0 : VIBRATIONS[0];
        break;
      case MESSAGE_VIBRATION:
        settings.maxWidth = settings.maxWidth > 0 ? 0 : VIBRATIONS[1];
        break;
      case CALL_VIBRATION:
        settings.itemHeight = settings.itemHeight > 0 ? 0 : VIBRATIONS[2];
        break;
      case ONLINE_ONLY:
        settings.awaitingReply = !settings.awaitingReply;
        break;
      case SECOND_OPTION:
        settings.autoAway = !settings.autoAway;
        break;
      case ROSTER_CACHE:
        settings.deferred = !settings.deferred;
        break;
      case TRANSPORT:
        // taken at the next start (Contact.startup), not by the connection open now
        settings.contentWidth = settings.contentWidth == 2 ? 1 : 2;
        break;
      default:
        break;
    }
    Contact.applySettingsChanges();
  }

  private static int nextVolume(int level)
  {
    // Returns the first step above level and wraps to 0 after the last: 0, 30, 70, 100, then 0; a
    // level between steps such as 50 goes to 70, and one above 100 goes to 0.
    for (int i = 0; i < VOLUMES.length; i++) {
      if (level < VOLUMES[i]) {
        return VOLUMES[i];
      }
    }
    return 0;
  }

  public void onRightKey()
  {
    // Leaving undoes nothing, since each change was already saved when it was made.
    controller.showMainScreen();
  }
}
