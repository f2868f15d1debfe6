package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One class serves two roles: its static fields hold the app-wide screens, session flags and
 * analytics switch, and each instance is a list, settings or roster record whose constructor
 * decides which instance fields matter.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
    private static final char[] charTable;
    private static final char[] altCharTable;
    public static final int[] primaryValues;
    public static final int[] secondaryValues;
    private ChatSessionController controller;
    protected static ComposeScreen display;
    private static Display display2;
    private static Screen settings;
    private static byte[] buffer2;
    private static ChatView chatView;
    private static MessageArchive archive;
    private static AlertForm alertForm;
    private static MainScreen mainScreen;
    private static ItemContainer currentScreen;
    private static Contact instance;
    private static boolean connected;
    private static boolean active3;
    private static String lastStatus;
    private static boolean showingProgress;
    private static boolean connecting;
    private static boolean allowAll;
    private static ChatSessionController accountManager;
    private static ChatView groupHelper;
    private static ItemContainer activeScreen;
    private static Contact contactRoster;
    private static Vector groupList;
    private static Hashtable imageCache;
    private static Contact defaultInstance;
    private static boolean flurryEnabled;
    private static Contact lastInstance;
    private static Contact emptyInstance;
    private static String lastError2;
    private static boolean loggedIn;
    private static boolean exiting2;
    private static boolean hasAlerts;
    private static int errorCount;
    private static int imageCacheLimit;
    private static int selectedIndex = -1;
    public static int[] itemCounts;
    public static boolean[] sectionEnabled;
    public static IntroCanvas chatState;
    public static Vector displayItems;
    public static String statusMessage;
    public static boolean online;
    protected Contact[] groups;
    protected int top;
    protected int layoutMode;
    private Account2 alertAccountHelper;
    private Object[] selectedItems;
    private ChatWindow chatWindow;
    private Processor processor;
    private Timer timer;
    private ConnectionListener listener;
    private RosterItem[] rosterItems;
    private Extension extension;
    private StreamConnection streamConnection;
    private Contact pendingMenu;
    private XmlElement xmlStatus;
    private int[] intValues;
    private Contact customContent;
    private String deviceModel;
    private int lineHeight;
    private Timer pollTimer;
    private Font font;
    private ComposeScreen composeScreen;
    private String extraText;
    public Image image;
    public int fontId;
    public Vector items;
    public String[] labels;
    public boolean legacy;
    public String caption;
    public int bottom;
    public long timestamp;
    public String id;
    public boolean enabled;
    public String name;
    public String statusText;
    public int pageIndex;
    public int scrollOffset;
    public int rowHeight;
    public int kind;
    public boolean silent;
    public int charWidth;
    public boolean toggled;
    public int interval;
    public boolean showOffline;
    public boolean showAvatars;
    public boolean autoLogin;
    public boolean blocked;
    public boolean awaitingReply;
    public boolean rememberLogin;
    public boolean vibrateOn;
    public int counter;
    public boolean nokia6230i;
    public String customStatus;
    public int itemType;
    public String description;
    public String displayName;
    public boolean muted;
    public int status;
    public int rowIndex;
    public int unreadCount;
    public int secondsLeft;
    public int level;
    public boolean changed;

    public void openChatWindow(int kind, Object payload, boolean forced, boolean flag, int width, int height, int depth) {
        if (chatWindow != null) {
            chatWindow = null;
        }
        chatWindow = new ChatWindow(kind, payload, flag, width, height, depth);
        chatWindow.show();
        // The window is recorded as current before it is pushed, so anything reacting to the push
        // already sees it.
        currentScreen = chatWindow;
        pushScreen(chatWindow);
    }

    /**
     * Only the first call creates and schedules the timer. Later calls are ignored even with a
     * different period. The first run starts at once, with a delay of 0.
     */
    public void startRefreshTimer(long period) {
        if (pollTimer == null) {
            pollTimer = new Timer();
            RefreshTask task = new RefreshTask(this);
            pollTimer.schedule(task, 0L, period);
        }
    }

    // Stores four bytes as one little-endian word; a full block of 16 words is processed at once.
    protected void appendWord(byte[] data, int offset) {
        // Masking each byte with 0xff stops sign extension; without it a byte such as 0x80 would
        // fill the upper bits with ones. For example, bytes 01 02 03 04 become the word
        // 0x04030201.
        intValues[counter++] = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
        // intValues must hold at least 16 slots, since the block is processed as soon as the
        // sixteenth word arrives.
        if (counter == 16) {
            processBlock();
        }
    }

    public void forwardToArchive(IqStanza iq, int code) {
        if (archive != null) {
            archive.handle(iq, code);
        }
    }

    public void pointerDragged(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerDragged(x, y);
        }
    }

    /**
     * An active screen takes every press; chatState gets it only when no screen is active. Drags
     * have no such fallback.
     */
    public void pointerPressed(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerPressed(x, y);
        } else if (chatState != null) {
            chatState.pointerPressed(x, y);
        }
    }

    public void pointerReleased(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerReleased(x, y);
        } else if (chatState != null) {
            chatState.pointerReleased(x, y);
        }
    }

    /**
     * itemCounts needs at least seven slots. Slot 3 holds the group count and slot 4 is just 0 or
     * 1 for pending alerts.
     */
    public void updateItemCounts() {
        itemCounts[0] = countItems(1);
        itemCounts[1] = countItems(3);
        itemCounts[2] = countItems(4);
        itemCounts[3] = groupCount();
        itemCounts[4] = hasAlerts ? 1 : 0;
        itemCounts[5] = countItems(6);
        itemCounts[6] = countItems(7);
    }

    /**
     * Legacy devices get the plain list. Otherwise an explicit selection takes precedence over the
     * main screen's roster. Type 3 asks for the full list.
     */
    public void showList(int type, Vector vector) {
        prepareList();
        boolean full = type == 3;
        if (legacy) {
            openList(0, vector, full);
            return;
        }
        if (selectedItems != null) {
            openSelectionList(1, vector, full, (RosterItem[]) selectedItems, null, 0L);
            return;
        }
        openSelectionList(0, vector, full, mainScreen.getRosterItems(), null, 0L);
    }

    /**
     * Legacy items never count. For state 4 each item adds its unread total instead of 1, so two
     * items with 3 and 2 unread give 5. A missing or empty pool gives 0.
     */
    public static synchronized int countItems(int state) {
        Vector counterPool = itemsInState(state, false);
        if (counterPool == null || counterPool.size() == 0) {
            return 0;
        }
        int count = 0;
        int size = counterPool.size();
        for (int i = 0; i < size; i++) {
            Contact item = (Contact) counterPool.elementAt(i);
            if (!item.legacy) {
                if (state != 4) {
                    count++;
                } else {
                    count += item.unreadCount;
                }
            }
        }
        return count;
    }

    /**
     * Only direct children are checked, and the name must match exactly.
     */
    public static boolean isNotAuthorized(XmlElement element) {
        Vector children = element.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (((XmlElement) children.elementAt(i)).getName().equals("not-authorized")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only these two packet ids rank above the default of 2. A null id gets the default.
     */
    private int sortOrderFor(IqStanza iq) {
        String packetId = iq.getPacketId();
        if (packetId != null) {
            if (packetId.equals("NPrflSG")) {
                return 10;
            }
            if (packetId.equals("NPrflWG")) {
                return 9;
            }
        }
        return 2;
    }

    /**
     * Anything other than "call" or "chat", including an unknown type, maps to 6. A null type
     * throws.
     */
    public int typeToCode(String type) {
        if (type.equals("call")) {
            return 4;
        }
        return type.equals("chat") ? 5 : 6;
    }

    public void setRoster(RosterItem[] items) {
        // The view is cleared only while the progress screen is up, before the new roster is
        // applied.
        if (showingProgress && Contact.display != null) {
            Contact.display.clear();
        }
        applyRoster(items, false);
    }

    public void refreshView() {
        if (display != null) {
            display.reset();
            display.setDirty(true);
            display.rebuild();
            repaintScreen();
        }
    }

    /**
     * The font is always refreshed, but the metrics are only recomputed when there is a caption.
     * With layout mode 1, top 10 and a line height of 14, bottom becomes 24.
     */
    private void updateFont() {
        font = FontUtil.fontFor(fontId);
        if (caption != null) {
            lineHeight = font.getHeight();
            charWidth = FontUtil.averageWidth(font);
            if (layoutMode == 1) {
                bottom = top + lineHeight;
            }
        }
    }

    public void closeStream() throws IOException {
        if (streamConnection != null) {
            streamConnection.close();
        }
    }

    /**
     * The session is stopped before the dialog is shown, so the dialog never competes with live
     * traffic.
     */
    public static void collectGarbage() {
        System.gc();
        Account2 helper = contactRoster.alertAccountHelper;
        if (accountManager != null) {
            accountManager.stop();
        }
        contactRoster.showDialog(33, null, getString((short) 765), getString((short) 294), contactRoster, null);
    }

    public static void flushAnalytics() {
        // Every analytics call below is a no-op unless analytics is enabled.
        if (flurryEnabled) {
            FlurryAgent.b();
        }
    }

    public static void closeAnalytics() {
        if (flurryEnabled) {
            FlurryAgent.a();
        }
    }

    public static void init(Nimbuzz midlet) {
        if (flurryEnabled) {
            FlurryAgent.a(midlet, "YOUR_FLURRY_API_KEY");
        }
    }

    public void clearForceOnline() {
        if (emptyInstance != null) {
            emptyInstance.muted = false;
        }
    }

    public void releaseCache() {
        // Collection is requested only when a form was actually dropped.
        if (alertForm != null) {
            alertForm = null;
            System.gc();
        }
    }

    public void repaintScreen() {
        if (settings != null) {
            settings.repaint();
        }
    }

    public static void endCurrentSession() {
        if (mainScreen != null) {
            mainScreen.close();
        }
    }

    public static void closeGroupHelper() {
        if (groupHelper != null) {
            groupHelper.dismiss();
        }
    }

    public static void logCallGroupConference() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onCallGroupConference");
        }
    }

    public static void logMessageFileReceived() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessageFileReceived");
        }
    }

    public static void logProfileOpened() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onProfileOpened");
        }
    }

    public static void logMessageFileSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessageFileSent");
        }
    }

    public static void logPhotoFromCameraSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessagePhotoFromCameraSent");
        }
    }

    public static void logCallBuddyViaDialupVoIP() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onCallBuddyViaDialupVoIP");
        }
    }

    public static void logMessageSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessageSent");
        }
    }

    public static void logMessageVoiceReceived() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessageVoiceReceived");
        }
    }

    public static void logContactsSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onContactsSent");
        }
    }

    public static void logChatGroupCreated() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onChatGroupCreated");
        }
    }

    public static void logPresenceUpdateState() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onPresenceUpdateState");
        }
    }

    public static void logCallViaOperator() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onCallViaOperator");
        }
    }

    public static void logExitThroughExitOption() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onExitThroughExitOption");
        }
    }

    public static void logChatNewSession() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onChatNewSession");
        }
    }

    public static void logMessageVoiceSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessageVoiceSent");
        }
    }

    public static void logChatRoomNewOpened() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onChatRoomNewOpened");
        }
    }

    public static void logChatMessageSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onChatMessageSent");
        }
    }

    public static void logBuzzSent() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onBuzzSent");
        }
    }

    public static void logMessageReceivedInbox() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onMessageReceivedInbox");
        }
    }

    public static void logContactsReceived() {
        if (flurryEnabled) {
            FlurryAgent.a_5("onContactsReceived");
        }
    }

    public static void setAnalyticsOption(boolean toggle) {
        if (flurryEnabled) {
            FlurryAgent.a(toggle);
        }
    }

    public static void reportAnalyticsValue(String value) {
        if (flurryEnabled) {
            FlurryAgent.b(value);
        }
    }

    public void vibrate(int duration) {
        // Silent mode suppresses vibration entirely.
        if (!silent) {
            display2.vibrate(duration);
        }
    }

    public void sendStatus(String key) {
        if (xmlStatus != null) {
            xmlStatus.setText(key);
        }
    }

    public void setDisplayName(String displayName) {
        // A null argument leaves the previous display name in place.
        if (displayName != null) {
            this.displayName = displayName;
        }
    }

    public void setName(String name) {
        // A null argument leaves the previous name in place.
        if (name != null) {
            this.name = name;
        }
    }

    public static void addContactsSection() {
        NoticeEntry entry = new NoticeEntry(getString((short) 786));
        displayItems.insertElementAt(entry, 0);
        Contact[] entries = loadStoredEntries();
        if (entries != null) {
            entry.setItems(entries);
        }
    }

    private void refreshList() {
        // The array is created lazily with six sections, and every call turns all of them back on.
        if (sectionEnabled == null) {
            sectionEnabled = new boolean[6];
        }
        for (int i = 0; i < sectionEnabled.length; i++) {
            sectionEnabled[i] = true;
        }
    }

    /**
     * Every group's flag is cleared first, so at most one group, the one at pageIndex, ends up
     * flagged. An index of -1 flags none.
     */
    public void refreshList2() {
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                groups[i].digestWords = false;
            }
        }
        pageIndex = findGroupIndex(-1);
        rowIndex = 0;
        if (pageIndex != -1) {
            groups[pageIndex].digestWords = true;
        }
        scrollOffset = 0;
    }

    public static void toggleCollapsed() {
        // The template is copied before the flag flips, and the change is applied only afterwards.
        copyTemplate();
        Contact settingsInstance = defaultInstance;
        settingsInstance.awaitingReply = !defaultInstance.awaitingReply;
        applySettingsChanges();
    }

    public static void addInboxSection() {
        ContactEntry entry = new ContactEntry(getString((short) 838));
        // The inbox goes after the contacts section, which holds index 0 when notices are shown
        // and the user is not blocked. chatSection and contactsSection rely on this same index
        // rule.
        int insertAt = (defaultInstance.blocked || !Nimbuzz.showsNotices()) ? 0 : 1;

        displayItems.insertElementAt(entry, insertAt);
        ChatRoom[] rooms = loadVisitedRooms();
        if (rooms != null) {
            entry.setItems(rooms);
        }
    }

    /**
     * Counts at most two sections: the notices section and the chat section, each under the same
     * conditions used when they are inserted.
     */
    private static int countVisibleSections() {
        int count = 0;
        if (Nimbuzz.showsNotices() && !defaultInstance.blocked) {
            count++;
        }
        return !defaultInstance.autoAway ? ++count : count;
    }

    public ContactEntry chatSection() {
        // No chat section exists while auto-away is on, so null is returned rather than a wrong
        // entry.
        if (!defaultInstance.autoAway) {
            return (defaultInstance.blocked || !Nimbuzz.showsNotices()) ? (ContactEntry) displayItems.elementAt(0) : (ContactEntry) displayItems.elementAt(1);
        } else {
            return null;
        }
    }

    public NoticeEntry contactsSection() {
        if (defaultInstance.blocked || !Nimbuzz.showsNotices()) {
            return null;
        } else {
            return (NoticeEntry) displayItems.elementAt(0);
        }
    }

    public Contact rosterOrDefault() {
        // Stored counters are loaded once. If nothing is stored, a fresh default instance is
        // created and reused from then on.
        if (lastInstance == null) {
            lastInstance = loadCounters();
            if (lastInstance == null) {
                lastInstance = new Contact(false, false, false, false, false, false, false, false);
            }
        }
        return lastInstance;
    }

    public static Contact defaultRoster() {
        // Stored settings are loaded once, with defaults as the fallback, so callers never get
        // null.
        if (defaultInstance == null) {
            defaultInstance = loadSettings();
            if (defaultInstance == null) {
                defaultInstance = new Contact(false, false, false, false);
            }
        }
        return defaultInstance;
    }

    public static Contact sharedRoster() {
        if (instance == null) {
            instance = new Contact(false, false);
        }
        return instance;
    }

    private static ChatView groupHelperInstance() {
        if (groupHelper == null) {
            groupHelper = new ChatView((Contact) null);
        }
        return groupHelper;
    }

    public static String localizedWith(short key, String value) {
        String value2 = getString(key);
        // Only the "{0}" placeholder is replaced. A missing string gives "" instead of null.
        return value2 != null ? replaceAll(value2, "{0}", value) : "";
    }

    public static String localizedWithArgs(short key, String[] args) {
        String localized = null;
        // A key of 0 or below yields "". Placeholders are filled by position, so "{0} of {1}" with
        // args "3" and "5" gives "3 of 5".
        if (key > 0) {
            localized = getString(key);
            for (int i = 0; i < args.length; i++) {
                localized = replaceAll(localized, "{" + i + "}", args[i]);
            }
        }
        return localized != null ? localized : "";
    }

    private String buildHeader(int type, boolean multipleItems) {
        String namePlural = null;
        // The singular or plural word is chosen first, but only type 1 uses it. Type 2 has a fixed
        // text and any other type gives "".
        if (!multipleItems) {
            namePlural = getString((short) 634);
        } else {
            namePlural = getString((short) 701);
        }
        switch (type) {
            case 1:
                return localizedWith((short) 702, namePlural);
            case 2:
                return getString((short) 697);
        }
        return "";
    }

    public static String mediaLabel(String type) {
        if (type.equals("voicemessage")) {
            return getString((short) 799);
        }
        if (type.equals("audio")) {
            return getString((short) 297);
        }
        if (type.equals("image")) {
            return getString((short) 316);
        }
        // Any unrecognised media type falls back to a generic label.
        return type.equals("video") ? getString((short) 325) : getString((short) 315);
    }

    // The display name wins over the id when one is set.
    public String visibleName() {
        if (!displayName.equals("")) {
            return displayName;
        }
        // displayName must not be null here. An empty one falls back to the id, which itself
        // defaults to "".
        return id;
    }

    public void exitApplication() {
        // When offline, the app quits at once without saving. When online, the counters are saved
        // before the shutdown starts.
        if (!online) {
            Nimbuzz.quit();
            return;
        }
        saveCounters(lastInstance);
        applyOnlineState(true, false);
    }

    public void startPollTask() {
        if (alertAccountHelper != null) {
            alertAccountHelper = null;
        }
        // The countdown is reset before the new helper starts its 30000 ms cycle.
        secondsLeft = 59;
        alertAccountHelper = new Account2(this);
        alertAccountHelper.start(30000);
    }

    public void runPollOnce() {
        new Account2(this).runNow();
    }

    public void showContactScreen() {
        settings = new Screen(this);
        display2.setCurrent(settings);
    }

    public void restoreScreen() {
        display2.setCurrent(settings);
        Screen.shown = true;
        repaintScreen();
    }

    public void clearPendingItem() {
        pendingMenu = null;
        repaintScreen();
    }

    public void clearCustomContent() {
        customContent = null;
        removeById("NCustomContent");
    }

    public static boolean isStreamFeatures(XmlElement element) {
        return element.getName().equals("stream:features");
    }

    public static boolean isBuzzPacket(IqStanza iq) {
        return iq.getAttribute("id").equals("NBUZZ");
    }

    public static boolean isPhoneNumberValidation(IqStanza iq) {
        return iq.getAttribute("id").equals("NPhNrVal");
    }

    public static boolean isVoicemailPacket(IqStanza iq) {
        return iq.getAttribute("id").equals("NVM");
    }

    public static boolean isTreg(IqStanza iq) {
        return iq.getAttribute("id").equals("NTReg");
    }

    public static boolean isIpLocation(IqStanza iq) {
        return iq.getAttribute("id").equals("NIPLoc");
    }

    public static boolean isRoomInfo(IqStanza iq) {
        return iq.getAttribute("id").equals("NIRoom");
    }

    public static boolean isRosterLocation(IqStanza iq) {
        return iq.getAttribute("id").equals("NRLoc");
    }

    public static boolean isRegistration(IqStanza iq) {
        return iq.getAttribute("id").equals("NReg");
    }

    public static boolean isClientConfig(IqStanza iq) {
        return iq.getAttribute("id").equals("NClntConf");
    }

    public static boolean isLoginPacket(IqStanza iq) {
        // Unlike the id checks above, which throw when the id is missing, this one returns false.
        return iq.getAttribute("id") != null ? iq.getAttribute("id").equals("NLgn") : false;
    }

    public static boolean isSessionOpen(XmlElement element) {
        XmlElement session = element.getChild("session");
        // The session child must carry exactly this namespace. A session element without an xmlns
        // attribute throws.
        return session != null && session.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-session") == 0;
    }

    public static boolean isSaslSuccess(XmlElement element) {
        // The element name is compared case-insensitively, but the namespace must match exactly.
        // The same holds for the challenge and failure checks below.
        return element.getName().toLowerCase().compareTo("success") == 0 && element.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0;
    }

    public static boolean isSaslChallenge(XmlElement element) {
        return element.getName().toLowerCase().compareTo("challenge") == 0 && element.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0;
    }

    public static boolean isSaslFailure(XmlElement element) {
        return element.getName().toLowerCase().compareTo("failure") == 0 && element.getAttribute("xmlns").compareTo("urn:ietf:params:xml:ns:xmpp-sasl") == 0;
    }

    public boolean canScroll() {
        // Only an offset of exactly 5 blocks scrolling. The default of -1 allows it.
        return scrollOffset != 5;
    }

    public int totalHeight() {
        // Page 0 is treated like no page and gives 0. With a row height of 20 and 4 labels the
        // result is 80.
        if (groups != null && pageIndex > 0) {
            return groups[pageIndex].rowHeight * groups[pageIndex].labels.length;
        }
        return 0;
    }

    public static int groupCount() {
        if (groupList != null) {
            return groupList.size();
        }
        return 0;
    }

    public static String accountName() {
        if (accountManager != null) {
            return accountManager.getAccountName();
        }
        return null;
    }

    public void applyOnlineState(boolean exit, boolean reconnect) {
        // allowAll is updated on every path before the connection state is checked.
        allowAll = reconnect;
        if (accountManager != null && accountManager.isConnected()) {
            // This records whether the pending disconnect is part of an exit, so it can be read
            // once the connection closes.
            exiting2 = exit;
            if (!exit) {
                accountManager.disconnect();
                return;
            }
            accountManager.shutdown();
            return;
        }
        // When not connected, an exit quits immediately, and a connect is attempted only if asked
        // to reconnect.
        if (!exit) {
            if (reconnect) {
                accountManager.connect();
            }
        } else {
            Nimbuzz.exitApp();
        }
    }

    public void startSession(ConnectionListener2 listener, boolean showProgress) {
        // A pending login flag forces the progress screen once and is then consumed.
        if (loggedIn) {
            showingProgress = true;
            loggedIn = false;
        } else {
            showingProgress = showProgress;
        }

        online = false;
        exiting2 = false;
        allowAll = true;
        // The listeners are attached before connecting, so the first callbacks already reach the
        // roster instance.
        accountManager.setListItemHost((ListItemHost) contactRoster);
        accountManager.setDisplayListener((DisplayListener) contactRoster);

        if (listener == null) {
            MainScreen screen = mainScreen;
        }
        if (showingProgress && chatState != null) {
            chatState.setScreen(1);
            repaintScreen();
        }
        accountManager.connect();
    }

    public void addLabel(String label, int value) {
        // labels and intValues stay parallel and must have the same length. Each call copies both
        // into arrays one longer, so a length of 2 becomes 3 with the new pair at index 2.
        if (labels != null) {
            int newLength = labels.length + 1;
            String[] newLabels = new String[newLength];
            int[] newValues = new int[newLength];
            System.arraycopy(labels, 0, newLabels, 0, labels.length);
            System.arraycopy(intValues, 0, newValues, 0, intValues.length);
            newLabels[labels.length] = label;
            newValues[intValues.length] = value;
            labels = newLabels;
            intValues = newValues;
            return;
        }
        labels = new String[]{label};
        intValues = new int[]{value};
    }

    public Contact(ListOwner owner, String text, String[] labels, Image image) {
        this.labels = labels;
        this.image = image;
    }

    public Contact(String displayName, String name, String[] labels, int[] intValues) {
        this.displayName = displayName;
        this.name = name;
        this.labels = labels;
        this.intValues = intValues;
    }

    public Contact(int itemType, String name, int level, int counter) {
        this.itemType = itemType;
        this.name = name;
        this.level = level;
        this.counter = counter;
    }

    public Contact(int type, Vector items) {
        this.items = items;
    }

    private Contact(ChatSessionController controller) {
        this.controller = controller;
    }

    public Contact(ConnectionListener listener) {
        itemType = -1;
        counter = -1;
        this.listener = listener;
    }

    private Contact(Vector items) {
        unreadCount = -1;
        // Instances built from a vector always end with an unreadCount of 2.
        unreadCount = 2;
        this.items = items;
    }

    public Contact(String name) {
        unreadCount = -1;
        // Instances built from a name always end with an unreadCount of 1.
        unreadCount = 1;
        this.name = name;
    }

    public Contact(boolean flag) {
        rowIndex = -1;
        id = "";
        kind = 2;
        enabled = true;
        scrollOffset = -1;
        kind = 2;
        // contactRoster must exist before this constructor runs. The "nokia6230i" prefix is tested
        // first because "nokia6230" also matches it, so legacy stays false on that model.
        if (contactRoster.deviceModel != null) {
            nokia6230i = contactRoster.deviceModel.toLowerCase().startsWith("nokia6230i");
            if (!nokia6230i) {
                legacy = contactRoster.deviceModel.toLowerCase().startsWith("nokia6230");
            }
        }
    }

    public Contact(int rowIndex, String id, boolean flag, boolean muted) {
        this.rowIndex = -1;
        this.id = "";
        kind = 2;
        enabled = true;
        scrollOffset = -1;
        // The kind of 2 set above is overridden, so these instances always end with kind 1.
        kind = 1;
        this.rowIndex = rowIndex;
        this.id = id;
        this.muted = muted;
        if (contactRoster.deviceModel != null) {
            nokia6230i = contactRoster.deviceModel.toLowerCase().startsWith("nokia6230i");
            if (!nokia6230i) {
                legacy = contactRoster.deviceModel.toLowerCase().startsWith("nokia6230");
            }
        }
    }

    public Contact(boolean first, boolean second, boolean third, boolean fourth) {
        // These are the defaults used when no stored settings exist.
        charWidth = 70;
        interval = 1600;
        unreadCount = 70;
        fontId = 200;
        counter = 70;
        rowHeight = 800;
        customStatus = "";
        id = "";
        vibrateOn = true;
        description = "";
        enabled = true;
        name = "";
        level = 1;
        caption = "0.0.0";
        muted = true;
        displayName = "";
        showAvatars = true;
        statusText = "";
    }
}
