package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {

    // Pieces of the CDATA section markers
    private static final char[] CDATA_OPEN = new char[]{'[', 'C', 'D', 'A', 'T', 'A', '['};
    private static final char[] CDATA_CLOSE = new char[]{']', '>'};
    /**
     * Both colour tables hold six entries, so an index that is valid for one is valid for the
     * other.
     */
    public static final int[] DARK_COLORS = new int[]{13158, 3368448, 3355443, 13260, 6697830, 3381504};
    public static final int[] LIGHT_COLORS = new int[]{3368601, 6723840, 10066329, 26367, 10040217, 6736896};
    private AccountManager ownManager;
    protected static ComposeScreen display;
    private static Display display2;
    private static Screen screen;
    private static byte[] sharedBuffer;
    private static Session session;
    private static Nimbuzz midlet;
    private static ImageLoader imageLoader;
    private static Config config;
    private static Callback callback;
    private static ContactFilter contactFilter;
    private static Archive archive;
    private static MessageHandler messageHandler;
    private static FormScreen formScreen;
    private static AlertItem currentAlert;
    private static AlertForm alertForm;
    private static MainScreen mainScreen;
    private static StatusBar statusBar;
    private static ChatList chatList;
    private static PopupMenu popupMenu;
    private static ItemContainer currentScreen;
    private static Hashtable cache;
    private static String[] statusLabels;
    private static Contact rootContact;
    private static boolean rosterLoaded;
    private static Vector pendingItems;
    private static boolean loggingIn;
    private static Vector groups;
    private static Contact selfContact;
    private static boolean soundEnabled;
    private static String lastJid;
    private static String serverResource;
    private static Contact selectedContact;
    private static boolean vibrateEnabled;
    private static boolean loggedIn;
    private static boolean offline;
    private static int pageSize = 15;
    private static boolean paused;
    private static AccountManager accountManager;
    private static Contact lastContact;
    private static Hashtable contactMap;
    private static Vector history;
    private static Config defaultConfig;
    private static int[] unreadCounts;
    private static String[] serverList;
    private static ItemContainer activeContainer;
    private static Contact contactRoster;
    private static Vector pendingGroups;
    private static Hashtable avatarCache;
    private static Contact activeContact;
    private static Contact defaultInstance;
    private static String lastStatus;
    private static boolean flurryEnabled = true;
    private static boolean minimized;
    private static Contact statistics;
    private static Contact mainContact;
    private static String statusText = "";
    private static boolean reconnecting;
    private static boolean backgroundMode;
    private static boolean compressionEnabled;
    private static boolean firstRun;
    private static int pageIndex = 1;
    private static int retryCount;
    private static boolean shuttingDown;
    private static int selectedTab;
    private static int screenWidth;
    private static int idCounter = 10;
    private static int screenHeight;
    private static int lastKeyCode = -1;
    /**
     * Seven counters, indexed 0 to 6. totalItemCount sums all of them, and
     * sumCountersWithoutIndex4 leaves out index 4.
     */
    public static int[] itemCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
    public static boolean[] sectionEnabled;
    public static IntroCanvas chatState;
    public static CardCanvas cardCanvas;
    public static Vector displayItems;
    public static boolean signedOut = true;
    public static short pendingKey = -1;
    public static boolean hasNewItems;
    public static String versionName;
    public static boolean autoConnect;
    public static boolean debugMode;
    public static int rightSoftKey = -7;
    public static int leftSoftKey = -6;
    static boolean bootstrapped;
    protected ItemListener listener;
    protected Font font;
    protected Contact[] subItems;
    protected ItemContainer container;
    protected Contact owner;
    protected int textX;
    protected int lastY;
    protected int textY;
    protected int lineHeight;
    private Animator animator;
    private AccountManager linkedManager;
    private Object[] rosterBuffer;
    private short countdown;
    private StanzaHandler bodyHandler;
    private InputStreamReader inputReader;
    private RosterItem rosterItem;
    private StringBuffer buffer;
    private Transfer transfer;
    private Hashtable attributes;
    private ObjectTable recentItems;
    private Timer timer;
    private ConnectionListener connectionListener;
    private RosterItem[] rosterItems;
    private StreamHandler streamHandler;
    private StreamConnection connection;
    private Contact linkedContact;
    private XmlElement currentElement;
    private int[] blockWords;
    private Contact nextContact;
    private String nickname;
    private String groupName;
    private int scrollOffset;
    private RosterItem[] selectedItems;
    private Timer pollTimer;
    private AlertItem pendingAlert;
    private Transfer activeTransfer;
    private ObjectTable contacts;
    private byte[] messageBuffer;
    private Font boldFont;
    private Image icon;
    private ComposeScreen compose;
    private Vector nameList;
    private Contact parentContact;
    private String status;
    private String subject;
    private String description;
    public Image secondaryIcon;
    public int iconIndex;
    public Vector children;
    public String[] values;
    public long lastSeen;
    public boolean selected;
    public String displayName;
    public int colorIndex;
    public long lastActivity;
    public String accountId;
    public boolean deferred;
    public String title;
    public String resource;
    public int width;
    public int iconId;
    public int index;
    public int height;
    public boolean expanded;
    public int tag;
    public boolean highlighted;
    public int contentBottom;
    public boolean showAvatars;
    public boolean showOffline;
    public boolean soundOn;
    public boolean vibrateOn;
    public boolean autoLogin;
    public boolean savePassword;
    public boolean showTyping;
    public boolean compressData;
    public boolean autoAway;
    public boolean showStatus;
    public int blockIndex;
    public long createdAt;
    public boolean running;
    public String detail;
    public int count;
    public String note;
    public boolean pending;
    public String label;
    public boolean enabled;
    public int offsetX;
    public int offsetY;
    public int type;
    public int position;
    public int scrollY;
    public int badgeX;
    public int maxWidth;
    public boolean visible;

    public static int totalItemCount() {
        return itemCounts[0] + itemCounts[1] + itemCounts[2] + itemCounts[3] + itemCounts[4] + itemCounts[5] + itemCounts[6];
    }

    public static int sumCountersWithoutIndex4() {
        return itemCounts[0] + itemCounts[1] + itemCounts[2] + itemCounts[3] + itemCounts[5] + itemCounts[6];
    }

    public static synchronized boolean setActive(int kind, int id, boolean flag) {
        // Equivalent to setActiveEx with 0 and false for the extra arguments.
        return setActiveEx(kind, id, flag, 0, false);
    }

    /**
     * Writes value little-endian, low byte first. Example: 0x12345678 becomes 78 56 34 12 at
     * bs[offset..offset+3], so bs needs at least offset + 4 bytes.
     */
    private void writeIntLE(int value, byte[] bs, int offset) {
        bs[offset] = (byte) value;
        bs[offset + 1] = (byte) (value >>> 8);
        bs[offset + 2] = (byte) (value >>> 16);
        bs[offset + 3] = (byte) (value >>> 24);
    }

    public void sendPacket(int kind, Object payload, boolean flag1, boolean flag2) {
        sendPacket(kind, payload, flag1, flag2, 0, 0, 0);
    }

    public Vector collectAllItems() {
        Vector vector = collectByType(1, false);
        Vector vector1 = collectByType(3, false);
        Vector vector2 = collectByType(4, false);
        Vector vector3 = collectByType(6, false);
        Vector vector4 = collectByType(7, false);
        Vector vector5 = prepareGroupList(pendingGroups);
        Vector vector6 = new Vector();
        appendItems(vector, vector6);
        appendItems(vector1, vector6);
        appendItems(vector2, vector6);
        appendItems(vector3, vector6);
        appendItems(vector4, vector6);
        appendItems(vector5, vector6);
        return sortByPosition(vector6);
    }

    public static IqStanza buildKickUser(String s1, String s2) {
        String s3 = getString((short) 186, s2);
        // In multi-user chat, role "none" removes the occupant. The kick targets a nickname, while
        // ban and unban target a JID.
        IqStanza ist = createIq(s1, "NKickUser", new String[][]{{"nick", s2}, {"role", "none"}}, s3);
        return ist;
    }

    public static IqStanza buildBanUser(String room, String user) {
        String s2 = getString((short) 169, user);
        // Affiliation "outcast" bans the user from the room; unban sets affiliation "member"
        // again.
        IqStanza ist = createIq(room, "NBanUser", new String[][]{{"jid", user}, {"affiliation", "outcast"}}, s2);
        return ist;
    }

    public static IqStanza buildUnbanUser(String room, String user) {
        String s2 = getString((short) 210, user);
        IqStanza ist = createIq(room, "NUnbanUser", new String[][]{{"jid", user}, {"affiliation", "member"}}, s2);
        return ist;
    }

    /**
     * Returns only the text before the first '@', not a full bare JID. "from" must contain '@';
     * otherwise indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String extractSenderBareJid(MessageStanza f1) {
        String sender = f1.getAttribute("from");
        int atPos = sender.indexOf("@");
        String cid = sender.substring(0, atPos);
        return cid;
    }

    public static IqStanza buildBlockedUsersQuery(String s1) {
        // Lists users by affiliation "outcast". The three queries below all list occupants with
        // role "participant" and differ only in the request id.
        return buildRoomItemQuery(s1, "NBUsersL", "affiliation", "outcast");
    }

    public static IqStanza buildNonModListQuery(String s1) {
        return buildRoomItemQuery(s1, "NNonModUList", "role", "participant");
    }

    public static IqStanza buildBanListQuery(String s1) {
        return buildRoomItemQuery(s1, "NUToBanL", "role", "participant");
    }

    public static IqStanza buildKickListQuery(String s1) {
        return buildRoomItemQuery(s1, "NUToKickL", "role", "participant");
    }

    private int rotateLeft(int value, int shift) {
        // Java masks shift counts to five bits, so the rotation works for shift 0 to 31. With
        // shift 0 the right shift becomes ">>> 0" and the result is value itself. Example:
        // rotateLeft(0x80000001, 1) gives 0x00000003.
        return value << shift | value >>> 32 - shift;
    }

    /**
     * s1 is the sender, s2 the recipient and s3 the id of the request being answered, which is
     * echoed back in the result.
     */
    public static IqStanza buildResult(String s1, String s2, String s3) {
        IqStanza cb1 = new IqStanza();
        cb1.setAttribute("type", "result");
        cb1.setAttribute("to", s2);
        cb1.setAttribute("from", s1);
        cb1.setAttribute("id", s3);
        return cb1;
    }

    public static IqStanza buildAvatarRequest(String s1, String s2, String s3) {
        return buildTransferIq("avatar", null, null, s1, s2, null, s3, false, 0L);
    }

    public static void setFlagAndRefresh(boolean flag) {
        // copyTemplate runs before defaultInstance is changed, and applySettingsChanges runs only
        // after the flag is in place.
        copyTemplate();
        defaultInstance.autoAway = flag;
        applySettingsChanges();
    }

    public static synchronized void addDefaultGroups() {
        // The four default groups are added in a fixed order, from strings 685 to 688.
        setActiveChat(new Contact("", getString((short) 685), false));
        setActiveChat(new Contact("", getString((short) 686), false));
        setActiveChat(new Contact("", getString((short) 687), false));
        setActiveChat(new Contact("", getString((short) 688), false));
    }

    public Contact(Contact[] groups, ItemListener listener, ItemContainer container, int textX,
            int size, String displayName, boolean blocked, int type, int index) {
        // These assignments run after the delegated constructor, so their values override whatever
        // it set. index ends as 1 here.
        this(groups, listener, container, textX, size, index, blocked);
        this.index = -1;
        badgeX = 0;
        scrollOffset = 0;
        running = true;
        contentBottom = -1;
        countdown = -1;
        deferred = false;
        this.index = 1;
        this.displayName = displayName;
        this.type = type;
        // The font is set up before the item is bound to its container.
        updateFont();
        bindContainer(container);
    }

    public void openComposer(Recipient bj, ChatMessage ei, String s1, String s2, int i1, int i2, boolean z1, String s3, String s4, boolean z2) {
        alertForm = new AlertForm(s1, s2, i1, i2, this, bj, ei, z1, s3, s4, z2);
        display2.setCurrent(alertForm);
    }

    public void loadSoftKeys(Hashtable hashtable) {
        // Unboxing needs both "LSK" and "RSK" present as Integer values. A missing key throws
        // NullPointerException, and leftSoftKey is already changed if only "RSK" is missing.
        leftSoftKey = (Integer) hashtable.get("LSK");
        rightSoftKey = (Integer) hashtable.get("RSK");
    }

    static Vector setChildren(Contact dl1, Vector children) {
        dl1.children = children;
        return children;
    }

    /**
     * Throws BluetoothStateException when the local Bluetooth stack cannot be initialised.
     */
    public static String getBluetoothAddress2() throws BluetoothStateException {
        LocalDevice bluetoothLocalDevice = LocalDevice.getLocalDevice();
        String address = bluetoothLocalDevice.getBluetoothAddress();
        return address;
    }

    public static IqStanza buildRosterRequest() {
        return buildIqFromToken("rh");
    }

    public static IqStanza buildRestoreUsersRequest() {
        return buildIqFromToken("NRstHU");
    }

    public static synchronized void loadTemplates() {
        // Clears the "NTmplts" record store; nothing is read. loadVisitRooms does the same for
        // "NVisitCRooms".
        clearRecordStore("NTmplts");
    }

    public static synchronized void loadVisitRooms() {
        clearRecordStore("NVisitCRooms");
    }

    public static void disableFlurry() {
        flurryEnabled = false;
    }

    private void startCurrentTask() {
        currentScreen = archive;
        archive.prepare();
        setActiveContainer(archive);
    }

    public void sendIqRequest() {
        showPopup(createPopup(3, getString((short) 353), this, activeContainer, getString((short) 777), null, getString((short) 14), null));
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onDestroy() {
    }

    public void onChildChanged(int i1, Contact dl1) {
    }

    public void chatSelected(Contact dl1) {
    }

    public void onBytesReceived(byte[] bs) {
    }

    public void onFlagChanged(boolean z1) {
    }

    public void onChildrenChanged(Contact[] dls) {
    }

    /**
     * Returns null on any failure, so callers must handle a missing image.
     */
    public static Image loadImage(String path) {
        try {
            Image img = ImageLoader.load(path);
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public RosterItem[] getRosterItems() {
        // The array length and the loop count both come from contactMap.size(). The items come
        // back in Hashtable enumeration order, not insertion order.
        RosterItem[] rosterItems = new RosterItem[contactMap.size()];
        Enumeration elements = contactMap.elements();
        int itmSize = contactMap.size();
        for (int i1 = 0; i1 < itmSize; i1++) {
            rosterItems[i1] = (RosterItem) elements.nextElement();
        }
        return rosterItems;
    }

    /**
     * Sends nothing once disableFlurry has run; the flag is static and stays off for the rest of
     * the run.
     */
    public static void reportOnlineBuddies(int count) {
        if (flurryEnabled) {
            // The same Hashtable is reused on every call, so any other keys put into cache earlier
            // go out with this event as well.
            if (cache == null) {
                cache = new Hashtable();
            }
            cache.put("presenceOnlineBuddies", new Integer(count));
            if (flurryEnabled && cache != null) {
                FlurryAgent.onEvent("onPresenceOnlineBuddies", cache);
            }
        }
    }

    /**
     * flag is RecordStore's createIfNecessary. Kind 5 and every unlisted kind open "NSubscReq".
     */
    private static RecordStore openStore(int kind, boolean flag) throws RecordStoreException {
        switch (kind) {
            case 1:
                return RecordStore.openRecordStore("NInbx", flag);
            case 2:
                return RecordStore.openRecordStore("NSnt", flag);
            case 3:
                return RecordStore.openRecordStore("NBzzLg", flag);
            case 4:
                return RecordStore.openRecordStore("NMssdCll", flag);
            case 6:
                return RecordStore.openRecordStore("NIncomingFile", flag);
            case 7:
                return RecordStore.openRecordStore("NVcclps", flag);
        }
        return RecordStore.openRecordStore("NSubscReq", flag);
    }

    /**
     * Kinds 1 to 7 name the same stores as in openStore. An unlisted kind falls through to
     * "NBzzLg" here but to "NSubscReq" in openStore.
     */
    public static synchronized void deleteStore(int kind) {
        switch (kind) {
            case 1:
                clearRecordStore("NInbx");
                return;
            case 2:
                clearRecordStore("NSnt");
                return;
            case 4:
                clearRecordStore("NMssdCll");
                return;
            case 5:
                clearRecordStore("NSubscReq");
                return;
            case 6:
                clearRecordStore("NIncomingFile");
                return;
            case 7:
                clearRecordStore("NVcclps");
                return;
        }
        clearRecordStore("NBzzLg");
    }

    public void checkRosterChanged() {
        // The account manager is shown both when no account is stored and when the stored account
        // differs from selectedContact's. selectedContact and its accountId must be non-null by
        // then.
        if (loadAccount() == null) {
            accountManager.setHost((ListItemHost) this);
            accountManager.show();
            return;
        }
        if (!selectedContact.accountId.equals(loadAccount().accountId)) {
            accountManager.setHost((ListItemHost) this);
            accountManager.show();
        }
    }

    /**
     * Maps the fixed room request ids to 0 to 3 and anything else to -1. The stanza is expected to
     * carry an id attribute.
     */
    public static int roomIqKind(IqStanza cb1) {
        String cbAttrId = cb1.getAttribute("id");
        if (cbAttrId.equals("NSRooms")) {
            return 0;
        }
        if (cbAttrId.equals("NReqRCForm")) {
            return 1;
        }
        if (cbAttrId.equals("NSRCfgForm")) {
            return 2;
        }
        if (cbAttrId.equals("NDRoomU")) {
            return 3;
        }
        return -1;
    }

    public static String getIdSuffix(IqStanza cb1) {
        String id = cb1.getAttribute("id");
        if (id != null) {

            // 95 is the char code of '_'. Only the text after the last underscore is returned.
            // Example: "req_12_7" gives "7", "req_" gives "" and an id with no underscore gives
            // null.
            int lastIndexOf = id.lastIndexOf(95);
            if (lastIndexOf != -1) {
                return id.substring(lastIndexOf + 1);
            }
        }
        return null;
    }

    public RosterItem findRosterItem(String s1) {
        if (s1 != null) {
            // Lookup keys are lowercased bare JIDs. Example: "User@Host/phone" is looked up as
            // "user@host", so only entries stored under lowercase bare keys are found.
            s1 = s1.toLowerCase();

            int firstSlash = s1.indexOf("/");

            if (firstSlash != -1) {
                s1 = s1.substring(0, firstSlash);
            }

            Object ctc = contactMap.get(s1);
            if (ctc != null) {
                return (RosterItem) ctc;
            }
        }
        return null;
    }

    private static String replaceAll(String s1, String s2, String s3) {
        int from = 0;
        int len3 = s3.length();
        while (true) {
            int position = s1.indexOf(s2, from);
            if (position == -1) {
                break;
            }
            // The capacity is only an initial size; the buffer grows as the prefix and suffix are
            // appended.
            StringBuffer stringBuffer = new StringBuffer(s2.length() + len3);
            String substring = s1.substring(0, position);
            if (!substring.equals("")) {
                stringBuffer.append(substring);
            }
            stringBuffer.append(s3);
            String substring2 = s1.substring(position + s2.length());
            if (!substring2.equals("")) {
                stringBuffer.append(substring2);
            }
            s1 = stringBuffer.toString();
            // continue after the inserted text
            from = position + len3;
        }
        return s1;
    }

    public static IqStanza buildModeQuery(String s1, String s2, boolean flag) {
        // flag true answers with a not-allowed error and false builds the saf request. The two
        // variants below follow the same rule.
        if (!flag) {
            return createSafRequest(s1, s2);
        }
        return buildNotAllowedError(s1, s2);
    }

    public static IqStanza buildModeQueryAlt(String s1, String s2, boolean flag) {
        if (!flag) {
            return createSafRequest(s1, s2);
        }
        return buildNotAllowedError(s1, s2);
    }

    public static IqStanza buildInvertedModeQuery(String s1, String s2, boolean flag) {
        if (flag) {
            return buildNotAllowedError(s1, s2);
        }
        return createSafRequest(s1, s2);
    }

    // A finished element goes to its parent; a finished top-level element goes to the handler.
    public void processIncoming(String s1) {
        // After the hand-off currentElement moves up to the parent, so the next closing tag
        // completes the enclosing element. An unrecognised top-level element clears running before
        // the error is reported.
        if (currentElement != null) {
            XmlElement parent = currentElement.getParent();
            if (parent == null) {
                if ((currentElement instanceof IqStanza) || (currentElement instanceof MessageStanza) || (currentElement instanceof PresenceStanza) || isCompressNamespace(currentElement) || isStreamFeatures(currentElement)) {
                    bodyHandler.handleStanza(currentElement);
                } else {
                    running = false;
                    bodyHandler.handleError(new Exception("Unexpected data block received."));
                }
            } else {
                parent.addChild(currentElement);
            }
            currentElement = parent;
        }
    }

    public void startSession(String resource, RosterItem[] rosterItems) {
        clearMessages();
        visible = false;
        this.resource = resource;
        this.rosterItems = rosterItems;
        children = new Vector();
        streamHandler = new StreamHandler(this);
        streamHandler.start();
    }

    public Contact(boolean z1, boolean z2, boolean z3, boolean z4, boolean z5, boolean z6, boolean z7) {
        // The 16-int block and the 4-byte buffer are allocated before resetDigest runs.
        blockWords = new int[16];
        messageBuffer = new byte[4];
        resetDigest();
    }

    private Contact(Contact source) {
        recentItems = new ObjectTable(10);
        contacts = new ObjectTable(25);
    }

    Contact(AccountManager manager, AccountKey key) {
        this(manager);
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setTimestamp(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void setActiveContainer(ItemContainer screen) {
        activeContainer = screen;
        // The static curScreen flag is set before the repaint is requested.
        Screen.curScreen = true;
        repaintScreen();
    }

    public void setCurrentScreen(ItemContainer screen) {
        currentScreen = screen;
        Screen.curScreen = true;
        repaintScreen();
    }

    public void openCardScreen(int index, boolean flag, short kind) {
        // All three screen references are cleared before the card canvas is created, so none of
        // them still points at the previous screen while the card is shown.
        popupMenu = null;
        activeContainer = null;
        currentScreen = null;
        cardCanvas = CardCanvas.create(this, kind);
        cardCanvas.setIndex(index);
        cardCanvas.setFlag(flag);
        restoreScreen();
    }

    private static void addFormField(XmlElement form, String attrName, String attrValue, String value) {
        XmlElement field = new XmlElement("field");
        field.setAttribute(attrName, attrValue);
        XmlElement valueElement = new XmlElement("value");
        // The value is XML-escaped before it is stored as element text.
        valueElement.setText(XmlUtil.escape(value));
        field.addChild(valueElement);
        form.addChild(field);
    }

    // Adds nothing when the value is null or empty.
    private static void addTypedField(XmlElement form, String label, String var, String value, String fieldType) {
        // The label attribute is optional. The field is attached to the form before its value
        // child is added.
        if (value != null && !value.equals("")) {
            XmlElement field = new XmlElement("field", null, null);
            field.setAttribute("type", fieldType);
            field.setAttribute("var", var);
            if (label != null) {
                field.setAttribute("label", label);
            }
            form.addChild(field);
            XmlElement valueElement = new XmlElement("value", null, null);
            valueElement.setText(XmlUtil.escape(value));
            field.addChild(valueElement);
        }
    }

    public static XmlElement buildStreamHeader() {
        // The "version" attribute "1.0" asks the server to send stream features.
        XmlElement stream = new XmlElement("stream:stream", false);
        stream.setAttribute("xmlns", "jabber:client");
        stream.setAttribute("xmlns:stream", "http://etherx.jabber.org/streams");
        stream.setAttribute("to", getDomain());
        stream.setAttribute("version", "1.0");
        return stream;
    }

    public static XmlElement buildSaslResponse() {
        XmlElement response = new XmlElement("response", null, null);
        response.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        return response;
    }

    public static XmlElement buildSaslAuth() {
        XmlElement auth = new XmlElement("auth", null, null);
        auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        // Only DIGEST-MD5 is offered as the SASL mechanism.
        auth.setAttribute("mechanism", "DIGEST-MD5");
        return auth;
    }

    public static XmlElement buildCompress(String method) {
        XmlElement compress = new XmlElement("compress", null, null);
        compress.setAttribute("xmlns", "http://jabber.org/protocol/compress");
        XmlElement methodElement = new XmlElement("method", null, null);
        methodElement.setText(method);
        compress.addChild(methodElement);
        return compress;
    }

    public static Contact createGroupItem(Contact[] dls, ItemListener listener, ItemContainer container, String name) {
        return new Contact(dls, listener, container, 10, container.getWidth() - 20, name, false, -1, 1);
    }

    public static Contact createPopup(int kind, String title, ItemListener listener, ItemContainer container, String s2, String s3, String s4, Image image) {
        int popupWidth = container.getWidth() - 20;
        return new Contact(kind, title, listener, container, true, popupWidth, s2, s3, s4, image);
    }

    public static IqStanza buildSafRequest(String s1, RosterItem[] items, String s2, String s3, String s4, String s5, boolean z1, long timestamp) {
        return buildTransferIq("saf", s1, items, s2, s3, s4, s5, z1, timestamp);
    }

    public Contact(int kind, String s1, String s2, String s3, String s4, boolean z1, int position) {
        this(kind, s1, s2, s3, s4, z1);
        this.position = position;
    }

    public Contact(int kind, String s1, String s2, String s3, String detail, boolean z1) {
        this(kind, s1, s2, s3, z1);
        this.detail = detail;
    }

    public Contact(int kind, String s1, String s2, String s3, boolean z1, int position) {
        this(kind, s1, s2, s3, z1);
        this.position = position;
    }

    public Contact(int kind, String s1, Image image, Image secondaryIcon, int badgeX, int count, boolean z1, boolean z2) {
        this(kind, s1, image, z1, z2);
        this.secondaryIcon = secondaryIcon;
        this.badgeX = badgeX;
        this.count = count;
    }

    public Contact(int kind, String s1, int iconId, boolean deferred, boolean enabled) {
        this(kind, s1, false, false);
        this.iconId = iconId;
        this.deferred = deferred;
        this.enabled = enabled;
    }

    public Contact(int kind, String s1, Image icon, boolean deferred, boolean enabled) {
        this(kind, s1, false, false);
        this.icon = icon;
        this.deferred = deferred;
        this.enabled = enabled;
    }

    public Contact(int kind, String s1) {
        this(kind, s1, false, false);
    }

    public void requestChat(int kind, ConnectionListener2 listener) {
        openChat(kind, null, null, listener);
    }

    public void sendStatusMessage(String s1) {
        openChat(81, null, s1, contactRoster);
    }

    public void sendRosterUpdate(RosterItem[] items) {
        selectedItems = items;
        openChat(58, RosterItem.serialize(selectedItems), null, this);
    }

    public void openRosterItem(RosterItem item) {
        // Each of these openers follows the same order: build the screen, prepare it, make it
        // current and then activate it. Activation repaints, so preparing first means the first
        // paint shows the filled screen.
        ChatMenuScreen c1 = new ChatMenuScreen(item);
        c1.prepare();
        currentScreen = c1;
        setActiveContainer(c1);
    }

    public void sendRequestWithFlag(int kind, Contact dl1, boolean z1) {
        SessionRequest ef1 = new SessionRequest(kind, dl1, z1);
        ef1.prepare();
        currentScreen = ef1;
        setActiveContainer(ef1);
    }

    public void sendAsyncRequest(int kind, Contact dl1, boolean z1) {
        ItemRequest as1 = new ItemRequest(kind, dl1, z1);
        as1.prepare();
        currentScreen = as1;
        setActiveContainer(as1);
    }

    public void sendRequestCount(int kind, Contact dl1, int i2) {
        ItemRequest as1 = new ItemRequest(kind, dl1, i2);
        as1.prepare();
        currentScreen = as1;
        setActiveContainer(as1);
    }

    public void sendObjectRequest(int kind, Object o1) {
        ObjectRequest cm1 = new ObjectRequest(kind, o1);
        cm1.prepare();
        currentScreen = cm1;
        setActiveContainer(cm1);
    }

    public void sendChildRequest(int kind, Contact[] dls) {
        ArrayRequest el1 = new ArrayRequest(kind, dls);
        el1.prepare();
        currentScreen = el1;
        setActiveContainer(el1);
    }

    public void sendChildrenRequest(Contact[] dls, boolean z1) {
        ArrayRequest el1 = new ArrayRequest(dls, z1);
        el1.prepare();
        currentScreen = el1;
        setActiveContainer(el1);
    }

    public void requestRange(int i1, int i2) {
        // copyTemplate runs before the range screen is built, as in setFlagAndRefresh.
        copyTemplate();
        RangeRequest en1 = new RangeRequest(i1, i2);
        en1.prepare();
        currentScreen = en1;
        setActiveContainer(en1);
    }

    public void requestSingle(int i1) {
        copyTemplate();
        RangeRequest en1 = new RangeRequest(i1);
        en1.prepare();
        currentScreen = en1;
        setActiveContainer(en1);
    }

    public void setMessageMode(int i1) {
        messageHandler = new MessageHandler(i1);
        messageHandler.prepare();
        currentScreen = messageHandler;
        setActiveContainer(messageHandler);
    }

    public void addOnlineCount(int i1) {
        // blockIndex and count on the statistics contact serve as the online and display running
        // totals.
        statistics.blockIndex += i1;
    }

    public void addDisplayCount(int i1) {
        statistics.count += i1;
    }

    static int postIncrementOStat(Contact dl1) {
        // Returns the value before the increment.
        return dl1.position++;
    }

    static short postDecrementAStat(Contact dl1) {
        // Returns the value before the decrement. countdown is a short, so going below
        // Short.MIN_VALUE wraps to Short.MAX_VALUE.
        return dl1.countdown--;
    }
}
