package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class Contact implements ItemListener,
    CommandListener, InputListener, Handler, Callback, ChatListener, Runnable, Task {

  private static final char[] charTable;
  private static final char[] charTableB;

  public static final int[] LIGHT_PALETTE;

  public static boolean hasNewItems;
  public static String statusText;
  public static boolean autoConnect;

  private AppContext controller;
  protected static ComposeScreen display;
  private static MainScreen mainScreen;
  private static ItemList currentScreen;
  private static String[] statusNames;
  private static Contact instance;
  private static boolean connected;
  private static Vector gatewayJids;
  private static boolean active3;
  private static String lastStatus;
  private static Contact activeContact;
  private static boolean alertsEnabled;
  private static Vector emoticons;
  private static ItemList activeScreen;
  private static Contact contactRoster;
  private static Contact defaultInstance;
  private static boolean flurryEnabled;
  private static boolean busy;
  private static Contact emptyInstance;
  private static int presenceState;

  private BodyHandler bodyHandler;
  private RosterItem currentRosterItem;
  private StringBuffer buffer;
  private ChatWindow chatWindow;
  private XmlElement avatarXml;
  private Contact customContent;
  private int footerHeight;
  private Image icon;
  private ComposeScreen alertScreen;
  private Contact parentSession;
  private String statusText2;

  public int maxWidth;
  public Image avatar;
  public Vector children;
  public int contentWidth;
  public int layoutType;
  public int kind;
  public int index;
  public String[] groupNames;
  public String displayName;
  public int recordId;
  public int count2;
  public String jid2;
  private short focusIndex;
  public String version;
  public String resource;
  public boolean deferred;
  public String jid;
  public int count;
  public int rowIndex;
  public int digestWordD;
  public String nickname;
  public String statusMessage;
  public int blockIndex;
  public long timestamp2;
  public int pageIndex;
  public int scrollOffset;
  public int lineHeight;
  public boolean autoLogin;
  protected int alignment;
  public int actionCode;
  public int level;
  public boolean conferenceEnabled;
  public boolean confirmExit;
  public boolean autoAway;
  public boolean audioSupported;
  public boolean autoReconnect2;
  public boolean autoLogin2;
  public boolean active2;

  protected ItemList container;
  protected int textX;
  protected ItemListener listener;
  protected Contact[] groups;
  protected Contact owner;
  protected int groupOffset;
  protected Font font;

  private Contact(boolean flagA, boolean flagB) {
    jid2 = "auth";
    version = "iso-8859-1";
    jid = "";
    jid = new StringBuffer().append("xmpp/").append(currentStatus()).toString();
  }

  private static IqStanza createSafRequest(String s1, String s2) {
    return buildResult(s1,
        new StringBuffer().append("saf.").append(currentStatus()).toString(), s2);
  }

  public static IqStanza createSafQuery(String s1) {
    return buildStreamInitAccept(s1,
        new StringBuffer().append("saf.").append(currentStatus()).toString());
  }

  public Contact(int selectable, String label, ItemListener listener, ItemList parent,
      boolean markEmpty, int widthPx, String data, String displayName,
      String jid, Image avatar) {
    this();
    layoutType = -1;
    active2 = true;
    digestWordD = -1;
    focusIndex = -1;
    this.level = selectable;
    layoutType = 2;
    this.version = data;
    container = parent;
    index = 17;
    this.displayName = displayName;
    this.jid = jid;
    this.listener = listener;
    this.avatar = avatar;
    maxWidth = BoxDraw.getFontSize();
    font = BoxDraw.getFont(maxWidth);
    // Starting extent: owner width minus both bar heights and a 10 px margin.
    contentWidth = owner.getWidth() - parent.getBottomBarHeight() - parent.getTopBarHeight() - 10;
    updateFont();
    groupOffset = contentWidth - footerHeight;
    blockIndex = widthPx;
    rowIndex = parent.getTopBarHeight() + 5;
    // Centres a box of size blockIndex on the owner height, so a height of 320 and a blockIndex of
    // 200 give 60.
    recordId = (owner.getHeight() - blockIndex) / 2;
    textX = rowIndex + footerHeight;
    Image avatarImage = this.avatar;
    lineHeight = font.getHeight();
    if (label != null) {
      label = label.trim();
      // Wrapping to blockIndex - 4 keeps 2 px free on each side of the text.
      groupNames = RosterPanel.wrapLines(label, font, blockIndex - 4, blockIndex - 4, true);
      int textHeight = lineHeight * groupNames.length;
      // Space needed is the text, the footer and 8 px. For example, 3 lines of 14 px with a 20 px
      // footer gives 70.
      int minWidth = textHeight + footerHeight + 8;
      // shrink the box to the text and re-place it vertically
      if (contentWidth > minWidth) {
        contentWidth = minWidth;
        // Levels 0, 2 and 3 centre the box in the content area. Level 1 sits 2 px above the bottom
        // bar. Any other level keeps the position set above.
        if (level == 0 || level == 2 || level == 3) {
          rowIndex = parent.getTopBarHeight() + (container.getContentHeight() - contentWidth) / 2;
        } else if (level == 1) {
          rowIndex = parent.getScreenHeight() - parent.getBottomBarHeight() - contentWidth - 2;
        }
        textX = rowIndex + footerHeight;
        groupOffset = contentWidth - footerHeight;
      }
      if (markEmpty) {
        // Top padding that centres the text below the footer. With 70, 20 and 3 lines of 14 it is
        // (50 - 42) / 2 = 4. It is clamped to 0 when the text is taller than the space.
        actionCode = ((contentWidth - footerHeight) - (0 + lineHeight *
              groupNames.length)) / 2;
        if (actionCode < 0) {
          actionCode = 0;
        }
      }
    } else {
      groupNames = null;
    }
    // Midpoint of the box: its offset plus half its size.
    kind = recordId + blockIndex / 2;
  }

  public Contact(Contact[] groups, ItemListener listener, ItemList parent, int width,
      int paddingWidth, int blockHeight, boolean scrollable) {
    this();
    this.groups = groups;
    this.listener = listener;
    container = parent;
    alignment = blockHeight;
    autoLogin = scrollable;
    if (width > 0) {
      recordId = width;
    }
    if (paddingWidth > 0) {
      blockIndex = paddingWidth;
    }
    resetSelection();
    loadFont();
    // Each entry records its own position in the array before being measured.
    for (int used = 0; used < this.groups.length; ++used) {
      this.groups[used].index = used;
      Contact menu = this.groups[used];
      Font f = font;
      int avail = blockIndex;
      if (menu.kind == 1) {
        if (menu.displayName != null) {
          int iconW = 0;
          int iconSpace = 0;
          if (menu.icon != null) {
            menu.icon.getHeight();
            iconSpace = menu.icon.getWidth();
            if (iconSpace > 0) {
              iconW = 4;
              iconSpace += 6;
            }
          }
          // Row height is 1.5 times the font height, rounded up to even. A 13 px font gives 19,
          // which becomes 20.
          menu.layoutType = f.getHeight() * 3 / 2;
          if (menu.layoutType % 2 != 0) {
            menu.layoutType += 1;
          }
          // Text width leaves room for the icon plus 6 px, a 4 px gap and 12 px of margins.
          // Without an icon only the 12 px is taken.
          int ww = avail - iconSpace - iconW - 12;
          int mw = ww;
          menu.groupNames = RosterPanel.wrapLines(menu.displayName, f, ww, mw, true);
          // If wrapping gives no lines, the entry still takes one row.
          if (menu.groupNames == null) {
            menu.pageIndex = menu.layoutType;
          } else {
            for (int d = 0; d < menu.groupNames.length; ++d) {
              menu.groupNames[d] = RosterPanel.truncateText(f, ww, menu.groupNames[d]);
            }
            // Entry height is the line count times the row height, and its width comes from the
            // widest line after truncation.
            menu.pageIndex = menu.groupNames.length * menu.layoutType;
            int mx = f.stringWidth(menu.groupNames[0]);
            for (int m = 0; m < menu.groupNames.length; ++m) {
              if (f.stringWidth(menu.groupNames[m]) > mx) {
                mx = f.stringWidth(menu.groupNames[m]);
              }
            }
            menu.blockIndex = iconSpace + mx + menu.scrollOffset;
            // These entries get 10 px of extra width.
            if (menu.conferenceEnabled) {
              menu.lineHeight = 15;
              menu.alignment = 10;
              menu.blockIndex += menu.alignment;
            }
          }
        }
      } else {
        // Other entries get a quarter of the font height, forced odd: 16 gives 4, which becomes 3,
        // and 13 gives 3, which is kept.
        menu.pageIndex = f.getHeight() / 4;
        if (menu.pageIndex % 2 == 0) {
          menu.pageIndex -= 1;
        }
      }
    }
    // An empty array gives a zero-size box, and the placement below is skipped.
    if (groups.length == 0) {
      blockIndex = 0;
      contentWidth = 0;
    } else {
      // Total height is 3 px plus every entry's height.
      groupOffset = 3;
      for (int a = 0; a < groups.length; ++a) {
        groupOffset += groups[a].pageIndex;
      }
      int maxTextW = 0;
      contentWidth = groupOffset;
      // Only kind 1 entries affect the width.
      for (int g = 0; g < groups.length; ++g) {
        if (groups[g].kind != 1) {
          continue;
        }
        int w = groups[g].blockIndex;
        if (w > maxTextW) {
          maxTextW = w;
        }
      }
      // Widest text plus 6 px on each side.
      blockIndex = maxTextW + 6 + 6;
      int halfWidth = container.getScreenWidth() / 2;
      // Width is capped at the screen width minus 20. With alignment 1 it is widened to at least
      // half the screen. On a 240 px screen that means at most 220 and at least 120.
      if (blockIndex <= container.getScreenWidth() - 20) {
        if (alignment == 1 && blockIndex < halfWidth) {
          blockIndex = halfWidth;
        }
      } else {
        blockIndex = container.getScreenWidth() - 20;
      }
      // -1 means a fixed 2 px offset. Alignment 1 without autoLogin centres the box, so (240 -
      // 160) / 2 = 40.
      if (recordId == -1) {
        recordId = 2;
      } else if (alignment == 1 && !autoLogin) {
        recordId = (container.getScreenWidth() - blockIndex) / 2;
      }
      // Places the box 3 px above the bottom bar.
      rowIndex = owner.getWidth() - parent.getBottomBarHeight() - contentWidth - 3;
    }
  }

  public void showMessage(String s1, boolean flag2, boolean flag3) {
    boolean b = true;
    // While the active ComposeScreen is not ready and flag3 is set, the alert is held in
    // alertScreen instead of being opened now.
    if (activeScreen != null && activeScreen instanceof ComposeScreen && flag3 &&
        !((ComposeScreen)activeScreen).isReady()) {
      b = false;
    }
    int alertType = 3;
    // flag2 selects alert type 40; otherwise the type is 3.
    if (flag2) {
      alertType = 40;
    }
    if (!b) {
      // keep the alert until the current compose screen can show it
      if (alertScreen != null) {
        // Only the latest held alert is kept; an earlier one is replaced.
        synchronized (alertScreen) {
          alertScreen = null;
          alertScreen = new ComposeScreen(alertType, null, s1, contactRoster);
        }
      } else {
        alertScreen = new ComposeScreen(alertType, null, s1, contactRoster);
      }
    } else {
      openChat(alertType, null, s1, contactRoster);
    }
  }

  public void dispatchStanza(String s1, Hashtable items) {
    if (s1.equals("body") && items != null) {
      // the first body of an HTTP-binding session carries its parameters
      if (audioSupported) {
        jid = (String)items.get("sid");
        // The HTTP-binding "polling" attribute is in seconds and is stored in milliseconds, so "5"
        // gives 5000. A missing or non-numeric value makes Integer.valueOf throw.
        index = Integer.valueOf((String)items.get("polling")).intValue() * 1000;
        // With no authid the session is not yet established: another poll body is sent and
        // audioSupported stays set, so the next body is read as a session start again.
        if ((String)items.get("authid") == null) {
          synchronized (children) {
            sendPollBody(buildPollBody());
            return;
          }
        }
        // Clearing the flag means later bodies skip this branch and go on to the element handling
        // below.
        audioSupported = false;
        autoLogin = true;
        bodyHandler.handleBody(items);
        return;
      }
      // The httpbind wrapper itself never becomes an element; any other body, such as a message
      // body, falls through and is built as a plain XmlElement.
      if ((String)items.get("xmlns") != null && ((String)items.get("xmlns")).equals("http://jabber.org/protocol/httpbind")) {
        return;
      }
    }
    if (s1.equals("message")) {
      // The current element is passed to the new one, which then becomes current, so avatarXml
      // always holds the most recently opened element.
      avatarXml = new MessageStanza(avatarXml, items);
    } else if (s1.equals("iq")) {
      avatarXml = new IqStanza(avatarXml, items);
    } else if (s1.equals("presence")) {
      avatarXml = new PresenceStanza(avatarXml, items);
    } else {
      avatarXml = new XmlElement(s1, avatarXml, items);
    }
  }

  public String getSummary() {
    String s = "";
    // A null or empty jid2 leaves the summary prefix empty.
    if (jid2 != null && !jid2.equals("")) {
      s = getDisplayName();
      if (!RosterPanel.isBlank(s)) {
        s = new StringBuffer().append(getString((short)314)).append(" ").append(s).toString();
      }
    }
    // A "voicemessage" entry adds a second line holding recordId followed by " s - " and
    // statusMessage.
    if (nickname != null && nickname.equals("voicemessage")) {
      return new StringBuffer().append(s).append("\n").append(recordId).append(" s - ").append(statusMessage).toString();
    }
    return s;
  }

  public String getDisplayName() {
    String jid = jid2;
    // A bare name gets "@" and currentStatus() appended before the roster lookup. If no roster
    // item is found, the unmodified jid2 is returned.
    if (jid.indexOf("@") == -1) {
      jid = new StringBuffer().append(jid).append("@").append(currentStatus()).toString();
    }
    RosterItem item = contactRoster.findRosterItem(jid);
    return item != null ? item.getName() : jid2;
  }

  public Contact(String s, String jid2) {
    buffer = new StringBuffer();
    avatar = null;
    this.jid2 = null;
    statusMessage = null;
    this.jid2 = jid2;
  }

  public Contact(PointerState pointerstate, String s, String s1) {
    statusMessage = s;
    jid2 = s1;
  }

  public Contact(String s, String s1, String s2) {
    jid2 = s;
    statusMessage = s2;
  }

  public Contact(boolean flag, boolean flag1, boolean flag2) {
    statusMessage = "";
  }

  public Contact(String s, String s1, boolean flag) {
    statusMessage = "";
    jid2 = "";
    recordId = -1;
    statusMessage = s;
    jid2 = s1;
  }

  public Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
    displayName = "";
    nickname = "";
    jid = "";
    statusMessage = "";
    jid2 = "";
  }

  public Contact(String s, String s1, String s2, boolean flag) {
    displayName = "";
    nickname = "";
    jid = "";
    statusMessage = "";
    jid2 = "";
    if (s != null) {
      displayName = s;
    }
    if (s1 != null) {
      nickname = s1;
    }
    if (s2 != null) {
      jid = s2;
    }
    conferenceEnabled = flag;
  }

  public Contact(int action, String s, String s1, String s2, boolean flag) {
    displayName = "";
    statusMessage = "";
    jid2 = "";
    nickname = "";
    version = "";
    jid = "";
    resource = "";
    index = 1;
    lineHeight = 4;
    scrollOffset = -1;
    actionCode = action;
    if (s != null) {
      statusMessage = s;
    }
    if (s1 != null) {
      displayName = s1;
    }
    if (s2 != null && s2.length() > 0) {
      jid2 = s2;
      int len = s2.length();
      // Values of 20 to 24 characters are parsed as an ISO date-time. Other lengths use the
      // compact formatters, and null or empty uses the current time.
      if (len >= 20 && len <= 24) {
        String ss[] = RosterPanel.parseIsoDateTime(s2);
        nickname = ss[0];
        version = ss[1];
      } else {
        nickname = RosterPanel.formatDateCompact(s2);
        version = RosterPanel.formatTimeCompact(s2);
      }
    } else {
      nickname = RosterPanel.formatDateDashes(System.currentTimeMillis());
      version = RosterPanel.formatHourMinute(System.currentTimeMillis());
    }
    autoLogin = flag;
  }

  public static PresenceStanza buildPacket(int showCode, String s, String s1, int priority,
      String s2, String s3, String s4) {
    PresenceStanza presence = new PresenceStanza();
    // A showCode of 0 adds no show value. Priority is always set.
    if (showCode != 0) {
      presence.setShow(showCode);
    }
    if (s != null && s.length() > 0) {
      presence.setTo(s);
    }
    if (s1 != null && s1.length() > 0) {
      presence.setType(s1);
    }
    if (s2 != null) {
      presence.setStatus(RosterPanel.escapeXml(s2));
    }
    if (s3 != null) {
      presence.setDescription(RosterPanel.escapeXml(s3));
    }
    if (s4 != null) {
      presence.setExtra(s4);
    }
    presence.setPriority(priority);
    // The capability is added only for showCode 2 with a non-empty statusText.
    if (statusText != null && statusText.length() > 0 && showCode == 2) {
      presence.addCapability("1.6.0", statusText);
    }
    return presence;
  }

  public static String[] parseFileInfo(MessageStanza message, boolean extended) {
    XmlElement file = message.getChild("file");
    if (file != null) {
      String from = message.getAttribute("from");
      String name = file.getAttribute("name");
      String size = file.getAttribute("size");
      XmlElement desc = file.getChild("desc");
      String description = null;
      if (desc != null) {
        description = desc.getText();
      }
      String info[] = null;
      // Entries 4 and 5 exist only when extended is set, and stay null without an x form or its
      // fields. Null is returned when there is no file child.
      if (!extended) {
        info = new String[4];
      } else {
        info = new String[6];
      }
      info[0] = name;
      info[1] = size;
      info[2] = description != null ? description : "";
      info[3] = from;
      if (extended) {
        XmlElement x = file.getChild("x");
        if (x != null) {
          Hashtable form = parseDataFormFields(x);
          if (form != null) {
            info[4] = (String)form.get("duration");
            info[5] = (String)form.get("timestamp");
          }
        }
      }
      return info;
    }
    return null;
  }

  public void handleGeoloc(IqStanza iq) {
    String s = extractUsernameSafe(iq);
    if (s == null) {
      s = "";
    }
    String values[] = new String[3];
    values[0] = "";
    values[1] = "";
    values[2] = "0";
    XmlElement geoloc = iq.getChild("geoloc");
    if (geoloc != null) {
      XmlElement geo = null;
      XmlElement accuracyEl = null;
      values[0] = "";
      values[1] = "";
      values[2] = "0";
      geo = geoloc.getChild("lat");
      if (geo != null) {
        values[0] = geo.getText();
      }
      geo = geoloc.getChild("lon");
      if (geo != null) {
        values[1] = geo.getText();
      }
      accuracyEl = geoloc.getChild("accuracy");
      if (accuracyEl != null) {
        values[2] = accuracyEl.getText();
      }
    }
    // If lat or lon is missing, message 295 is shown instead of the map screen. Accuracy defaults
    // to "0".
    if (values[0].equals("") || values[1].equals("")) {
      showMessage(localizedWith((short)295, s), true, false);
    } else {
      currentScreen = new GeoLocation(s, values[0], values[1], values[2]);
      showScreen(currentScreen);
    }
  }

  public void handleStatusReply(IqStanza iq, int i) {
    // 4 is an error reply and 3 is a result. Any other value is ignored.
    if (i == 4) {
      String s = getErrorText(iq);
      if (s == null) {
        s = getString((short)296);
      }
      handleAck(iq);
      showMessage(s, true, false);
      return;
    }
    if (i == 3) {
      boolean changed = false;
      if (jid2 != null) {
        // Pending values are applied once and then nulled, so a repeated result does not apply
        // them again.
        activeContact.setStatusKey(jid2);
        jid2 = null;
        changed = true;
      }
      if (nickname != null) {
        changed = true;
        activeContact.setJid(nickname);
        nickname = null;
        if (flurryEnabled) {
          FlurryAgent.a_5("onPresencePersonalMessageUpdate");
        }
      }
      if (changed) {
        mainScreen.refresh();
      }
      handleAck(iq);
      return;
    }
    return;
  }

  private void handleContactReply(IqStanza iq, int i) {
    showPrevious();
    if (i == 4) {
      int conditionFlag = getErrorCondition((XmlElement) iq);
      // Condition 10 is handled like an empty profile rather than shown as an error.
      if (conditionFlag != 10) {
        String s = getErrorText(iq);
        if (s == null) {
          s = getString((short)296);
        }
        showMessage(s, true, false);
      } else {
        handleProfileReply(iq);
      }
      return;
    }
    if (i == 3) {
      ContactInfo contact = parseProfile(iq);
      if (!contact.isEmpty()) {
        contact.rosterItem = currentRosterItem;
        int actionCode = 5;
        // The reply id selects the action: 5 by default, 6, 7 or 8 for the three known ids.
        if (iq.getId().equals("NOthrPrflFS")) {
          actionCode = 6;
        } else if (iq.getId().equals("NOthrPrflFR")) {
          actionCode = 7;
        } else if (iq.getId().equals("NOthrPrflFCR")) {
          actionCode = 8;
        }
        sendPacket(actionCode, contact, false, false);
      } else {
        handleProfileReply(iq);
      }
      return;
    }
    return;
  }

  public void handleRosterReply(IqStanza iq, int i) {
    boolean silent = false;
    String s = iq.getId();
    // "NPrflLG" replies are silent: errors are dropped, and a result only updates activeContact
    // without opening a screen.
    if (s != null && "NPrflLG".equals(s)) {
      silent = true;
    }
    if (i == 4) {
      if (silent) {
        return;
      }
      int conditionFlag = getErrorCondition((XmlElement) iq);
      if (conditionFlag != 10) {
        String s1 = getErrorText(iq);
        if (s1 == null) {
          s1 = getString((short)296);
        }
        if (deferred) {
          acceptFirstLoad();
        }
        showMessage(s1, true, false);
      } else {
        sendPacket(parseIqType(iq), new ContactInfo(), iq.getId().equals("NPrflWG"), false);
        showPrevious();
      }
      return;
    }
    if (i == 3) {
      ContactInfo contact = parseProfile(iq);
      activeContact.setStatusKey(contact.statusKey);
      activeContact.setJid(contact.jid);
      if (silent) {
        return;
      }
      int profileType = parseIqType(iq);
      String s2 = iq.getAttribute("id");
      if (s2.equals("NPrflG")) {
        sendPacket(profileType, contact, iq.getId().equals("NPrflWG"), false);
      } else if (s2.equals("NPrflGdn")) {
        iq.getId().equals("NPrflWG");
        if (chatWindow != null) {
          chatWindow = null;
        }
        chatWindow = new ChatWindow(profileType, contact, false, 0, 0, 0);
        chatWindow.build();
        currentScreen = chatWindow;
        showScreen(chatWindow);
        chatWindow.setState(1);
      } else {
        openSession(profileType, contact, iq.getId().equals("NPrflWG"), false, 0, 0, 0);
      }
      showPrevious();
      return;
    }
    return;
  }

  public static String extractUsername(XmlElement xml) {
    String str;
    // In presenceState 2 the sender is read from the short "f" attribute. The attribute must be
    // present and contain "@".
    if (presenceState != 2) {
      str = xml.getAttribute("from");
    } else {
      str = xml.getAttribute("f");
    }
    return str.substring(0, str.indexOf("@"));
  }

  public static String extractUsernameSafe(XmlElement iq) {
    String tmp = iq.getAttribute("from");
    if (tmp != null) {
      return tmp.substring(0, tmp.indexOf("@"));
    }
    return null;
  }

  /**
   * These id checks match by prefix, so ids carrying a suffix still match.
   */
  public static boolean isIbbInit(IqStanza iq) {
    String s = iq.getAttribute("id");
    if (s != null && s.startsWith("NFTInitIBB")) {
      return true;
    }
    return false;
  }

  public static boolean isStreamInit(IqStanza iq) {
    String s = iq.getAttribute("id");
    if (s != null && s.startsWith("NFTStrmInit")) {
      return true;
    }
    return false;
  }

  public static boolean isPacketData(IqStanza iq) {
    String s = iq.getAttribute("id");
    if (s != null && s.startsWith("NFTPcktDat")) {
      return true;
    }
    return false;
  }

  public static boolean isIbbClose(IqStanza iq) {
    String s = iq.getAttribute("id");
    if (s != null && s.startsWith("NFTCloseIBB")) {
      return true;
    }
    return false;
  }

  public static boolean isCompressed(XmlElement xml) {
    String name = xml.getName();
    if (name != null && name.equals("compressed")) {
      return true;
    }
    return false;
  }

  public static boolean isRosterIq(IqStanza iq) {
    XmlElement query = iq.getQuery();
    if (query != null) {
      // The query must carry an xmlns attribute for this comparison.
      return query.getAttribute("xmlns").equals("jabber:iq:roster");
    }
    return false;
  }

  public static boolean isRpSetRequest(IqStanza iq) {
    if (iq.getAttribute("type").equals("set")) {
      XmlElement rp = iq.getChild("rp");
      if (rp != null) {
        return rp.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/rp");
      }
    }
    return false;
  }

  public static boolean isRpResultIq(IqStanza iq) {
    if (iq.getAttribute("type").equals("result")) {
      XmlElement rp = iq.getChild("rp");
      if (rp != null) {
        return rp.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/rp");
      }
    }
    return false;
  }

  public static boolean isRosterXIq(IqStanza iq) {
    XmlElement x = iq.getChild("x");
    if (x != null) {
      return x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx");
    }
    return false;
  }

  public static boolean isRosterXMessage(MessageStanza message) {
    XmlElement x = message.getChild("x");
    if (x != null) {
      return x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx");
    }
    return false;
  }

  public static boolean isBuzzStatus(MessageStanza message) {
    XmlElement buzz = message.getChild("buzz");
    if (buzz != null) {
      return buzz.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/buzz-status");
    }
    return false;
  }

  public static boolean isVoicemail(MessageStanza message) {
    XmlElement vm = message.getChild("voicemail");
    if (vm != null && vm.getAttribute("xmlns").equals("http://nimbuzz.com/protocol/voicemail")) {
      return true;
    }
    return false;
  }

  public static boolean isFileTransfer(MessageStanza message) {
    XmlElement file = message.getChild("file");
    if (file != null && file.getAttribute("xmlns").equals("http://jabber.org/protocol/si/profile/file-transfer")) {
      return true;
    }
    return false;
  }

  public static boolean isRosterInvite(MessageStanza message) {
    XmlElement x = message.getChild("x");
    if (x != null && x.getChild("invite") != null) {
      return true;
    }
    return false;
  }

  public static boolean isCompressNamespace(XmlElement compression) {
    String namespace = compression.getAttribute("xmlns");
    if (namespace != null && namespace.equals("http://jabber.org/protocol/compress")) {
      return true;
    }
    return false;
  }

}
