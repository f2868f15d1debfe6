package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Central application object: holds the settings and shared state, switches
// between screens and answers small queries about stanzas and roster items.
// Scrollable list panel; its entries are themselves instances of this class.
/**
 * Plays two roles: instance fields hold one contact or list row (identity, layout, timestamps),
 * while static fields hold shared state that every instance reads and writes.
 * <p>
 * One class serves two roles: its static fields hold the app-wide screens, session flags and
 * analytics switch, and each instance is a list, settings or roster record whose constructor
 * decides which instance fields matter.
 * <p>
 * The static methods each open and close their RMS store within the call, so no store stays open
 * between calls; their record store errors are swallowed and reported only through return values.
 * <p>
 * Holds account, settings and contact fields. The static synchronized methods share the class
 * lock, so only one of them touches a record store at a time.
 * <p>
 * The static methods store contact lists and templates in RMS record stores; an instance carries
 * the fields of one stored record.
 * <p>
 * The static loaders below each read one record store and return null when the store is missing or
 * any record fails to parse. They never return a partial result.
 * <p>
 * Besides its listener roles, this class holds static builders for the IQ stanzas the client
 * sends. Each call returns a new IqStanza and sends nothing itself. Many ids are fixed strings, so
 * two requests of the same kind in flight cannot be told apart by id.
 * <p>
 * Builds the stanzas for rooms, profile, search, invites and file transfer, and handles roster
 * loads and own room presence. Most of its state is static and shared by all instances.
 * <p>
 * Instances serve as list entries with timestamp, resource, statusMessage and actionCode. The
 * static fields hold the shared application state used by the stanza handlers.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
    protected static ComposeScreen currentDialog;
    private static Display display;
    private static Nimbuzz midlet;
    private static Callback callback;
    private static ContactFilter contactFilter;
    private static RequestTask currentTask;
    private static MessageHandler messageHandler;
    private static AlertView currentAlert;
    private static AlertForm alertForm;
    private static MainScreen mainScreen;
    private static ItemContainer currentScreen;
    private static Hashtable onlineBuddiesParams;
    private static Vector pendingItems;
    protected Contact[] entries;
    private static boolean forceProgressOnce;
    public static int rightSoftKey = -7;
    private static ChatSessionController sessionController;
    private static Contact createdAvatarStore;
    private static Hashtable contactMap;
    private static Contact app;
    private static Contact account;
    private static Contact settings;
    private static String roomPassword;
    private static boolean flurryEnabled = true;
    public static String featureSet;
    public int pageIndex;
    /**
     * Scroll offset added to top when painting. 0 is unscrolled and negative values move content
     * up. The text-mode key handler never lets it rise above 0.
     */
    public int retryCount;
    public static int leftSoftKey = -6;
    public static int[] itemCounts = new int[]{0, 0, 0, 0, 0, 0, 0};
    public static boolean[] freeColorSlots;
    public static IntroCanvas introCanvas;
    public static Vector displayItems;
    public static boolean keepAliveEnabled = true;
    public static boolean paused;
    public static boolean sessionOpen;
    protected ItemListener listener;
    protected Font font;
    protected ItemContainer container;
    protected Contact owner;
    protected int lastY;
    public int lineHeight;
    private Object[] rosterBuffer;
    /**
     * Row index stored by handlePress. handleTap only notifies the listener when the tap lands on
     * this same row.
     */
    private short countdown;
    private BodyHandler bodyHandler;
    private InputStreamReader inputReader;
    private RosterItem rosterItem;
    private StringBuffer buffer;
    private ObjectTable recentItems;
    private RosterItem[] rosterItems;
    private StreamHandler streamHandler;
    private XmlElement currentElement;
    public String nickname;
    public int scrollOffset;
    private Timer pollTimer;
    private ObjectTable contacts;
    private byte messageBuffer[];
    private Image icon;
    private Vector joinedRoomJids;
    public int status;
    public Vector children;
    public long lastSeen;
    public String displayName;
    public int colorIndex;
    public long lastActivity;
    public boolean deferred;
    public String resource;
    public int iconId;
    public int index;
    public boolean expanded;
    public int contentBottom;
    public boolean autoLogin;
    public boolean autoAway;
    public int blockIndex;
    public int scrollIndex;
    public boolean enabled;
    public int position;
    public int badgeX;
    public int maxWidth;
    public boolean visible;
    // Pieces of the CDATA section markers
    private static final char[] cdataStart = new char[]{'[', 'C', 'D', 'A', 'T', 'A', '['};
    private static final char[] cdataEnd = new char[]{']', '>'};
    /**
     * Both colour tables hold six entries, so an index that is valid for one is valid for the
     * other.
     */
    public static final int[] DARK_PALETTE = new int[]{13158, 3368448, 3355443, 13260, 6697830, 3381504};
    public static final int[] LIGHT_PALETTE = new int[]{3368601, 6723840, 10066329, 26367, 10040217, 6736896};
    private ChatSessionController controller;
    private static Screen canvas;
    private static byte[] stringData;
    private static ChatRoom currentRoom;
    private static FontFactory platformInfo;
    private static ChatView chatView;
    private static ItemScreen currentForm;
    private static RoomEventSender chatHandler;
    private static MucHandler chatScreen;
    private static String statusNames[];
    private static Contact saslAuthenticator;
    private static boolean firstScreenShown;
    private static boolean smileyWidthKnown;
    private static Vector gatewayNames;
    private static Contact previousSettings;
    private static boolean smileyHeightKnown;
    private static boolean utf8Supported;
    private static int maxMessages = 15;
    private static boolean useCurrentRoom;
    private static Contact activeRoster;
    private static Vector emoticons;
    private static ChatView webRequester;
    private static int stringOffsets[];
    private static String occupantNames[];
    private static ItemContainer activeScreen;
    /**
     * Pending subscription requests. Created lazily and locked on itself while searched or
     * changed.
     */
    private static Vector subscriptionRequests;
    private static Contact avatarStore;
    /**
     * Room name awaiting a reply. Compared case-insensitively and cleared once handled.
     */
    private static String roomBeingCreated;
    private static boolean registering;
    private static Contact counters;
    private static Contact serviceInfo;
    private static String lastError2 = "";
    private static boolean awayMode;
    private static boolean exitOnDisconnect;
    private static int protocolLevel = 1;
    private static int smileyWidth;
    private static boolean hasAlerts;
    private static int smileyHeight;
    private static int imageCacheLimit = 10;
    private static int stringDataLength;
    public static ContactGroup contactsGroup;
    protected int top;
    protected int bodyHeight;
    private Account2 dispatcher;
    private ChatSessionController parentController;
    private RosterItem currentRosterItem;
    private ChatWindow chatWindow;
    private Hashtable challengeParams;
    private Timer refreshTimer;
    private StreamConnection streamConnection;
    private Contact activePopup;
    private String resultText;
    private String deviceModel;
    private int titleBarHeight;
    private RoomEventSender returnScreen;
    private ChatWindow alertDialog;
    private Font titleFont;
    private Contact loginAccount;
    private String statusText2;
    private String lastError;
    private String offeredVersion;
    public Image avatar;
    public String[] textLines;
    public long timestamp;
    public String version;
    public int contentWidth;
    public long timestamp2;
    

    public String jid2;
    public int layoutType;
    public boolean flagged;
    /**
     * Bottom y of the last text line as measured by the latest paint. The key handler treats -1 as
     * unknown and will not scroll down.
     */
    public int digestWordD;
    public boolean blocked;
    public boolean loginFailed;
    public boolean confirmExit;
    public boolean active2;
    public String jid;
    /**
     * saveTemplate treats -1 as not yet stored and adds a new record. Any other value is
     * overwritten in place. savePhoneList sets it to the id of the record it adds.
     */
    public int recordId;
    public String statusMessage;
    /** Entry shows a submenu arrow */
    public boolean conferenceEnabled;
    public int rowIndex;
    public int itemTop;
    protected int alignment;
    public int level;
    

    public boolean askBeforeQuit;
    private static boolean showingProgress;
    private static boolean reconnectOnClose;
    private static Hashtable imageCache;
    private static int idSuffixCounter;
    private static int lastColorSlot = -1;
    private Account2 countdownHelper;
    private Contact pendingMenu;
    private XmlElement xmlStatus;
    private int[] intValues;
    private Contact customContent;
    private ComposeScreen composeScreen;
    public Image image;
    public String[] labels;
    public boolean legacy;
    public String id;
    public String name;
    public int kind;
    public boolean silent;
    public boolean awaitingReply;
    public boolean nokia6230i;
    public int itemType;
    public boolean muted;
    public int unreadCount;
    public int secondsLeft;
    private static String rosterHash;
   private static boolean rosterStale;
    private ConnectionListener xmlListener;
   private RosterItem[] rosterCache;
    public int itemHeight;
    public boolean autoLogin2;
    public int count2;
    public boolean errorShown;
    public boolean autoReconnect;
    public boolean amrSupported;
    public boolean active;
    public boolean authenticated;
    public boolean audioSupported;
   public int preferredTop;
    public int actionCode;
    private static AlertScreen alertScreen;
    private static Contact primaryContact;
	private static boolean loginPending;
	static boolean decodePerCharacter;
	private DelayedAction delayedAction;
	private ObjectTable recentTable;
	private String mediaMimeType;
    private ObjectTable pendingQueue;
	private String audioEncoding;
	public String linkUrl;
	public String downloadUrl;
	public boolean needsRefresh;
	public boolean pendingAction;
	public int pendingCommand;
    public int textAnchor;
  private short focusIndex;
    public int state;
  public static ContactEntry contactSection;
   private String token;


    public static int totalItemCount() {
        return itemCounts[0] + itemCounts[1] + itemCounts[2] + itemCounts[3] + itemCounts[4] + itemCounts[5] + itemCounts[6];
    }


    public static int sumCountersWithoutIndex4() {
        return itemCounts[0] + itemCounts[1] + itemCounts[2] + itemCounts[3] + itemCounts[5] + itemCounts[6];
    }


    public static synchronized boolean setActive(int kind, int id, boolean flag) {
        // Equivalent to updateEntry with 0 and false for the extra arguments.
        return updateEntry(kind, id, flag, 0, false);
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


    public void openChatWindow(int kind, Object payload, boolean flag1, boolean flag2) {
        openChatWindow(kind, payload, flag1, flag2, 0, 0, 0);
    }


    public Vector collectAllItems() {
        Vector inboxItems = loadEntries(1, false);
        Vector buzzItems = loadEntries(3, false);
        Vector missedCalls = loadEntries(4, false);
        Vector incomingFiles = loadEntries(6, false);
        Vector voiceClips = loadEntries(7, false);
        Vector requests = buildRequestEntries(subscriptionRequests);
        Vector allItems = new Vector();
        appendItems(inboxItems, allItems);
        appendItems(buzzItems, allItems);
        appendItems(missedCalls, allItems);
        appendItems(incomingFiles, allItems);
        appendItems(voiceClips, allItems);
        appendItems(requests, allItems);
        return sortNewestFirst(allItems);
    }


    public static IqStanza buildKickUser(String roomName, String nick) {
        String reason = localizedWith((short) 186, nick);
        // In multi-user chat, role "none" removes the occupant. The kick targets a nickname, while
        // ban and unban target a JID.
        IqStanza iq = buildRoomItemSet(roomName, "NKickUser", new String[][]{{"nick", nick}, {"role", "none"}}, reason);
        return iq;
    }


    public static IqStanza buildBanUser(String room, String user) {
        String reason = localizedWith((short) 169, user);
        // Affiliation "outcast" bans the user from the room; unban sets affiliation "member"
        // again.
        IqStanza iq = buildRoomItemSet(room, "NBanUser", new String[][]{{"jid", user}, {"affiliation", "outcast"}}, reason);
        return iq;
    }


    public static IqStanza buildUnbanUser(String room, String user) {
        String reason = localizedWith((short) 210, user);
        IqStanza iq = buildRoomItemSet(room, "NUnbanUser", new String[][]{{"jid", user}, {"affiliation", "member"}}, reason);
        return iq;
    }


    /**
     * Returns only the text before the first '@', not a full bare JID. "from" must contain '@';
     * otherwise indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
     */
    public static String extractSenderNode(MessageStanza message) {
        String sender = message.getAttribute("from");
        int atPos = sender.indexOf("@");
        String node = sender.substring(0, atPos);
        return node;
    }


    public static IqStanza buildBlockedUsersQuery(String roomName) {
        // Lists users by affiliation "outcast". The three queries below all list occupants with
        // role "participant" and differ only in the request id.
        return buildRoomItemQuery(roomName, "NBUsersL", "affiliation", "outcast");
    }


    public static IqStanza buildNonModListQuery(String roomName) {
        return buildRoomItemQuery(roomName, "NNonModUList", "role", "participant");
    }


    public static IqStanza buildBanListQuery(String roomName) {
        return buildRoomItemQuery(roomName, "NUToBanL", "role", "participant");
    }


    public static IqStanza buildKickListQuery(String roomName) {
        return buildRoomItemQuery(roomName, "NUToKickL", "role", "participant");
    }


    private int rotateLeft(int value, int shift) {
        // Java masks shift counts to five bits, so the rotation works for shift 0 to 31. With
        // shift 0 the right shift becomes ">>> 0" and the result is value itself. Example:
        // rotateLeft(0x80000001, 1) gives 0x00000003.
        return value << shift | value >>> 32 - shift;
    }


    /**
     * from is the sender, to the recipient and id the id of the request being answered, which is
     * echoed back in the result.
     */
    public static IqStanza buildResult(String from, String to, String id) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);
        iq.setAttribute("from", from);
        iq.setAttribute("id", id);
        return iq;
    }


    public static IqStanza buildAvatarUploadOffer(String fileName, String size, String streamId) {
        return buildTransferIq("avatar", null, null, fileName, size, null, streamId, false, 0L);
    }


    public static void setSecondListOption(boolean flag) {
        // copyTemplate runs before settings is changed, and applySettingsChanges runs only
        // after the flag is in place.
        copyTemplate();
        settings.autoAway = flag;
        applySettingsChanges();
    }


    public static synchronized void addDefaultTemplates() {
        // The four default templates are added in a fixed order, from strings 685 to 688.
        saveTemplate(new Contact("", getString((short) 685), false));
        saveTemplate(new Contact("", getString((short) 686), false));
        saveTemplate(new Contact("", getString((short) 687), false));
        saveTemplate(new Contact("", getString((short) 688), false));
    }


    public Contact(Contact[] entries, ItemListener listener, ItemContainer container, int left,
            int width, String title, boolean keepPosition, int preferredTop, int alignMode) {
        // These assignments run after the delegated constructor, so their values override whatever
        // it set. itemHeight ends as 1 here.
        this(entries, listener, container, left, width, alignMode, keepPosition);
        this.index = -1;
        badgeX = 0;
        scrollOffset = 0;
        active2 = true;
        contentBottom = -1;
        countdown = -1;
        deferred = false;
        this.itemHeight = 1;
        this.version = title;
        this.preferredTop = preferredTop;
        // The font is set up before the item is bound to its container.
        updateFont();
        bindContainer(container);
    }


    public void openComposer(Recipient recipient, ChatMessage message, String title, String text, int maxSize, int constraints, boolean z1, String okLabel, String cancelLabel, boolean z2) {
        alertForm = new AlertForm(title, text, maxSize, constraints, this, recipient, message, z1, okLabel, cancelLabel, z2);
        display.setCurrent(alertForm);
    }


    public void loadSoftKeys(Hashtable hashtable) {
        // Unboxing needs both "LSK" and "RSK" present as Integer values. A missing key throws
        // NullPointerException, and leftSoftKey is already changed if only "RSK" is missing.
        leftSoftKey = (Integer) hashtable.get("LSK");
        rightSoftKey = (Integer) hashtable.get("RSK");
    }


    static Vector setChildren(Contact contact, Vector children) {
        contact.children = children;
        return children;
    }


    /**
     * Throws BluetoothStateException when the local Bluetooth stack cannot be initialised.
     */
    public static String getBluetoothAddress() throws BluetoothStateException {
        LocalDevice bluetoothLocalDevice = LocalDevice.getLocalDevice();
        String address = bluetoothLocalDevice.getBluetoothAddress();
        return address;
    }


    public static IqStanza buildRosterRequest() {
        return buildRosterHashQuery("rh");
    }


    public static IqStanza buildRestoreUsersRequest() {
        return buildRosterHashQuery("NRstHU");
    }


    public static synchronized void clearTemplates() {
        // Clears the "NTmplts" record store; nothing is read. clearVisitedRooms does the same for
        // "NVisitCRooms".
        clearRecordStore("NTmplts");
    }


    public static synchronized void clearVisitedRooms() {
        clearRecordStore("NVisitCRooms");
    }


    public static void disableFlurry() {
        flurryEnabled = false;
    }


    private void startCurrentTask() {
        currentScreen = currentTask;
        currentTask.prepare();
        setActiveContainer(currentTask);
    }


    public void sendIqRequest() {
        setActivePopup(createPopup(3, getString((short) 353), this, activeScreen, getString((short) 777), null, getString((short) 14), null));
    }


    public void onShow() {
    }


    public void onHide() {
    }


    public void onDestroy() {
    }


    public void onChildChanged(int i1, Contact dl1) {
    }


    public void onEntryChosen(Contact entry) {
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
            Image img = FontFactory.load(path);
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
        for (int i = 0; i < itmSize; i++) {
            rosterItems[i] = (RosterItem) elements.nextElement();
        }
        return rosterItems;
    }


    /**
     * Sends nothing once disableFlurry has run; the flag is static and stays off for the rest of
     * the run.
     */
    public static void reportOnlineBuddies(int count) {
        if (flurryEnabled) {
            // The same Hashtable is reused on every call, so any other keys put into onlineBuddiesParams earlier
            // go out with this event as well.
            if (onlineBuddiesParams == null) {
                onlineBuddiesParams = new Hashtable();
            }
            onlineBuddiesParams.put("presenceOnlineBuddies", new Integer(count));
            if (flurryEnabled && onlineBuddiesParams != null) {
                FlurryAgent.onEvent("onPresenceOnlineBuddies", onlineBuddiesParams);
            }
        }
    }


    /**
     * createIfNecessary is RecordStore's flag. Kind 5 and every unlisted kind open "NSubscReq".
     */
    private static RecordStore openStore(int kind, boolean createIfNecessary) throws RecordStoreException {
        switch (kind) {
            case 1:
                return RecordStore.openRecordStore("NInbx", createIfNecessary);
            case 2:
                return RecordStore.openRecordStore("NSnt", createIfNecessary);
            case 3:
                return RecordStore.openRecordStore("NBzzLg", createIfNecessary);
            case 4:
                return RecordStore.openRecordStore("NMssdCll", createIfNecessary);
            case 6:
                return RecordStore.openRecordStore("NIncomingFile", createIfNecessary);
            case 7:
                return RecordStore.openRecordStore("NVcclps", createIfNecessary);
        }
        return RecordStore.openRecordStore("NSubscReq", createIfNecessary);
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
            case SubscriptionRequests.LIST:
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


    public void requestClientConfIfAccountChanged() {
        // The client configuration is requested both when no account is stored and when the stored account
        // differs from account's. account and its displayName must be non-null by
        // then.
        if (loadAccount() == null) {
            sessionController.setEventListener(this);
            sessionController.requestClientConfig();
            return;
        }
        if (!account.displayName.equals(loadAccount().displayName)) {
            sessionController.setEventListener(this);
            sessionController.requestClientConfig();
        }
    }


    /**
     * Maps the fixed room request ids to 0 to 3 and anything else to -1. The stanza is expected to
     * carry an id attribute.
     */
    public static int roomIqKind(IqStanza iq) {
        String id = iq.getAttribute("id");
        if (id.equals("NSRooms")) {
            return 0;
        }
        if (id.equals("NReqRCForm")) {
            return 1;
        }
        if (id.equals("NSRCfgForm")) {
            return 2;
        }
        if (id.equals("NDRoomU")) {
            return 3;
        }
        return -1;
    }


    public static String getIdSuffix(IqStanza iq) {
        String id = iq.getAttribute("id");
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


    public RosterItem findRosterItem(String jid) {
        if (jid != null) {
            // Lookup keys are lowercased bare JIDs. Example: "User@Host/phone" is looked up as
            // "user@host", so only entries stored under lowercase bare keys are found.
            jid = jid.toLowerCase();

            int firstSlash = jid.indexOf("/");

            if (firstSlash != -1) {
                jid = jid.substring(0, firstSlash);
            }

            Object ctc = contactMap.get(jid);
            if (ctc != null) {
                return (RosterItem) ctc;
            }
        }
        return null;
    }


    private static String replaceAll(String text, String target, String replacement) {
        int from = 0;
        int replacementLength = replacement.length();
        while (true) {
            int position = text.indexOf(target, from);
            if (position == -1) {
                break;
            }
            // The capacity is only an initial size; the buffer grows as the prefix and suffix are
            // appended.
            StringBuffer stringBuffer = new StringBuffer(target.length() + replacementLength);
            String substring = text.substring(0, position);
            if (!substring.equals("")) {
                stringBuffer.append(substring);
            }
            stringBuffer.append(replacement);
            String substring2 = text.substring(position + target.length());
            if (!substring2.equals("")) {
                stringBuffer.append(substring2);
            }
            text = stringBuffer.toString();
            // continue after the inserted text
            from = position + replacementLength;
        }
        return text;
    }


    public static IqStanza buildModeQuery(String from, String id, boolean refuse) {
        // flag true answers with a not-allowed error and false builds the saf request. The two
        // variants below follow the same rule.
        if (!refuse) {
            return createSafRequest(from, id);
        }
        return buildNotAllowedError(from, id);
    }


    public static IqStanza buildModeQueryAlt(String from, String id, boolean refuse) {
        if (!refuse) {
            return createSafRequest(from, id);
        }
        return buildNotAllowedError(from, id);
    }


    public static IqStanza buildInvertedModeQuery(String from, String id, boolean refuse) {
        if (refuse) {
            return buildNotAllowedError(from, id);
        }
        return createSafRequest(from, id);
    }


    // A finished element goes to its parent; a finished top-level element goes to the handler.
    public void onElementEnd(String name) {
        // After the hand-off currentElement moves up to the parent, so the next closing tag
        // completes the enclosing element. An unrecognised top-level element clears running before
        // the error is reported.
        if (currentElement != null) {
            XmlElement parent = currentElement.getParent();
            // The SASL answers (challenge, success, failure) come inside a body as they come on
            // the socket, and go to the handler the same way.
            if (parent == null && currentElement.getName() != null && (isSaslChallenge(currentElement) || isSaslSuccess(currentElement) || isSaslFailure(currentElement))) {
                bodyHandler.handleStanza(currentElement);
                currentElement = parent;
                return;
            }
            if (parent == null) {
                if ((currentElement instanceof IqStanza) || (currentElement instanceof MessageStanza) || (currentElement instanceof PresenceStanza) || isCompressNamespace(currentElement) || isStreamFeatures(currentElement)) {
                    bodyHandler.handleStanza(currentElement);
                } else {
                    active2 = false;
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
        digestWords = new int[16];
        messageBuffer = new byte[4];
        resetDigest();
    }


    private Contact(Contact source) {
        recentItems = new ObjectTable(10);
        contacts = new ObjectTable(25);
        pendingQueue = new ObjectTable(25);
    }


    Contact(ChatSessionController manager, AccountKey key) {
        this(manager);
    }


    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }


    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }


    public void setActiveContainer(ItemContainer screen) {
        activeScreen = screen;
        // The static screenChanged flag is set before the repaint is requested.
        Screen.screenChanged = true;
        repaintScreen();
    }


    public void setCurrentScreen(ItemContainer screen) {
        currentScreen = screen;
        Screen.screenChanged = true;
        repaintScreen();
    }


    public void openCardScreen(int index, boolean animating, short kind) {
        // All three screen references are cleared before the card canvas is created, so none of
        // them still points at the previous screen while the card is shown.
        alertScreen = null;
        activeScreen = null;
        currentScreen = null;
        // setScreen may start a request whose answer clears introCanvas before setAnimating runs.
        IntroCanvas card = IntroCanvas.getInstance(this, kind);
        introCanvas = card;
        card.setScreen(index);
        card.setAnimating(animating);
        restoreScreen();
    }


    private static void addField(XmlElement form, String attrName, String attrValue, String value) {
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


    public static XmlElement buildEmptySaslResponse() {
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


    public static Contact createMenuPanel(Contact[] entries, ItemListener listener, ItemContainer container, String title) {
        return new Contact(entries, listener, container, 10, container.getWidth() - 20, title, false, -1, 1);
    }


    public static Contact createPopup(int kind, String text, ItemListener listener, ItemContainer container, String title, String s3, String s4, Image image) {
        int popupWidth = container.getWidth() - 20;
        return new Contact(kind, text, listener, container, true, popupWidth, title, s3, s4, image);
    }


    public static IqStanza buildSafRequest(String from, RosterItem[] recipients, String fileName, String size, String description, String streamId, boolean voiceMessage, long duration) {
        return buildTransferIq("saf", from, recipients, fileName, size, description, streamId, voiceMessage, duration);
    }


    public Contact(int recordId, String address, String name, String stamp, String detail, boolean read, int position) {
        this(recordId, address, name, stamp, detail, read);
        this.position = position;
    }


    public Contact(int recordId, String address, String name, String stamp, String detail, boolean read) {
        this(recordId, address, name, stamp, read);
        this.jid = detail;
    }


    public Contact(int recordId, String address, String name, String stamp, boolean read, int position) {
        this(recordId, address, name, stamp, read);
        this.position = position;
    }


    public Contact(int rowIndex, String label, Image image, Image secondaryIcon, int badgeX, int count, boolean deferred, boolean enabled) {
        this(rowIndex, label, image, deferred, enabled);
        this.avatar = secondaryIcon;
        this.actionCode = badgeX;
        this.recordId = count;
    }


    public Contact(int rowIndex, String label, int iconId, boolean deferred, boolean enabled) {
        this(rowIndex, label, false, false);
        this.iconId = iconId;
        this.deferred = deferred;
        this.conferenceEnabled = enabled;
    }


    public Contact(int rowIndex, String label, Image icon, boolean deferred, boolean enabled) {
        this(rowIndex, label, false, false);
        this.icon = icon;
        this.deferred = deferred;
        this.conferenceEnabled = enabled;
    }


    public Contact(int rowIndex, String label) {
        this(rowIndex, label, false, false);
    }


    public void openDialog(int mode, ConnectionListener2 listener) {
        openDialog(mode, null, null, listener);
    }


    public void showGatewayError(String text) {
        openDialog(81, null, text, app);
    }


    public void showRecipientsDialog(RosterItem[] recipients) {
        rosterCache = recipients;
        openDialog(58, RosterItem.combine(rosterCache), null, this);
    }


    public void openRosterItem(RosterItem item) {
        // Each of these openers follows the same order: build the screen, prepare it, make it
        // current and then activate it. Activation repaints, so preparing first means the first
        // paint shows the filled screen.
        ChatMenuScreen screen = new ChatMenuScreen(item);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void showEntryScreen(int kind, Contact entry, boolean flag) {
        SessionRequest screen = new SessionRequest(kind, entry, flag);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void showItemRequest(int kind, Contact entry, boolean flag) {
        ItemRequest screen = new ItemRequest(kind, entry, flag);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void showItemRequest(int kind, Contact entry, int count) {
        ItemRequest screen = new ItemRequest(kind, entry, count);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void showObjectRequest(int kind, Object data) {
        ObjectRequest screen = new ObjectRequest(kind, data);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void showContactList(int kind, Contact[] entries) {
        ArrayRequest screen = new ArrayRequest(kind, entries);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void showContactList(Contact[] entries, boolean flag) {
        ArrayRequest screen = new ArrayRequest(entries, flag);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void openSettingsPage(int page, int start) {
        // copyTemplate runs before the settings page is built, as in setSecondListOption.
        copyTemplate();
        RangeRequest screen = new RangeRequest(page, start);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void openSettingsPage(int page) {
        copyTemplate();
        RangeRequest screen = new RangeRequest(page);
        screen.prepare();
        currentScreen = screen;
        setActiveContainer(screen);
    }


    public void openRoomCreationScreen(int mode) {
        messageHandler = new MessageHandler(mode);
        messageHandler.prepare();
        currentScreen = messageHandler;
        setActiveContainer(messageHandler);
    }


    public void addBytesSent(int bytes) {
        // blockIndex and recordId on the statistics contact serve as the sent and received running
        // totals.
        counters.blockIndex += bytes;
    }


    public void addBytesReceived(int bytes) {
        counters.recordId += bytes;
    }


    static int postIncrementPosition(Contact contact) {
        // Returns the value before the increment.
        return contact.position++;
    }


    static short postDecrementCountdown(Contact contact) {
        // Returns the value before the decrement. countdown is a short, so going below
        // Short.MIN_VALUE wraps to Short.MAX_VALUE.
        return contact.countdown--;
    }



    /**
     * Shifts a child row by shift on both rowIndex and itemTop, tests it against this row's
     * rowIndex, contentWidth and top, then restores both fields, so the child ends up unchanged.
     * Nothing else may read the child between the shift and the restore.
     */
    private boolean isRowVisibleShifted(int i, int shift)
    {
        Contact contact = entries[i];
        int idx = contact.rowIndex;
        int lastY_pos = contact.itemTop;
        contact.rowIndex += shift;
        contact.itemTop += shift;
        boolean flag = contact.isInViewport(rowIndex, contentWidth, top);
        contact.rowIndex = idx;
        contact.itemTop = lastY_pos;
        return flag;
    }


    private void adjustScroll(int i)
    {
        // Example: last child rowIndex 500, i = 0, rowIndex 100, contentWidth 200 gives -(500 - 0
        // - 299) = -201.
        retryCount = -(entries[entries.length - 1].rowIndex - i - (rowIndex + contentWidth - 1));
    }



    public void showIndex(int kind)
    {
        showEntryScreen(kind, null, false);
    }



    public void showItemScreen(int kind, RosterItem item)
    {
        showRosterItemFlagScreen(kind, item, false);
    }



    public void showContact(int kind, Contact contact)
    {
        showEntryScreen(kind, contact, false);
    }



    public void showIndexFlag(int kind, boolean flag)
    {
        showEntryScreen(kind, null, flag);
    }



    /**
     * Bitwise: result is j XOR (i OR NOT k). With k = -1, NOT k is 0, so the result reduces to j ^
     * i.
     */
    private int roundI(int i, int j, int k)
    {
        return j ^ (i | ~k);
    }



    /**
     * Bitwise select: each result bit comes from i where k has a 1 and from j where k has a 0.
     * Example: i = 1100, j = 1010, k = 0110 gives 0100 | 1000 = 1100.
     */
    private int roundG(int i, int j, int k)
    {
        return ((i & k) | (j & ~k)) - 0;
    }



    /**
     * Bitwise select: each result bit comes from j where i has a 1 and from k where i has a 0.
     * Example: i = 1100, j = 1010, k = 0110 gives 1000 | 0010 = 1010.
     */
    private int roundF(int i, int j, int k)
    {
        return ((i & j) | (~i & k)) - 0;
    }


    public OutputStream openOutput() throws IOException
    {
        return streamConnection.openOutputStream();
    }


    public InputStream openInput() throws IOException
    {
        return streamConnection.openInputStream();
    }


    public boolean isReady()
    {
        return true;
    }




    /**
     * These setters return the assigned value, so a call can be used inside an expression.
     */
    static boolean setInitialized(boolean flag)
    {
        return firstScreenShown = flag;
    }



    static String[] setStatusNames(String names[])
    {
        return statusNames = names;
    }



    static Vector setPendingItems(Vector vector)
    {
        return pendingItems = vector;
    }



    static String setLastError(String s)
    {
        return lastError2 = s;
    }


    public Vector getGatewayNames(){ 
        return gatewayNames;
    }


    public RoomEventSender getChatHandler(){ 
        return chatHandler;
    }


    public ContactFilter getContactFilter(){ 
        return contactFilter;
    }


    public Contact getAccount(){ 
        return account;
    }


    public Contact getServiceInfo(){ 
        return serviceInfo;
    }


    public boolean getHasAlerts(){ 
        return hasAlerts;
    }


    public boolean isSessionOpen(){ 
        return sessionOpen;
    }


    public static boolean isUtf8Supported(){ 
        return utf8Supported;
    }


    static boolean isFirstScreenShown(){ 
        return firstScreenShown;
    }


    public static Nimbuzz getMidlet(){ 
        return midlet;
    }


    public static Display getDisplay(){ 
        return display;
    }


    public static ItemContainer getCurrentScreen(){ 
        return currentScreen;
    }


    static FontFactory getPlatformInfo(){ 
        return platformInfo;
    }


    static ChatSessionController getSessionController(){ 
        return sessionController;
    }


    static String[] getStatusNames(){ 
        return statusNames;
    }


    static RequestTask getCurrentTask(){ 
        return currentTask;
    }


    static Callback getCallback(){ 
        return callback;
    }


    static Contact getSettings(){ 
        return settings;
    }


    public static Vector getSubscriptionRequests(){ 
        return subscriptionRequests;
    }


    static Vector getPendingItems(){ 
        return pendingItems;
    }


    public static Contact getAvatarStore(){ 
        return avatarStore;
    }


    public static Contact getApp(){ 
        return app;
    }


    static ItemContainer getActiveScreen(){ 
        return activeScreen;
    }


    public ItemContainer getScreen(){ 
        return activeScreen;
    }


    public ChatView getChatView(){ 
        return chatView;
    }


    public ChatRoom getCurrentRoom(){ 
        return currentRoom;
    }


    public ComposeScreen getDialog(){ 
        return currentDialog;
    }


    public MainScreen getMainScreen(){ 
        return mainScreen;
    }


    public IntroCanvas getIntroCanvas(){ 
        return introCanvas;
    }


    public ChatSessionController getSessionControllerInstance(){ 
        return sessionController;
    }


    public Screen getCanvas(){ 
        return canvas;
    }


    public FontFactory getPlatform(){ 
        return platformInfo;
    }


    public Hashtable getPlatformProperties(){ 
        return platformInfo.getProperties();
    }


    public int getScreenWidth(){ 
        return canvas.getScreenWidth();
    }


    public int getScreenHeight(){ 
        return canvas.getScreenHeight();
    }


    public static int getActiveScreenIndex(){ 
        return activeScreen.getIndex();
    }


    public static boolean isFeatureEnabled(){ 
        return settings.featureEnabled;
    }


    public static boolean isSecondListOption(){ 
        return settings.autoAway;
    }


    public static void resetMainScreen(){ 
        mainScreen.reset();
    }


    public void resetFeatureSet(){ 
        featureSet = ChatSessionController.midpFeatureSet;
    }


    public void stopContactFilter(){ 
        contactFilter.stop();
    }


    public void startContactFilter(){ 
        contactFilter.start();
    }


    public void retryConnection(){ 
        // A login task that failed dropped the listeners; the retry's session reports to this
        // object again, as one started by startSession does.
        sessionController.setEventListener(app);
        sessionController.setUiListener(app);
        sessionController.startConnecting();
    }


    public void requestCustomContent(){ 
        int newestIds[] = getCustomContent().getNewestContentIds();
        sessionController.requestCustomContent(newestIds);
    }


    public void requestOwnAvatar(){ 
        requestAvatar(getBareJid());
    }


    private void flushReceivedCount(){ 
        app.addBytesReceived(level);
        level = 0;
    }


    /**
     * The caller must hold the monitor of children. Object.notify without it throws
     * IllegalMonitorStateException.
     */
    private void queueBody(String body){ 
        children.addElement(body);
        children.notify();
    }


    /**
     * Full names are compared case-insensitively.
     */
    public boolean isSameContact(Contact contact){ 
        return getFullName().toLowerCase().equals(contact.getFullName().toLowerCase());
    }


    public String getChildJid(int index){ 
        return ((Contact)children.elementAt(index)).jid2;
    }


    /**
     * Builds a new array on every call, so callers may modify it freely.
     */
    public int[] getNewestContentIds(){ 
        int newestIds[] = {
            blockIndex, recordId
        };
        return newestIds;
    }


    public long getTimestamp2(){ 
        return timestamp2;
    }


    public long getTimestamp(){ 
        return timestamp;
    }


    static String buildPollText(Contact contact){ 
        return contact.buildPollBody();
    }


    public String getResultText(){ 
        return resultText;
    }


    public int getBlockIndex(){ 
        return blockIndex;
    }


    public Contact getActivePopup(){ 
        return activePopup;
    }


    public static String[] getUsernamesA(IqStanza iq){ 
        return getUsernames(iq);
    }


    public static String[] getUsernamesB(IqStanza iq){ 
        return getUsernames(iq);
    }


    public static String[] getUsernamesC(IqStanza iq){ 
        return getUsernames(iq);
    }


    public static String[] getUsernamesD(IqStanza iq){ 
        return getUsernames(iq);
    }


    static String getResourceOf(Contact contact){ 
        return contact.resource;
    }


    public int[] getDigestWords(){ 
        return digestWords;
    }


    public int[] getDigestWords2(){ 
        return digestWords;
    }


    public Image getAvatar(){ 
        return avatar;
    }


    static int getAlignmentOf(Contact contact){ 
        return contact.alignment;
    }


    static int getAlignment(Contact contact){ 
        return contact.alignment;
    }


    public boolean isConfirmExit(){ 
        return confirmExit;
    }


    public boolean isBlocked(){ 
        return blocked;
    }


    public boolean isFlagged(){ 
        return flagged;
    }


    public boolean isLoginFailed(){ 
        return loginFailed;
    }


    public boolean isConferenceEnabled(){ 
        return conferenceEnabled;
    }


    public int getRecordId(){ 
        return recordId;
    }


    public String[] getTextLines(){ 
        return textLines;
    }


    public String[] getTextLineList(){ 
        return textLines;
    }


    static RosterItem[] getRosterItemsOf(Contact contact){ 
        return contact.rosterItems;
    }


    static BodyHandler getBodyHandlerOf(Contact contact){ 
        return contact.bodyHandler;
    }


    static Vector getChildrenOf(Contact contact){ 
        return contact.children;
    }


    static Vector getChildList(Contact contact){ 
        return contact.children;
    }


    public String getRawDisplayName(){ 
        return displayName;
    }


    public String getJid2(){ 
        return jid2;
    }


    public String getJidA(){ 
        return jid2;
    }


    public String getJidB(){ 
        return jid2;
    }


    public String getJidC(){ 
        return jid2;
    }


    public String getStatusText2(){ 
        return statusText2;
    }


    public String getDeviceModel(){ 
        return deviceModel;
    }


    public String getLastError(){ 
        return lastError;
    }


    public String getStatusMessage(){ 
        return statusMessage;
    }


    public String getStatusMessageAlt(){ 
        return statusMessage;
    }


    public String getStatusMessageAlt2(){ 
        return statusMessage;
    }


    public String getJid(){ 
        return jid;
    }


    static String getJidOf(Contact contact){ 
        return contact.jid;
    }


    static short getCountdownOf(Contact contact){ 
        return contact.countdown;
    }


    static boolean isActive2Of(Contact contact){ 
        return contact.active2;
    }


    static boolean isAskBeforeQuitOf(Contact contact){ 
        return contact.askBeforeQuit;
    }




    public static void setCallback(Callback callback1)
    {
        callback = callback1;
    }



    public static void setHasAlerts(boolean flag)
    {
        hasAlerts = flag;
    }



    public void useCurrentRoomOnce()
    {
        useCurrentRoom = true;
    }



    public void enableAwayMode()
    {
        awayMode = true;
    }



    public void setRoomBeingCreated(String roomName)
    {
        roomBeingCreated = roomName;
    }



    public void setRoomPassword(String password)
    {
        roomPassword = password;
    }



    public void setCurrentRoom(ChatRoom chatroom)
    {
        currentRoom = chatroom;
    }



    public Contact(ChatRoom chatroom)
    {
    }



    Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
    }



    public Contact(String host, boolean flag)
    {
    }



    public Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7)
    {
        recordId = 0;
        blockIndex = 0;
        timestamp2 = System.currentTimeMillis();
    }



    public Contact(String fileName, boolean flag, String s1, long size, String description)
    {
        statusMessage = "";
        jid = fileName;
        displayName = s1;
        timestamp2 = size;
        version = description;
    }



    public Contact(String fileName, boolean flag, String s1, String sizeText, String description)
    {
        this(fileName, flag, s1, 0L, description);
        if(sizeText != null)
            try
            {
                timestamp2 = Long.parseLong(sizeText);
            }
            catch(NumberFormatException _ex)
            {
                timestamp2 = 0L;
            }
    }



    /**
     * Return codes from the set element, where endIndex = first index + itemCount. Index 0 and endIndex below count
     * gives 0. Index 0 and endIndex equal to count gives 5. Nonzero index and endIndex equal to count gives 3.
     * Anything else gives 4. Example: count 25 and itemCount 10 gives 0 at index 0, 3 at index 15 and 4 at
     * index 5.
     */
    public static int parseSetPosition(XmlElement query, int itemCount)
    {
        XmlElement set = query.getChild("set");
    	try {
            // A missing set, first or count element, and any non-numeric value, all give 5.
            // Integer.parseInt(null) also throws NumberFormatException, so a missing index
            // attribute ends here too.
            if (set == null)
            	return 5;
            XmlElement child = set.getChild("first");
            if (child == null)
            	return 5;
            String firstIndex = child.getAttribute("index");
            child = set.getChild("count");
            if (child == null) 
            	return 5;
            String totalCount = child.getText();
            int endIndex = Integer.parseInt(firstIndex) + itemCount;
            if (Integer.parseInt(firstIndex) == 0 && endIndex < Integer.parseInt(totalCount))
            	return 0;
            else if (Integer.parseInt(firstIndex) == 0 && endIndex == Integer.parseInt(totalCount))
            	return 5;
            else if (Integer.parseInt(firstIndex) != 0 && endIndex == Integer.parseInt(totalCount))
            	return 3;
            else 
            	return 4;
    	} catch (NumberFormatException _ex) {
            return 5;
	}
    }



    /**
     * Returns {first index + 1, count}, so index 0 and count 25 give {1, 25}. Every missing or bad
     * element gives {0, 0}, which callers cannot tell apart from an empty result.
     */
    public static int[] parseSetRange(XmlElement query)
    {
        XmlElement set = query.getChild("set");
        if(set != null)
        {
            XmlElement child = set.getChild("first");
            if(child != null)
            {
                String firstIndex = child.getAttribute("index");
                child = set.getChild("count");
                if(child != null)
                {
                    String totalCount = child.getText();
                    int range[] = new int[2];
                    try
                    {
                        range[0] = Integer.parseInt(firstIndex) + 1;
                        range[1] = Integer.parseInt(totalCount);
                    }
                    catch(NumberFormatException _ex)
                    {
                        return new int[] {
                            0, 0
                        };
                    }
                    return range;
                }
            }
        }
        return (new int[] {
            0, 0
        });
    }



    /**
     * Any exception is reported as null, the same as a missing child, so callers cannot tell the
     * two apart.
     */
    public static String getQueryField(IqStanza iq, String childName)
    {
        try
        {
            XmlElement query = iq.getQuery();
            XmlElement child;
            if(query != null)
            {
                child = query.getChild(childName);
                if(child != null)
                    return child.getText();
            }
        }
        catch(Exception _ex)
        {
            return null;
        }
        return null;
    }



    /**
     * Reads the text at query/nimbuzz/<s>. A null result means the element was missing or reading
     * it failed.
     */
    public static String getNimbuzzField(IqStanza iq, String childName)
    {
        try
        {
            XmlElement query = iq.getChild("query");
            XmlElement nimbuzz;
            XmlElement child;
            if(query != null)
            {
                nimbuzz = query.getChild("nimbuzz");
                if(nimbuzz != null)
                {
                    child = nimbuzz.getChild(childName);
                    if(child != null)
                        return child.getText();
                }
            }
        }
        catch(Exception _ex)
        {
            return null;
        }
        return null;
    }



    public static RosterItem getFirstSubscriptionRequest()
    {
        if(subscriptionRequests != null)
        {
            // Holding the Vector's lock keeps the size check and elementAt together, so another
            // holder of the lock cannot empty the list in between.
            synchronized(subscriptionRequests)
            {
                if(subscriptionRequests.size() > 0)
                    return (RosterItem)subscriptionRequests.elementAt(0);
                else
                    return null;
            }
        }
        else
        {
            return null;
        }
    }


    public void pressKey(int keyCode)
    {
        // Without an active screen, key presses go to introCanvas. Key releases in that state are
        // dropped.
        if(activeScreen == null)
        {
            if(introCanvas != null)
                introCanvas.keyPressed(keyCode);
        }
        else
        {
            int gameAction;
            try{ 
                // A key code that getGameAction rejects is passed on with game action 0.
                gameAction = canvas.getGameAction(keyCode);
            }
            catch(IllegalArgumentException _ex)
            {
                gameAction = 0;
            }
            activeScreen.onKeyPressed(keyCode, gameAction);
        }
    }


    public void releaseKey(int keyCode)
    {
        if(activeScreen != null)
        {
            int gameAction;
            try
            {
                gameAction = canvas.getGameAction(keyCode);
            }
            catch(IllegalArgumentException _ex)
            {
                gameAction = 0;
            }
            activeScreen.onKeyReleased(keyCode, gameAction);
        }
    }



    /**
     * The level is always stored. Only 1 and 2 change the XmlElement mode; other values leave it
     * as it was.
     */
    public static void setProtocolLevel(int level)
    {
        protocolLevel = level;
        switch (level) {
            case 1: 
                XmlElement.setMode(0);
                break;
            case 2: 
                XmlElement.setMode(1);
                break;
            default:
                break;
        }
    }



    /**
     * Computed once. The flag is set even when the image is missing, so a width of 0 is cached and
     * never retried. getSmileyHeight behaves the same way.
     */
    public static int getSmileyWidth()
    {
        if(!smileyWidthKnown)
        {
            Image image = getCachedImage("smile");
            smileyWidthKnown = true;
            if(image != null)
                smileyWidth = image.getWidth();
            else
                smileyWidth = 0;
        }
        return smileyWidth;
    }



    public static int getSmileyHeight()
    {
        if(!smileyHeightKnown)
        {
            Image image = getCachedImage("smile");
            smileyHeightKnown = true;
            if(image != null)
                smileyHeight = image.getHeight();
            else
                smileyHeight = 0;
        }
        return smileyHeight;
    }



    public static boolean isAnyNftOrIbbPacket(IqStanza iq)
    {
    	// Checks run in this order and stop at the first match.
    	if(isNftDeleteFile(iq) || isNftFileDetails(iq) || isStreamInit(iq) || isIbbInit(iq) || isPacketData(iq) || isIbbClose(iq) || isNftForward(iq))
              	return true; 
    	else 
              	return false;
    }



    /**
     * Null or empty text adds nothing. The item is registered only for the duration of addMessage.
     */
    public void appendMessageTo(Object room, RosterItem sender, String text, String messageId)
    {
        if(text != null && text.length() > 0)
        {
            registerItem(room);
            chatHandler.addMessage(room, sender.getJid(), text, messageId);
            unregisterItem(room);
        }
    }



    public void applyChatMessage(RosterItem rosteritem, String text, String messageId, int chatStateCode)
    {
        // Passing -1 leaves the item state unchanged. The state is still applied when the text is
        // empty.
        if(chatStateCode != -1 && chatHandler != null)
            chatHandler.setChatState(rosteritem, chatStateCode);
        if(text != null && text.length() > 0)
        {
            registerItem(rosteritem);
            chatHandler.addMessage(rosteritem, rosteritem.getJid(), text, messageId);
            unregisterItem(rosteritem);
        }
    }



    /**
     * If the width is narrower than bodyHeight, the row is pinned to the left inset plus margin
     * and the method returns true. Otherwise the cursor is centered. In both cases top is rowIndex
     * + titleBarHeight.
     */
    protected boolean layoutItem(ItemContainer container, int contentWidth, int margin){
		boolean clipped = false;
		if (contentWidth < bodyHeight ){
			this.contentWidth = contentWidth + titleBarHeight;
			rowIndex = container.getLeftInset()+ margin;
			clipped = true;
		}else{
			centerCursor();
		}
		this.top = rowIndex + titleBarHeight ;
		return clipped;
    }



    protected boolean bindContainer(ItemContainer container)
    {
        // Example: width 240, insets 4 and 4, titleBarHeight 6 give 240 - 8 - 10 - 6 = 216.
        int availableWidth = owner.getScreenWidth() - container.getRightInset() - container.getLeftInset() - 10 - titleBarHeight;
        boolean clipped = layoutItem(container, availableWidth, 5);
        int limit = owner.getScreenHeight() - 5 - 1 - 5;
        // Example: height 320 gives a limit of 309. With blockIndex 300 and recordId 20 the sum is
        // 320, so recordId becomes 9. With blockIndex 308 it would drop to 1 and is raised to 2,
        // so the sum can still exceed the limit.
        if(recordId + blockIndex > limit)
        {
            recordId -= (recordId + blockIndex) - limit;
            if(recordId < 2)
                recordId = 2;
        }
        return clipped;
    }


    /**
     * The arguments are the view's y, height and top. Only rowIndex and itemTop are read from
     * this object.
     */
    public boolean isInViewport(int viewY, int viewHeight, int minTop)
    {
        if(rowIndex <= viewY + viewHeight && itemTop > minTop)
            return true;
        else
            return false;
    }


    /**
     * Rows of kind 2 never match. Otherwise y matches from itemTop up to rowIndex, both ends
     * included.
     */
    private boolean containsRow(Contact contact, int y)
    {
        if(contact.kind == 2 || y < contact.itemTop || y > contact.rowIndex)
            return false;
        else
            return true;
    }


 
    public void updateChatRoom(ChatRoom chatroom)
    {
        // Only state is copied onto the stored room. A room that is not found is ignored.
        ContactEntry contactentry = chatSection();
        int index = contactentry.indexOf(chatroom);
        if(index != -1)
            ((ChatRoom)contactentry.getRooms().elementAt(index)).state = chatroom.state;
    }


    public void addVisitedRoom(ChatRoom chatroom)
    {
        ContactEntry contactentry = chatSection();
        // Duplicates are skipped, but entries are reapplied even when nothing was added.
        if(contactentry.getRooms().indexOf(chatroom) == -1)
            contactentry.addRoom(chatroom);
        saveVisitedRooms(contactentry.getRoomTable());
    }


    public void registerItem(Object obj)
    {
    	// The handler is static and created on first use, so all instances share it.
    	if(chatHandler == null) {
            chatHandler = new RoomEventSender();
	    	chatHandler.init();
    	}
        sessionController.setChatListener(chatHandler);
        chatHandler.addItem(obj);
    }


    public void setFlagged(boolean flag)
    {
        // Recording and playback are stopped before flagged changes, so no listener sees the new
        // flag while media is still running.
        if(flag)
        {
            if(dispatcher != null)
                dispatcher.cancel();
            if(platformInfo != null && platformInfo.isActive())
                platformInfo.deactivate();
            if(currentTask != null && currentTask.isRecording())
                currentTask.stopRecording();
            if(currentTask != null && currentTask.isPlaying())
                currentTask.stopPlaying();
            vibrate(0);
        } else
        if(currentTask != null && currentTask.isPlaying())
        {
            currentTask.stopPlaying();
            showMainScreen(false);
        }
        flagged = flag;
    }


    public void connect(ChatSessionController controller)
    {
        // While AppContext is busy the call is ignored unless conferenceEnabled is set, and
        // parentController is not updated.
        if(!ChatSessionController.isBusy() || conferenceEnabled)
        {
            // Assigned before Thread.start, so run() is guaranteed to see it.
            parentController = controller;
            Thread thread = new Thread(this);
            thread.start();
        }
    }



    public void setController(ChatSessionController controller)
    {
        parentController = controller;
        bodyHandler.setContext(controller);
    }



    public void connectWithConference(ChatSessionController controller)
    {
        // Set before connect so the busy check is bypassed. It stays set until disableConference.
        conferenceEnabled = true;
        connect(controller);
    }



    /**
     * The settings are saved on settings, not on this object. Only active2 changes here.
     */
    private void setLoaded(boolean flag)
    {
        active2 = false;
        settings.audioSupported = true;
        settings.autoReconnect = flag;
        saveSettings(settings);
    }



    public void setAskBeforeQuit(boolean flag)
    {
        askBeforeQuit = flag;
    }



    static void addChildOf(Contact contact, String body)
    {
        contact.queueBody(body);
    }



    public void setAlertDialog(ChatWindow window)
    {
        alertDialog = window;
    }



    public void setReturnScreen(RoomEventSender screen)
    {
        returnScreen = screen;
    }



    public void setContainer(ItemContainer screen)
    {
        container = screen;
    }



    public void setRosterBuffer(RosterItem items[])
    {
        rosterBuffer = items;
    }



    public void setPendingRoster(RosterItem recipients[])
    {
        rosterCache = recipients;
    }



    public void setCurrentRosterItem(RosterItem rosteritem)
    {
        currentRosterItem = rosteritem;
    }



    public void setStatusText2(String text)
    {
        statusText2 = text;
    }



    public void setAvatar(Image image)
    {
        avatar = image;
    }



    public void attachContact(Contact contact)
    {
        loginAccount = contact;
    }



    public void markLoginFailed()
    {
        loginFailed = true;
    }



    public void showMainScreen()
    {
        showMainScreen(false);
    }



    public void disableAutoAway()
    {
        autoAway = false;
    }



    public void clearState()
    {
        retryCount = 0;
    }



    public void disableConference()
    {
        conferenceEnabled = false;
    }



    public void clearActive()
    {
        active2 = false;
    }



    public void resetAndShowMessage()
    {
        active2 = false;
        showMainScreen(false);
        showMessage(getString((short)690), false, false);
    }



    /**
     * Shown through app, which must already be set.
     */
    private static void showStorageFullError(String storeName)
    {
        String message = (new StringBuffer()).append("The data could not be saved to the ").append(storeName).append(" storage due to insufficient storage memory.").toString();
        app.showMessage(message, true, false);
    }


    public void openWapClient()
    {
        String url = (new StringBuffer()).append("http://services.").append(getDomain()).append("/redir/mobile/wapclient").toString();
        boolean launched = true;
        try
        {
            // The client thread starts only when platformRequest does not throw. On failure the
            // URL is shown in an alert.
            Nimbuzz.getInstance().platformRequest(url);
        }
        catch(ConnectionNotFoundException _ex)
        {
            launched = false;
            openDialog(3, null, localizedWith((short)408, url), this);
        }
        if(launched)
        {
            WapLaunchThread thread = new WapLaunchThread(this);
            thread.start();
        }
    }



    public void handleVersionInfo(IqStanza iq, String version)
    {
        // Stored even when no version URL is found and no alert appears.
        offeredVersion = version;
        String descriptiveUrl;
        try
        {
            // Path vm/version/descriptive_url. If descriptive_url is missing, getText on null
            // throws, which is caught here and gives null.
            XmlElement vm = iq.getChild("vm");
            XmlElement versionElement;
            if(vm != null)
            {
                versionElement = vm.getChild("version");
                if(versionElement != null)
                    descriptiveUrl = versionElement.getChild("descriptive_url").getText();
                else
                    descriptiveUrl = null;
            }
            else
            {
                descriptiveUrl = null;
            }
        }
        catch(Exception _ex){
            descriptiveUrl = null;
        }
        linkUrl = descriptiveUrl;
        if(linkUrl != null)
        {
            String text = localizedWith((short)465, version);
            openDialog(14, null, text, this);
        }
    }



    public void saveProfile(ContactInfo profile, int requestKind)
    {
        openDialog(1, null, null, getString((short)567), chatWindow, null);
        // Registered before the request is sent, so the reply is delivered to this object.
        sessionController.setEventListener(this);
        sessionController.updateProfile(profile, requestKind);
    }



    public void requestProfile(String jid, int profileType)
    {
        if(jid != null)
        {
            // An unknown address gets a new RosterItem with subscription "none". A null address
            // keeps the previous currentRosterItem.
            currentRosterItem = findRosterItem(jid);
            if(currentRosterItem == null)
                currentRosterItem = new RosterItem(jid, null, null, "none", 8, null);
        }
        // Created once and reused by later calls.
        if(chatWindow == null)
            chatWindow = new ChatWindow(2, new ContactInfo(), false);
        openDialog(1, null, null, getString((short)561), chatWindow, null);
        sessionController.setEventListener(this);
        sessionController.requestProfile(jid, profileType);
    }


    public void openChatWindow(int kind, Object payload, boolean forced, boolean editable, int width, int height, int depth) {
        if (chatWindow != null) {
            chatWindow = null;
        }
        chatWindow = new ChatWindow(kind, payload, editable, width, height, depth);
        chatWindow.build();
        // The window is recorded as current before it is pushed, so anything reacting to the push
        // already sees it.
        currentScreen = chatWindow;
        setActiveContainer(chatWindow);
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
    protected void processWord(byte[] data, int offset) {
        // Masking each byte with 0xff stops sign extension; without it a byte such as 0x80 would
        // fill the upper bits with ones. For example, bytes 01 02 03 04 become the word
        // 0x04030201.
        digestWords[blockIndex++] = data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
        // intValues must hold at least 16 slots, since the block is processed as soon as the
        // sixteenth word arrives.
        if (blockIndex == 16) {
            processBlock();
        }
    }


    public void dispatchPacket(IqStanza iq, int code) {
        // The instant room's reply (NIRoom) is about the room just made, not a file request: a
        // refusal shows the service's text.
        if (isRoomIq(iq)) {
            if (code == 4) {
                String text = getErrorText(iq);
                showMessage(text != null ? text : getString((short) 179), true, false);
            }
            return;
        }
        if (currentTask != null) {
            currentTask.handle(iq, code);
        }
    }


    public void pointerDragged(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerDragged(x, y);
        }
    }


    /**
     * An active screen takes every press; introCanvas gets it only when no screen is active. Drags
     * have no such fallback.
     */
    public void pointerPressed(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerPressed(x, y);
        } else if (introCanvas != null) {
            introCanvas.pointerPressed(x, y);
        }
    }


    public void pointerReleased(int x, int y) {
        if (activeScreen != null) {
            activeScreen.pointerReleased(x, y);
        } else if (introCanvas != null) {
            introCanvas.pointerReleased(x, y);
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
        itemCounts[3] = subscriptionRequestCount();
        itemCounts[4] = hasAlerts ? 1 : 0;
        itemCounts[5] = countItems(6);
        itemCounts[6] = countItems(7);
    }


    /**
     * Legacy devices get the plain list. Otherwise an explicit selection takes precedence over the
     * main screen's roster. Type 3 asks for the full list.
     */
    public void showList(int type, Vector vector) {
        prepareMainScreen();
        boolean full = type == 3;
        if (legacy) {
            openList(0, vector, full);
            return;
        }
        if (rosterBuffer != null) {
            sendSignedRequest(1, vector, full, (RosterItem[]) rosterBuffer, null, 0L);
            return;
        }
        sendSignedRequest(0, vector, full, mainScreen.getRosterItems(), null, 0L);
    }


    /**
     * Legacy items never count. For state 4 each item adds its unread total (the count the missed
     * calls list keeps, loaded into position) instead of 1, so two items with 3 and 2 unread give
     * 5. A missing or empty pool gives 0.
     */
    public static synchronized int countItems(int state) {
        Vector counterPool = loadEntries(state, false);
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
                    count += item.position;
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
    private int ownProfileKind(IqStanza iq) {
        String packetId = iq.getPacketId();
        if (packetId != null) {
            if (packetId.equals("NPrflSG")) {
                return ChatWindow.OWN_PROFILE_SG;
            }
            if (packetId.equals("NPrflWG")) {
                return ChatWindow.OWN_PROFILE_WG;
            }
        }
        return ChatWindow.OWN_PROFILE;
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


    public void onRosterReceived(RosterItem[] items) {
        // The view is cleared only while the progress screen is up, before the new roster is
        // applied.
        if (showingProgress && Contact.currentDialog != null) {
            Contact.currentDialog.clear();
        }
        applyRoster(items, false);
    }


    public void refreshView() {
        if (currentDialog != null) {
            currentDialog.reset();
            currentDialog.setDirty(true);
            currentDialog.rebuild();
            repaintScreen();
        }
    }


    /**
     * The font is always refreshed, but the metrics are only recomputed when there is a caption.
     * With layout mode 1, top 10 and a line height of 14, bottom becomes 24.
     */
    private void updateFont() {
        titleFont = FontFactory.getBoldFont(maxWidth);
        if (version != null) {
            titleBarHeight = titleFont.getHeight();
            count2 = FontFactory.getBaseline(titleFont);
            if (alignment == 1) {
                contentWidth = bodyHeight + titleBarHeight;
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
    public static void handleOutOfMemory() {
        System.gc();
        Account2 helper = app.countdownHelper;
        if (sessionController != null) {
            sessionController.stop();
        }
        app.openDialog(33, null, getString((short) 765), getString((short) 294), app, null);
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
        if (serviceInfo != null) {
            serviceInfo.conferenceEnabled = false;
        }
    }


    public void releaseAlertForm() {
        // Collection is requested only when a form was actually dropped.
        if (alertForm != null) {
            alertForm = null;
            System.gc();
        }
    }


    public void repaintScreen() {
        if (canvas != null) {
            canvas.repaint();
        }
    }


    public static void closeMainScreen() {
        if (mainScreen != null) {
            mainScreen.close();
        }
    }


    public static void cancelWebRequest() {
        if (webRequester != null) {
            webRequester.dismiss();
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
            display.vibrate(duration);
        }
    }


    public void setStatusElementText(String text) {
        if (xmlStatus != null) {
            xmlStatus.setText(text);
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


    public static void addPhoneBookSection() {
        NoticeEntry entry = new NoticeEntry(getString((short) 786));
        displayItems.insertElementAt(entry, 0);
        Contact[] entries = loadPhoneList();
        if (entries != null) {
            entry.setItems(entries);
        }
    }


    private void resetColorSlots() {
        // The array is created lazily with six slots, and every call turns all of them back on.
        if (freeColorSlots == null) {
            freeColorSlots = new boolean[6];
        }
        for (int i = 0; i < freeColorSlots.length; i++) {
            freeColorSlots[i] = true;
        }
    }


    /**
     * Every group's flag is cleared first, so at most one group, the one at pageIndex, ends up
     * flagged. An index of -1 flags none.
     */
    public void resetSelection() {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                entries[i].audioSupported = false;
            }
        }
        pageIndex = findNextSelectable(-1);
        scrollIndex = 0;
        if (pageIndex != -1) {
            entries[pageIndex].audioSupported = true;
        }
        retryCount = 0;
    }


    public static void toggleOnlineOnly() {
        // The template is copied before the flag flips, and the change is applied only afterwards.
        copyTemplate();
        Contact settingsInstance = settings;
        settingsInstance.awaitingReply = !settings.awaitingReply;
        applySettingsChanges();
    }


    public static void addChatSection() {
        ContactEntry entry = new ContactEntry(getString((short) 838));
        // The chats go after the phone section, which holds index 0 when notices are shown
        // and the user is not blocked. chatSection and phoneBookSection rely on this same index
        // rule.
        int insertAt = (settings.blocked || !Nimbuzz.isPhoneBookSupported()) ? 0 : 1;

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
    private static int firstGroupIndex() {
        int count = 0;
        if (Nimbuzz.isPhoneBookSupported() && !settings.blocked) {
            count++;
        }
        return !settings.authenticated ? ++count : count;
    }


    public ContactEntry chatSection() {
        // No chat section exists while auto-away is on, so null is returned rather than a wrong
        // entry.
        if (!settings.authenticated) {
            return (settings.blocked || !Nimbuzz.isPhoneBookSupported()) ? (ContactEntry) displayItems.elementAt(0) : (ContactEntry) displayItems.elementAt(1);
        } else {
            return null;
        }
    }


    public NoticeEntry phoneBookSection() {
        if (settings.blocked || !Nimbuzz.isPhoneBookSupported()) {
            return null;
        } else {
            return (NoticeEntry) displayItems.elementAt(0);
        }
    }


    public Contact getCounters() {
        // Stored counters are loaded once. If nothing is stored, a fresh default instance is
        // created and reused from then on.
        if (counters == null) {
            counters = loadCounters();
            if (counters == null) {
                counters = new Contact(false, false, false, false, false, false, false, false);
            }
        }
        return counters;
    }


    public static Contact getSettingsRecord() {
        // Stored settings are loaded once, with defaults as the fallback, so callers never get
        // null.
        if (settings == null) {
            settings = loadSettings();
            if (settings == null) {
                settings = new Contact(false, false, false, false);
            }
        }
        return settings;
    }


    public static Contact getSaslAuthenticator() {
        if (saslAuthenticator == null) {
            saslAuthenticator = new Contact(false, false);
        }
        return saslAuthenticator;
    }


    private static ChatView getWebRequester() {
        if (webRequester == null) {
            webRequester = new ChatView((Contact) null);
        }
        return webRequester;
    }


    public static String localizedWith(short key, String value) {
        String template = getString(key);
        // Only the "{0}" placeholder is replaced. A missing string gives "" instead of null.
        return template != null ? replaceAll(template, "{0}", value) : "";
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
        String noun = null;
        // The singular or plural word is chosen first, but only type 1 uses it. Type 2 has a fixed
        // text and any other type gives "".
        if (!multipleItems) {
            noun = getString((short) 634);
        } else {
            noun = getString((short) 701);
        }
        switch (type) {
            case 1:
                return localizedWith((short) 702, noun);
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
        if (!sessionOpen) {
            saveCounters(getCounters());
            Nimbuzz.quit();
            return;
        }
        saveCounters(counters);
        applyOnlineState(true, false);
    }


    public void startPollTask() {
        if (countdownHelper != null) {
            countdownHelper = null;
        }
        // The countdown is reset before the new helper starts its 30000 ms cycle.
        secondsLeft = 59;
        countdownHelper = new Account2(this);
        countdownHelper.start(30000);
    }


    public void runPollOnce() {
        new Account2(this).runNow();
    }


    public void showNewCanvas() {
        canvas = new Screen(this);
        display.setCurrent(canvas);
    }


    public void restoreScreen() {
        display.setCurrent(canvas);
        Screen.shown = true;
        repaintScreen();
    }


    public void clearPendingItem() {
        pendingMenu = null;
        repaintScreen();
    }


    public void clearCustomContent() {
        customContent = null;
        clearRecordStore("NCustomContent");
    }


    public static boolean isStreamFeatures(XmlElement element) {
        return element.getName().equals("stream:features");
    }


    public static boolean isBuzzPacket(IqStanza iq) {
        return "NBUZZ".equals(iq.getAttribute("id"));
    }


    public static boolean isTokenResult(IqStanza iq) {
        return "NPhNrVal".equals(iq.getAttribute("id"));
    }


    public static boolean isVersionInfo(IqStanza iq) {
        return "NVM".equals(iq.getAttribute("id"));
    }


    public static boolean isGatewayRegistration(IqStanza iq) {
        return "NTReg".equals(iq.getAttribute("id"));
    }


    public static boolean isIpLocation(IqStanza iq) {
        return "NIPLoc".equals(iq.getAttribute("id"));
    }


    public static boolean isRoomIq(IqStanza iq) {
        return "NIRoom".equals(iq.getAttribute("id"));
    }


    public static boolean isRosterLocation(IqStanza iq) {
        return "NRLoc".equals(iq.getAttribute("id"));
    }


    public static boolean isRegisterResult(IqStanza iq) {
        return "NReg".equals(iq.getAttribute("id"));
    }


    public static boolean isClientConfig(IqStanza iq) {
        return "NClntConf".equals(iq.getAttribute("id"));
    }


    public static boolean isLoginPacket(IqStanza iq) {
        return iq.getAttribute("id") != null ? iq.getAttribute("id").equals("NLgn") : false;
    }


    public static boolean offersSession(XmlElement element) {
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
        return retryCount != 5;
    }


    public int selectedItemHeight() {
        // Page 0 is treated like no page and gives 0. With a row height of 20 and 4 labels the
        // result is 80.
        if (entries != null && pageIndex > 0) {
            return entries[pageIndex].itemHeight * entries[pageIndex].textLines.length;
        }
        return 0;
    }


    public static int subscriptionRequestCount() {
        if (subscriptionRequests != null) {
            return subscriptionRequests.size();
        }
        return 0;
    }


    public static String getDomain() {
        if (sessionController != null) {
            return sessionController.getDomain();
        }
        return null;
    }


    public void applyOnlineState(boolean exit, boolean reconnect) {
        // reconnectOnClose is updated on every path before the connection state is checked.
        reconnectOnClose = reconnect;
        if (sessionController != null && sessionController.isConnected()) {
            // This records whether the pending disconnect is part of an exit, so it can be read
            // once the connection closes.
            exitOnDisconnect = exit;
            if (!exit) {
                sessionController.disconnect();
                return;
            }
            // The session says it goes offline (unavailable presence) before it ends; pause keeps
            // the listeners, so the end of the session reaches onDisconnected, which quits.
            sessionController.clearSession();
            sessionController.pause();
            return;
        }
        // When not connected, an exit quits immediately, and a connect is attempted only if asked
        // to reconnect.
        if (!exit) {
            if (reconnect) {
                sessionController.connect();
            }
        } else {
            Nimbuzz.quit();
        }
    }


    public void startSession(ConnectionListener2 listener, boolean showProgress) {
        // A pending login flag forces the progress screen once and is then consumed.
        if (forceProgressOnce) {
            showingProgress = true;
            forceProgressOnce = false;
        } else {
            showingProgress = showProgress;
        }

        sessionOpen = false;
        exitOnDisconnect = false;
        reconnectOnClose = true;
        // The listeners are attached before connecting, so the first callbacks already reach the
        // application instance.
        sessionController.setEventListener(app);
        sessionController.setUiListener(app);

        if (listener == null) {
            MainScreen screen = mainScreen;
        }
        if (showingProgress && introCanvas != null) {
            introCanvas.setScreen(1);
            repaintScreen();
        }
        sessionController.connect();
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


    public Contact(int itemType, String text, int smileyIndex, int offset) {
        this.recordId = itemType;
        this.jid2 = text;
        this.level = smileyIndex;
        this.blockIndex = offset;
    }


    public Contact(int type, Vector items) {
        this.children = items;
    }


    private Contact(ChatSessionController controller) {
        this.controller = controller;
    }


    public Contact(ConnectionListener listener) {
        itemType = -1;
        blockIndex = -1;
        this.xmlListener = listener;
    }


    private Contact(Vector items) {
        unreadCount = -1;
        // Instances built from a vector always end with an unreadCount of 2.
        unreadCount = 2;
        this.children = items;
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
        // app must exist before this constructor runs. The "nokia6230i" prefix is tested
        // first because "nokia6230" also matches it, so legacy stays false on that model.
        if (app.deviceModel != null) {
            nokia6230i = app.deviceModel.toLowerCase().startsWith("nokia6230i");
            if (!nokia6230i) {
                legacy = app.deviceModel.toLowerCase().startsWith("nokia6230");
            }
        }
    }


    public Contact(int rowIndex, String label, boolean flag, boolean muted) {
        this.rowIndex = -1;
        this.id = "";
        kind = 2;
        deferred = true;
        retryCount = -1;
        // The kind of 2 set above is overridden, so these instances always end with kind 1.
        kind = 1;
        this.rowIndex = rowIndex;
        this.displayName = label;
        this.conferenceEnabled = muted;
        if (app.deviceModel != null) {
            nokia6230i = app.deviceModel.toLowerCase().startsWith("nokia6230i");
            if (!nokia6230i) {
                legacy = app.deviceModel.toLowerCase().startsWith("nokia6230");
            }
        }
    }


    public Contact(boolean first, boolean second, boolean third, boolean fourth) {
        // These are the defaults used when no stored settings exist.
        count2 = 70;
        digestWordD = 1600;
        index = 70;
        maxWidth = 200;
        blockIndex = 70;
        itemHeight = 800;
        jid = "";
        displayName = "";
        confirmExit = true;
        nickname = "";
        deferred = true;
        jid2 = "";
        level = 1;
        version = "0.0.0";
        conferenceEnabled = true;
        statusMessage = "";
        active = true;
        resource = "";
    }


   public Contact(boolean awaitingReply, boolean autoAway, int count2, int digestWordD, int index, int maxWidth, int blockIndex, int itemHeight, String jid, String displayName, boolean confirmExit, boolean askBeforeQuit, String nickname, boolean autoLogin, boolean deferred, String jid2, int contentWidth, int level, int recordId, boolean loginFailed, boolean active2, String version, boolean muted, boolean authenticated, boolean blocked, String statusMessage, boolean errorShown, boolean audioSupported, boolean autoReconnect, boolean conferenceEnabled, boolean amrSupported, boolean active, String resource) {
      this.count2 = 70;
      this.digestWordD = 1600;
      this.index = 70;
      this.maxWidth = 200;
      this.blockIndex = 70;
      this.itemHeight = 800;
      this.jid = "";
      this.displayName = "";
      this.confirmExit = true;
      this.nickname = "";
      this.deferred = true;
      this.jid2 = "";
      this.level = 1;
      this.version = "0.0.0";
      this.conferenceEnabled = true;
      this.statusMessage = "";
      this.active = true;
      this.resource = "";
      // Every field set above is replaced here by the matching argument, so the literal values
      // never survive construction and a null argument stays null.
      this.awaitingReply = awaitingReply;
      this.autoAway = autoAway;
      this.count2 = count2;
      this.digestWordD = digestWordD;
      this.index = index;
      this.maxWidth = maxWidth;
      this.blockIndex = blockIndex;
      this.itemHeight = itemHeight;
      this.jid = jid;
      this.displayName = displayName;
      this.confirmExit = confirmExit;
      this.askBeforeQuit = askBeforeQuit;
      this.nickname = nickname;
      this.autoLogin = autoLogin;
      this.deferred = deferred;
      this.jid2 = jid2;
      this.contentWidth = contentWidth;
      this.level = level;
      this.recordId = recordId;
      this.loginFailed = loginFailed;
      this.active2 = active2;
      this.version = version;
      this.muted = muted;
      this.authenticated = authenticated;
      this.blocked = blocked;
      this.statusMessage = statusMessage;
      this.errorShown = errorShown;
      this.audioSupported = audioSupported;
      this.autoReconnect = autoReconnect;
      this.conferenceEnabled = conferenceEnabled;
      this.active = active;
      this.amrSupported = amrSupported;
      this.resource = resource;
   }


   private static void copyTemplate() {
      // Arguments follow the constructor's parameter order, not the field order. Fields the
      // constructor does not take, such as timestamp, avatar, children and retryCount, stay at
      // their Java defaults in the copy.
      previousSettings = new Contact(settings.awaitingReply, settings.autoAway, settings.count2, settings.digestWordD, settings.index, settings.maxWidth, settings.blockIndex, settings.itemHeight, settings.jid, settings.displayName, settings.confirmExit, settings.askBeforeQuit, settings.nickname, settings.autoLogin, settings.deferred, settings.jid2, settings.contentWidth, settings.level, settings.recordId, settings.loginFailed, settings.active2, settings.version, settings.muted, settings.authenticated, settings.blocked, settings.statusMessage, settings.errorShown, settings.audioSupported, settings.autoReconnect, settings.conferenceEnabled, settings.amrSupported, settings.active, settings.resource);
   }


   public static Contact duplicate(Contact source) {
      Contact copy = new Contact(false, false, false);
      copy.version = readRecordValue(6, source.actionCode);
      copy.displayName = null;
      // Fields are copied across names: resource goes to jid, statusMessage to jid2 and actionCode
      // to blockIndex.
      copy.jid = source.resource;
      copy.jid2 = source.statusMessage;
      copy.blockIndex = source.actionCode;
      copy.timestamp2 = source.timestamp;
      if(source.retryCount == 7) {
         // The cast keeps only the low 32 bits; for example, a timestamp of 0x100000005 becomes 5.
         copy.recordId = (int)source.timestamp;
         // StringBuffer.append writes a null String as the text "null".
         copy.statusMessage = (new StringBuffer()).append(source.nickname).append(" ").append(source.version).toString();
      }

      return copy;
   }


   public String getDisplayName2() {
      if(this.jid2 != null && this.jid2.length() != 0) {
         // For example, statusMessage "Ann" and jid2 "Lee" give "Ann Lee"; with jid2 empty,
         // statusMessage is returned as is, even if it is null.
         return this.statusMessage != null && this.statusMessage.length() != 0?(new StringBuffer()).append(this.statusMessage).append(" ").append(this.jid2).toString():this.jid2;
      } else {
         return this.statusMessage;
      }
   }


   public String getFullName() {
      if(this.jid2 != null && this.jid2.length() != 0) {
         return this.statusMessage != null && this.statusMessage.length() != 0?(new StringBuffer()).append(this.statusMessage).append(" ").append(this.jid2).toString():this.jid2;
      } else {
         return this.statusMessage;
      }
   }


   public void startLoad() {
      // Screen 27 is shown only when no reply is awaited and either autoLogin is off or there is
      // no currentTask. awaitingReply is false after either path.
      if(!this.awaitingReply && (!this.autoLogin || currentTask == null)) {
         this.awaitingReply = false;
         this.showConnectScreen(ConnectScreen.START);
      } else {
         this.awaitingReply = false;
         this.startCurrentTask();
      }

   }


   public void handleAction() {
      if(this.actionCode == 59) {
         this.openDialog(59, RosterItem.combine(this.rosterCache), null, this);
      } else if(this.actionCode == 63) {
         this.openDialog(63, this);
      }

   }


   public void prepareMainScreen() {
      // The main screen is built once and reused; later calls only clear its selection.
      // currentScreen changes but the display is not switched.
      if(mainScreen == null) {
         mainScreen = new MainScreen();
         mainScreen.reset();
         mainScreen.build();
      } else {
         mainScreen.select(-1);
      }

      currentScreen = mainScreen;
   }


   public void leaveChat() {
      alertScreen = null;
      Contact roster = this.getSettingsRecord();
      roster.autoLogin2 = true;
      this.saveSettings(roster);
      this.showConnectScreen(20);
      if(introCanvas != null) {
         introCanvas.stopAnimating();
      }

      if(introCanvas != null) {
         introCanvas.clearSplashImage();
      }

      introCanvas = null;
   }


   public void showConnectScreen(int screenId) {
      alertScreen = null;
      ConnectScreen connectScreen = new ConnectScreen(screenId);
      connectScreen.build();
      currentScreen = connectScreen;
      this.setActiveContainer(connectScreen);
      if(introCanvas != null) {
         // Animation is stopped before the splash image is cleared, and introCanvas is then dropped.
         introCanvas.stopAnimating();
         introCanvas.cancelTimer();
      }

      if(introCanvas != null) {
         introCanvas.clearSplashImage();
      }

      introCanvas = null;
      restoreScreen();
   }


   public void showPanel(int screenId) {
      alertScreen = null;
      if(introCanvas != null) {
         introCanvas.clearSplashImage();
      }

      introCanvas = null;
      ListScreen listScreen = new ListScreen(screenId);
      listScreen.build();
      currentScreen = listScreen;
      this.setActiveContainer(listScreen);
   }


   public void onItemChanged(int event) {
      switch(event) {
      case 1:
         // Only a RoomEventSender is remembered as the screen that returnToChat goes back to.
         // mainScreen must already exist.
         if(activeScreen instanceof RoomEventSender) {
            this.returnScreen = (RoomEventSender)activeScreen;
            this.active = true;
         }

         this.clearPendingItem();
         mainScreen.setDirty(true);
      default:
      }
   }


   public void onPanelClosed(int event) {
      switch(event) {
      case 1:
      case 2:
         // Events 1 and 2 share the same handling; only 2 also marks the contact authenticated.
         if(event == 2) {
            this.authenticated = true;
         }

         this.clearPendingItem();
         this.repaintScreen();
         return;
      case 3:
         ((GeoLocation)currentScreen).update();
      default:
      }
   }


   public void forgetArrowSoftKeys(int keyCode) {
      if(keyCode == canvas.upKeyCode || keyCode == canvas.downKeyCode || keyCode == canvas.leftKeyCode || keyCode == canvas.rightKeyCode) {
         // forget soft key codes that match one of the arrow codes
         if(leftSoftKey == canvas.upKeyCode || leftSoftKey == canvas.downKeyCode || leftSoftKey == canvas.leftKeyCode || leftSoftKey == canvas.rightKeyCode) {
            // The static code and its ItemContainer copy are always reset together so the two
            // stay equal.
            leftSoftKey = 0;
            ItemContainer.leftSoftKey = 0;
         }

         if(rightSoftKey == canvas.upKeyCode || rightSoftKey == canvas.downKeyCode || rightSoftKey == canvas.leftKeyCode || rightSoftKey == canvas.rightKeyCode) {
            rightSoftKey = 0;
            ItemContainer.rightSoftKey = 0;
         }
      }

   }


   public boolean isArrowKey(int keyCode) {
      return keyCode == canvas.upKeyCode || keyCode == canvas.downKeyCode || keyCode == canvas.rightKeyCode || keyCode == canvas.leftKeyCode;
   }


   public boolean isGroup(int position) {
      // recordId 2 marks a group. children must be non-null and position in range.
      return ((Contact)this.children.elementAt(position)).recordId == 2;
   }


   public boolean hasContactId() {
      // An empty string counts as present; only null counts as missing.
      return this.jid != null || this.displayName != null;
   }


   public static boolean hasStringTable() {
      return stringData != null;
   }


   public static boolean hasSmileys() {
      return getSmileyHeight() != 0;
   }


   public static boolean isFromKnownDomain(MessageStanza stanza) {
      String from = stanza.getAttribute("from");
      // from must contain a dot; indexOf returns -1 otherwise and substring throws. For example,
      // "conference.host" gives "conference".
      from = from.substring(0, from.indexOf("."));
      return FontFactory.getGatewayIds().contains(from);
   }


   public static boolean hasNick(MessageStanza stanza) {
      return stanza.getChild("nick") != null;
   }


   public static boolean hasSessionInit(IqStanza stanza) {
      return stanza.getChild("si") != null;
   }


   public static boolean hasData(IqStanza stanza) {
      return stanza.getChild("data") != null;
   }


   public static boolean isClose(IqStanza stanza) {
      return stanza.getChild("close") != null;
   }


   public static boolean isOpen(IqStanza stanza) {
      return stanza.getChild("open") != null;
   }


   private boolean isModerator(PresenceStanza presence) {
      String affiliation = getAffiliation(presence.getChild("x"));
      String role = getRole(presence.getChild("x"));
      // True only for the moderator role without admin or owner affiliation. The presence must
      // have an x child, because getAffiliation dereferences it.
      return affiliation != null && role != null && !affiliation.equals("admin") && !affiliation.equals("owner") && role.equals("moderator");
   }


   public static boolean isVoiceMessage(MessageStanza stanza) {
      if(isFileTransfer(stanza)) {
         // Assumes a file child exists whenever isFileTransfer is true.
         XmlElement form = stanza.getChild("file").getChild("x");
         if(form != null) {
            Hashtable fields = parseDataFormFields(form);
            if(fields != null) {
               String tags = (String)fields.get("tags");
               // The comparison is case-insensitive but exact, so a tags value listing several
               // tags does not match.
               if(tags != null && tags.toLowerCase().equals("voicemessage")) {
                  return true;
               }
            }
         }
      }

      return false;
   }


   public static int getItemCount(IqStanza stanza) {
      XmlElement query = stanza.getQuery();
      if(query != null) {
         XmlElement set = query.getChild("set");
         if(set != null) {
            XmlElement count = set.getChild("count");
            if(count != null) {
               // parseInt throws NumberFormatException on non-numeric text or surrounding spaces.
               // For example, <set><count>42</count></set> gives 42, and a missing element at any
               // level gives 0.
               return Integer.parseInt(count.getText());
            }
         }
      }

      return 0;
   }


   public static String getAffiliation(XmlElement element) {
      XmlElement item = element.getChild("item");
      if(item != null) {
         String affiliation = item.getAttribute("affiliation");
         if(affiliation != null) {
            return affiliation;
         }
      }

      return null;
   }


   public static String getRole(XmlElement element) {
      XmlElement item = element.getChild("item");
      if(item != null) {
         String role = item.getAttribute("role");
         if(role != null) {
            return role;
         }
      }

      return null;
   }


   private static void appendText(Vector entries, String text) {
      // Empty text is skipped; null text throws.
      if(!text.equals("")) {
         entries.addElement(new Contact(1, text, -1, -1));
      }

   }


   public void handleException(Exception e) {
      // Only SecurityException is reported; other exceptions are dropped.
      if(e instanceof SecurityException) {
         this.showMessage(this.getString((short)320), false, false);
      }

   }


   public boolean checkAccess(boolean reconnect) {
      // Returns true only when the default instance has both audioSupported and autoReconnect set.
      // Every other path returns false; when blocked, it starts command 62 and stores reconnect,
      // which onLoadFinished reads later.
      if(settings.audioSupported) {
         if(!settings.audioSupported || settings.autoReconnect) {
            return true;
         }

         this.showMessage(this.getString((short)692), false, false);
      } else {
         if(!this.blocked) {
            this.showMessage(this.getString((short)692), false, false);
            return false;
         }

         this.openDialog(62, this);
         // This writes this.autoReconnect, while the test above reads
         // settings.autoReconnect; the two may be different objects.
         this.autoReconnect = reconnect;
      }

      return false;
   }


   public void handleFailure(Exception e, boolean notify) {
      // When active2 is false, a failure is reported only if notify is set, and only for the three
      // listed exception types.
      if(!this.active2) {
         if(notify) {
            if(e instanceof SecurityException) {
               this.showMessage(this.getString((short)716), true, false);
            } else if(e instanceof IOException) {
               this.showMessage(this.getString((short)714), true, false);
            } else if(e instanceof MediaException) {
               this.showMessage(this.getString((short)715), true, false);
            }
         }

      } else {
         // Cleared first so that a second failure for the same request takes the quiet branch
         // above.
         this.active2 = false;
         if(!(e instanceof SecurityException)) {
            this.onLoadFinished(false, false);
            this.showMessage(this.getString((short)692), false, false);
         } else {
            // A SecurityException is reported here even when notify is false.
            this.showMessage(this.getString((short)716), true, false);
         }

      }
   }


   public void handleData(byte[] data, long duration) {
      // In active2 mode only non-empty data is sent, as type 41. Empty or null data resets the
      // screen and returns without showPrevious.
      if(this.active2) {
         this.active2 = false;
         if(data != null && data.length > 0) {
            this.sendSignedRequest(41, null, false, null, data, 0L);
         } else {
            this.setLoaded(false);
            this.showMainScreen(false);
            this.showMessage(this.getString((short)692), true, false);
            return;
         }
      } else {
         // Here data is passed on as given, together with rosterCache and duration, as type 40.
         this.sendSignedRequest(40, null, false, this.rosterCache, data, duration);
      }

      this.showPrevious();
   }


   public void onLoadFinished(boolean loaded, boolean reopen) {
      this.setLoaded(loaded);
      if(reopen) {
         this.showMainScreen(false);
      }

      if(loaded) {
         // autoReconnect is cleared only after the item screen is shown, so it acts once per
         // checkAccess request.
         if(this.autoReconnect) {
            this.showItemScreen(19, (RosterItem)null);
            this.autoReconnect = false;
            return;
         }

         this.showRecipientsDialog(this.rosterCache);
      }

   }


   private void adjustScroll(int from, int to) {
      int delta = to - from;
      // delta = to - from; for example, from 3 to 5 gives 2. entries must be non-empty, since
      // entries.length - 1 is used as an index.
      if(!this.isRowVisibleShifted(0, delta)) {
         if(this.isRowVisibleShifted(this.entries.length - 1, delta)) {
            this.adjustScroll(from);
         }
      } else {
         this.retryCount = 0;
      }

   }


   public synchronized void onSelection(int first, int second) {
      this.buildHeader(first, true);
      this.buildHeader(second, false);
      // Only (1, any), (2, 1) and (2, 2) act; (2, 0) and every other first value only build the
      // headers.
      if(first == 1) {
         this.setProtocolLevel(1);
      } else if(first != 2 || second != 0) {
         if(first == 2 && second == 1) {
            this.setProtocolLevel(2);
         } else if(first == 2 && second == 2) {
            this.openCardScreen(9999, false, (short)2);
         }
      }

   }


   public void onFailure() {
      if(this.showConnectionLost()) {
         return;
      }

      this.applyOnlineState(false, true);
      if(showingProgress) {
         this.openCardScreen(9999, false, (short)2);
      }

   }


   public void showRoomInfo(Object target, String info) {
      if(info != null && info.length() > 0) {
         chatHandler.addInfoLine(target, "ROOMINFO", info);
      }

   }


   public void showGroupInvite(ContactGroup group, RosterItem inviter) {
      // While the chat handler is showing, the note goes to its selected item as OTHER; otherwise
      // the group is opened and gets a GROUP entry.
      if(activeScreen != chatHandler && currentScreen != chatHandler) {
         this.openGroup(group);
         chatHandler.addInfoLine(group, "GROUP", this.localizedWith((short)216, inviter.getName()));
      } else {
         chatHandler.selectGroup(group);
         chatHandler.addInfoLine(chatHandler.getSelectedItem(), "OTHER", this.localizedWith((short)217, inviter.getName()));
      }

   }


   private void openGroup(Object value) {
      if(activeScreen != chatHandler && currentScreen != chatHandler) {
         // Tracks whether alerts were already pending, so the main screen is highlighted and
         // refreshed only when alerts first appear.
         boolean hadAlerts = hasAlerts;
         hasAlerts = true;
         this.registerItem(value);
         if(!hadAlerts && mainScreen != null) {
            mainScreen.setHighlighted(true);
            mainScreen.refresh();
         }
      }

   }


   public void setAccount(Contact contact, boolean register) {
      account = contact;
      registering = register;
      // A negative recordId is raised to 0 on the caller's object itself.
      if(account != null && account.recordId < 0) {
         account.recordId = 0;
      }

   }


   public void requestAvatarCheck(String jid, String md5) {
      // confirmExit gates every account request. The listener is set before each send so the reply
      // reaches this object.
      if(this.confirmExit && jid != null && md5 != null) {
         sessionController.setEventListener(this);
         sessionController.checkAvatarUpdate(jid, md5);
      }

   }


   public void discoverAvatarService() {
      // confirmExit is first taken from the default instance's active flag.
      this.confirmExit = settings.active;
      if(this.confirmExit) {
         sessionController.setEventListener(this);
         sessionController.sendAvatarDiscovery();
      }

   }


   public void requestAvatar(String jid) {
      if(this.confirmExit) {
         sessionController.setEventListener(this);
         sessionController.requestAvatar(jid);
      }

   }


   public String getAvatarHash(String jid) {
      Contact contact = (Contact)this.contacts.get(jid);
      return contact != null?contact.statusMessage:null;
   }


   public Image getAvatar(String jid) {
      Contact contact = (Contact)this.contacts.get(jid);
      return contact != null?contact.avatar:null;
   }


   public void showAlertDialog() {
      if(this.alertDialog != null) {
         currentScreen = this.alertDialog;
         this.setActiveContainer(this.alertDialog);
      }

   }


   public void notifyShown() {
      if(this.listener != null) {
         this.listener.onItemChanged(this.level);
      }

   }


   public void notifyHidden() {
      if(this.listener != null) {
         this.listener.onPanelClosed(this.level);
      }

   }


   public void clearContacts() {
      freeColorSlots = null;
      lastColorSlot = -1;
      if(this.children != null) {
         this.children.removeAllElements();
         this.children = null;
      }

   }


   public void resetState() {
      hasAlerts = false;
      this.returnScreen = null;
      chatHandler = null;
      if(this.joinedRoomJids != null) {
         this.joinedRoomJids.removeAllElements();
      }

   }


   public void stopRinging() {
      if(this.refreshTimer != null) {
         // Platform state is reset and released only when a refresh timer was running.
         this.refreshTimer.cancel();
         this.refreshTimer = null;
         platformInfo.reset();
         platformInfo.release();
         this.clearPendingItem();
      }

   }


   public void cancelPollIfIdle() {
      // The timer is kept while paused or while subscription requests wait.
      if(this.pollTimer != null && !paused && subscriptionRequestCount() < 1) {
         this.pollTimer.cancel();
         this.pollTimer = null;
      }

   }


   public void cancelPoll() {
      if(this.pollTimer != null) {
         this.pollTimer.cancel();
         this.pollTimer = null;
      }

   }


   public void showCurrentForm() {
      if(currentForm != null) {
         currentScreen = currentForm;
         this.setActiveContainer(currentScreen);
      }

   }


   public void returnToChat() {
      if(this.returnScreen != null) {
         hasAlerts = false;
         currentScreen = this.returnScreen;
         this.setActiveContainer(currentScreen);
         // returnScreen is used once; a second call does nothing.
         this.returnScreen = null;
         this.releaseComposer();
      }

   }


   public void openChatScreen() {
      if(!this.deferred && chatHandler != null) {
         currentScreen = chatHandler;
         this.setActiveContainer(chatHandler);
         hasAlerts = false;
         mainScreen.reset();
         this.releaseComposer();
      }

   }


   public void showContent(Object value) {
      // value stays on screen only while deferred; otherwise chatHandler replaces it at once.
      // mainScreen must be non-null on both paths.
      this.registerItem(value);
      if(!this.deferred) {
         currentScreen = chatHandler;
         this.setActiveContainer(chatHandler);
         hasAlerts = false;
      }

      this.releaseComposer();
      mainScreen.reset();
   }


   public int getAvatarHeight() {
      // retryCount doubles as a cached avatar height, where 0 means not measured yet. duplicate
      // tests it for 7, rosterToContacts stores 5 and fixIndex resets it to 0, and any nonzero
      // value is returned here as a height. If the placeholder image is missing it stays 0 and is
      // retried on the next call.
      if(this.retryCount == 0) {
         Image placeholder = FontFactory.getImage("no_avatar");
         if(placeholder != null) {
            this.retryCount = placeholder.getHeight();
         }
      }

      return this.retryCount;
   }


   private void handleAck(IqStanza stanza) {
      if(this.deferred) {
         // acceptFirstLoad clears deferred, so only the first acknowledgement takes this branch.
         this.acceptFirstLoad();
      } else if(stanza.getId() == null) {
         this.showMainScreen(false);
      } else {
         this.showMainScreen(false);
      }

   }


   private void handleEmptyProfile(IqStanza stanza) {
      // getId() must be non-null here. Both branches show string 564, either as a prompt or as a
      // plain message.
      if(stanza.getId().equals("NOthrPrflFS")) {
         this.openDialog(49, this.currentRosterItem, this.getString((short)564), this.alertDialog);
      } else {
         this.showMessage(this.getString((short)564), false, false);
      }

   }


   public void openInputScreen(ConnectionListener2 target) {
      if(this.jid.equals("voicemessage") && !this.amrSupported) {
         this.showMessage(this.getString((short)708), false, false);
      } else {
         this.openDialog(1, null, this.getString((short)364), target);
         // Replies to this query go to mainScreen, not to this object.
         sessionController.setEventListener(mainScreen);
         sessionController.requestFileList(this.jid);
      }

   }


   public void requestSubscription(String jid) {
      RosterItem[] items = this.getRosterItems();

      for(int i = 0; i < items.length; ++i) {
         if(items[i].matches(jid)) {
            this.openDialog(3, null, this.localizedWith((short)242, items[i].getName()), this);
            return;
         }
      }

      // Reached only when no roster item matches; a match opens the chat and returns.
      sessionController.sendPresence(5, jid, null, 0);
      this.showMessage(this.getString((short)569), false, false);
   }


   public void removeEntryAt(int position) {
      if(this.children != null) {
         int i;
         for(i = 0; i < this.children.size(); ++i) {
            if(((ListEntry)this.children.elementAt(i)).position == position) {
               this.children.removeElementAt(i);
            }
         }

         i = 0;
         this.resetColorSlots();

         // shift the following entries up by one
         while(i < this.children.size()) {
            ListEntry entry = (ListEntry)this.children.elementAt(i);
            // For example, removing position 2 from 1, 2, 3, 4 leaves 1, 2, 3.
            if(entry.position > position) {
               --entry.position;
               this.children.setElementAt(entry, i);
            }

            // The flag is cleared for the section of every remaining entry, not only the entries
            // that moved. freeColorSlots must be non-null whenever children holds entries.
            if(freeColorSlots[entry.colorIndex]) {
               freeColorSlots[entry.colorIndex] = false;
            }

            ++i;
         }
      }

   }


   public static void appendItems(Vector source, Vector target) {
      if(source != null) {
         for(int i = 0; i < source.size(); ++i) {
            // References are shared, not copied. A non-Contact element throws ClassCastException,
            // and target must be non-null when source is.
            target.addElement((Contact)source.elementAt(i));
         }
      }

   }


   public static Vector buildRequestEntries(Vector items) {
      Vector result = new Vector();
      if(items != null) {
         for(int i = 0; i < items.size(); ++i) {
            RosterItem item = (RosterItem)items.elementAt(i);
            Contact contact = new Contact(0, item.jid, item.getName(), null, false);
            // Every entry built here gets retryCount 5.
            contact.retryCount = SubscriptionRequests.LIST;
            result.addElement(contact);
         }
      }

      return result;
   }


   public static Vector getSmileyList(boolean extended) {
      int start = 0;
      Vector smileys = new Vector();
      String list = ":) ;) :D :( :P :@ :s :\'( >:) :o :| :x (6) O:-) (:| :-& <3 =(( :X #:-S :-$ @};- I-) :-SS";
      if(extended) {
         list = ":) :-) ;) ;-) :D :d :-D :( :-( :P :-P :p :-p :@ :-@ >( :s :-s :S :-S :\'( ;( ;-( >:) >:D >) >D :o :-o :O :-O :| :-| :x :* :-* (6) ]:-> O:-) (A) (a) (:| :-& :-! <3 (L) (l) =(( (U) (u) :X :-# :-X #:-S :-$ :$ :\"> @};- @}-->-- (F) I-) :-SS";
      }

      while(true) {
         // Tokens are split on single spaces; only the last token is checked for blank text. Only
         // the extended list is cached in emoticons.
         int end = list.indexOf(" ", start);
         if(end == -1) {
            String last = list.substring(start);
            if(last != null && !last.trim().equals("")) {
               smileys.addElement(last);
            }

            if(extended) {
               emoticons = smileys;
            }

            return smileys;
         }

         smileys.addElement(list.substring(start, end));
         start = end + 1;
      }
   }


   public Contact[] getContactArray() {
      Vector items = null;
      if(this.phoneBookSection() != null) {
         items = this.phoneBookSection().getItems();
      }

      // Returns null both when there is no section and when it is empty, whereas showContacts
      // passes an empty array in the second case.
      if(items != null && items.size() > 0) {
         Contact[] result = new Contact[items.size()];
         items.copyInto(result);
         return result;
      } else {
         return null;
      }
   }


   public void showContacts() {
      NoticeEntry section = this.phoneBookSection();
      if(section != null) {
         Vector items = section.getItems();
         if(items != null) {
            Contact[] result = new Contact[items.size()];
            items.copyInto(result);
            this.showContactList(9, result);
            return;
         }
      }

      this.showContactList(9, (Contact[])null);
   }


   public void acceptFirstLoad() {
      // deferred must be cleared before openChatScreen runs, because that method does nothing
      // while deferred is true and the chat screen would never be reached.
      this.deferred = false;
      if(chatHandler != null && chatHandler.getMessages() != null && chatHandler.getMessages().size() > 0) {
         this.openChatScreen();
      } else {
         this.showMainScreen(false);
      }

      RosterItem item = this.getFirstSubscriptionRequest();
      if(item != null) {
         // Remember the screen showing now, so the roster item flag screen has one to go back to.
         this.container = currentScreen;
         this.showRosterItemFlagScreen(1, item, false);
      }

   }


	public void startup() {
		// The flag is cleared before the keep-alive, so the next startup call takes the full
		// initialisation path.
		if (autoLogin2) {
			autoLogin2 = false;
			sessionController.sendKeepAlive();
		} else {
			// probe whether the platform supports UTF-8
			try {
				new String("test".getBytes(), "UTF-8");
				// Reached only when the constructor did not throw, so utf8Supported holds the probe
				// result.
				utf8Supported = true;
			} catch (UnsupportedEncodingException e) {
				utf8Supported = false;
			}
			getSettingsRecord();
			getCounters();
			getWebRequester();
			// Only values 1 and 2 change the mode. Any other positive value leaves it as it is.
			if (settings.contentWidth > 0) {
				switch (settings.contentWidth) {
					case 1:
						sessionController.setMode(1);
						break;
					case 2:
						sessionController.setMode(2);
				}
			}
			byte[] data = FontFactory.readSavedData();
			// Both the saved data and the data just read must be present. Otherwise the login
			// screen is shown.
			if (null != FontFactory.getLanguage() && null != data) {
				this.loadStrings(data);
				this.connectAccount();
			} else {
				this.openCardScreen(11, true, (short)2);
			}
		}
	}


	public static synchronized void removeRecord(int storeId, int recordId) {
		try {
			RecordStore store = null;

			// The store is closed in finally even when the delete throws. Every exception is
			// swallowed, so a missing store or record fails silently.
			try {
				store = openStore(storeId, false);
				store.deleteRecord(recordId);
			} finally {
				if (null != store) {
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {
		}
	}


	public static String getInitiator(IqStanza stanza) {
		String result = null;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				// The attribute is preferred over a child element of the same name. With neither
				// present, the result is null.
				String attr = x.getAttribute("initiator");
				if (null == attr) {
					XmlElement child = x.getChild("initiator");
					if (null != child) {
						return child.getText();
					}
				}

				return attr;
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static String getRecipient(IqStanza stanza) {
		String result = null;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String attr = x.getAttribute("recipient");
				if (null == attr) {
					XmlElement child = x.getChild("recipient");
					if (null != child) {
						return child.getText();
					}
				}

				return attr;
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static String getRecipientType(IqStanza stanza) {
		String result = null;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				// A type attribute on rp wins over the one on recipient. In that case
				// getInitiatorType returns the same value.
				String attr = x.getAttribute("type");
				if (null == attr) {
					x = x.getChild("recipient");
					if (null != x) {
						attr = x.getAttribute("type");
					}
				}

				return attr;
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static String getInitiatorType(IqStanza stanza) {
		String result = null;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				// As in getRecipientType, the rp type attribute takes precedence, and the
				// initiator element is read only when it is absent.
				String attr = x.getAttribute("type");
				if (null == attr) {
					x = x.getChild("initiator");
					if (null != x) {
						attr = x.getAttribute("type");
					}
				}

				return attr;
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static String getPhone(IqStanza stanza) {
		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				return x.getAttribute("phone");
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static String getResponse(IqStanza stanza) {
		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				return x.getAttribute("response");
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static String getVersionString(IqStanza stanza) {
		try {
			XmlElement x = stanza.getChild("vm");
			if (null != x) {
				x = x.getChild("version");
				if (null != x) {
					// All three parts are required. A missing one throws inside the try, and the
					// caller gets null. Example: major 2, minor 1, build 7 gives "2.1.7".
					XmlElement major = x.getChild("major");
					XmlElement minor = x.getChild("minor");
					XmlElement build = x.getChild("build");
					return major.getText() + "." + minor.getText() + "." + build.getText();
				}
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static String getCorrectValue(IqStanza stanza) {
		try {
			XmlElement x = stanza.getChild("correct");
			if (null != x) {
				x = x.getChild("n");
				if (null != x) {
					return x.getText();
				}
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static String getToken(IqStanza stanza) {
		try {
			XmlElement x = stanza.getChild("validate");
			if (null != x) {
				x = x.getChild("p");
				if (null != x) {
					return x.getText();
				}
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static XmlElement getValidateNode(IqStanza stanza) {
		try {
			XmlElement x = stanza.getChild("validate");
			if (null != x) {
				x = x.getChild("c");
				if (null != x) {
					return x;
				}
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static boolean isRegistered(IqStanza stanza) {
		boolean registered = false;

		try {
			XmlElement x = stanza.getQuery();
			if (null != x && null != x.getChild("registered")) {
				registered = true;
			}
		} catch (Exception e) {
		}

		return registered;
	}


	public static boolean isDiscoInfoQuery(IqStanza stanza) {
		boolean result = false;

		try {
			XmlElement x = stanza.getChild("query");
			if (null != x) {
				String attr = x.getAttribute("xmlns");
				// A query without xmlns throws on equals. The catch turns that into false.
				if (attr.equals("http://jabber.org/protocol/disco#info")) {
					result = true;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static boolean isCallback(IqStanza stanza) {
		boolean result = false;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String value = x.getAttribute("callback");
				if (null != value && value.equals("true")) {
					result = true;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static boolean isDirect(IqStanza stanza) {
		boolean result = false;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String value = x.getAttribute("direct");
				if (null != value && value.equals("true")) {
					result = true;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static boolean isLongDistance(IqStanza stanza) {
		boolean result = false;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String value = x.getAttribute("longdistance");
				if (null != value && value.equals("true")) {
					result = true;
				}
			}
		} catch (Exception e) {
		}

		return result;
	}


	public static boolean isVersionQuery(IqStanza stanza) {
		XmlElement x = stanza.getQuery();
		if (null != x) {
			String xmlns = x.getAttribute("xmlns");
			if (null != xmlns && xmlns.equals("jabber:iq:version")) {
				return true;
			}
		}

		return false;
	}


	public static boolean isRosterHashQuery(IqStanza stanza) {
		XmlElement x = stanza.getQuery();
		if (null != x) {
			String xmlns = x.getAttribute("xmlns");
			if (null != xmlns && xmlns.equals("http://nimbuzz.com/protocols/rosterhash")) {
				return true;
			}
		}

		return false;
	}


	/**
	 * The parsed int is cast to char, keeping only its low 16 bits: "65" gives 65, and "65601"
	 * also gives 65. A non-numeric seq throws to the caller, and a missing one gives 0.
	 */
	public static char getSeqChar(IqStanza stanza) {
		XmlElement x = stanza.getChild("data");
		if (null != x) {
			String seq = x.getAttribute("seq");
			if (seq != null) {
				return (char)Integer.parseInt(seq);
			}
		}

		return 0;
	}


	/**
	 * Returns -1 when no status code is present. A non-numeric code throws NumberFormatException
	 * to the caller.
	 */
	public static int getStatusCode(Stanza stanza) {
		XmlElement x = stanza.getChild("x");
		if (null != x) {
			x = x.getChild("status");
			if (null != x) {
				String code = x.getAttribute("code");
				if (null != code) {
					return Integer.parseInt(code);
				}
			}
		}

		return -1;
	}


	/**
	 * A missing size reads as 0, the same as an empty file.
	 */
	public static long getFileSize(IqStanza stanza) {
		XmlElement x = stanza.getChild("si");
		if (null != x) {
			x = x.getChild("file");
			if (null != x) {
				String size = x.getAttribute("size");
				if (size != null) {
					return Long.parseLong(size);
				}
			}
		}

		return 0L;
	}


	public static String getEmail(IqStanza stanza) {
		XmlElement x = stanza.getChild("query");
		if (null != x) {
			x = x.getChild("email");
			if (null != x) {
				String email = x.getText();
				if (email != null) {
					return email.trim();
				}

				return email;
			}
		}

		return null;
	}


	/**
	 * Returns an empty string, never null, when there is no data text.
	 */
	public static String getDataText(IqStanza stanza) {
		String empty = "";
		XmlElement element = stanza.getChild("data");
		if (null != element) {
			String text = element.getText();
			if (text != null) {
				return text;
			}
		}

		return empty;
	}


	public static String getUrl(IqStanza stanza) {
		XmlElement x = stanza.getChild("get");
		return null != x ? x.getAttribute("url") : null;
	}


	public static Vector getRosterX(IqStanza stanza) {
		XmlElement x = stanza.getChild("x");
		if (null != x && x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx")) {
			return x.getChildren();
		}

		return null;
	}


	public static Vector getRosterXItems(MessageStanza stanza) {
		XmlElement x = stanza.getChild("x");
		if (null != x && x.getAttribute("xmlns").equals("http://jabber.org/protocol/rosterx")) {
			return x.getChildren();
		}

		return null;
	}


	public static String getInviteFrom(MessageStanza stanza) {
		XmlElement x = stanza.getChild("x");
		if (null != x) {
			x = x.getChild("invite");
			if (null != x) {
				return x.getAttribute("from");
			}
		}

		return null;
	}


	public static String getBuzzId(MessageStanza stanza) {
		XmlElement x = stanza.getChild("buzz");
		return null != x ? x.getAttribute("id") : null;
	}


	public static String getNick(MessageStanza stanza) {
		XmlElement x = stanza.getChild("nick");
		return null != x ? x.getText() : null;
	}


	public static String getHash(IqStanza stanza) {
		XmlElement x = stanza.getQuery();
		if (null != x) {
			x = x.getChild("hash");
			if (null != x) {
				return x.getText();
			}
		}

		return null;
	}


	public static String getErrorText(IqStanza stanza) {
		XmlElement x = stanza.getChild("error");
		if (null != x) {
			x = x.getChild("text");
			if (null != x) {
				return x.getText();
			}
		}

		return null;
	}


	public static int getErrorCode(XmlElement element) {
		XmlElement x = element.getChild("error");
		if (null != x) {
			String code = x.getAttribute("code");
			if (null != code) {
				return Integer.parseInt(code);
			}
		}

		return -1;
	}


	/**
	 * The five error types map to 1 through 5. A missing or unknown type returns -1.
	 */
	public static int getErrorType(XmlElement element) {
		XmlElement x = element.getChild("error");
		if (null != x) {
			String type = x.getAttribute("type");
			if (null != type) {
				if (type.equals("cancel")) {
					return 1;
				}

				if (type.equals("continue")) {
					return 2;
				}

				if (type.equals("modify")) {
					return 3;
				}

				if (type.equals("auth")) {
					return 4;
				}

				if (type.equals("wait")) {
					return 5;
				}
			}
		}

		return -1;
	}


	/**
	 * Only the first child of error is examined. A missing error, no children, or an unknown
	 * condition all return 1, so 1 does not tell these cases apart. Known conditions map to 2
	 * through 16.
	 */
	public static int getErrorCondition(XmlElement element) {
		XmlElement error = element.getChild("error");
		if (null != error) {
			Vector conditions = error.getChildren();
			if (null != conditions && conditions.size() > 0) {
				String name = ((XmlElement)conditions.elementAt(0)).getTagName();
				if (name.equals("service-unavailable")) {
					return 2;
				}

				if (name.equals("recipient-unavailable")) {
					return 3;
				}

				if (name.equals("resource-constraint")) {
					return 4;
				}

				if (name.equals("not-acceptable")) {
					return 5;
				}

				if (name.equals("registration-required")) {
					return 6;
				}

				if (name.equals("not-authorized")) {
					return 7;
				}

				if (name.equals("conflict")) {
					return 8;
				}

				if (name.equals("forbidden")) {
					return 9;
				}

				if (name.equals("item-not-found")) {
					return 10;
				}

				if (name.equals("not-allowed")) {
					return 11;
				}

				if (name.equals("jid-malformed")) {
					return 12;
				}

				if (name.equals("remote-server-not-found")) {
					return 13;
				}

				if (name.equals("unexpected-request")) {
					return 14;
				}

				if (name.equals("remote-server-timeout")) {
					return 15;
				}

				if (name.equals("internal-server-error")) {
					return 16;
				}
			}
		}

		return 1;
	}


	public void paint(Graphics graphics) {
		// An active introCanvas takes over painting completely. The screen list is drawn only when
		// it is null.
		if (null == introCanvas) {
			if (null != activeScreen) {
				int position = activeScreen.getPaintedRowCount();
				// The count is reset from the item count. Mode and refresh change only when
				// that moves the count, and mode 5 applies only to a count above 0.
				activeScreen.setPaintedRowCount(activeScreen.getCount());
				if (activeScreen.getPaintedRowCount() != position) {
					if (activeScreen.getPaintedRowCount() > 0) {
						ItemContainer.setMode(5);
					} else {
						ItemContainer.setMode(0);
					}

					activeScreen.refresh();
				}

				activeScreen.draw(graphics);
			}
		} else {
			introCanvas.paint(graphics);
		}
	}


	/**
	 * Indices 0 to 22 are valid, and any other index returns null. The second element is the name
	 * passed to getCachedImage in getSmileyImage.
	 */
	public static String[] getSmileyEntry(int smiley) {
		switch (smiley) {
			case 0:
				return new String[]{getString((short)105), "smile"};
			case 1:
				return new String[]{getString((short)109), "wink"};
			case 2:
				return new String[]{getString((short)103), "laugh"};
			case 3:
				return new String[]{getString((short)104), "sad"};
			case 4:
				return new String[]{getString((short)108), "tongue"};
			case 5:
				return new String[]{getString((short)99), "angry"};
			case 6:
				return new String[]{getString((short)100), "confused"};
			case 7:
				return new String[]{getString((short)101), "crying"};
			case 8:
				return new String[]{getString((short)102), "evil"};
			case 9:
				return new String[]{getString((short)107), "surprised"};
			case 10:
				return new String[]{getString((short)106), "speechless"};
			case 11:
				return new String[]{getString((short)841), "kiss"};
			case 12:
				return new String[]{getString((short)842), "devil"};
			case 13:
				return new String[]{getString((short)843), "angel"};
			case 14:
				return new String[]{getString((short)844), "tired"};
			case 15:
				return new String[]{getString((short)845), "sick"};
			case 16:
				return new String[]{getString((short)846), "love"};
			case 17:
				return new String[]{getString((short)847), "hearthbroken"};
			case 18:
				return new String[]{getString((short)848), "donttell"};
			case 19:
				return new String[]{getString((short)849), "sweat"};
			case 20:
				return new String[]{getString((short)850), "blushing"};
			case 21:
				return new String[]{getString((short)851), "flower"};
			case 22:
				return new String[]{getString((short)852), "sleeping"};
			default:
				return null;
		}
	}


	public Image getSmileyImage(int position) {
		// Throws if position is outside children. Child levels 0 to 61 map to images, and any
		// other level returns null.
		Contact item = (Contact)this.children.elementAt(position);
		switch (item.level) {
			case 0:
			case 1:
				return getCachedImage("smile");
			case 2:
			case 3:
				return getCachedImage("wink");
			case 4:
			case 5:
			case 6:
				return getCachedImage("laugh");
			case 7:
			case 8:
				return getCachedImage("sad");
			case 9:
			case 10:
			case 11:
			case 12:
				return getCachedImage("tongue");
			case 13:
			case 14:
			case 15:
				return getCachedImage("angry");
			case 16:
			case 17:
			case 18:
			case 19:
				return getCachedImage("confused");
			case 20:
			case 21:
			case 22:
				return getCachedImage("crying");
			case 23:
			case 24:
			case 25:
			case 26:
				return getCachedImage("evil");
			case 27:
			case 28:
			case 29:
			case 30:
				return getCachedImage("surprised");
			case 31:
			case 32:
				return getCachedImage("speechless");
			case 33:
			case 34:
			case 35:
				return getCachedImage("kiss");
			case 36:
			case 37:
				return getCachedImage("devil");
			case 38:
			case 39:
			case 40:
				return getCachedImage("angel");
			case 41:
				return getCachedImage("tired");
			case 42:
			case 43:
				return getCachedImage("sick");
			case 44:
			case 45:
			case 46:
				return getCachedImage("love");
			case 47:
			case 48:
			case 49:
				return getCachedImage("hearthbroken");
			case 50:
			case 51:
			case 52:
				return getCachedImage("donttell");
			case 53:
				return getCachedImage("sweat");
			case 54:
			case 55:
			case 56:
				return getCachedImage("blushing");
			case 57:
			case 58:
			case 59:
				return getCachedImage("flower");
			case 60:
				return getCachedImage("sleeping");
			case 61:
				return getCachedImage("afraid");
			default:
				return null;
		}
	}


	public boolean addMessage(String message) {
		// Returns false only when the list already holds maxMessages entries. When children is null
		// nothing is stored, yet the result is still true.
		Vector list = this.children;
		if (list != null) {
			synchronized (list) {
				// The null test is repeated inside the lock because clearMessages sets children to
				// null while holding the same monitor.
				if (this.children == null || this.children.size() >= maxMessages) {
					return false;
				}

				this.children.addElement(message);
			}
		}

		return true;
	}


	public void notifyMessages() {
		Vector list = this.children;
		if (list != null) {
			synchronized (list) {
				// The caller must hold the vector's monitor to notify. This wakes one thread
				// waiting on the message list.
				list.notify();
			}
		}
	}


	private void releaseComposer() {
		// The composer is handed over once, and alertScreen is cleared under its own lock.
		if (this.composeScreen != null) {
			synchronized (this.composeScreen) {
				this.composeScreen.activate();
				this.setActiveContainer(this.composeScreen);
				this.composeScreen = null;
			}
		}
	}


	public void clearMessages() {
		// The stream is closed before the list is dropped. Afterwards addMessage stores nothing
		// until children is set again.
		if (this.streamHandler != null) {
			this.streamHandler.close();
		}

		if (this.children != null) {
			synchronized (this.children) {
				if (this.children != null) {
					this.children.removeAllElements();
					this.children = null;
				}
			}
		}

		this.index = 0;
		this.resource = "0";
		this.rosterItems = null;
	}


	public void setActivePopup(Contact popup) {
		// While the current popup has level 0, it cannot be replaced.
		if (this.activePopup != null) {
			boolean locked;
			if (this.activePopup.level == 0) {
				locked = true;
			} else {
				locked = false;
			}

			if (locked) {
				return;
			}
		}

		if (this.activePopup != null) {
			this.activePopup = null;
		}

		this.activePopup = popup;
		this.repaintScreen();
	}


	/**
	 * Shows the popup of setActivePopup (e.g. the unread summary) over the active screen, as a
	 * panel above its menus; closePopup ends it.
	 */
	public void showActivePopup() {
		if (this.activePopup != null && activeScreen != null && !activeScreen.getTopStack().contains(this.activePopup)) {
			activeScreen.getTopStack().push(this.activePopup);
		}
		this.repaintScreen();
	}


	/** The popup was closed with a key: it is no longer the active one, and its listener is told. */
	public void closePopup(Contact popup) {
		if (this.activePopup == popup) {
			this.activePopup = null;
		}
		if (popup.listener != null) {
			popup.listener.onPanelClosed(1);
		}
	}


	/** True for a panel that shows a text (a popup) rather than a list of entries. */
	public boolean isTextPanel() {
		return itemHeight == 2;
	}


	public void checkActivePopup() {
		if (this.activePopup != null) {
			boolean pending;
			// Only a popup at level 3 clears the pending item.
			if (this.activePopup.level == 3) {
				pending = true;
			} else {
				pending = false;
			}

			if (pending) {
				this.clearPendingItem();
			}
		}
	}


	protected void adjustScrollPosition() {
		// A negative preferredTop leaves rowIndex untouched.
		if (this.preferredTop > -1) {
			int fits = 1;
			// The limit is the owner height minus the footer minus 5. Example: preferredTop 200,
			// contentWidth 80, height 260, footer 20 gives a limit of 235. The overflow is 280 -
			// 235 = 45, so preferredTop becomes 155 and stays changed for later calls.
			if (this.preferredTop + this.contentWidth > this.owner.getScreenHeight() - this.container.getFooterHeight() - 5) {
				this.preferredTop -= this.preferredTop + this.contentWidth - (this.owner.getScreenHeight() - this.container.getFooterHeight() - 5);
				if (this.preferredTop < this.container.getHeaderHeight() + 2) {
					fits = 0;
				}
			}

			// When shifting up pushes the item above the header plus 2, it is centred in the item
			// area instead.
			if (fits == 0) {
				this.rowIndex = this.container.getHeaderHeight() + (this.container.getItemAreaHeight() - this.contentWidth) / 2;
			} else {
				this.rowIndex = this.preferredTop;
			}
		}
	}


	protected void centerCursor() {
		// Without autoLogin the cursor is always centred in the item area.
		if (this.autoLogin) {
			this.adjustScrollPosition();
		} else {
			this.rowIndex = this.container.getHeaderHeight() + (this.container.getItemAreaHeight() - this.contentWidth) / 2;
		}
	}


	public void onReady() {
		if (!this.autoAway) {
			if (this.muted) {
				this.muted = false;
			}

			this.setPaused(false);
			this.repaintScreen();
			if (registering) {
				sessionController.sendNewAccount(account.displayName, account.nickname, account.jid);
			} else {
				sessionController.startAuthentication(account);
			}
		}
	}


	public void onDisconnected(boolean noException) {
		// sessionOpen is cleared even when autoAway blocks the rest.
		sessionOpen = false;
		if (!this.autoAway) {
			// When exitOnDisconnect is set, the application quits at once and skips the session reset.
			if (exitOnDisconnect) {
				Nimbuzz.quit();
				return;
			}

			// A loss with noException set needs reconnectOnClose, and an AlertScreen blocks the exit either
			// way.
			if (noException && !reconnectOnClose || currentScreen instanceof AlertScreen) {
				return;
			}

			sessionController.resetAuth();
			// The session is paused only for losses without noException and only when not muted.
			if (!noException && !this.muted) {
				this.setPaused(true);
			}

			this.repaintScreen();
			this.startSession(this, false);
		}
	}


	public void showMainScreen(boolean reset) {
		if (null == this.offeredVersion) {
			sessionController.setEventListener(this);
			sessionController.requestVersionCheck();
		}

		if (contactsGroup == null || contactsGroup.size() == 0) {
			contactsGroup = findGroup(getString((short)328));
		}

		if (this.deferred) {
			this.deferred = false;
		}

		// The animation is stopped and the splash image released before introCanvas is dropped, so
		// paint falls back to the active screen.
		if (introCanvas != null) {
			introCanvas.stopAnimating();
			introCanvas.cancelTimer();
		}

		alertScreen = null;
		if (introCanvas != null) {
			introCanvas.clearSplashImage();
		}

		introCanvas = null;
		// An active flag returns to the chat instead of rebuilding the list screen, and it is
		// cleared first.
		if (this.active) {
			this.active = false;
			this.returnToChat();
		} else {
			this.prepareMainScreen();
			if (reset) {
				mainScreen.reset();
			}

			currentScreen = mainScreen;
			activeScreen = currentScreen;
			mainScreen.deactivate();
			this.releaseComposer();
			this.alertDialog = null;
			this.returnScreen = null;
			this.dispatcher = null;
		}
	}


	public void showPrevious() {
		if (null != currentDialog) {
			currentDialog.deactivate();
		}

		// With no current screen, a new account screen is shown instead of restoring one.
		if (null == currentScreen) {
			this.showNewAccountScreen(ConnectScreen.REGISTRATION_FORM);
		} else {
			activeScreen = currentScreen;
		}

		currentDialog = null;
		if (null != activeScreen) {
			// an empty room list falls back to the main screen
			if (activeScreen instanceof RoomEventSender && chatHandler.getItems().size() <= 0) {
				activeScreen = mainScreen;
			}

			// Count -1 forces a refresh of the restored screen.
			activeScreen.setPaintedRowCount(-1);
			if (activeScreen == mainScreen) {
				if (this.deferred) {
					this.deferred = false;
				}

				mainScreen.rebuild();
			}
		}

		this.repaintScreen();
	}


	public void openDialog(int mode, RosterItem item, String title, String text, ConnectionListener2 listener, String body) {
		if (null != currentDialog) {
			currentDialog.deactivate();
			currentDialog = null;
		}

		if (null != body) {
			currentDialog = new ComposeScreen(mode, body, null, listener);
		} else {
			currentDialog = new ComposeScreen(mode, item, title, text, listener);
		}

		currentDialog.activate();
		this.setActiveContainer(currentDialog);
	}


	public void openDialog(int mode, RosterItem item, String text, ConnectionListener2 listener) {
		// Clearing introCanvas lets paint draw the screens again once the composer is closed.
		if (null != introCanvas) {
			introCanvas.cancelTimer();
			introCanvas.clearSplashImage();
		}

		introCanvas = null;
		if (null != currentDialog) {
			currentDialog.deactivate();
			currentDialog = null;
		}

		currentDialog = new ComposeScreen(mode, item, text, listener);
		currentDialog.activate();
		this.setActiveContainer(currentDialog);
	}


    public Contact()
    {
        maxWidth = 2;

        owner = app;

    }


    public Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8)
    {
        statusMessage = "unknown";

        recordId = 5;

    }


    public Contact(Vector entries, int newestSetId, int newestContentId)
    {
        this(-1, entries);

        blockIndex = newestSetId;

        recordId = newestContentId;
    }


    public Contact(String shortcut, String text, int templateRecordId)
    {
        this(shortcut, text, false);

        recordId = templateRecordId;
    }


    public Contact(String host, int port, String suffix) throws IOException
    {
        this(host, false);

        StringBuffer url = new StringBuffer("socket://");

        url.append(host);

        url.append(":");

        url.append(port);

        url.append(suffix);

        streamConnection = (StreamConnection)Connector.open(url.toString());
    }


    public static void requestVersionInfo(Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(100);

        stringbuffer.append(Nimbuzz.getLanguageServiceUrl());

        stringbuffer.append("1.6.0");

        stringbuffer.append("/");

        getWebRequester().startGetRequest(stringbuffer.toString(), 6);
    }


    public static void requestUpdateCheck(String screenId, Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(100);

        stringbuffer.append(Nimbuzz.getLanguageServiceUrl());

        stringbuffer.append("1.6.0");

        stringbuffer.append("/");

        stringbuffer.append(screenId);

        getWebRequester().startGetRequest(stringbuffer.toString(), 7);
    }


    public static void requestPasswordSms(String phoneNumber, Callback callback)
    {
        Contact.callback = callback;
        String encodedNumber = TextUtil.encodePlus(phoneNumber);

        StringBuffer stringbuffer = new StringBuffer(150);

        stringbuffer.append("http://");

        stringbuffer.append("services");

        stringbuffer.append(".");

        StringBuffer stringbuffer1 = stringbuffer;

        stringbuffer1.append(sessionController.getDomain());

        stringbuffer1.append("/dbrequests/retrievePasswordSMS.php?phonenumber=");

        stringbuffer1.append(encodedNumber);
        
        String url = stringbuffer1.toString();
        
        getWebRequester().startGetRequest(url, 2);
        
    }


    public static void requestSignupImage(int width, int height, Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(150);

        stringbuffer.append("http://register.");

        StringBuffer stringbuffer1 = stringbuffer;

        stringbuffer1.append(sessionController.getDomain());

        stringbuffer1.append("/init?w=");

        stringbuffer1.append(width);

        stringbuffer1.append("&h=");

        stringbuffer1.append(height);

        stringbuffer1.append("&f=");

        stringbuffer1.append("png");

        getWebRequester().startGetRequest(stringbuffer1.toString(), 1);
    }


    public static void requestRegistration(String username, String password, String s2, Callback callback)
    {
        Contact.callback = callback;

        StringBuffer url = new StringBuffer(100);

        url.append("https://register.");

        url.append(sessionController.getDomain());

        url.append("/register");

        StringBuffer body = new StringBuffer(150);

        body.append("s=");

        body.append(lastError2);

        body.append("\nun=");

        body.append(username);

        body.append("\npw=");

        body.append(password);

        body.append("\nc=");

        body.append(s2.toLowerCase());

        body.append("\ndid=MIDP\n");

        if(FontFactory.getLanguage() != null && !FontFactory.getLanguage().trim().equals(""))
        {
            body.append("l=");

            body.append(FontFactory.getLanguage());

            body.append("\n");
        }

        if(Nimbuzz.getPlatformId() != null && !Nimbuzz.getPlatformId().trim().equals(""))
        {
            body.append("pid=");

            body.append(Nimbuzz.getPlatformId());

            body.append("\n");
        }

        if(Nimbuzz.getClientId() != null && !Nimbuzz.getClientId().trim().equals(""))
        {
            body.append("cid=");

            body.append(Nimbuzz.getClientId());

            body.append("\n");
        }

        getWebRequester().startPostRequest(url.toString(), 3, body.toString().getBytes());
    }


    public void updateByte(byte input)
    {
        messageBuffer[recordId++] = input;

        if(recordId == messageBuffer.length)
        {
            processWord(messageBuffer, 0);

            recordId = 0;
        }

        timestamp2++;
    }


    public void updateBytes(byte input[])
    {
        int remaining = input.length;

        int offset = 0;

        for(; recordId != 0 && remaining > 0; remaining--)
        {
            updateByte(input[offset]);

            offset++;
        }

        for(; remaining > messageBuffer.length; remaining -= messageBuffer.length)
        {
            processWord(input, offset);

            offset += messageBuffer.length;

            timestamp2 += messageBuffer.length;
        }

        for(; remaining > 0; remaining--)
        {
            updateByte(input[offset]);

            offset++;
        }

    }


    // Pads the message, appends its bit length, writes the 16-byte digest and resets the state
    public int writeDigest(byte output[], int offset)
    {
        long bitLength = timestamp2 << 3;

        updateByte((byte)-128);

        for(; recordId != 0; updateByte((byte)0));

        if(blockIndex > 14)
        {
            processBlock();
        }

        digestWords[14] = (int)(bitLength & 0xffffffffffffffffL);

        digestWords[15] = (int)(bitLength >>> 32);

        processBlock();

        writeIntLE(level, output, offset);

        writeIntLE(maxWidth, output, offset + 4);

        writeIntLE(contentWidth, output, offset + 8);

        writeIntLE(digestWordD, output, offset + 12);

        resetDigest();

        return 16;
    }


    // MD5 compression of one 16-word block into the four state words
    protected void processBlock()
    {
        int a = level;

        int b = maxWidth;

        int c = contentWidth;

        int d = digestWordD;

        a = b + rotateLeft(a + roundF(b, c, d) + digestWords[0] + 0xd76aa478, 7);

        d = a + rotateLeft(d + roundF(a, b, c) + digestWords[1] + 0xe8c7b756, 12);

        c = d + rotateLeft(c + roundF(d, a, b) + digestWords[2] + 0x242070db, 17);

        b = c + rotateLeft(b + roundF(c, d, a) + digestWords[3] + 0xc1bdceee, 22);

        a = b + rotateLeft(a + roundF(b, c, d) + digestWords[4] + 0xf57c0faf, 7);

        d = a + rotateLeft(d + roundF(a, b, c) + digestWords[5] + 0x4787c62a, 12);

        c = d + rotateLeft(c + roundF(d, a, b) + digestWords[6] + 0xa8304613, 17);

        b = c + rotateLeft(b + roundF(c, d, a) + digestWords[7] + 0xfd469501, 22);

        a = b + rotateLeft(a + roundF(b, c, d) + digestWords[8] + 0x698098d8, 7);

        d = a + rotateLeft(d + roundF(a, b, c) + digestWords[9] + 0x8b44f7af, 12);

        c = d + rotateLeft(c + roundF(d, a, b) + digestWords[10] + 0xffff5bb1, 17);

        b = c + rotateLeft(b + roundF(c, d, a) + digestWords[11] + 0x895cd7be, 22);

        a = b + rotateLeft(a + roundF(b, c, d) + digestWords[12] + 0x6b901122, 7);

        d = a + rotateLeft(d + roundF(a, b, c) + digestWords[13] + 0xfd987193, 12);

        c = d + rotateLeft(c + roundF(d, a, b) + digestWords[14] + 0xa679438e, 17);

        b = c + rotateLeft(b + roundF(c, d, a) + digestWords[15] + 0x49b40821, 22);

        a = b + rotateLeft(a + roundG(b, c, d) + digestWords[1] + 0xf61e2562, 5);

        d = a + rotateLeft(d + roundG(a, b, c) + digestWords[6] + 0xc040b340, 9);

        c = d + rotateLeft(c + roundG(d, a, b) + digestWords[11] + 0x265e5a51, 14);

        b = c + rotateLeft(b + roundG(c, d, a) + digestWords[0] + 0xe9b6c7aa, 20);

        a = b + rotateLeft(a + roundG(b, c, d) + digestWords[5] + 0xd62f105d, 5);

        d = a + rotateLeft(d + roundG(a, b, c) + digestWords[10] + 0x2441453, 9);

        c = d + rotateLeft(c + roundG(d, a, b) + digestWords[15] + 0xd8a1e681, 14);

        b = c + rotateLeft(b + roundG(c, d, a) + digestWords[4] + 0xe7d3fbc8, 20);

        a = b + rotateLeft(a + roundG(b, c, d) + digestWords[9] + 0x21e1cde6, 5);

        d = a + rotateLeft(d + roundG(a, b, c) + digestWords[14] + 0xc33707d6, 9);

        c = d + rotateLeft(c + roundG(d, a, b) + digestWords[3] + 0xf4d50d87, 14);

        b = c + rotateLeft(b + roundG(c, d, a) + digestWords[8] + 0x455a14ed, 20);

        a = b + rotateLeft(a + roundG(b, c, d) + digestWords[13] + 0xa9e3e905, 5);

        d = a + rotateLeft(d + roundG(a, b, c) + digestWords[2] + 0xfcefa3f8, 9);

        c = d + rotateLeft(c + roundG(d, a, b) + digestWords[7] + 0x676f02d9, 14);

        b = c + rotateLeft(b + roundG(c, d, a) + digestWords[12] + 0x8d2a4c8a, 20);

        a = b + rotateLeft(a + (b ^ c ^ d) + digestWords[5] + 0xfffa3942, 4);

        d = a + rotateLeft(d + (a ^ b ^ c) + digestWords[8] + 0x8771f681, 11);

        c = d + rotateLeft(c + (d ^ a ^ b) + digestWords[11] + 0x6d9d6122, 16);

        b = c + rotateLeft(b + (c ^ d ^ a) + digestWords[14] + 0xfde5380c, 23);

        a = b + rotateLeft(a + (b ^ c ^ d) + digestWords[1] + 0xa4beea44, 4);

        d = a + rotateLeft(d + (a ^ b ^ c) + digestWords[4] + 0x4bdecfa9, 11);

        c = d + rotateLeft(c + (d ^ a ^ b) + digestWords[7] + 0xf6bb4b60, 16);

        b = c + rotateLeft(b + (c ^ d ^ a) + digestWords[10] + 0xbebfbc70, 23);

        a = b + rotateLeft(a + (b ^ c ^ d) + digestWords[13] + 0x289b7ec6, 4);

        d = a + rotateLeft(d + (a ^ b ^ c) + digestWords[0] + 0xeaa127fa, 11);

        c = d + rotateLeft(c + (d ^ a ^ b) + digestWords[3] + 0xd4ef3085, 16);

        b = c + rotateLeft(b + (c ^ d ^ a) + digestWords[6] + 0x4881d05, 23);

        a = b + rotateLeft(a + (b ^ c ^ d) + digestWords[9] + 0xd9d4d039, 4);

        d = a + rotateLeft(d + (a ^ b ^ c) + digestWords[12] + 0xe6db99e5, 11);

        c = d + rotateLeft(c + (d ^ a ^ b) + digestWords[15] + 0x1fa27cf8, 16);

        b = c + rotateLeft(b + (c ^ d ^ a) + digestWords[2] + 0xc4ac5665, 23);

        a = b + rotateLeft(a + roundI(b, c, d) + digestWords[0] + 0xf4292244, 6);

        d = a + rotateLeft(d + roundI(a, b, c) + digestWords[7] + 0x432aff97, 10);

        c = d + rotateLeft(c + roundI(d, a, b) + digestWords[14] + 0xab9423a7, 15);

        b = c + rotateLeft(b + roundI(c, d, a) + digestWords[5] + 0xfc93a039, 21);

        a = b + rotateLeft(a + roundI(b, c, d) + digestWords[12] + 0x655b59c3, 6);

        d = a + rotateLeft(d + roundI(a, b, c) + digestWords[3] + 0x8f0ccc92, 10);

        c = d + rotateLeft(c + roundI(d, a, b) + digestWords[10] + 0xffeff47d, 15);

        b = c + rotateLeft(b + roundI(c, d, a) + digestWords[1] + 0x85845dd1, 21);

        a = b + rotateLeft(a + roundI(b, c, d) + digestWords[8] + 0x6fa87e4f, 6);

        d = a + rotateLeft(d + roundI(a, b, c) + digestWords[15] + 0xfe2ce6e0, 10);

        c = d + rotateLeft(c + roundI(d, a, b) + digestWords[6] + 0xa3014314, 15);

        b = c + rotateLeft(b + roundI(c, d, a) + digestWords[13] + 0x4e0811a1, 21);

        a = b + rotateLeft(a + roundI(b, c, d) + digestWords[4] + 0xf7537e82, 6);

        d = a + rotateLeft(d + roundI(a, b, c) + digestWords[11] + 0xbd3af235, 10);

        c = d + rotateLeft(c + roundI(d, a, b) + digestWords[2] + 0x2ad7d2bb, 15);

        b = c + rotateLeft(b + roundI(c, d, a) + digestWords[9] + 0xeb86d391, 21);

        level += a;

        maxWidth += b;

        contentWidth += c;

        digestWordD += d;

        blockIndex = 0;

        for(int i = 0; i != digestWords.length; i++)
        {
            digestWords[i] = 0;
        }

    }


    public void resetDigest()
    {
        timestamp2 = 0L;

        recordId = 0;

        blockIndex = 0;

        level = 0x67452301;

        maxWidth = 0xefcdab89;

        contentWidth = 0x98badcfe;

        digestWordD = 0x10325476;

        for(int i = 0; i < messageBuffer.length; i++)
        {
            messageBuffer[i] = 0;
        }

        for(int j = 0; j != digestWords.length; j++)
        {
            digestWords[j] = 0;
        }

    }


    protected void initFont()
    {
        maxWidth = FontFactory.getFontSize();

        font = FontFactory.getFont(maxWidth);
    }


    public void showAccountScreen(int mode, String message, short flags)
    {

        if(introCanvas != null)
        {
            introCanvas.cancelTimer();

            introCanvas.stopAnimating();

            introCanvas.clearSplashImage();

            introCanvas = null;
        }

        if(paused)
        {
            setPaused(false);
        }

        alertScreen = new AlertScreen(mode);

        alertScreen.setTitle(message);

        alertScreen.setFlags(flags);

        alertScreen.prepare();

        currentScreen = alertScreen;

        setActiveContainer(alertScreen);
    }


    public void showNewAccountScreen(int mode)
    {

        if(introCanvas != null)
        {
            introCanvas.cancelTimer();

            introCanvas.stopAnimating();

            introCanvas.clearSplashImage();

            introCanvas = null;
        }

        if(paused)
        {
            setPaused(false);
        }

        if(alertScreen != null)
        {
            alertScreen.setTitle((String)null);
        }

        alertScreen = new AlertScreen(mode);

        alertScreen.setFlags((short)0);

        alertScreen.prepare();

        currentScreen = alertScreen;

        setActiveContainer(alertScreen);
    }


    public void showView(int mode)
    {
        if(chatScreen == null)
        {
            chatScreen = new MucHandler(mode);

        } else
        {
            chatScreen.setMode(mode);
        }

        chatScreen.prepare();

        currentScreen = chatScreen;

        setActiveContainer(chatScreen);
    }


    public void showChatScreenFor(int mode, ContactGroup group)
    {

        if(chatScreen == null)
        {
            chatScreen = new MucHandler(mode, group);

        } else
        {
            chatScreen.setMode(mode);

            chatScreen.setGroup(group);
        }

        chatScreen.prepare();

        currentScreen = chatScreen;

        setActiveContainer(chatScreen);
    }


    public void showAlertScreen(int kind, AlertInfo info)
    {

        currentAlert = new AlertView(kind, info);

        currentAlert.prepare();

        currentScreen = currentAlert;

        setActiveContainer(currentAlert);
    }


    public void showIndexedScreen(int kind, int index)
    {

        currentForm = new ItemScreen(kind, index);

        currentForm.prepare();

        currentScreen = currentForm;

        setActiveContainer(currentForm);
    }


    public void showObjectScreen(int kind, Object data)
    {

        currentForm = new ItemScreen(kind, data);

        currentForm.prepare();

        currentScreen = currentForm;

        setActiveContainer(currentForm);
    }


    public void showRosterItemScreen(int kind, RosterItem item, int index)
    {

        currentForm = new ItemScreen(kind, item, this, index);

        currentForm.prepare();

        currentScreen = currentForm;

        setActiveContainer(currentForm);
    }


    public void showRosterItemFlagScreen(int kind, RosterItem item, boolean flag)
    {

        currentForm = new ItemScreen(kind, item, this, flag);

        currentForm.prepare();

        currentScreen = currentForm;

        setActiveContainer(currentForm);
    }


    public void showRosterGroupScreen(int kind, RosterItem item, RosterItem items[])
    {

        currentForm = new ItemScreen(kind, item, items, this);

        currentForm.prepare();

        currentScreen = currentForm;

        setActiveContainer(currentForm);
    }


    public void sendRequest(int kind, Contact contact, Contact target, int index)
    {
        currentTask = null;

        currentTask = new RequestTask(kind, contact, target, index);

        startCurrentTask();
    }


    private void openList(int kind, Vector entries, boolean flag)
    {
        currentTask = null;

        currentTask = new RequestTask(kind, entries, flag);

        startCurrentTask();
    }


    public void sendRosterRequest(int kind, Vector entries, boolean flag, RosterItem recipients[], int index)
    {
        currentTask = null;

        currentTask = new RequestTask(kind, entries, flag, recipients, index);

        startCurrentTask();
    }


    public void sendSignedRequest(int kind, Vector entries, boolean flag, RosterItem recipients[], byte data[], long duration)
    {
        Contact userSettings = settings;
        currentTask = null;

        currentTask = new RequestTask(kind, entries, flag, recipients);

        currentTask.setMediaData(data);

        currentTask.setDuration(duration);

        if(!userSettings.errorShown && (kind == 30 || kind == 32))
        {
            userSettings.errorShown = true;

            saveSettings(userSettings);

            openDialog(7, null, getString((short)346), this);

            awaitingReply = true;
        } else
        {
            startCurrentTask();
        }
    }


    public void sendControllerRequest(int kind, Contact contact)
    {
        Contact userSettings = settings;

        currentTask = null;

        currentTask = new RequestTask(kind, contact);

        if(!userSettings.errorShown && kind == 30)
        {
            userSettings.errorShown = true;

            saveSettings(userSettings);

            openDialog(7, null, getString((short)346), this);

            awaitingReply = true;
        } else
        {
            startCurrentTask();
        }
    }


    public void showUnreadSummary(boolean recount)
    {

        if(recount)
        {
            updateItemCounts();
        }

        boolean hasUnread = false;

        StringBuffer summary = new StringBuffer();

        summary.append(getString((short)548));

        if(activeScreen == null || activeScreen.isActive())
        {

            if(itemCounts[0] > 0)
            {
                summary.append(new StringBuffer().append("\n").append(itemCounts[0]).append(" ").append(getString((short)550)).toString());

                hasUnread = true;
            }

            if(itemCounts[1] > 0)
            {
                summary.append(new StringBuffer().append("\n").append(itemCounts[1]).append(" ").append(getString((short)546)).toString());

                hasUnread = true;
            }

            if(itemCounts[2] > 0)
            {
                hasUnread = true;

                summary.append(new StringBuffer().append("\n").append(itemCounts[2]).append(" ").append(getString((short)549)).toString());
            }

            if(itemCounts[5] > 0)
            {
                hasUnread = true;

                summary.append(new StringBuffer().append("\n").append(itemCounts[5]).append(" ").append(getString((short)547)).toString());
            }

            if(itemCounts[6] > 0)
            {
                hasUnread = true;

                summary.append(new StringBuffer().append("\n").append(itemCounts[6]).append(" ").append(getString((short)551)).toString());
            }

            if(hasUnread && !deferred)
            {
                setActivePopup(createPopup(1, summary.toString(), this, activeScreen, null, getString((short)93), getString((short)45), null));
            }
        }
    }


    public void setPaused(boolean pause)
    {

        if(introCanvas == null)
        {
            paused = pause;

            if(pause)
            {
                if((currentScreen instanceof RequestTask) && currentTask != null && !currentTask.isFinished())
                {
                    authenticated = true;

                    activePopup = null;
                }

                if(!authenticated)
                {
                    setActivePopup(createPopup(2, getString((short)545), this, activeScreen, getString((short)806), null, getString((short)45), null));
                }

                authenticated = false;

                startRefreshTimer(500L);
            } else
            {
                cancelPollIfIdle();

                if(activePopup != null)
                {
                    if(activePopup.level == 2)
                    {
                        clearPendingItem();
                    }
                }

                authenticated = false;
            }
        }
    }


    public void handleDismissCommand(int command)
    {

        if(command == 1)
        {
            applyOnlineState(false, true);

            if(introCanvas == null)
            {
                if(sessionController.getMode() == 2)
                {
                    openDialog(10, null, null, app);
                } else
                {
                    openDialog(9, null, null, app);
                }

                setPaused(false);

                return;
            } else
            {
                openCardScreen(9999, true, (short)2);

                return;
            }
        }

        if(command == 2)
        {
            showPrevious();
        }
    }


    public void handleCancelCommand(int command)
    {

        boolean flag = false;

        if(!flag)
        {
            if(command == 1 || command == 1)
            {
                applyOnlineState(true, false);

                return;
            }

            if(command == 9 || command == 10)
            {
                Nimbuzz.quit();

                return;
            }

            if(command == 14 || command == 53 || command == 54)
            {
                showPrevious();

                return;
            }

            if(command == 35)
            {
                showPrevious();

                return;
            }

            if(command == 44)
            {
                openDialog(32, this);

                return;
            }

            if(command == 43)
            {
                showPrevious();

                return;
            }

            if(command == 46)
            {
                openChatScreen();

                return;
            }

            if(command == 38)
            {
                showPrevious();

                return;
            }

            if(command == 7)
            {
                awaitingReply = false;

                startCurrentTask();

                return;
            }

            if(command == 59)
            {
                if(dispatcher != null && !dispatcher.isBusy())
                {
                    dispatcher.cancel();

                } else
                {
                    showPrevious();
                }

                return;
            }

            if(command == 63)
            {
                if(dispatcher != null)
                {
                    dispatcher.cancel();
                }

                openDialog(62, this);

                return;
            }

            if(command == 61)
            {
                showMainScreen(false);

                return;
            }

            if(command == 62 || command == 58)
            {
                showPrevious();

                return;
            }

            Nimbuzz.resetApp();

        } else
        {
            Nimbuzz.resetApp();
        }
    }


	/**
	 * Runs the action bound to the given command id.
	 */
	public void handleCommand(int command) {
		switch(command) {
			case 2:
			case 3:
			case 40:
				showPrevious();
				return;
			case 7:
				changeState(10);
				showPrevious();
				return;
			case 9:
			case 10:
				showPrevious();
				connect(this, true);
				break;
			case 14:
				{
					boolean requested = true;
					try {
						if(Nimbuzz.isPlatformRequestSupported()) {
							if(linkUrl != null) {
								Nimbuzz.getInstance().platformRequest(linkUrl);
							}
						} else {
							requested = false;
							showMessage(localizedWith((short) 386, linkUrl), false, false);
						}
					} catch(ConnectionNotFoundException e) {
						requested = false;
						showMessage(localizedWith((short) 386, linkUrl), false, false);
					}
					// requested stays true when platform requests are supported but linkUrl is
					// null, so the MIDlet still exits.
					if(requested) {
						Nimbuzz.quit();
						return;
					}
					break;
				}
			case 43:
			case 46:
				showView(24);
				return;
			case 44:
				showView(18);
				return;
			case 53:
			case 54:
				if(downloadUrl != null) {
					try {
						// platformRequest returns true when the MIDlet has to exit first
						boolean mustExit = Nimbuzz.getInstance().platformRequest(downloadUrl);
						showPrevious();
						if(mustExit) {
							Nimbuzz.quit();
						}
						return;
					} catch(Exception e) {
						showMessage(getString((short) 293), true, false);
						return;
					}
				}
				// With no downloadUrl the command does nothing.
				break;
			case 58:
			case 61:
				showMainScreen();
				return;
			case 62:
				// Command 63 runs after 5000 ms through the DelayedAction.
				pendingAction = true;
				pendingCommand = 63;
				delayedAction = new DelayedAction(this);
				delayedAction.schedule(5000);
				return;
			case 81:
				showPrevious();
				if(currentScreen != null && currentScreen instanceof ChatRoomScreen) {
					showView(19);
					return;
				}
				showMainScreen(false);
				return;
			default:
				break;
		}
	}


	/**
	 * Refreshes the screen and plays the sound and vibration configured for the event.
	 */
	public void handleEvent(int eventType) {
		Contact userSettings = settings;
		switch(eventType) {
			case 1:
				if(alertForm != null && alertForm.isShown()) {
					break;
				}
				repaintScreen();
				break;
			case 2:
				if(alertForm == null || !alertForm.isShown()) {
					repaintScreen();
				}
				if(userSettings.count2 > 0 && activeScreen instanceof ItemContainer && activeScreen.isActive()) {
					// Reload the chat sound only when another one is loaded
					if(platformInfo.getLoadedSound() == null
							|| platformInfo.getLoadedSound().compareTo("chat") != 0
							|| Nimbuzz.alwaysReloadSounds()) {
						platformInfo.loadSound("chat");
						platformInfo.setVolume(userSettings.count2);
					}
					platformInfo.play();
				}
				if(userSettings.digestWordD > 0) {
					vibrate(userSettings.digestWordD);
					return;
				}
				break;
			case 3:
				// When muted, both the message sound and the vibration are skipped.
				if(!muted) {
					if(userSettings.index > 0 && activeScreen instanceof ItemContainer && activeScreen.isActive()) {
						platformInfo.playSound("message", userSettings.index);
					}
					if(userSettings.maxWidth > 0) {
						vibrate(userSettings.maxWidth);
						return;
					}
				}
				break;
			case 4:
				repaintScreen();
				if(userSettings.blockIndex > 0) {
					platformInfo.loadSound("call");
					platformInfo.setVolume(userSettings.blockIndex);
				}
				refreshTimer = new Timer();
				// pollCount is set before scheduling because the first run has no delay. The task
				// then repeats every 4000 ms.
				countdown = 10;
				refreshTimer.schedule(new CallPollTask(this, null), 0L, 4000);
				return;
			case 5:
				if(userSettings.blockIndex > 0) {
					platformInfo.playSound("readytocall", userSettings.blockIndex);
				}
				if(userSettings.itemHeight > 0) {
					vibrate(userSettings.itemHeight);
					return;
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Stores the login error and either logs in again or goes back to the login state.
	 */
	private void onLoginError(int errorCode) {
		Contact userSettings = settings;
		// The error is saved before retrying, so it persists with the settings and initAccount can
		// read it.
		userSettings.loginFailed = true;
		userSettings.contentWidth = errorCode;
		saveSettings(userSettings);
		if(account != null && account.conferenceEnabled) {
			connect(this, true);
			return;
		}
		sessionController.resetAuth();
		showConnectScreen(ConnectScreen.LOGIN_FORM);
		repaintScreen();
	}


	/**
	 * Loads the stored account and starts the login or registration flow.
	 */
	public void connectAccount() {
		Contact userSettings = settings;
		account = loadAccount();
		if(account != null) {
			setAccount(account, false);
			if(account.conferenceEnabled) {
				loginPending = !userSettings.autoLogin;
				openCardScreen(1, true, (short) 2);
				// Error code 3, saved by onLoginError, stops the automatic reconnect and shows a
				// dialog instead.
				if(userSettings.contentWidth != 3) {
					connect(this, true);
					return;
				}
				openDialog(18, null, null, getString((short) 377), null, null);
				return;
			}
			loginPending = false;
			showConnectScreen(ConnectScreen.LOGIN_FORM);
			repaintScreen();
			return;
		}
		loginPending = true;
		openCardScreen(2, true, (short) 2);
		prepareRegistration();
		repaintScreen();
	}


	/**
	 * Resets the session state and forgets the stored password.
	 */
	public void signOut() {
		saveCounters(getCounters());
		if(flurryEnabled) {
			FlurryAgent.onEvent("onExitThroughSignOut");
		}
		awaitingReply = true;
		errorShown = false;
		keepAliveEnabled = false;
		lastError = null;
		rosterStale = true;
		forceProgressOnce = true;
		needsRefresh = true;
		closeMainScreen();
		sessionController.disconnect();
		mainScreen = null;
		Contact controller = avatarStore;
		controller.recentTable = new ObjectTable(10);
		controller.pendingQueue = new ObjectTable(25);
		clearContacts();
		resetState();
		subscriptionRequests = null;
		GatewayScreen.forgetLogins();
		FileTransfers.reset();
		setStatusElementText(null);
		if(account == null) {
			// loadAccount must return an account here, since the next line dereferences it.
			account = loadAccount();
		}
		// Storing conferenceEnabled as false makes the next initAccount go to state 3 instead of
		// connecting with the stored account.
		account.conferenceEnabled = false;
		account.nickname = "";
		saveAccount(account);
		loginPending = false;
		showConnectScreen(ConnectScreen.LOGIN_FORM);
		if(joinedRoomJids != null) {
			joinedRoomJids.removeAllElements();
		}
	}


	public Contact(Nimbuzz midlet) {
		pendingCommand = -1;
		audioEncoding = null;
		lastError = null;
		scrollIndex = 0;
		errorShown = false;
		awaitingReply = false;
		confirmExit = true;
		autoReconnect = false;
		app = this;
		Contact.midlet = midlet;
		display 
					= Display.getDisplay(Contact.midlet);
		
		sessionController = new ChatSessionController(this, this);
		sessionController.setServerHost(Nimbuzz.getServerHost());
		chatView = new ChatView();
		
		contactMap = new Hashtable();	
		serviceInfo = new Contact(
			false, false, 
			false, false, 
			false, false, 
			false, false, false);
		deviceModel = System.getProperty("microedition.platform");
		canvas = new Screen(this);
		platformInfo = new  FontFactory();
		audioSupported = FontFactory.isAudioSupported();
		blocked = FontFactory.isRecordingSupported();
		// Get Multimedia Support Info
		amrSupported = FontFactory.supportsContentType("audio/amr");
		// Fall back to MIDI when AMR playback is not available
		if(!amrSupported) {
			boolean midiSupported = FontFactory.supportsContentType("audio/midi");
			if(midiSupported) {
				audioEncoding = "mid";
				mediaMimeType = "audio/midi";
			} else {
				// Without AMR or MIDI the encoding is null and mediaMimeType keeps its current
				// value.
				audioEncoding = null;
			}
		} else {
			audioEncoding = "amr";
			mediaMimeType = "audio/amr";
		}
		// createdAvatarStore is static, so only the first instance creates it.
		if(createdAvatarStore == null) {
			createdAvatarStore = new Contact(this);
		}
		avatarStore = createdAvatarStore;

		// contact list filters
		contactFilter = new ContactFilter(this);
	}


	/**
	 * Returns the image for the given path from a bounded cache, loading it when missing.
	 */
	public static Image getCachedImage(String imgPath) {
		Image outImg = null;
		if(imageCache == null) {
			imageCache = new Hashtable(imageCacheLimit);
		}
		if(imageCache != null) {
			outImg = (Image) imageCache.get(imgPath);
			if(outImg == null) {
				new FontFactory();
				
				outImg = FontFactory.loadImage(imgPath);
				// A failed load is not cached and is retried on the next call.
				if (outImg == null) {
					return null;
				}
				// Evict one entry once the cache is full
				if (imageCache.size() == imageCacheLimit) {
					// Hashtable order is unspecified, so the evicted entry is an arbitrary one,
					// not the oldest.
					String key = (String) imageCache.keys().nextElement();
					imageCache.remove(key);
				}
				imageCache.put(imgPath, outImg);
			}

		}

		return outImg;
	}


	/**
	 * Collects the fields of a data form into a table of variable name to value.
	 */
	private static Hashtable parseDataFormFields(XmlElement root) {
		if(root != null) {
			Vector fields = root.getChildren("field");
			if(fields != null && fields.size() > 0) {
				int size = fields.size();
				Hashtable form = new Hashtable(size);
				for(int i = 0; i < size; i++) {
					XmlElement field = (XmlElement)fields.elementAt(i);
					if(field != null) {
						// Only the first value of a field is used
						XmlElement value = field.getChild("value");
						if(value != null) {
							// A repeated var keeps the value of the last field.
							form.put(field.getAttribute("var"), value.getText());
						}
					}
				}
				return form;
			}
		}
		// Returns null, not an empty table, when there is no root or no field.
		return null;
	}


	/**
	 * Reads the profile form fields of the stanza.
	 */
	public static ContactInfo parseProfile(IqStanza iq) {
		ContactInfo userData = new ContactInfo();
		XmlElement profile = iq.getChild("profile");
		if(profile != null) {
			XmlElement x = profile.getChild("x");
			if(x != null) {
				// Every child of x is read, whatever its name.
				Vector fields = x.getChildren();
				if(fields != null) {
					int size = fields.size();
					for(int i = 0; i < size; i++) {
						XmlElement field = (XmlElement)fields.elementAt(i);
						String name = field.getAttribute("var");
						XmlElement value = field.getChild("value");
						if(value != null) {
							String valueStr = value.getText();
							if(valueStr != null) {
								userData.put(name, valueStr);
							}
						}
					}
				}
			}
		}
		// The result is never null but may be empty.
		return userData;
	}


	/**
	 * Fills the country names into the first vector and their codes into the second.
	 */
	public static void parseCountryList(IqStanza iq, Vector names, Vector codes) {
		try {
			XmlElement countrylist = iq.getChild("countrylist");
			if(countrylist != null) {
				Vector elements = countrylist.getChildren();
				if(elements != null && elements.size() > 0) {
					int size = elements.size();
					for(int i = 0; i < size; i++) {
						XmlElement country = (XmlElement)elements.elementAt(i);
						String code = country.getAttribute("cc");
						String name = country.getText();
						// Both vectors grow together, so index i of one matches index i of the
						// other. An exception stops the loop with both still the same length.
						names.addElement(name);
						codes.addElement(code);
					}
				}
			}
		} catch(Exception e) {
		}
	}


	/**
	 * Reads whether chat rooms are enabled from the configuration form and saves the settings.
	 */
	private void updateMucSupport(IqStanza iq, boolean isError) {
		Contact userSettings = settings;
		if(!isError) {
			// Rooms count as enabled unless a muc.rooms.enable field holds a value other than
			// "true". A later such field overrides an earlier one.
			boolean roomsEnabled = true;
			Contact reply = userSettings;
			XmlElement query = iq.getChild("query");
			if(query != null) {
				XmlElement x = query.getChild("x");
				if(x != null) {
					Vector fields = x.getChildren();
					if(fields != null) {
						int size = fields.size();
						for(int i = 0; i < size; i++) {
							XmlElement field = (XmlElement)fields.elementAt(i);
							String fieldName = field.getAttribute("var");
							if("muc.rooms.enable".equals(fieldName)) {
								XmlElement value = field.getChild("value");
								if(value != null) {
									String valueStr = value.getText();
									if (!valueStr.equals("true")) {
										roomsEnabled = false;
									} else {
										roomsEnabled = true;
									}
								}
							}
						}
					}
				}
			}

			reply.conferenceEnabled = roomsEnabled;
			// authenticated is always stored as the opposite of conferenceEnabled.
			userSettings.authenticated = !userSettings.conferenceEnabled;
			saveSettings(userSettings);
		}
	}


	/**
	 * Returns the item elements of the stanza, or null when there are none.
	 */
	public static XmlElement[] getItems(IqStanza iq, boolean inDataForm) {
		XmlElement parent = iq.getFirstChild();
		if(inDataForm){
			parent = parent.getChild("x");
		}
		if(parent != null) {
			Vector items = parent.getChildren("item");
			if(items != null) {
				int size = items.size();
				if(size > 0) {
					XmlElement[] elements = new XmlElement[size];
					for(int i = 0; i < size; i++) {
						XmlElement element =
							(XmlElement) items.elementAt(i);
						elements[i] = element;
					}
					return elements;
				}
			}
		}
		// No items gives null, never an empty array.
		return null;
	}


	/**
	 * Returns the user part of every item jid.
	 */
	private static String[] getUsernames(IqStanza iq) {
		XmlElement[] v_items = getItems(iq, false);
		if(v_items != null) {
			String[] usernames = new String[v_items.length];
			for(int i = 0; i < v_items.length; i++) {
				String item_jid = v_items[i].getAttribute("jid");
				String username = ""; 
				int idx = item_jid.indexOf("@"); 
				// A jid without "@", or one starting with it, gives "". For "user@host/res" this
				// yields "user".
				if(idx > 0) {
					username = item_jid.substring(0, idx);
				}
				usernames[i] = username;
			}
			return usernames;
		}
		return null;
	}


	/**
	 * Returns the resource part of every item jid.
	 */
	public static String[] getOccupantNames(IqStanza iq) {
		XmlElement[] items = getItems(iq, false);
		if(items != null) {
			String[] resources = new String[items.length];
			for(int i = 0; i < items.length; i++) {
				String jid = items[i].getAttribute("jid");
				String resource = "";
				// A jid without "/" gives start 0 and an empty resource. For "user@host/res" this
				// yields "res".
				int start = jid.indexOf("/") + 1;
				if(start > 0) {
					resource = jid.substring(start);
				}
				resources[i] = resource;
			}
			return resources;
		}
		return null;
	}


	/**
	 * Returns the SASL mechanisms offered in the stream features.
	 */
	public static String[] getSaslMechanisms(XmlElement stream) {
		XmlElement mechanisms = stream.getChild("mechanisms");
		if(mechanisms != null) {
			Vector mechanismElements = mechanisms.getChildren("mechanism");
			if(mechanismElements != null) {
				// An empty mechanisms element gives an empty array; a missing one gives null.
				String[] mechs = new String[mechanismElements.size()];
				for(int i = 0; i < mechs.length; i++) {
					XmlElement mech = (XmlElement)mechanismElements.elementAt(i);
					mechs[i] = mech.getText();
				}
				return mechs;
			}
		}
		return null;
	}


	/**
	 * Returns the compression methods offered in the stream features.
	 */
	public static String[] getCompressionMethods(XmlElement stream) {
		XmlElement compression = stream.getChild("compression");
		if(compression != null) {
			Vector methods = compression.getChildren("method");
			if(methods != null) {
				String[] names = new String[methods.size()];
				for(int i = 0; i < names.length; i++) {
					XmlElement method = (XmlElement)methods.elementAt(i);
					names[i] = method.getText();
				}
				return names;
			}
		}
		return null;
	}


	/**
	 * Finds the group with the given name.
	 */
	public static ContactGroup findGroup(String name) {
		if((displayItems == null) || (displayItems.size() == 0)) return null;
		ContactGroup group;
		for(int i = firstGroupIndex(); i < displayItems.size(); i++) {
			group = (ContactGroup) displayItems.elementAt(i);
			if(((RosterEntry) group).name.equals(name)) return group;
		}
		return null;
	}


	/**
	 * Passes an updated item to every group.
	 */
	public void onItemUpdated(RosterItem item) {
		int idx, count;
		ContactGroup group;
		// The size is read once, so groups must not be added or removed during the updates.
		count = displayItems.size();
		for(idx = firstGroupIndex(); idx < count; idx++) {
			group = (ContactGroup) displayItems.elementAt(idx);
			group.update(item);
		}
	}


	/**
	 * Removes a known item from the contact table and from every group.
	 */
	public void removeItem(RosterItem item) {
		// Items not in the contact table are ignored, so only items that were added get removed
		// from groups.
		if(item == null || contactMap.get(item.jid) == null)
			return;
		if(contactMap != null) {
			contactMap.remove(item.jid);
		}
		int idx, count;
		ContactGroup group;
		count = displayItems.size();
		for(idx = firstGroupIndex(); idx < count; idx++) {
			group = (ContactGroup) displayItems.elementAt(idx);
			group.remove(item);
		}
	}


	/**
	 * Adds an item to its own groups, to its community group and to the group of all contacts.
	 */
	public void addItem(RosterItem item) {
		Contact userSettings = settings;
		// An item whose jid is already present replaces the earlier entry in the table.
		contactMap.put(item.jid, item);
		ContactGroup group;
		if(item.groups != null) {
			for(int i = 0; i < item.groups.length; i++) {
				String groupName = item.groups[i];
				// The group named by string 328 is skipped here; it receives every item at the
				// end.
				if(groupName != null && !groupName.equals(
						getString((short) 328))) {
					group = findGroup(groupName);
					if(group == null) {
						group = new ContactGroup(groupName);
						group.setOptions(userSettings.awaitingReply,
								userSettings.autoAway);
						// Keep the last group at the end
						if(displayItems.size() > 0) {
							displayItems.insertElementAt(
									group, displayItems.size() - 1);
						} else {
							displayItems.addElement(group);
						}
					}
					group.add(item);
				}
			}
		}
		int idx = 0;
		// The community search starts at index 0, not at firstGroupIndex.
		while(true) {
			if(idx >= displayItems.size()) {
				idx = -1;
				break;
			}
			if(((RosterEntry) displayItems.elementAt(idx)).name.equals(
					item.community)) {
				break;
			}
			idx++;
		}
		if(idx == -1) {
			group = new ContactGroup(item.community, true);
			group.add(item);
			group.setOptions(userSettings.awaitingReply,
				userSettings.autoAway);
			// displayItems must hold at least one element here, because the new community group
			// goes before the last one.
			displayItems.insertElementAt(group, displayItems.size() - 1);
		} else {
			((ContactGroup) displayItems.elementAt(idx)).add(item);
		}

		// This group must already exist, since the result is used without a null check.
		group = findGroup(getString((short) 328));
		group.add(item);
	}


	/**
	 * Saves the settings and updates the groups and screens that depend on the changed ones.
	 */
	public static void applySettingsChanges() {
		Contact userSettings = settings;
		saveSettings(userSettings);
		// previousSettings holds the values from before editing. Without it, only the save
		// happens.
		if(previousSettings != null) {
			if(userSettings.blocked != previousSettings.blocked) {
				if(userSettings.blocked) {
					displayItems.removeElementAt(0);
				} else {
					addPhoneBookSection();
				}
			}
			if(userSettings.authenticated != previousSettings.authenticated) {
				if(userSettings.authenticated) {
					int idx;
					// Index 1 is used when not blocked and platform requests are supported, so the
					// entry at index 0 stays.
					if(!userSettings.blocked && Nimbuzz.isPlatformRequestSupported()) {
						idx = 1;
					} else { 
						idx = 0;
					}
					displayItems.removeElementAt(idx);
				} else {
					addChatSection();
				}
			}

			if((userSettings.awaitingReply != previousSettings.awaitingReply)
					|| (userSettings.autoAway != previousSettings.autoAway)
					|| (userSettings.authenticated != previousSettings.authenticated)
					|| (userSettings.blocked != previousSettings.blocked)) {
				int idx, count;
				ContactGroup group;
				count = displayItems.size();
				// Options are reapplied after the sections above were added or removed, so the
				// loop sees the new group range.
				for(idx = firstGroupIndex(); idx < count; idx++) {
					group = (ContactGroup) displayItems.elementAt(idx);
					group.setOptions(userSettings.awaitingReply,
							userSettings.autoAway);
				}
				if((userSettings.authenticated != previousSettings.authenticated)
					|| (userSettings.blocked != previousSettings.blocked)) {
					rebuildMainList();
				}
				else {
					refreshMainGroups();
				}
			}
			if(userSettings.level != previousSettings.level ||
					userSettings.recordId != previousSettings.recordId) {
				if(chatHandler != null 
						&& chatHandler.getEntries() != null 
						&& chatHandler.getEntries().size() > 0) {
					chatHandler.clearCache();
					chatHandler.reload();
				}
				ItemContainer screen = mainScreen;
				if(screen != null) {
					screen.invalidateLayout();
					screen.repaint();
				}
			}
			// Clearing the snapshot means a repeated call only saves.
			previousSettings = null;
		}
	}


	/**
	 * Returns the localized string with the given id from the loaded string table.
	 */
	public static String getString(short uid) {
		// Without a loaded table, or for an id past the end, this returns "NO TEXT". A decoding
		// failure returns "".
		if(stringOffsets != null && uid < stringOffsets.length) {
			int offset = stringOffsets[uid];
			// The minus one skips the next string's one-byte length prefix. The last string runs
			// to the end of the table.
			int length = (uid + 1 < stringOffsets.length ? 
					(stringOffsets[uid + 1] - stringOffsets[uid]) - 1 
						: stringDataLength - stringOffsets[uid]);
			// Long strings carry a two byte length before the text
			if(length >= 257) {
				// For a 300 byte string the entry points at its two length bytes and the gap to
				// the next entry is 302, so this yields 300 bytes starting two bytes later.
				// One-byte lengths stay at most 254, below this threshold.
				length -= 2; 
				offset += 2;
			}			
			try {
				
				if(decodePerCharacter == false) {
					// The platform check repeats on every call until it matches, and after that it
					// stays on.
					decodePerCharacter = (System.getProperty("microedition.platform") != null) 
						&& (System.getProperty("microedition.platform").toLowerCase().indexOf("sonyericssonw580") >= 0);
				}				
				// This device decodes the text one character at a time
				if(decodePerCharacter) {					
					StringBuffer s_buffer = new StringBuffer();
					 s_buffer.setLength(0);					
					for (int i=offset; i<offset+length; i++)
					{
						// A byte with the high bit set is taken together with the byte after it,
						// so each step decodes a one- or two-byte UTF-8 sequence.
						int incr = (stringData[i] < 0) ? 2 : 1;
						s_buffer .append(new String(stringData, i, incr, "UTF-8") );
						if(stringData[i] < 0) i++;
					}
					return s_buffer.toString();
				}
				else {
					return new String(stringData, offset, length, "UTF-8");
				}				
			} catch(Exception e) {
			}
			return "";
		}
		return "NO TEXT";
	}


	/**
	 * Reads the string table: a four byte size, a two byte string count and
	 * length-prefixed strings, and records where every string starts.
	 */
	public static synchronized void loadStrings(byte buf[]) {
		// Any exception is swallowed, leaving whatever fields were assigned before it.
		try {
			ByteArrayInputStream byteIn = null;	
			InputStream stream = null;	
									
			byteIn = new ByteArrayInputStream(buf);	
			stream = new DecodingInputStream(byteIn, buf.length);
			byte[] sizeBytes = new byte[4];
			stream.read(sizeBytes, 0, 4);
			// Big-endian size of the string data, e.g. 00 00 01 2C gives 300 bytes.
			stringDataLength = 
				(sizeBytes[0] & 0xFF)
				<< 24 |  
				(sizeBytes[1] & 0xFF)
				<< 16 |   
				(sizeBytes[2] & 0xFF)
				<< 8 |   
				(sizeBytes[3] & 0xFF);
		
			
			stringData = new byte[stringDataLength];
			stream.read(stringData);
			stream.close();
			byteIn.close();
			int offset = 0;
			// The first two bytes of the data hold the string count.
			int stringCount = (stringData[offset++] & 0xFF) << 8 
				| stringData[offset++] & 0xFF;
			stringOffsets = new int[stringCount];
			for(int i = 0; i < stringCount; i++) {
				int skip = 0;
				int stringLength = stringData[offset++] & 0xFF;
				// 255 marks a two byte length
				if(stringLength == 255) {
					stringLength = (stringData[offset++] & 0xFF) << 8
					| stringData[offset++] & 0xFF;
					skip = -2;
				}
				// Short strings are recorded at their text. Long ones are recorded two bytes
				// earlier, at their length bytes, which getString steps over.
				stringOffsets[i] = offset + skip;
				offset += stringLength;
			}
		} catch(Exception e) {
		}
	}


	/**
	 * Returns the color assigned to the given section, assigning a free one the first time.
	 */
	public int lookupColor(int section_index, String section_id, 
			boolean isLight) 
	{
		// The first lookup creates the list and resets the slots before assigning.
		if(children == null) {
			children = new Vector();
			resetColorSlots();
			int colorIndex = assignColorIndex(section_index, section_id);
			return isLight ? LIGHT_PALETTE[colorIndex] 
				: DARK_PALETTE[colorIndex];
		} else {
			ChatLine coloredName = new ChatLine(this, 
				section_index, section_id);
			// Matching depends on ChatLine equality for the section index and id.
			if(children.contains(coloredName)) {
				int idx = children.indexOf(coloredName);
				ChatLine known = (ChatLine) children.elementAt(idx);
				return isLight ? LIGHT_PALETTE[known.colorIndex] 
					: DARK_PALETTE[known.colorIndex];
			} else {
				int colorIndex = assignColorIndex(section_index, section_id);
				return isLight ? LIGHT_PALETTE[colorIndex] 
					: DARK_PALETTE[colorIndex];
			}
		}
	}


	/**
	 * Takes the next free one of the six color slots for a new section.
	 */
	private int assignColorIndex(int section_index, String sectionId) {		
		// Slots run from 0 to 5 and the search starts after the last slot handed out, so with
		// lastColorSlot at -1 or 5 it begins at 0.
		int color_ind = (lastColorSlot >= 5) ? 
				0 : lastColorSlot + 1;
		//  look for the next enabled slot, wrapping around after the last one
		if(!freeColorSlots[color_ind]) {
			int next = color_ind + 1;
			boolean enabled = false;
			if(next > 5) 
				next = 0;
			// If no slot is enabled, the loop ends back at the start and that slot is reused.
			while(!enabled && next != color_ind) {
				if(!freeColorSlots[next]) {
					next = (next + 1 > 5) ? 0 : 
						next + 1;
				} else {
					enabled = true;
					color_ind = next;
				}
			}
		}
		ChatLine line = new ChatLine(this, section_index, sectionId);
		// lookupColor only calls this after children exists and for sections not already in it, so
		// the -1 result never reaches a palette there.
		if(children == null || children.contains(line)) {
			return -1;
		} 
		line.colorIndex = color_ind;
		children.addElement(line);
		lastColorSlot = color_ind;						
		// A slot that has been handed out is disabled, so the next sections get different colors.
		freeColorSlots[lastColorSlot] = false;
		return lastColorSlot;
	}

    
    /**
     * Returns the nearest selectable entry (kind 1 and deferred) before current, wrapping to the
     * end, or -1 when none is selectable. A negative current counts as 0, and current 0 starts at
     * the last entry: with 5 entries it searches from index 4 down.
     */
    public int findPrevSelectable(int current)
    {
        if (current < 0)
        {
            current = 0;
        }
        else if (current <= 0)
        {
            current = entries.length - 1;
        }
        else
        {
            current--;
        }
        int result = current;
        int found = -1;
        if (entries != null)
        {
            if (result > entries.length || result < 0)
            {
                result = entries.length - 1;
            }
            for (int i = result; i >= 0; i--)
            {
                if ((entries[i].kind == 1) && (entries[i].deferred))
                {
                    found = i;
                    break;
                }
            }
            
            // nothing selectable above the start, so wrap around to the end of the list
            if (result != entries.length - 1 && found == -1)
            {
                // Only indexes above result are left; the lower ones were checked by the first
                // loop.
                for (int j = entries.length - 1; j > result; j--)
                {
                    if (entries[j].kind == 1 && (entries[j].deferred))
                    {
                        found = j;
                        break;
                    }
                }
            }
        }
        result = found;
        return result;
    }

    
    /**
     * Forward mirror of findPrevSelectable. A current at or past the last index wraps to 0, so
     * with 5 entries current 4 searches from 0. Returns -1 when no entry is selectable.
     */
    public int findNextSelectable(int current)
    {
        if (current < 0)
        {
            current = 0;
        }
        else if (current < entries.length - 1)
        {
            current++;
        }
        else
        {
            current = 0;
        }
        int start = current;
        int result = -1;
        if (entries != null)
        {
            for (int i = start; i < entries.length; i++)
            {
                if ((entries[i].kind == 1) && (entries[i].deferred))
                {
                    result = i;
                    break;
                }
            }
            // nothing selectable below the start, so wrap around to the beginning of the list
            if (start != 0 && result == -1)
            {
                for (int j = 0; j < start; j++)
                {
                    if ((entries[j].kind == 1) && (entries[j].deferred))
                    {
                        result = j;
                        break;
                    }
                }
            }
        }
        return result;
    }

    
    /**
     * Used by key navigation to choose between jumping to the next selectable entry and plain page
     * scrolling.
     */
    public boolean hasMultipleSelectable()
    {
        int selectables = 0;
        
        // iterate through the user entries
        for (int i = 0; i < entries.length; i++)
        {
            if ((entries[i].kind == 1) && (entries[i].deferred))
        	{
        		selectables++;
        		
        		// only need 2 entries to know we have multiple "selectables"
        		if (selectables > 1) break;
        	}
        }

        if (selectables > 1)
        {
            return true;
        }
        return false;
    }

    
    /** Returns true if it handled the click, returns false otherwise */
    public boolean handleTap(int x, int y)
    {
        // Only list mode (itemHeight 1) takes taps, and the bounds are exclusive, so a tap on the
        // frame line is ignored.
        if (itemHeight != 1 || x <= recordId || x >= recordId + blockIndex || y <= rowIndex || y >= rowIndex + contentWidth)
        {
            return false;
        }
        
        // let's see what area of the list we clicked on
        for (int i = 0; i < entries.length; i++)
        {
	        // Any hit on a row consumes the tap, even when no listener is notified.
	        if (containsRow(entries[i], y))
	        {
	            if ((countdown == i) && (entries[i].deferred))
	            {
	                listener.onEntryChosen(entries[i]);
	            }
	        	
	            return true;
	        }
        }
        
        return false;
    }

    
    /**
     * Steps the selection one entry per call while the pointer moves past the selected entry's
     * bottom (rowIndex) or top (itemTop). These bounds come from the last paint.
     */
    public boolean handleDrag(int x, int y)
    {
        boolean handled = false;

        // nothing is selected
        if (pageIndex == -1) return false;
                
        if (itemHeight == 1)	
        {
	        Contact contact = entries[pageIndex];
	        
			// Once content has overflowed (deferred), the vertical hit area grows by 20 px above
			// and below. Dragging past the edge then keeps stepping and scrolling.
			if (deferred && x > recordId && x < recordId + blockIndex && y > rowIndex - 20 && y < rowIndex + contentWidth + 20)
			{
				// move down
				if (y > lastY && y > contact.rowIndex)
				{
					// Reuses the key handler, so drags follow the same scrolling and wrapping
					// rules as keys. Key 0 avoids the 8/2 exclusions.
					handleKeyAction(0, Canvas.DOWN);
					owner.repaintScreen();
				}
				else if (y < lastY && y < contact.itemTop)
				{
					handleKeyAction(0, Canvas.UP);
					owner.repaintScreen();
				}
			}
			else if (x > recordId && x < recordId + blockIndex && y > rowIndex && y < rowIndex + contentWidth)
			{
				// move down
				if (pageIndex != entries.length - 1 && y > lastY && y > contact.rowIndex)
				{
					// Without overflow, dragging stops at the first and last entries instead of
					// wrapping.
					handleKeyAction(0, Canvas.DOWN);
					owner.repaintScreen();
				}
				else if (pageIndex != 0 && y < lastY && y < contact.itemTop)
				{
					handleKeyAction(0, Canvas.UP);
					owner.repaintScreen();
				}
			}
	        
	        handled = true;
        }
        
        // Updated on every call, so the next drag measures movement from here.
        lastY = y;
        return handled;
    }

    
    /** Returns true if it handled the click, returns false otherwise */
    public boolean handlePress(int x, int y)
    {
    	// Stored before the bounds check, so a following drag measures from the press point even
    	// when the press was outside the panel.
    	lastY = y;
    	
        if (itemHeight == 1 && x > recordId && x < recordId + blockIndex && y > rowIndex && y < rowIndex + contentWidth)
        {
            // let's see what area of the list we clicked on
            int selectedIndex = -1;
            for (int i = 0; i < entries.length; i++)
            {
                if (containsRow(entries[i], y))
                {
                	// Remembered for handleTap, which only fires when the release lands on this
                	// row.
                	this.countdown = (short)i;
                    selectedIndex = i;
                    break;
                }
            }
            
            // we didn't make a selection
            if (selectedIndex == -1)
            	return false;

            boolean slicedStack = false;
            
            // let's see if this is the active list
            if (activeScreen.getCurrent() != this)
            {
                // we need to check to see if this list is in the current stack or it's been replaced by a new list
                Stack navStackMain = activeScreen.getStack();
                // Searches from the top of the stack down, so only the topmost occurrence of this
                // panel counts.
                if (navStackMain != null)
                {
                    int size = navStackMain.size();
                    int foundAt = -1;
                    int pos = size - 1;
                    while (true)
                    {
                        if (pos < 0)
                        {
                            break;
                        }
                        else if ((Contact)navStackMain.elementAt(pos) == this)
                        {
                            foundAt = pos;
                            // Marks the main stack as handled, so the alternate stack is left
                            // untouched.
                            slicedStack = true;
                            break;
                        }
                        pos--;
                    }
                    if (foundAt > -1)
                    {
                        // Pops everything pushed above this panel. Example: size 5 with this panel
                        // at 2 pops 2 entries and leaves 3, with this panel on top.
                        int topIndex = size - 1;
                        while (topIndex > foundAt)
                        {
                            topIndex--;
                            navStackMain.pop();
                        }
                    }
                }
            }
            else
            {
            	// if it's a re-selection of the current list in the stack, just clear the possible accidental "top stack" data
            	activeScreen.clearTop();
            }

            // if the main stack wasn't sliced, slice the alternate stack down to this list
            if (!slicedStack)
            {
                // Same trimming as the main stack, applied only when this panel was not found
                // there.
                Stack navStackTop = activeScreen.getTopStack();
                if (navStackTop != null)
                {
                    int size = navStackTop.size();
                    int foundAt = -1;
                    int pos = size - 1;
                    while (true)
                    {
                        if (pos < 0)
                        {
                            break;
                        }
                        else if ((Contact)navStackTop.elementAt(pos) == this)
                        {
                            foundAt = pos;
                            break;
                        }
                        pos--;
                    }
                    if (foundAt > -1)
                    {
                        int topIndex = size - 1;
                        while (topIndex > foundAt)
                        {
                            topIndex--;
                            navStackTop.pop();
                        }
                    }
                }
            }
            if (entries != null)
            {
                // Entries that are not deferred can be pressed but never become the selection. The
                // press still counts as handled.
                if (entries[selectedIndex].deferred)
                { // let's reset the last selection
                    // The old entry's flag is cleared before pageIndex changes, so at most one
                    // entry has audioSupported set; paint highlights that entry.
                    if (this.pageIndex != -1)
                        entries[this.pageIndex].audioSupported = false;
                    this.pageIndex = selectedIndex;
                    
					// set this selection
					entries[this.pageIndex].audioSupported = true;
                }

                return true;
            }
        }
        return false;
    }

    
    /** Handle the key press are return true if it was a key we care about. */
    public boolean handleKeyAction(int key, int action)
    {
    	if (itemHeight == 1)
		{
			// keys 8 and 2 are not treated as down/up here
			if ((action == Canvas.DOWN && key != Canvas.KEY_NUM8) || (action == Canvas.UP && key != Canvas.KEY_NUM2))
			{
				boolean reDraw = false;
				
				int previousIndex = pageIndex;
				int lastIndex = entries.length - 1;
				if (action == Canvas.DOWN)
				{
					reDraw = true;
					
					// active2 guards the move. It is cleared while the move runs and set again at
					// the end, so a call arriving while it is false moves nothing but still asks
					// for a redraw.
					if (active2)
					{
						
						active2 = false;
						// Visibility uses positions from the last paint, that is, the scroll
						// before this key.
						if (entries[0].isInViewport(rowIndex, contentWidth, top) && entries[lastIndex].isInViewport(rowIndex, contentWidth, top))
						{ // the first and last item in the list is visible
                            // just move down to the next entry (we don't have to scroll down because all the entries are visible)
							this.pageIndex = findNextSelectable(this.pageIndex);
						}
						// at least 1 entry is being hid
                        else if (hasMultipleSelectable())
                    	{
                            // more than one selectable entry
                        	
                            // we need to check to see if it's scrolled down to make it's entry visible

                            int previousScroll = this.retryCount;
                            this.pageIndex = findNextSelectable(this.pageIndex);
                            // first entry from the current one downwards that is not fully visible
                            int hiddenIndex = this.scrollIndex;
                            if (hiddenIndex == entries.length - 1)
                            {
                            	hiddenIndex = -1;
                            }
                            else
                            {
                                int from = hiddenIndex;
                                hiddenIndex = -1;
                                for (int j = from; j < entries.length; j++)
                                {
                                    if (entries[j].kind == 1 && !entries[j].isInViewport(rowIndex, contentWidth, top))
                                    {
                                        hiddenIndex = j;
                                        break;
                                    }
                                }
                            }
                            this.scrollIndex = hiddenIndex;
                            // Moving down wrapped to an earlier entry while content is still
                            // hidden below. The selection stays and the view scrolls instead, so
                            // the end of the list is shown before wrapping.
                            if (this.pageIndex < previousIndex && this.scrollIndex != -1)
                            {
                                this.pageIndex = previousIndex;
                                // Aligns the hidden entry's bottom with the panel bottom. Example:
                                // entry bottom 210 and rowIndex + contentWidth 200 give -(211 -
                                // 199) = -12, moving content up 12 px.
                                this.retryCount += (-(entries[this.scrollIndex].rowIndex + 1 - (rowIndex + contentWidth - 1)));
                                adjustScroll(previousScroll, this.retryCount);
                            }
                            else if (this.pageIndex <= previousIndex && this.scrollIndex == -1)
                            {
                                // Wrapped with nothing hidden below, so the view scrolls back to
                                // the top along with the selection.
                                this.scrollIndex = 0;
                                this.retryCount = 0;
                            }
                            else if (!entries[this.pageIndex].isInViewport(rowIndex, contentWidth, top))
                            {
                                if (this.scrollIndex != 0 && this.scrollIndex > this.pageIndex)
                                {
                                    this.scrollIndex = this.pageIndex;
                                    this.retryCount += (-(entries[this.pageIndex].rowIndex + 1 - (rowIndex + contentWidth - 1)));
                                    adjustScroll(previousScroll, this.retryCount);
                                }
                                else if (this.scrollIndex <= this.pageIndex)
                                {
                                	int scrollDelta;
                                    if (this.scrollIndex != 0)
                                    {
                                        scrollDelta = -(entries[this.scrollIndex].rowIndex + 1 - (rowIndex + contentWidth - 1));
                                        this.retryCount += scrollDelta;
                                        adjustScroll(previousScroll, this.retryCount);
                                    }
                                    else
                                    {
                                    	scrollDelta = -this.retryCount;
                                        this.retryCount = 0;
                                    }
                                    // If the scroll cannot bring the new selection into view, the
                                    // old entry stays selected.
                                    if (!isRowVisibleShifted(this.pageIndex, scrollDelta))
                                    {
                                        this.pageIndex = previousIndex;
                                    }
                                }
                            }
                            else
                            {
                                this.scrollIndex = this.pageIndex;
                            }
                        } // basically just one selectable entry
                        else
                        {
                            int found = 0;
                            int previousScroll = this.retryCount;
                            // With at most one selectable entry the key only pages. scrollIndex advances
                            // to the next entry not fully visible, or wraps to 0 and resets the
                            // scroll.
                            this.scrollIndex++;
                            while (found == 0 && this.scrollIndex <= lastIndex)
                            {
                                if (entries[this.scrollIndex].isInViewport(rowIndex, contentWidth, top))
                                {
                                    this.scrollIndex++;
                                }
                                else
                                {
                                    found = 1;
                                }
                            }
                            if (found == 0)
                            {
                                this.scrollIndex = 0;
                            }
                            if (this.scrollIndex != 0)
                            {
                                // Subtracts rowIndex - bottom. Example: entry bottom 210 with
                                // panel bottom 200 scrolls by -10.
                                this.retryCount -= entries[this.scrollIndex].rowIndex + 1 - (rowIndex + contentWidth) - 1;
                            }
                            else
                            {
                                this.retryCount = 0;
                            }
                            adjustScroll(previousScroll, this.retryCount);
                        }
                    }
                }
				else if (action == Canvas.UP)
				{
					reDraw = true;
					
					if (active2)
					{
						
						active2 = false;
						if (entries[0].isInViewport(rowIndex, contentWidth, top) && entries[lastIndex].isInViewport(rowIndex, contentWidth, top))
						{ // the first and last item in the list is visible
                            // just move up to the previous entry (we don't have to scroll up because all the entries are visible)
							this.pageIndex = findPrevSelectable(this.pageIndex);
						}
						// at least 1 entry is being hid
                        else if (hasMultipleSelectable())
                    	{
                            // more than one selectable entry
                        	
                            // we need to check to see if it's scrolled up to make it's entry visible

                            int previousScroll = this.retryCount;
                            // Upward mirror of the down branch. Here scrollIndex is the nearest entry
                            // hidden above.
                            this.pageIndex = findPrevSelectable(this.pageIndex);
                            int scrollDelta = 0;
                            // first entry from the current one upwards that is not fully visible
                            int hiddenIndex = this.scrollIndex;
                            if (hiddenIndex == 0)
                            {
                            	hiddenIndex = -1;
                            }
                            else
                            {
                                int from = hiddenIndex;
                                hiddenIndex = -1;
                                for (int j = from; j >= 0; j--)
                                {
                                    if (entries[j].kind == 1 && !entries[j].isInViewport(rowIndex, contentWidth, top))
                                    {
                                        hiddenIndex = j;
                                        break;
                                    }
                                }
                            }
                            this.scrollIndex = hiddenIndex;
                            if (this.pageIndex > previousIndex && this.scrollIndex != -1)
                            {
                                this.pageIndex = previousIndex;
                                // Puts the hidden entry's top 2 px below top, matching paint's top
                                // + 2 start. Example: top 60 and entry top 40 add 22.
                                this.retryCount+=(top - entries[this.scrollIndex].itemTop + 2);
                                adjustScroll(previousScroll, this.retryCount);
                            }
                            else if (this.pageIndex >= previousIndex && this.scrollIndex == -1)
                            {
                                // Wrapped downward with nothing hidden above, so scrollIndex moves to
                                // the last index.
                                this.scrollIndex = lastIndex;
                                adjustScroll(previousScroll);
                            }
                            else if (!entries[this.pageIndex].isInViewport(rowIndex, contentWidth, top))
                            {
                                if (this.scrollIndex != lastIndex && this.scrollIndex < this.pageIndex)
                                {
                                    this.scrollIndex = this.pageIndex;
                                    this.retryCount+=(top - entries[this.scrollIndex].itemTop + 2);
                                    adjustScroll(previousScroll, this.retryCount);
                                }
                                else if (this.scrollIndex >= this.pageIndex)
                                {
                                    if (this.scrollIndex != lastIndex)
                                    {
                                        if (this.scrollIndex != 0)
                                        {
                                            scrollDelta = top - entries[this.scrollIndex].itemTop + 2;
                                            this.retryCount += scrollDelta;
                                            adjustScroll(previousScroll, this.retryCount);
                                        }
                                        else
                                        {
                                        	scrollDelta = -this.retryCount;
                                            this.retryCount = 0;
                                        }
                                    }
                                    else
                                    {
                                        adjustScroll(previousScroll);
                                    }
                                    if (!isRowVisibleShifted(this.pageIndex, scrollDelta))
                                    {
                                        this.pageIndex = previousIndex;
                                    }
                                }
                            }
                            else
                            {
                                this.scrollIndex = this.pageIndex;
                            }
                        } // basically just one selectable entry
                        else
                        {
                        	int previousScroll = this.retryCount;
                            int found = 0;
                            // scrollIndex steps upward to the first entry not fully visible. If none is
                            // found it wraps to the last entry, whose bottom is then aligned with
                            // the panel bottom.
                            this.scrollIndex--;
                            while (found == 0 && this.scrollIndex >= 0)
                            {
                                if (entries[this.scrollIndex].isInViewport(rowIndex, contentWidth, top))
                                {
                                    this.scrollIndex--;
                                }
                                else
                                {
                                    found = 1;
                                }
                            }
                            if (found == 0)
                            {
                                this.scrollIndex = lastIndex;
                            }
                            if (this.scrollIndex == lastIndex)
                            {
                                this.retryCount -= entries[this.scrollIndex].rowIndex + 1 - (rowIndex + contentWidth) - 1;
                            }
                            else
                            {
                                // Example: entry top 40 and top 60 give retryCount -= -22, so it
                                // grows by 22.
                                this.retryCount -= entries[this.scrollIndex].itemTop - top - 2;
                            }
                            adjustScroll(previousScroll, this.retryCount);
                        }
                    }
                }
                // Flags change only when the index moved, so a blocked move leaves the highlight
                // as it was.
                if (this.pageIndex != previousIndex)
				{
					// a new entry was selected
					entries[this.pageIndex].audioSupported = true;
					if (previousIndex != -1)
						entries[previousIndex].audioSupported = false;
				}

                active2 = true;
                
                return reDraw;
            }
			else if (action != Canvas.RIGHT)
			{
			    // Fires the selected kind-1 entry on action 8 (except key 53), on the select key,
			    // or on any key ItemList.isActionKey accepts.
			    if (((action == Canvas.FIRE && key != Canvas.KEY_NUM5) || key == ItemContainer.selectKey || ItemContainer.isActionKey(key, action, true))
			            && listener != null && entries[this.pageIndex].kind == 1)
		        {
		            listener.onEntryChosen(entries[this.pageIndex]);
		            return true;
		        }
		        return false;
			}
			else
			{
		        // Action 5 fires only entries with a submenu arrow. When it fires, control falls
		        // through to return true.
		        if (listener != null && entries[this.pageIndex].kind == 1 && entries[this.pageIndex].conferenceEnabled)
		        {
		            listener.onEntryChosen(entries[this.pageIndex]);
		        }
		        else
		        {
		            return false;
		        }
			}
		}
		else
		{
			// Modes other than 1 (list) and 2 (text) handle no keys.
			if (itemHeight != 2)
			{
				return false;
			}

			// text-based list: scroll by one font line
			if (action == Canvas.DOWN && key != Canvas.KEY_NUM8)
			{
			    // need to scroll down
			    if (digestWordD != -1 && digestWordD > rowIndex + contentWidth)
			    {
			        // Scrolls one font line but never past the last line. Example: font height 14
			        // with 5 px still hidden moves 5 px.
			        int decrease = font.getHeight();
			        if (decrease > digestWordD - (rowIndex + contentWidth))
			        {
			            decrease = digestWordD - (rowIndex + contentWidth);
			        }
			        this.retryCount+=(-decrease);
			        return true;
			    }
			}
			else if (action == Canvas.UP && key != Canvas.KEY_NUM2 && this.retryCount < 0)
			{
			    // need to scroll up
			    int increase = font.getHeight();
			    // Clamped so retryCount never rises above 0. Example: retryCount -6 with font
			    // height 14 adds 6.
			    if (increase > -this.retryCount)
			    {
			        increase = -this.retryCount;
			    }
			    this.retryCount+=increase;
			    return true;
			}
		}
		
		// In text mode every other key is reported as handled, including up/down with nothing to
		// scroll.
		return true;
    }

    
    /**
     * Draws frame, content and header. In list mode it also stores each entry's itemTop and
     * rowIndex, which the pointer and key handlers read afterwards.
     */
    public void paintPanel(Graphics g)
    {
        // moreAbove: content above the view, moreBelow: content below the view
        int moreAbove = 0;
        int moreBelow = 0;
        int frameRect = 0;
        
        g.setColor(0xFBF9FB);
        g.fillRect(recordId, rowIndex, blockIndex, contentWidth);
        // Clip starts one pixel below top and is 2 + titleBarHeight shorter than the panel, so
        // scrolled content stays inside the frame.
        g.setClip(recordId, top + 1, blockIndex + 2, contentWidth - 2 - titleBarHeight);
        
        switch (itemHeight)
        {
            case 2:
            {
                g.setFont(font);
                // actionCode shifts every line down on top of the scroll offset.
                int lineY = this.top + 2 + retryCount + actionCode;
                if (textLines != null)
                {
                    g.setColor(0x000000);
                    
                    for (int line = 0; line < textLines.length; line++)
                    {
                        g.drawString(textLines[line], kind, lineY, textAnchor);
                        if (line == textLines.length - 1)
                        {
                            // Read by the text-mode key handler to know how far content extends.
                            digestWordD = lineY + font.getHeight();
                        }
                        if (line == 0 && retryCount < 0)
                        {
                            moreAbove = 1;
                        }
                        if (line == textLines.length - 1 && digestWordD > rowIndex + contentWidth)
                        {
                            moreBelow = 1;
                        }
                        lineY += lineHeight;
                    }
                }
                break;
            }
            case 1:
            {
                // Entries stack from top + 2 plus the scroll offset. Each entry's pageIndex is its
                // height in pixels here.
                int entryY = top + 2 + retryCount;
                for (int i = 0; i < entries.length; i++)
                {
                    Contact entry = entries[i];
                    Font font = this.font;
                    int fontSize = maxWidth;
                    int panelX = recordId;
                    int panelWidth = blockIndex;
                    if (alignment == 1)
                    {
                    }
                    // Rewritten on every paint; hit tests and key scrolling use these values.
                    entry.itemTop = entryY;
                    entry.rowIndex = entryY + entry.pageIndex;
                    switch (entry.kind)
                    {
                        case 1:
                        {
                            int highlightWidth = panelWidth - 3;
                            if (entry.audioSupported)
                            {
                                if (frameRect == 0)
                                {
                                    g.setColor(0x6699CC);
                                }
                                else
                                {
                                    g.setColor(0x336699);
                                }
                                g.fillRect(panelX + 2, entryY, highlightWidth, entry.pageIndex);
                                g.setColor(0xFFFFFF);
                            }
                            else
                            {
                                g.setColor(0x000000);
                            }
                            g.setFont(font);
                            int textY = entryY + 1;
                            if (entry.autoLogin && fontSize == 1)
                            {
                                textY += 2;
                            }
                            else if (entry.active2)
                            {
                                textY--;
                            }
                            int textOffset = 0;
                            if (entry.conferenceEnabled)
                            {
                                // submenu arrow at the right edge of the entry
                                int arrowInset = (entry.itemHeight - entry.lineHeight) / 2;
                                // Forced odd: itemHeight 20 with lineHeight 8 gives 6, moved to 7.
                                if (arrowInset % 2 == 0)
                                {
                                    arrowInset++;
                                }
                                int arrowTop = entryY + arrowInset;
                                int arrowBottom = arrowTop + entry.lineHeight - 1;
                                int arrowMid = arrowTop + entry.lineHeight / 2;
                                // The arrow points right, with its vertical edge at arrowLeft and
                                // tip at arrowRight. The entry's alignment reserves its width at
                                // the right edge.
                                int arrowLeft = panelX + panelWidth - entry.alignment - 2;
                                int arrowRight = arrowLeft + entry.alignment - 2;
                                if (!entry.audioSupported)
                                {
                                    g.setColor(0x000000);
                                }
                                else
                                {
                                    g.setColor(0xFFFFFF);
                                }
                                RosterPanel.drawTriangle(g, arrowLeft, arrowTop, arrowLeft, arrowBottom, arrowRight, arrowMid);
                            }
                            if (entry.icon != null)
                            {
                                int iconHeight = entry.icon.getHeight();
                                int xpos = panelX + 6;
                                int ypos = entryY + (entry.itemHeight - iconHeight) / 2;
                                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                                g.drawImage(entry.icon, xpos, ypos, Graphics.TOP | Graphics.LEFT);
                                // Text is shifted right by the icon's height plus 4.
                                textOffset = 4 + iconHeight;
                                if (font.getHeight() < iconHeight)
                                {
                                    // A taller icon moves the text down so it is centered on the
                                    // icon.
                                    textY = ypos + (iconHeight - font.getHeight()) / 2;
                                }
                                if (entry.avatar != null)
                                {
                                    g.drawImage(entry.avatar, xpos + entry.actionCode, ypos + entry.recordId, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            else if (entry.retryCount != -1)
                            {
                                // Without an icon, an entry's retryCount other than -1 serves as a
                                // text indent.
                                textOffset = 4 + entry.retryCount;
                            }
                            if (entry.deferred)
                            {
                                if (entry.audioSupported)
                                {
                                    g.setColor(0xFFFFFF);
                                }
                                else
                                {
                                    g.setColor(0x000000);
                                }
                            }
                            else
                            {
                                // Entries that are not deferred are drawn grey and cannot be
                                // selected.
                                g.setColor(0xA8A8A8);
                            }
                            // A single line is centered in itemHeight. Each further line adds
                            // another itemHeight, while the rowIndex set above still uses
                            // pageIndex.
                            if (entry.textLines.length == 1)
                            {
                                g.drawString(entry.textLines[0], panelX + 6 + textOffset, entryY + (entry.itemHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                                entryY += entry.itemHeight;
                                break;
                            }
                            for (int line = 0; line < entry.textLines.length; line++)
                            {
                                g.drawString(entry.textLines[line], panelX + 6 + textOffset, textY, Graphics.TOP | Graphics.LEFT);
                                textY += entry.itemHeight;
                                entryY += entry.itemHeight;
                            }
                            break;
                        }
                        case 2:
                            // separator line
                            g.setColor(0x999999);
                            // Drawn through the middle of the separator's pageIndex height, inset
                            // 6 px on each side.
                            g.drawLine(panelX + 6, entryY + entry.pageIndex / 2, panelX + 6 + (panelWidth - 12), entryY + entry.pageIndex / 2);
                            entryY += entry.pageIndex;
                            break;
                        default:
                            break;
                    }
                }
                if (entries != null && entries.length > 0)
                {
                    // Indicators appear when the first entry starts above top or the last ends
                    // below the panel.
                    if (entries[0].itemTop < this.top)
                    {
                        moreAbove = 1;
                    }
                    if (entries[entries.length - 1].rowIndex > rowIndex + contentWidth)
                    {
                        moreBelow = 1;
                    }
                }
                break;
            }
            default:
                break;
        }

        // Clip reset to the whole container, so header and frame are drawn outside the content
        // clip.
        g.setClip(0, 0, this.container.getWidth(), this.container.getHeight());
        if (this.version != null)
        {
            if (this.itemHeight != 1)
            {
                FontFactory.drawPanelBackground(g, this.recordId + 1, this.rowIndex, this.blockIndex - 1, this.titleBarHeight);
            }
            else
            {
                FontFactory.drawPanelBackgroundSelected(g, this.recordId + 1, this.rowIndex, this.blockIndex - 1, this.titleBarHeight);
            }
            g.setColor(0xFFFFFF);
            g.setFont(this.titleFont);
            // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE (1 + 64). The title is centered,
            // with its baseline count2 below rowIndex, shortened to the panel width.
            g.drawString(RosterPanel.truncateText(this.titleFont, this.blockIndex, this.version), this.recordId + this.blockIndex / 2, this.rowIndex + this.count2, Graphics.HCENTER | Graphics.BASELINE);
        }

        g.setColor(0x333333);
        g.drawRect(this.recordId, this.rowIndex, this.blockIndex, this.contentWidth);
        
        // drop shadow
        g.setColor(0x999999);
        // Shadow lies one pixel beyond the frame's right and bottom edges.
        g.drawLine(this.recordId + 2, this.rowIndex + this.contentWidth + 1, this.recordId + this.blockIndex + 1, this.rowIndex + this.contentWidth + 1);
        g.drawLine(this.recordId + this.blockIndex + 1, this.rowIndex + 1, this.recordId + this.blockIndex + 1, this.rowIndex + this.contentWidth + 1);
        g.setColor(0x000000);
        
        if (moreBelow != 0 || moreAbove != 0)
        {
            // paint only ever sets deferred, never clears it. Once content has overflowed,
            // handleDrag keeps its wider hit area.
            this.deferred = true;
        }
        
        // scroll indicators
        g.setColor(0x336699);
        // Triangles are 16 px wide, centered 10 px from the left edge, apex outward: up at top +
        // 1, down at the bottom - 2.
        int xMid = this.recordId + 2 + 8;
        if (moreAbove != 0)
        {
            int apexY = this.top + 1;
            int baseY = apexY + 8;
            RosterPanel.drawTriangle(g, xMid, apexY, xMid - 8, baseY, xMid + 8, baseY);
        }
        if (moreBelow != 0)
        {
            int apexY = (this.rowIndex + this.contentWidth) - 2;
            int baseY = apexY - 8;
            RosterPanel.drawTriangle(g, xMid, apexY, xMid - 8, baseY, xMid + 8, baseY);
        }
        g.setColor(0x000000);
    }


  private Contact(boolean flagA, boolean flagB) {
    jid2 = "auth";
    version = "iso-8859-1";
    jid = "";
    jid = new StringBuffer().append("xmpp/").append(getDomain()).toString();
  }


  private static IqStanza createSafRequest(String from, String id) {
    return buildResult(from,
        new StringBuffer().append("saf.").append(getDomain()).toString(), id);
  }


  public static IqStanza createSafQuery(String id) {
    return buildStreamInitAccept(id,
        new StringBuffer().append("saf.").append(getDomain()).toString());
  }


  public Contact(int popupKind, String label, ItemListener listener, ItemContainer parent,
      boolean centerText, int widthPx, String title, String displayName,
      String jid, Image avatar) {
    this();
    layoutType = -1;
    active2 = true;
    digestWordD = -1;
    focusIndex = -1;
    this.level = popupKind;
    itemHeight = 2;
    this.version = title;
    container = parent;
    textAnchor = Graphics.TOP | Graphics.HCENTER;
    this.displayName = displayName;
    this.jid = jid;
    this.listener = listener;
    this.avatar = avatar;
    maxWidth = FontFactory.getFontSize();
    font = FontFactory.getFont(maxWidth);
    // Starting extent: owner width minus both bar heights and a 10 px margin.
    contentWidth = owner.getScreenWidth() - parent.getBottomBarHeight() - parent.getTopBarHeight() - 10;
    updateFont();
    bodyHeight = contentWidth - titleBarHeight;
    blockIndex = widthPx;
    rowIndex = parent.getTopBarHeight() + 5;
    // Centres a box of size blockIndex on the owner height, so a height of 320 and a blockIndex of
    // 200 give 60.
    recordId = (owner.getScreenHeight() - blockIndex) / 2;
    top = rowIndex + titleBarHeight;
    lineHeight = font.getHeight();
    if (label != null) {
      label = label.trim();
      // Wrapping to blockIndex - 4 keeps 2 px free on each side of the text.
      textLines = RosterPanel.wrapLines(label, font, blockIndex - 4, blockIndex - 4, true);
      int textHeight = lineHeight * textLines.length;
      // Space needed is the text, the header and 8 px. For example, 3 lines of 14 px with a 20 px
      // header gives 70.
      int minWidth = textHeight + titleBarHeight + 8;
      // shrink the box to the text and re-place it vertically
      if (contentWidth > minWidth) {
        contentWidth = minWidth;
        // Levels 0, 2 and 3 centre the box in the content area. Level 1 sits 2 px above the bottom
        // bar. Any other level keeps the position set above.
        if (level == 0 || level == 2 || level == 3) {
          rowIndex = parent.getTopBarHeight() + (container.getItemAreaHeight() - contentWidth) / 2;
        } else if (level == 1) {
          rowIndex = parent.getScreenHeight() - parent.getBottomBarHeight() - contentWidth - 2;
        }
        top = rowIndex + titleBarHeight;
        bodyHeight = contentWidth - titleBarHeight;
      }
      if (centerText) {
        // Top padding that centres the text below the header. With 70, 20 and 3 lines of 14 it is
        // (50 - 42) / 2 = 4. It is clamped to 0 when the text is taller than the space.
        actionCode = ((contentWidth - titleBarHeight) - (0 + lineHeight *
              textLines.length)) / 2;
        if (actionCode < 0) {
          actionCode = 0;
        }
      }
    } else {
      textLines = null;
    }
    // Midpoint of the box: its offset plus half its size.
    kind = recordId + blockIndex / 2;
  }


  public Contact(Contact[] entries, ItemListener listener, ItemContainer parent, int left,
      int width, int alignMode, boolean keepPosition) {
    this();
    this.entries = entries;
    this.listener = listener;
    container = parent;
    alignment = alignMode;
    autoLogin = keepPosition;
    if (left > 0) {
      recordId = left;
    }
    if (width > 0) {
      blockIndex = width;
    }
    resetSelection();
    initFont();
    // Each entry records its own position in the array before being measured.
    for (int entryIndex = 0; entryIndex < this.entries.length; ++entryIndex) {
      this.entries[entryIndex].index = entryIndex;
      Contact menu = this.entries[entryIndex];
      Font f = font;
      int avail = blockIndex;
      if (menu.kind == 1) {
        if (menu.displayName != null) {
          int iconGap = 0;
          int iconSpace = 0;
          if (menu.icon != null) {
            menu.icon.getHeight();
            iconSpace = menu.icon.getWidth();
            if (iconSpace > 0) {
              iconGap = 4;
              iconSpace += 6;
            }
          }
          // Row height is 1.5 times the font height, rounded up to even. A 13 px font gives 19,
          // which becomes 20.
          menu.itemHeight = f.getHeight() * 3 / 2;
          if (menu.itemHeight % 2 != 0) {
            menu.itemHeight += 1;
          }
          // Text width leaves room for the icon plus 6 px, a 4 px gap and 12 px of margins.
          // Without an icon only the 12 px is taken.
          int textWidth = avail - iconSpace - iconGap - 12;
          int mw = textWidth;
          menu.textLines = RosterPanel.wrapLines(menu.displayName, f, textWidth, mw, true);
          // If wrapping gives no lines, the entry still takes one row.
          if (menu.textLines == null) {
            menu.pageIndex = menu.itemHeight;
          } else {
            for (int d = 0; d < menu.textLines.length; ++d) {
              menu.textLines[d] = RosterPanel.truncateText(f, textWidth, menu.textLines[d]);
            }
            // Entry height is the line count times the row height, and its width comes from the
            // widest line after truncation.
            menu.pageIndex = menu.textLines.length * menu.itemHeight;
            int widestLine = f.stringWidth(menu.textLines[0]);
            for (int m = 0; m < menu.textLines.length; ++m) {
              if (f.stringWidth(menu.textLines[m]) > widestLine) {
                widestLine = f.stringWidth(menu.textLines[m]);
              }
            }
            menu.blockIndex = iconSpace + widestLine + menu.retryCount;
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
    if (entries.length == 0) {
      blockIndex = 0;
      contentWidth = 0;
    } else {
      // Total height is 3 px plus every entry's height.
      bodyHeight = 3;
      for (int a = 0; a < entries.length; ++a) {
        bodyHeight += entries[a].pageIndex;
      }
      int maxTextW = 0;
      contentWidth = bodyHeight;
      // Only kind 1 entries affect the width.
      for (int g = 0; g < entries.length; ++g) {
        if (entries[g].kind != 1) {
          continue;
        }
        int w = entries[g].blockIndex;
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
      rowIndex = owner.getScreenWidth() - parent.getBottomBarHeight() - contentWidth - 3;
    }
  }


  public void showMessage(String text, boolean type40, boolean defer) {
    boolean showNow = true;
    // While the active ComposeScreen is not ready and defer is set, the alert is held in
    // alertScreen instead of being opened now.
    if (activeScreen != null && activeScreen instanceof ComposeScreen && defer &&
        !((ComposeScreen)activeScreen).isReady()) {
      showNow = false;
    }
    int alertType = 3;
    // type40 selects alert type 40; otherwise the type is 3.
    if (type40) {
      alertType = 40;
    }
    if (!showNow) {
      // keep the alert until the current compose screen can show it
      if (composeScreen != null) {
        // Only the latest held alert is kept; an earlier one is replaced.
        synchronized (composeScreen) {
          composeScreen = null;
          composeScreen = new ComposeScreen(alertType, null, text, app);
        }
      } else {
        composeScreen = new ComposeScreen(alertType, null, text, app);
      }
    } else {
      openDialog(alertType, null, text, app);
    }
  }


  public void onElementStart(String name, Hashtable attributes) {
    if (name.equals("body") && attributes != null) {
      // the first body of an HTTP-binding session carries its parameters
      if (audioSupported) {
        jid = (String)attributes.get("sid");
        // The HTTP-binding "polling" attribute is in seconds and is stored in milliseconds, so "5"
        // gives 5000. A missing or non-numeric value makes Integer.valueOf throw.
        index = Integer.valueOf((String)attributes.get("polling")).intValue() * 1000;
        // With no authid the session is not yet established: another poll body is sent and
        // audioSupported stays set, so the next body is read as a session start again.
        if ((String)attributes.get("authid") == null) {
          synchronized (children) {
            queueBody(buildPollBody());
            return;
          }
        }
        // Clearing the flag means later bodies skip this branch and go on to the element handling
        // below.
        audioSupported = false;
        autoLogin = true;
        bodyHandler.handleBody(attributes);
        return;
      }
      // The httpbind wrapper itself never becomes an element; any other body, such as a message
      // body, falls through and is built as a plain XmlElement.
      if ((String)attributes.get("xmlns") != null && ((String)attributes.get("xmlns")).equals("http://jabber.org/protocol/httpbind")) {
        return;
      }
    }
    if (name.equals("message")) {
      // The current element is passed to the new one, which then becomes current, so avatarXml
      // always holds the most recently opened element.
      currentElement = new MessageStanza(currentElement, attributes);
    } else if (name.equals("iq")) {
      currentElement = new IqStanza(currentElement, attributes);
    } else if (name.equals("presence")) {
      currentElement = new PresenceStanza(currentElement, attributes);
    } else {
      currentElement = new XmlElement(name, currentElement, attributes);
    }
  }


  public String getSummary() {
    String summary = "";
    // A null or empty jid2 leaves the summary prefix empty.
    if (jid2 != null && !jid2.equals("")) {
      summary = getDisplayName();
      if (!RosterPanel.isBlank(summary)) {
        summary = new StringBuffer().append(getString((short)314)).append(" ").append(summary).toString();
      }
    }
    // A "voicemessage" entry adds a second line holding recordId followed by " s - " and
    // statusMessage.
    if (nickname != null && nickname.equals("voicemessage")) {
      return new StringBuffer().append(summary).append("\n").append(recordId).append(" s - ").append(statusMessage).toString();
    }
    return summary;
  }


  public String getDisplayName() {
    String jid = jid2;
    // A bare name gets "@" and getDomain() appended before the roster lookup. If no roster
    // item is found, the unmodified jid2 is returned.
    if (jid.indexOf("@") == -1) {
      jid = new StringBuffer().append(jid).append("@").append(getDomain()).toString();
    }
    RosterItem item = app.findRosterItem(jid);
    return item != null ? item.getName() : jid2;
  }


  public Contact(String sid, String jid) {
    buffer = new StringBuffer();
    avatar = null;
    this.jid2 = null;
    statusMessage = null;
    this.jid2 = jid;
  }


  public Contact(Account2 pointerstate, String s, String s1) {
    statusMessage = s;
    jid2 = s1;
  }


  public Contact(String username, String name, String jid) {
    jid2 = username;
    displayName = name;
    statusMessage = jid;
  }


  public Contact(boolean flag, boolean flag1, boolean flag2) {
    statusMessage = "";
  }


  public Contact(String shortcut, String text, boolean flag) {
    statusMessage = "";
    jid2 = "";
    recordId = -1;
    statusMessage = shortcut;
    jid2 = text;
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


  public Contact(int recordId, String address, String name, String stamp, boolean read) {
    displayName = "";
    statusMessage = "";
    jid2 = "";
    nickname = "";
    version = "";
    jid = "";
    resource = "";
    index = 1;
    lineHeight = 4;
    retryCount = -1;
    actionCode = recordId;
    if (address != null) {
      statusMessage = address;
    }
    if (name != null) {
      displayName = name;
    }
    if (stamp != null && stamp.length() > 0) {
      jid2 = stamp;
      int len = stamp.length();
      // Values of 20 to 24 characters are parsed as an ISO date-time. Other lengths use the
      // compact formatters, and null or empty uses the current time.
      if (len >= 20 && len <= 24) {
        String dateTime[] = RosterPanel.parseIsoDateTime(stamp);
        nickname = dateTime[0];
        version = dateTime[1];
      } else {
        nickname = RosterPanel.formatDateCompact(stamp);
        version = RosterPanel.formatTimeCompact(stamp);
      }
    } else {
      nickname = RosterPanel.formatDateDashes(System.currentTimeMillis());
      version = RosterPanel.formatHourMinute(System.currentTimeMillis());
    }
    autoLogin = read;
  }


  public static PresenceStanza buildPacket(int typeCode, String to, String priority, int showCode,
      String status, String personalMessage, String extra) {
    PresenceStanza presence = new PresenceStanza();
    // A typeCode of 0 adds no type value. showCode is always set.
    if (typeCode != 0) {
      presence.setType(typeCode);
    }
    if (to != null && to.length() > 0) {
      presence.setTo(to);
    }
    if (priority != null && priority.length() > 0) {
      presence.setPriority(priority);
    }
    if (status != null) {
      presence.setStatus(RosterPanel.escapeXml(status));
    }
    if (personalMessage != null) {
      presence.setDescription(RosterPanel.escapeXml(personalMessage));
    }
    if (extra != null) {
      presence.setExtra(extra);
    }
    presence.setShow(showCode);
    // The capability is added only for typeCode 2 with a non-empty featureSet.
    if (featureSet != null && featureSet.length() > 0 && typeCode == 2) {
      presence.addCapability("1.6.0", featureSet);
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
    String username = extractUsernameSafe(iq);
    if (username == null) {
      username = "";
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
      showMessage(localizedWith((short)295, username), true, false);
    } else {
      currentScreen = new GeoLocation(username, values[0], values[1], values[2]);
      setActiveContainer(currentScreen);
    }
  }


  public void handleProfileUpdateReply(IqStanza iq, int type) {
    // 4 is an error reply and 3 is a result. Any other value is ignored.
    if (type == 4) {
      String errorText = getErrorText(iq);
      if (errorText == null) {
        errorText = getString((short)296);
      }
      handleAck(iq);
      showMessage(errorText, true, false);
      return;
    }
    if (type == 3) {
      boolean changed = false;
      if (jid2 != null) {
        // Pending values are applied once and then nulled, so a repeated result does not apply
        // them again.
        account.setStatusKey(jid2);
        jid2 = null;
        changed = true;
      }
      if (nickname != null) {
        changed = true;
        account.setPersonalMessage(nickname);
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


  private void handleOtherProfileReply(IqStanza iq, int type) {
    showPrevious();
    if (type == 4) {
      int conditionFlag = getErrorCondition(iq);
      // Condition 10 is handled like an empty profile rather than shown as an error.
      if (conditionFlag != 10) {
        String errorText = getErrorText(iq);
        if (errorText == null) {
          errorText = getString((short)296);
        }
        showMessage(errorText, true, false);
      } else {
        handleEmptyProfile(iq);
      }
      return;
    }
    if (type == 3) {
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
        openChatWindow(actionCode, contact, false, false);
      } else {
        handleEmptyProfile(iq);
      }
      return;
    }
    return;
  }


  public void handleOwnProfileReply(IqStanza iq, int type) {
    boolean silent = false;
    String id = iq.getId();
    // "NPrflLG" replies are silent: errors are dropped, and a result only updates account
    // without opening a screen.
    if (id != null && "NPrflLG".equals(id)) {
      silent = true;
    }
    if (type == 4) {
      if (silent) {
        return;
      }
      int conditionFlag = getErrorCondition(iq);
      if (conditionFlag != 10) {
        String errorText = getErrorText(iq);
        if (errorText == null) {
          errorText = getString((short)296);
        }
        if (deferred) {
          acceptFirstLoad();
        }
        showMessage(errorText, true, false);
      } else {
        openChatWindow(ownProfileKind(iq), new ContactInfo(), iq.getId().equals("NPrflWG"), false);
        showPrevious();
      }
      return;
    }
    if (type == 3) {
      ContactInfo contact = parseProfile(iq);
      account.setStatusKey(contact.status);
      account.setPersonalMessage(contact.description);
      if (silent) {
        return;
      }
      int profileType = ownProfileKind(iq);
      String stanzaId = iq.getAttribute("id");
      if (stanzaId.equals("NPrflG")) {
        openChatWindow(profileType, contact, iq.getId().equals("NPrflWG"), false);
      } else if (stanzaId.equals("NPrflGdn")) {
        iq.getId().equals("NPrflWG");
        if (chatWindow != null) {
          chatWindow = null;
        }
        chatWindow = new ChatWindow(profileType, contact, false, 0, 0, 0);
        chatWindow.build();
        currentScreen = chatWindow;
        setActiveContainer(chatWindow);
        chatWindow.setState(1);
      } else {
        openChatWindow(profileType, contact, iq.getId().equals("NPrflWG"), false, 0, 0, 0);
      }
      showPrevious();
      return;
    }
    return;
  }


  public static String getRoomJid(XmlElement xml) {
    String str;
    // In protocolLevel 2 the sender is read from the short "f" attribute. The attribute must be
    // present and contain "@".
    if (protocolLevel != 2) {
      str = xml.getAttribute("from");
    } else {
      str = xml.getAttribute("f");
    }
    return str.substring(0, str.indexOf("@"));
  }


  public static String extractUsernameSafe(XmlElement iq) {
    String from = iq.getAttribute("from");
    if (from != null) {
      return from.substring(0, from.indexOf("@"));
    }
    return null;
  }


  /**
   * These id checks match by prefix, so ids carrying a suffix still match.
   */
  public static boolean isIbbInit(IqStanza iq) {
    String id = iq.getAttribute("id");
    if (id != null && id.startsWith("NFTInitIBB")) {
      return true;
    }
    return false;
  }


  public static boolean isStreamInit(IqStanza iq) {
    String id = iq.getAttribute("id");
    if (id != null && id.startsWith("NFTStrmInit")) {
      return true;
    }
    return false;
  }


  public static boolean isPacketData(IqStanza iq) {
    String id = iq.getAttribute("id");
    if (id != null && id.startsWith("NFTPcktDat")) {
      return true;
    }
    return false;
  }


  public static boolean isIbbClose(IqStanza iq) {
    String id = iq.getAttribute("id");
    if (id != null && id.startsWith("NFTCloseIBB")) {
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


    public static boolean isAvatarMessage(IqStanza stanza) {
        String from = stanza.getAttribute("from");
        return from != null && from.startsWith("avatar");
    }


    public static boolean isNftForward(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTFwd");
    }


    public static boolean isNftDeleteFile(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTDelF");
    }


    public static boolean isNftStoredFileList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTStrFL");
    }


    public static boolean isNftFileDetails(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTGFL");
    }


    public static boolean isBlockedUsersList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NBUsersL");
    }


    public static boolean isGetRegistration(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NGetReg");
    }


    public static boolean isOccupantsResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NDRoomU");
    }


    public static boolean isNonModeratorList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NNonModUList");
    }


    public static boolean isUsersToBanList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NUToBanL");
    }


    public static boolean isServiceDiscoveryResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NSrvD");
    }


    public static boolean isCustomContentResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NCCnt");
    }


    public static boolean isEmailUpdateResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NUEmail");
    }


    public static boolean isSendSms(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NISndSMS");
    }


    public static boolean isUsersToKickList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NUToKickL");
    }


    public static boolean isSearchContacts(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NSCtcts");
    }


    public static boolean isOtherProfileResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && (stanzaId.equals("NOthrPrfl") || stanzaId.equals("NOthrPrflFS") || stanzaId.equals("NOthrPrflFR") || stanzaId.equals("NOthrPrflFCR"));
    }


    public static boolean isOwnProfileResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && (stanzaId.equals("NPrflG") || stanzaId.equals("NPrflGdn") || stanzaId.equals("NPrflWG") || stanzaId.equals("NPrflSG") || stanzaId.equals("NPrflLG"));
    }


    public static boolean isProfileUpdateResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && (stanzaId.equals("NPrflS") || stanzaId.equals("NPrflWS") || stanzaId.equals("NPrflSSet"));
    }


    public static boolean isAccountSettingsResult(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return "NPXSGet".equals(stanzaId) || "NPXSSet".equals(stanzaId);
    }


    private static boolean isSmiley(String messageText) {
        return messageText != null && messageText.trim().length() == messageText.length() && ":) :-) ;) ;-) :D :d :-D :( :-( :P :-P :p :-p :@ :-@ >( :s :-s :S :-S :'( ;( ;-( >:) >:D >) >D :o :-o :O :-O :| :-| :x :* :-* (6) ]:-> O:-) (A) (a) (:| :-& :-! <3 (L) (l) =(( (U) (u) :X :-# :-X #:-S :-$ :$ :\"> @};- @}-->-- (F) I-) :-SS".indexOf(messageText) != -1;
    }


    private boolean containsName(String name) {
        return joinedRoomJids.indexOf(name.toLowerCase()) != -1;
    }


    static boolean isTerminateBody(Contact contact, String body) {
        Account2 account = contact.dispatcher;
        return body.indexOf("type=\"terminate\"") != -1;
    }


    public static boolean containsDomainAddress(String responseText) {
        return responseText.indexOf("@" + sessionController.getDomain()) != -1;
    }


    public String getFullJid() {
        return new StringBuffer().append(account.displayName).append("@").append(sessionController.getDomain()).append("/").append(ChatSessionController.clientIdentifier).toString();
    }


    public String getBareJid() {
        return new StringBuffer().append(account.displayName).append("@").append(sessionController.getDomain()).toString();
    }


    private String buildPollBody() {
        return new StringBuffer().append("<body sid=\"").append(jid).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++lineHeight)).append("\" ").append("/>").toString();
    }


    // Opens an HTTP binding session by sending the initial body request.
    public Contact(String host, String bindUrl, ChatSessionController controller) {
        this.displayName = host;
        this.nickname = bindUrl;
        children = new Vector();
        bodyHandler = new SessionState();
        if (controller != null) {
            setController(controller);
        }
        xmlListener = this;
        active2 = true;
        new SessionThread(this);
        jid = null;
        audioSupported = true;
        synchronized (children) {
            queueBody(new StringBuffer().append("<body content=\"text/xml; charset=utf-8\" to=\"").append(this.displayName).append("\" ").append("xml:lang=\"en\" wait=\"0\" hold=\"0\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++lineHeight)).append("\" ").append("/>").toString());
        }
    }


    public void sendTerminate() {
        synchronized (children) {
            queueBody(new StringBuffer().append("<body rid=\"").append(++lineHeight).append("\" ").append("sid=\"").append(jid).append("\" ").append("type=\"terminate\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\">").append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />").append("</body>").toString());
        }
    }


    // Wraps the stanza in a body element; when utf8Supported it is re-encoded through UTF-8 bytes first.
    public void sendStanza(XmlElement stanza) {
        String xmlString = stanza.toString();
        String dataString = null;
        if (utf8Supported) {
            OutputStreamWriter writer = null;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                writer = new OutputStreamWriter(byteStream, "UTF-8");
                writer.write(xmlString);
                writer.flush();
                dataString = new String(byteStream.toByteArray(), "UTF-8");
            } catch (Exception e) {
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                    byteStream.close();
                } catch (IOException ioe) {
                }
            }
        }
        synchronized (children) {
            queueBody(new StringBuffer().append("<body rid=\"").append(++lineHeight).append("\" ").append("sid=\"").append(jid).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\">").append(dataString != null ? dataString : xmlString).append("</body>").toString());
        }
    }


    // Builds the SASL DIGEST-MD5 response element for the last parsed challenge.
    public static XmlElement buildSaslResponse(Contact contact) {
        XmlElement response = new XmlElement("response", null, null);
        response.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        contact.retryCount++;
        String nc = Integer.toHexString(contact.retryCount);
        if (nc.length() < 8) {
            StringBuffer ncBuf = new StringBuffer(8);
            for (int i = nc.length(); i < 8; i++) {
                ncBuf.append("0");
            }
            ncBuf.append(nc);
            nc = ncBuf.toString();
        }
        byte[] buf = new byte[10];
        System.arraycopy(String.valueOf(new Random(System.currentTimeMillis()).nextLong()).getBytes(), 0, buf, 0, 10);
        String cnonce = Base64.encode(buf).substring(0, 14);
        StringBuffer directives = new StringBuffer(1000);
        directives.append("username=\"");
        try {
            directives.append(new String(contact.loginAccount.displayName.getBytes("utf-8")));
        } catch (UnsupportedEncodingException uee) {
            directives.append(contact.loginAccount.displayName);
        }
        directives.append("\",realm=\"");
        directives.append(contact.statusMessage);
        directives.append("\",nonce=\"");
        directives.append(contact.nickname);
        directives.append("\",cnonce=\"");
        directives.append(cnonce);
        directives.append("\",nc=");
        directives.append(nc);
        directives.append(",qop=");
        directives.append(contact.jid2);
        directives.append(",digest-uri=\"");
        directives.append(contact.jid);
        directives.append("\",response=");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuffer responseInput = new StringBuffer(1000);
        StringBuffer a2Buf = new StringBuffer(150);
        Contact md5 = new Contact(false, false, false, false, false, false, false);
        StringBuffer responseHex;
        try {
            if (!contact.autoLogin2) {
                out.write(contact.loginAccount.displayName.getBytes());
            } else {
                out.write(contact.loginAccount.displayName.getBytes("iso-8859-1"));
            }
            out.write(":".getBytes());
            out.write(contact.statusMessage.getBytes());
            out.write(":".getBytes());
            if (contact.autoLogin2) {
                out.write(contact.loginAccount.nickname.getBytes("iso-8859-1"));
            } else {
                out.write(contact.loginAccount.nickname.getBytes());
            }
            byte[] credentialBytes = out.toByteArray();
            md5.resetDigest();
            md5.updateBytes(credentialBytes);
            byte[] credentialDigest = new byte[16];
            md5.writeDigest(credentialDigest, 0);
            md5.resetDigest();
            md5.updateBytes(credentialDigest);
            StringBuffer ha1Buf = new StringBuffer(200);
            ha1Buf.append(":");
            ha1Buf.append(contact.nickname);
            ha1Buf.append(":");
            ha1Buf.append(cnonce);
            md5.updateBytes(ha1Buf.toString().getBytes(contact.version));
            byte[] ha1Bytes = new byte[16];
            md5.writeDigest(ha1Bytes, 0);
            StringBuffer ha1Hex = new StringBuffer(ha1Bytes.length * 2);
            ha1Hex.append(RosterPanel.toHex(ha1Bytes));
            a2Buf.append("AUTHENTICATE:");
            a2Buf.append(contact.jid);
            if (!contact.jid2.equals("auth")) {
                a2Buf.append(":00000000000000000000000000000000");
            }
            byte[] a2Bytes = a2Buf.toString().getBytes(contact.version);
            md5.resetDigest();
            md5.updateBytes(a2Bytes);
            byte[] a2Digest = new byte[16];
            md5.writeDigest(a2Digest, 0);
            StringBuffer a2Hex = new StringBuffer(a2Digest.length * 2);
            a2Hex.append(RosterPanel.toHex(a2Digest));
            responseInput.append(ha1Hex.toString());
            responseInput.append(":");
            responseInput.append(contact.nickname);
            responseInput.append(":");
            responseInput.append(nc);
            responseInput.append(":");
            responseInput.append(cnonce);
            responseInput.append(":");
            responseInput.append(contact.jid2);
            responseInput.append(":");
            responseInput.append(a2Hex.toString());
            byte[] responseBytes = responseInput.toString().getBytes(contact.version);
            md5.resetDigest();
            md5.updateBytes(responseBytes);
            byte[] responseDigest = new byte[16];
            md5.writeDigest(responseDigest, 0);
            responseHex = new StringBuffer(responseDigest.length * 2);
            responseInput = responseHex;
            responseHex.append(RosterPanel.toHex(responseDigest));
        } catch (Exception e) {
            responseHex = responseInput;
        }
        directives.append(responseHex.toString());
        if (contact.autoLogin2) {
            directives.append(",charset=");
            directives.append("utf-8");
        }
        response.setText(Base64.encode(directives.toString().getBytes()));
        return response;
    }


    // Reads XML from the stream and reports start tags, end tags and text to the listener.
    public void parseResponse(InputStreamReader inputReader) {
        boolean inCdata = false;
        this.inputReader = inputReader;
        conferenceEnabled = true;
        boolean inTag = false;
        blockIndex = -1;
        try {
            level = 1;
            recordId = this.inputReader.read();
            while (conferenceEnabled && recordId != -1) {
                boolean readNext = true;
                if (recordId == '<' && !inTag && !inCdata) {
                    inTag = true;
                } else if (recordId == '!' && blockIndex == '<') {
                    boolean ok = true;
                    inTag = false;
                    int index = 0;
                    do {
                        blockIndex = recordId;
                        recordId = this.inputReader.read();
                        level++;
                        if (recordId != cdataStart[index]) {
                            ok = false;
                        }
                        index++;
                    } while (conferenceEnabled && blockIndex != -1 && ok && index < cdataStart.length);
                    if (!ok) {
                        throw new XmlParseException();
                    }
                    inCdata = true;
                } else if (inTag) {
                    StringBuffer buf = new StringBuffer();
                    while (conferenceEnabled && recordId != '>' && recordId != -1) {
                        buf.append((char) recordId);
                        recordId = this.inputReader.read();
                    }
                    level += buf.length();
                    String tagContent = buf.toString();
                    if (!tagContent.startsWith("?")) {
                        boolean openTag = true;
                        boolean closeTag = false;
                        String tagName = null;
                        Hashtable props = null;
                        int endPos = tagContent.length();
                        int startPos = 0;
                        if (tagContent.startsWith("/")) {
                            openTag = false;
                            startPos++;
                        } else if (tagContent.endsWith("/")) {
                            closeTag = true;
                            endPos--;
                        }
                        endPos = tagContent.indexOf(" ") != -1 ? tagContent.indexOf(" ") : endPos;
                        tagName = tagContent.substring(startPos, endPos);
                        if (endPos + 1 < tagContent.length()) {
                            String propsString = tagContent.substring(endPos + 1, tagContent.length());
                            props = new Hashtable();
                            int delim = -1;
                            int startIndex = 0;
                            int propNameEndIndex = -1;
                            int propValStartIndex = -1;
                            boolean inProp = false;
                            for (int i = 0; i < propsString.length(); i++) {
                                char c = propsString.charAt(i);
                                switch(c) {
                                    case '=':
                                        if (!inProp) {
                                            propNameEndIndex = i;
                                        }
                                        break;
                                    case '"':
                                    case '\'':
                                        if (delim == c && inProp) {
                                            inProp = false;
                                            delim = -1;
                                            String propName = propsString.substring(startIndex, propNameEndIndex);
                                            String propVal = RosterPanel.unescapeXml(propsString.substring(propValStartIndex, i));
                                            props.put(propName, propVal);
                                        } else if (delim == -1) {
                                            propValStartIndex = i + 1;
                                            inProp = true;
                                            delim = c;
                                        }
                                        break;
                                    case ' ':
                                        if (!inProp) {
                                            startIndex = i + 1;
                                        }
                                        break;
                                }
                            }
                        }
                        if (closeTag) {
                            xmlListener.onElementStart(tagName, props);
                            xmlListener.onElementEnd(tagName);
                        } else if (!openTag) {
                            xmlListener.onElementEnd(tagName);
                        } else {
                            xmlListener.onElementStart(tagName, props);
                        }
                    }
                    inTag = false;
                } else {
                    StringBuffer buf = new StringBuffer();
                    while (conferenceEnabled && recordId != -1) {
                        boolean readChar = true;
                        if (recordId == '<' && !inCdata) {
                            break;
                        }
                        if (recordId == ']') {
                            boolean ok = true;
                            StringBuffer contents = new StringBuffer();
                            contents.append((char) recordId);
                            int index = 0;
                            do {
                                blockIndex = recordId;
                                recordId = this.inputReader.read();
                                level++;
                                if (recordId == cdataEnd[index]) {
                                    contents.append((char) recordId);
                                } else {
                                    ok = false;
                                }
                                index++;
                            } while (conferenceEnabled && blockIndex != -1 && ok && index < cdataEnd.length);
                            if (!ok) {
                                buf.append(contents.toString());
                                readChar = false;
                            } else if (inCdata) {
                                inCdata = false;
                            } else {
                                throw new XmlParseException();
                            }
                        } else {
                            buf.append((char) recordId);
                        }
                        if (readChar) {
                            blockIndex = recordId;
                            recordId = this.inputReader.read();
                            level++;
                        }
                    }
                    String contents = buf.toString();
                    if (contents.trim().compareTo("") != 0) {
                        xmlListener.onText(RosterPanel.unescapeXml(buf.toString()));
                    }
                    inCdata = false;
                    readNext = false;
                }
                if (readNext) {
                    blockIndex = recordId;
                    recordId = this.inputReader.read();
                    level++;
                }
                if (level >= 512) {
                    flushReceivedCount();
                }
            }
            flushReceivedCount();
        } catch (OutOfMemoryError e) {
            handleOutOfMemory();
        } catch (XmlParseException xmlpe) {
            xmlListener.onParseError();
        } catch (Exception e) {
        }
    }


    // Decodes a base64 DIGEST-MD5 challenge and stores realm, nonce, qop and charset.
    public void parseChallenge(String challenge) throws Exception {
        if (challenge.getBytes().length > 2048) {
            throw new Exception("Challenge length is invalid (Max length is 2048)");
        }
        String decodedChallenge = new String(Base64.decode(challenge));
        String[] tokens = RosterPanel.splitString(decodedChallenge, ',');
        Hashtable properties = new Hashtable(tokens.length);
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // A quoted value may hold commas: its pieces are joined again until its quote closes.
            while (RosterPanel.splitString(token, '"').length == 2 && i + 1 < tokens.length) {
                token = token + "," + tokens[++i];
            }
            // Only the first '=' parts key from value, so a value may end in '=' padding.
            int equals = token.indexOf('=');
            properties.put(token.substring(0, equals), token.substring(equals + 1).replace('"', ' ').trim());
        }
        challengeParams = properties;
        Object realm = challengeParams.get("realm");
        if (realm != null) {
            statusMessage = (String) realm;
        } else {
            statusMessage = getDomain();
        }
        Object nonce = challengeParams.get("nonce");
        if (nonce != null) {
            nickname = (String) nonce;
            Object qop = challengeParams.get("qop");
            if (qop != null) {
                String qopValue = (String) qop;
                // Of several options offered, the client takes auth.
                if (("," + qopValue + ",").indexOf(",auth,") != -1) {
                    qopValue = "auth";
                }
                if (qopValue.compareTo("auth") != 0 && qopValue.compareTo("auth-int") != 0 && qopValue.compareTo("auth-conf") != 0) {
                    throw new Exception("Qop directive is not a recognized option");
                }
                jid2 = qopValue;
            }
            if (challengeParams.get("algorithm") == null) {
                throw new Exception("Algorithm directive is not present in server challenge");
            }
            if (challengeParams.get("charset") != null) {
                autoLogin2 = true;
                version = "utf-8";
            }
        } else {
            throw new Exception("Nonce directive is not present in server challenge");
        }
    }


    public void onRosterUpdated(RosterItem[] rosterItems) {
        if (rosterItems != null) {
            for (int i = 0; i < rosterItems.length; i++) {
                RosterItem rosterItem = rosterItems[i];
                RosterItem existingItem = findRosterItem(rosterItems[i].jid);
                if (rosterItem.subscription == 4) {
                    removeItem(existingItem);
                    sessionController.requestRosterHashUpdate();
                    continue;
                }
                if (rosterItem.subscription == 0 && rosterItem.ask != 1 || rosterItem.ask == 2) {
                    sessionController.requestRosterHashUpdate();
                    continue;
                }
                // Items without '@' are gateways; their first name part is remembered
                if (rosterItem.jid.indexOf("@") == -1) {
                    if (rosterItem.subscription != 0) {
                        if (gatewayNames == null) {
                            gatewayNames = new Vector();
                        }
                        String gatewayName = rosterItems[i].jid.substring(0, rosterItems[i].jid.indexOf("."));
                        gatewayNames.addElement(gatewayName);
                    }
                    sessionController.requestRosterHashUpdate();
                    continue;
                }
                if (existingItem != null) {
                    existingItem.setName(rosterItem.getName());
                    existingItem.subscription = rosterItem.subscription;
                    existingItem.ask = rosterItem.ask;
                    // A renamed or regrouped contact is filed again, so its sections and their
                    // order follow the push; one the user asked for accepts its request back.
                    fileAgain(existingItem, rosterItem.groups);
                    existingItem.inviteState = existingItem.ask == 1 ? 1 : existingItem.inviteState;
                    if (mainScreen != null) {
                        mainScreen.updateItem(existingItem);
                    }
                } else {
                    rosterItem.inviteState = rosterItem.ask == 1 ? 1 : 0;
                    addItem(rosterItem);
                }
                sessionController.requestRosterHashUpdate();
            }
            if (mainScreen != null) {
                mainScreen.rebuild();
            }
            if (chatScreen != null && activeScreen == chatScreen && chatScreen.getState() == 2) {
                chatScreen.reloadList();
            }
        }
    }


    /** Takes the contact out of every section and files it again under the given groups. */
    private void fileAgain(RosterItem item, String[] groups) {
        removeItem(item);
        item.groups = groups;
        addItem(item);
    }


    /**
     * Returns roster items ordered by name ignoring case, optionally only the online ones. An
     * empty map gives null, not an empty vector.
     */
    public Vector getSortedRosterItems(boolean onlineOnly){
        Vector sortedList = null;
        int count = contactMap != null ? contactMap.size() : 0;
        if ((contactMap != null) && (count > 0)){
                    sortedList = (new Vector(count));
            Enumeration elements = contactMap.elements();
            for (int i = 0; i < count; i++){
                                RosterItem rosterEntry = (RosterItem)elements.nextElement();
                                boolean include = true;
                                if (onlineOnly && (!(rosterEntry.isOnline()))){include = false;}
                if (include){if (sortedList.size() != 0){
                                        // binary search for the case-insensitive insertion point
                                        int searchLow = 0;
                                        int searchHigh = sortedList.size() - 1;
                                        while (searchLow <= searchHigh)
                                        {
                                                            int searchMid = ((searchLow + searchHigh) / 2);
                                                            RosterItem compareItem = (RosterItem)sortedList.elementAt(searchMid);
                                                            String thisName = rosterEntry.getName();
                            if (thisName.toLowerCase().compareTo(compareItem.getName().toLowerCase()) > 0){
                                                            searchLow = searchMid+1;
                                                        }
                            else if (thisName.toLowerCase().compareTo(compareItem.getName().toLowerCase()) < 0){
                                                            searchHigh = searchMid-1;
                                                        }
                            else{
                                                            // On an equal name the search keeps moving left, so
                                                            // a new item lands before existing items with the
                                                            // same name.
                                                            searchHigh = searchMid-1;
                                                        }
                                        }
                                        // searchLow is now the insertion point, between 0 and the
                                        // current size.
                                        sortedList.insertElementAt(rosterEntry, searchLow);
                                    }
                    else{
                                        sortedList.addElement(rosterEntry);
                                    }}
                                }}
        return sortedList;
    }


    // keeps the list in descending order of the parsed date and time
    public static Vector sortNewestFirst(Vector contactList){
        // Returns null for a null or empty list. This insertion sort parses both dates again on
        // every comparison, so cost grows with the square of the list size.
        Vector sortedContacts = null;
        int total = 0;
        if (contactList != null){total = contactList.size();}
        if ((contactList != null) && (total > 0)){
                    sortedContacts = (new Vector(total));
            Enumeration pageElements = contactList.elements();
            for (int i = 0; i < total; i++){
                                Contact currentChild = (Contact)pageElements.nextElement();
                                if (sortedContacts.size() != 0){
                                        boolean placed = false;
                                        int index = sortedContacts.size();
                                        for (int childIndex = 0; childIndex < index; childIndex++)
                                        {
                                                            Contact other = (Contact)sortedContacts.elementAt(childIndex);
                                                            int result = -99;
                            int[] dateA = RosterPanel.parseDateTime(currentChild.nickname, currentChild.version);
                            int[] dateB = RosterPanel.parseDateTime(other.nickname, other.version);
                            // Fields are compared in the order of index 2, then 1, 0, 3 and 4, so
                            // index 2 is the most significant.
                            if ((dateA != null) && (dateB != null))
                                                            {if (dateA[2] < dateB[2])
                                result = -1;
                                                            else if (dateA[2] > dateB[2])
                                                            result = 1;
                                else if (dateA[1] < dateB[1])
                                                            result = -1;
                                else if (dateA[1] > dateB[1])
                                                            result = 1;
                                else if (dateA[0] < dateB[0])
                                                            result = -1;
                                else if (dateA[0] > dateB[0])
                                                            result = 1;
                                else if (dateA[3] < dateB[3])
                                                            result = -1;
                                else if (dateA[3] > dateB[3])
                                                            result = 1;
                                else if (dateA[4] < dateB[4])
                                                            result = -1;
                                else if (dateA[4] > dateB[4])
                                                            result = 1;
                                else
                                                            result = 0;}
                            else{
                                                            // If either date does not parse, the pair counts as
                                                            // equal. An item whose date does not parse therefore
                                                            // goes to the front.
                                                            result = 0;}
                            if (result < 0)
                                                            {}
                            else{
                                                            // Inserted before the first item that compares lower
                                                            // or equal, which keeps the order descending and
                                                            // puts a new item ahead of equal ones.
                                                            placed = true;
                                                            sortedContacts.insertElementAt(currentChild, childIndex);
                                                            break;}
                                                        }
                                        if (!(placed))
                                                        {
                                                            sortedContacts.addElement(currentChild);
                                                        }
                                    }
                    else{
                                        sortedContacts.addElement(currentChild);
                                    }
                            }
        }
        return sortedContacts;
    }


    /**
     * Built once and cached in customContent, so later changes to loadCustomContent() are not seen while
     * it is set. It carries the newest (setId, contentId) pair and the messages that have text or
     * content.
     */
    public Contact getCustomContent(){
        if (customContent == null){
                    Vector storedEntries = loadCustomContent();
            // Stays {0, 0} when there are no messages.
            int[] newest = {0, 0};
            if (storedEntries != null){
                        int newestSetId = 0;
                int newestContentId = 0;
                for (int i = 0; i < storedEntries.size(); i++)
                            {
                                        CacheEntry entry = (CacheEntry)storedEntries.elementAt(i);
                                        // Starts from (0, 0), so a pair replaces it only when
                                        // CacheEntry.isNewer ranks it above the current one.
                                        if (CacheEntry.isNewer(entry.setId, entry.contentId, newestSetId, newestContentId)){
                                                        newestSetId = entry.setId;
                                        newestContentId = entry.contentId;
                        }
                        }
                newest[0] = newestSetId;
                newest[1] = newestContentId;
            }
            Vector entriesWithContent = (((Vector)(null)));
            if (storedEntries != null)
                        {
                            entriesWithContent = (new Vector());
                            int totalChildren = storedEntries.size();
                            for (int childIndex = 0; childIndex < totalChildren; childIndex++)
                            {
                                            CacheEntry currentItem = (CacheEntry)storedEntries.elementAt(childIndex);
                                            // Null entries, and entries with empty text and no
                                            // content, are dropped.
                                            if ((!(currentItem == null)) && ((!(currentItem.text.equals(""))) || (!(currentItem.data == null))))
                                {
                                                            entriesWithContent.addElement(currentItem);
                                                        }
                                        }
                        }
            customContent = new Contact(entriesWithContent, newest[0], newest[1]);
        }
        return customContent;
    }


    /**
     * Packs children into lines no wider than lineWidth and returns one Contact per line. It
     * consumes children: each item is removed once placed, so children is empty afterwards.
     * Returns null when children is null.
     */
    public Contact[] wrapLines(Font font, int lineWidth){
        Vector lines = new Vector();
        // Running pixel width of the open line, starting with a margin of 2; this local is not the
        // maxWidth field.
        int openLineWidth = 2;
        int width = 0;
        if (children != null){
                    Vector openLine = (new Vector());
            int currentIndex = 0;
            while (children.isEmpty() == false){
                                currentIndex = 0;
                                Contact item = (Contact)children.elementAt(currentIndex);
                                                    // Type 2 items are measured by getSmileyWidth(),
                                                    // all others by the width of their text.
                                                    if (item.recordId != 2)
                                {
                                                        width = font.stringWidth(item.jid2);
                                                        // An exact fit counts as overflow because of >=. The
                                                        // first piece gets only the width left on the open
                                                        // line.
                                                        if ((width + openLineWidth) >= lineWidth){
                                    String[] splitLines = RosterPanel.wrapLines(item.jid2, font, lineWidth - openLineWidth, lineWidth, true);
                                    if (splitLines.length > 0)
                                                                {
                                        for (int resultIndex = 0; resultIndex < splitLines.length; resultIndex++)
                                                                        {
                                                                            // Every piece but the last closes a line; the last
                                                                            // piece starts the line that stays open.
                                                                            if (resultIndex != (splitLines.length - 1)){
                                                    openLine.addElement((new Contact(1, splitLines[resultIndex], -1, -1)));
                                                                    lines.addElement(new Contact(openLine));
                                                                    openLineWidth = 2;
                                                                    openLine = (new Vector());}
                                            else{
                                                    openLine.addElement((new Contact(1, splitLines[resultIndex], -1, -1)));
                                                                    openLineWidth += font.stringWidth(splitLines[resultIndex]);}
                                                                            }
                                                                    }}
                        else{
                                                                    openLine.addElement(item);
                                                                    openLineWidth += font.stringWidth(item.jid2);}
                                                    }
                    else if ((openLineWidth + (width = getSmileyWidth())) >= lineWidth){
                                                        lines.addElement(new Contact(openLine));
                                                        openLine = (new Vector());
                                                        openLine.addElement(item);
                                                        width = getSmileyWidth();
                                                        openLineWidth = 2 + width;
                                                    }
                                    else{
                                                        openLine.addElement(item);
                                                        openLineWidth += width;
                                                    }
                                children.removeElementAt(currentIndex);
                        }
            // The open line is flushed only when it holds something, so no empty trailing line is
            // returned.
            int segmentLen = openLine.size();
            if (segmentLen > 0){
                        Contact wrappedContact = new Contact(openLine);
                lines.addElement(wrappedContact);
            }
            Contact[] result = new Contact[lines.size()];
            lines.copyInto(result);
            return result;
        }
        return null;
    }


    /**
     * Splits text into plain pieces and type 2 smiley items in text order and wraps them in one
     * Contact. emoticons is loaded on first use and kept for later calls.
     */
    public static Contact parseSmileys(String text){
        // With a smiley height of 0 no parsing is done and the text comes back as one plain item.
        if (getSmileyHeight() != 0){
                    Vector pieces = (new Vector());
            Vector matches = (new Vector());
            String searchToken = text;
            if (emoticons == null){emoticons = getSmileyList(true);}
            for (int smileyIndex = 0; smileyIndex < emoticons.size(); smileyIndex++)
                        {
                                        int position = 0;
                                        String smileyCode = (String)emoticons.elementAt(smileyIndex);
                            int codeLength = smileyCode.length();
                while (true){
                                            int startPos = searchToken.indexOf(smileyCode, position);
                                            if (startPos == -1){break;}
                                                boolean skip = false;
                // Only one character on each side is checked, so only a smiley exactly one
                // character longer can claim this occurrence.
                if (startPos > 0){skip = isSmiley(searchToken.substring(startPos - 1, startPos) + smileyCode);}
                int endPos = startPos + codeLength;
                                if ((endPos < searchToken.length()) && (!(skip))){skip = isSmiley(smileyCode + searchToken.substring(endPos, endPos + 1));}
                                // a match that is part of a longer smiley is not taken
                                if (!(skip)){
                            // Each match is kept with its smiley index and start offset; the
                            // offset is read back as blockIndex below.
                            Contact entry = (new Contact(2, searchToken.substring(startPos, startPos + smileyCode.length()), smileyIndex, startPos));
                                                matches.addElement(entry);
                        }
                                                        // The search resumes after the match, so occurrences
                                                        // of one code never overlap each other.
                                                        position = startPos + smileyCode.length();
                                }
                        }
            int parsedCount = matches.size();
            // Overlapping matches from different codes make a substring end fall before its start.
            // That exception, like any other here, falls back to the whole text as one plain item.
            try
                        {
                                            if (parsedCount > 0){
                                                Contact[] sortedContacts = new Contact[matches.size()];
                    matches.copyInto(sortedContacts);
                    // selection sort by position in the text
                    for (int outerIndex = 0; outerIndex < matches.size() - 1; outerIndex++)
                                                {
                                                                    int minIndex = outerIndex;
                                                                    Contact minimum = sortedContacts[outerIndex];
                                                                    for (int i=outerIndex+1; i<sortedContacts.length; i++)
                    {
                                                                                    Contact current = sortedContacts[i];
                                                                                    // Ties also count as smaller, so among equal offsets
                                                                                    // the later entry takes the slot.
                                                                                    boolean smaller = !(current.blockIndex > minimum.blockIndex);
                                                                                    if (smaller)
                                                                                    {
                                                                                        minimum = sortedContacts[i];
                                                                                        minIndex = i;
                                                                                    }
                                                                                }
                                                                    Contact temp = sortedContacts[outerIndex];
                                                                    sortedContacts[outerIndex] = sortedContacts[minIndex];
                                                                    sortedContacts[minIndex] = temp;
                                                                }
                                                matches.removeAllElements();
                                                for (int copyIndex = 0; copyIndex < sortedContacts.length; copyIndex++)
                                                {
                                                                    matches.addElement(sortedContacts[copyIndex]);
                                                                }
                                                int matchStart = 0;
                        // Splits the text around the sorted matches. For example, "hi :) yo" with
                        // ":)" at offset 3 gives "hi ", the smiley, then " yo".
                        for (int matchIndex = 0; matchIndex < parsedCount; matchIndex++)
                                                {
                                                                    Contact match = (Contact)matches.elementAt(matchIndex);
                                                                    matchStart = match.blockIndex;
                            if (matchIndex == 0){appendText(pieces, searchToken.substring(0, matchStart));}
                                if (matchIndex == (parsedCount - 1))
                                {
                                                                   pieces.addElement(match);
                                                                    appendText(pieces, searchToken.substring(matchStart + (match.jid2.length())));
                                }
                                else{
                                    pieces.addElement(match);
                                                                    appendText(pieces, searchToken.substring(matchStart + (match.jid2.length()), ((Contact)matches.elementAt(matchIndex + 1)).blockIndex));}
                                match.jid2.length();
                        }
                                        }
            else
                                            {
                return new Contact(searchToken);}
                        }
                        catch (Exception ex2)
                        {
                            return new Contact(searchToken);
                        }
            return new Contact(pieces);
        }
        return new Contact(text);
    }


    /**
     * Keeps the language file as the only record of NLangFile, so loadLanguageFile can take the
     * first record it enumerates. Returns true only when the record was added.
     */
    public static synchronized boolean saveLanguageFile(byte[] data){
        boolean success = false;
        RecordStore store = null;
        try
        {
            // The store is cleared before writing, so if the add then fails the previous file is
            // already gone.
            clearRecordStore("NLangFile");
            store = RecordStore.openRecordStore("NLangFile", true);
            store.addRecord(data, 0, data.length);
            success = true;
        }
        catch (RecordStoreFullException recordStoreFullException1)
        {
            // Only a full store is logged; other failures return false without a log.
            showStorageFullError("Language File");
        }
        catch (Exception exception1){
}
  finally
  {
            try
            {
                if (store != null){
        store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {}
        }
        return success;
    }


    /**
     * index is an RMS record ID, not a list position. A missing store or record is ignored.
     */
    public static synchronized void deletePhoneListRecord(int recordId){
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("NPhnLst", false);
            store.deleteRecord(recordId);
        }
        catch (Exception e){
}
  finally
  {
            try
            {
                if (store != null){store.closeRecordStore();}
            }catch (Exception e){
}
          }
    }


    /**
     * Removes the record whose ID is item.recordId; a missing store or record is ignored.
     */
    public static synchronized void deleteTemplate(Contact item){
        RecordStore store = null;
        try
        {
                        store = RecordStore.openRecordStore("NTmplts", false);
            store.deleteRecord(item.recordId);
        }
        catch (Exception e){
}
  finally
  {
            try
            {
                if (store != null){store.closeRecordStore();}
            }catch (Exception e){
}
          }
    }


    /**
     * Empties the named store, first by deleting the whole store and, if that fails, one record at
     * a time. Does nothing when the store does not exist.
     */
    public static void clearRecordStore(String name){
        boolean clearByRecord = true;
        RecordStore store = null;
            try
            {
                                        // MIDP refuses to delete a store that is still open, which
                                        // sends control to the record-by-record path.
                                        RecordStore.deleteRecordStore(name);
                clearByRecord = false;
            }
            catch (RecordStoreException ex)
            {
                clearByRecord = true;
            }
            // after a successful delete the store must no longer open; if it still does, clear it record by record
                        if (!(clearByRecord)){
            try
                            {
                                                store = RecordStore.openRecordStore(name, false);
                                                store.closeRecordStore();
                                                clearByRecord = true;
                            }
                catch (RecordStoreException rse)
                            {
                            }
            }
            if (!(clearByRecord)){return;}
            try
            {
                                        store = RecordStore.openRecordStore(name, false);
                // The enumeration is a non-updating snapshot, so deleting records while walking it
                // leaves the remaining IDs intact.
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                try
                                        {
                                            while (records.hasNextElement()){store.deleteRecord(records.nextRecordId());}
                }
                finally
                                        {
                // destroy runs even when a delete throws, so the enumeration is always released.
                records.destroy();
                                        }
                }
                catch (RecordStoreNotFoundException dde)
                                    {
                }
                catch (Exception exception1)
                                    {
                }
                                finally
                                    {
                try
                                        {
                                            if (store != null){store.closeRecordStore();}
                }
                                        catch (RecordStoreException ex) {}
                                    }
    }


    /**
     * Returns the first record of NLangFile, or null when the store is missing, empty or cannot be
     * read. The store is never created here.
     */
    public static synchronized byte[] loadLanguageFile(){
        byte[] dataArray = null;
        RecordStore store = null;
        try
        {
                        store = RecordStore.openRecordStore("NLangFile", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            try
                        {
                if (records.hasNextElement() == false){dataArray = null;}
                else{
                            try
                                    {
                                        dataArray = records.nextRecord();
                                    }
                        catch (Exception exception1){
}
              }
            }
                        finally
                        {
                records.destroy();
                        }
            }
            catch (RecordStoreNotFoundException dde3){
}
            catch (Exception exception2){
}
      finally
      {
                try
                {
                    if (store != null){
        store.closeRecordStore();
                    }
                }
                        catch (RecordStoreException ex2){
}
              }
        return dataArray;
    }


    /**
     * Deletes NCustomContent records whose stored id is below id (id -1 turns that test off) or
     * whose name equals screenName ignoring case. Returns false when both filters are off,
     * when the store is missing or when any step throws; true only after the whole enumeration is
     * walked.
     */
    public static synchronized boolean deleteCustomContent(int id, String screenName){
        RecordStore store = null;
        boolean complete = false;
        boolean filterById = false;
        if (id != -1){filterById = true;}
        boolean filterByName = false;
        if (screenName != null){filterByName = true;}
        if (!(filterById) && (!(filterByName))){return complete;}
        try
        {
                        store = RecordStore.openRecordStore("NCustomContent", false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            try
                        {
                byte[] recordData = new byte[50];
                ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                DataInputStream dis = new DataInputStream(bais);
                while (records.hasNextElement()){
                    boolean deleteRecord = false;
                    int recordId = records.nextRecordId();
                                        int recordSize = store.getRecordSize(recordId);
                                        // grow the shared buffer when a record does not fit
                                        if (recordSize > recordData.length){
                        // Ten spare bytes let a slightly larger later record fit without another
                        // allocation.
                        recordData = new byte[recordSize + 10];
                        bais = new ByteArrayInputStream(recordData);
                        dis = new DataInputStream(bais);
                                        }
                    store.getRecord(recordId, recordData, 0);
                                        // Rewinds to offset 0, the initial mark, so every record
                                        // is parsed from its first byte; bytes past recordSize
                                        // left by a longer earlier record are never reached by the
                                        // reads below.
                                        dis.reset();
                    try
                                        {
                                            // Record layout read here: an int id, an int that is
                                            // skipped, then a UTF name, which is read only when a
                                            // name must be compared.
                                            int storedId = dis.readInt();
                dis.readInt();
                String storedName = null;
                if (filterByName){storedName = dis.readUTF();}
                if (filterById && (storedId < id)){deleteRecord = true;}
                if (filterByName){
                    screenName = RosterPanel.toLowerCaseSafe(screenName);
                    storedName = RosterPanel.toLowerCaseSafe(storedName);
                    // When a name is given, this assignment alone decides and overwrites the
                    // result of the id test above, so the id test only counts when screenName
                    // is null.
                    deleteRecord = (screenName.toLowerCase().equals(storedName.toLowerCase()));
                }
                if (deleteRecord){store.deleteRecord(recordId);}
                }
                finally
                                        {
                dis.close();
                // Closing a ByteArrayInputStream has no effect, so the same streams can be rewound
                // and reused for the next record.
                bais.close();
                }
                }
            }
            finally
                        {
                records.destroy();
                }
            complete = true;
            }
            catch (RecordStoreNotFoundException ex2){
}
          catch (Exception exception1){
}
              finally
              {
            try
            {
                                if (store != null){store.closeRecordStore();}
            }
                        catch (RecordStoreException ex2){
}
                   }
        return complete;
    }


    /**
     * Returns the sixth field of record j, a UTF string after four UTF strings and a boolean.
     * Returns null when the store is missing or the record cannot be read or parsed.
     */
    public static synchronized String readRecordValue(int storeId, int recordId)
    {
        String value;
        RecordStore rs = null;
        value = null;
        java.io.ByteArrayInputStream bais = null;
        java.io.DataInputStream dis = null;
        try
        {
            rs = openStore(storeId, false);
            byte record[] = rs.getRecord(recordId);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            // skip the leading fields of the record
            dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            dis.readBoolean();
            value = dis.readUTF();
        }
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
            value = null;
        }
        catch (Exception exception)
        {
            value = null;
        }
        finally
        {
            // Each close is null-checked because an exception can occur before a stream or the
            // store was assigned. The store is closed separately so a failing stream close cannot
            // leave it open.
            try
            {
                if (dis != null)
                {
                    dis.close();
                    dis = null;
                }
                if (bais != null)
                {
                    bais.close();
                    bais = null;
                }
            }
            catch (Exception exception1) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return value;
    }


    /**
     * Replaces the whole account store with one record: displayName, nickname, conferenceEnabled,
     * recordId. A null displayName or nickname makes writeUTF throw, and the method returns false.
     */
    public static synchronized boolean saveAccount(Contact account)
    {
        RecordStore rs = null;
        boolean saved=false;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            // Clearing first keeps exactly one record in the store, so readers can assume a single
            // entry.
            clearRecordStore("N_Accnt");
            rs = RecordStore.openRecordStore("N_Accnt", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(account.displayName);
            dos.writeUTF(account.nickname);
            dos.writeBoolean(account.conferenceEnabled);
            dos.writeInt(account.recordId);
            dos.flush();
            byte record[] = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
            saved = true;
        }
        catch (IOException ioexception)
        {
            saved=true;
        }
        catch (RecordStoreFullException rsfullexception)
        {
            saved=false;
            showStorageFullError("Account");
        }
        catch (Exception e)
        {
            saved=false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return saved;
    }


    /**
     * Replaces the language store with a single UTF record holding name. A null name returns
     * false.
     */
    public static synchronized boolean saveLanguage(String name)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        boolean saved=false;
        try
        {
            clearRecordStore("NLang");
            rs = RecordStore.openRecordStore("NLang", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(name);
            dos.flush();
            byte record[] = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
            saved=true;
        }
        catch (IOException ioexception)
        {
            saved=true;
        }
        catch (RecordStoreFullException rsfullexception)
        {
            saved=false;
            showStorageFullError("Language Name");
        }
        catch (Exception e)
        {
            saved=false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }

        return saved;
    }


    /**
     * Replaces the counter store with one record: a long followed by two ints, 16 bytes in all.
     */
    public static synchronized boolean saveCounters(Contact counters)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            clearRecordStore("NBtCnt");
            rs = RecordStore.openRecordStore("NBtCnt", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeLong(counters.timestamp2);
            dos.writeInt(counters.recordId);
            dos.writeInt(counters.blockIndex);
            byte record[] = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
        }
        catch (RecordStoreFullException rsfullexception)
        {
            showStorageFullError("Settings");
            
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }


    /**
     * Replaces the settings store with one record. The write order below is the record layout, and
     * whatever reads it back must use the same order and types.
     */
    public static synchronized boolean saveSettings(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            clearRecordStore("NSttngs");
            rs = RecordStore.openRecordStore("NSttngs", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(snContact.awaitingReply);
            dos.writeBoolean(snContact.autoAway);
            dos.writeInt(snContact.count2);
            dos.writeInt(snContact.digestWordD);
            dos.writeInt(snContact.index);
            dos.writeInt(snContact.maxWidth);
            dos.writeInt(snContact.blockIndex);
            dos.writeInt(snContact.itemHeight);
            // jid, displayName, nickname, jid2, version, statusMessage and resource go through
            // writeUTF. If any of them is null, the save returns false and the cleared store stays
            // empty.
            dos.writeUTF(snContact.jid);
            dos.writeUTF(snContact.displayName);
            dos.writeBoolean(snContact.confirmExit);
            dos.writeBoolean(snContact.askBeforeQuit);
            dos.writeUTF(snContact.nickname);
            dos.writeBoolean(snContact.autoLogin);
            dos.writeBoolean(snContact.deferred);
            dos.writeUTF(snContact.jid2);
            dos.writeInt(snContact.contentWidth);
            dos.writeInt(snContact.level);
            dos.writeInt(snContact.recordId);
            dos.writeBoolean(snContact.loginFailed);
            dos.writeBoolean(snContact.autoLogin2);
            dos.writeBoolean(snContact.active2);
            dos.writeUTF(snContact.version);
            dos.writeBoolean(snContact.muted);
            dos.writeBoolean(snContact.authenticated);
            dos.writeBoolean(snContact.blocked);
            dos.writeUTF(snContact.statusMessage);
            dos.writeBoolean(snContact.errorShown);
            dos.writeBoolean(snContact.audioSupported);
            dos.writeBoolean(snContact.autoReconnect);
            dos.writeBoolean(snContact.conferenceEnabled);
            dos.writeBoolean(snContact.amrSupported);
            dos.writeBoolean(snContact.active);
            dos.writeUTF(snContact.resource);
            dos.flush();
            byte record[] = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
        }
        catch (RecordStoreFullException rsfullexception)
        {
            showStorageFullError("Settings");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }


    /**
     * Writes statusMessage and jid2 as one template record. The store is not cleared, so each add
     * grows it by one record.
     */
    public static synchronized boolean saveTemplate(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("NTmplts", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(snContact.statusMessage);
            dos.writeUTF(snContact.jid2);
            dos.flush();
            byte record[] = baos.toByteArray();
            // The id from addRecord is not kept here, so saving the same object again with
            // recordId -1 adds another record.
            if (snContact.recordId == -1)
            {
                rs.addRecord(record, 0, record.length);
            } else
            {
                rs.setRecord(snContact.recordId, record, 0, record.length);
            }
        }
        catch (RecordStoreFullException rsfullexception)
        {
            showStorageFullError("Template");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }


    /**
     * Always appends a new record and stores its id in snContact.recordId.
     */
    public static synchronized boolean savePhoneList(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("NPhnLst", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            String displayName = snContact.displayName;
            String name = snContact.name;
            // Null text fields become empty strings because writeUTF would throw on null.
            if (displayName == null)
            {
                displayName = "";
            }
            if (name == null)
            {
                name = "";
            }
            dos.writeUTF(displayName);
            dos.writeUTF(name);
            String phones[] = snContact.labels;
            int attributes[] = snContact.intValues;
            // A null labels throws here and the method returns false. An empty array writes a
            // count of 0 and no entries.
            dos.writeInt(phones.length);
            for (int i = 0; i < phones.length; i++)
            {
                String phone = phones[i];
                int attribute = attributes[i];
                // Each entry is the phone and its attribute joined by "|". Phone "5551234"
                // with attribute 42 gives "5551234|42". A phone that contains "|" makes the
                // split ambiguous.
                String phoneAttrPair = new StringBuffer().append(phone).append("|").append(attribute).toString();
                dos.writeUTF(phoneAttrPair);
            }

            dos.flush();
            byte record[] = baos.toByteArray();
            snContact.recordId = rs.addRecord(record, 0, record.length);
        }
        catch (RecordStoreFullException rsfullexception)
        {
            showStorageFullError("Talkwave Phone list");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }


    /**
     * Rewrites the contact store with one record per roster item: jid, name, subscription, ask,
     * group count, then each group.
     */
    public static synchronized boolean saveRoster(RosterItem rosterItem[])
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            // The clear runs before the null check, so a null array leaves the store empty and
            // still counts as success.
            clearRecordStore("NRstr");
            if (rosterItem == null)
            {
                return true;
            }
            rs = RecordStore.openRecordStore("NRstr", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < rosterItem.length; i++)
            {
                RosterItem ri = rosterItem[i];
                // One stream pair is reused. The reset drops the previous item's bytes so each
                // record holds only its own item.
                baos.reset();
                dos.writeUTF(ri.jid);
                dos.writeUTF(ri.getName());
                dos.writeUTF(RosterItem.subscriptionName(ri.subscription, false));
                dos.writeUTF(RosterItem.askToString(ri.ask, false));
                // Null and empty group arrays both store a count of 0, so they read back the same.
                if (ri.groups == null || ri.groups.length == 0)
                {
                    dos.writeInt(0);
                } else
                {
                    dos.writeInt(ri.groups.length);
                    for (int j = 0; j < ri.groups.length; j++)
                    {
                        dos.writeUTF(ri.groups[j]);
                    }

                }
                dos.flush();
                byte record[] = baos.toByteArray();
                // Records are added one by one. If a later item fails, the items written before it
                // stay in the store and the method returns false.
                rs.addRecord(record, 0, record.length);
            }

        }
        catch (RecordStoreFullException rsfullexception)
        {
            showStorageFullError("Contact list");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }


    /**
     * Rewrites the visited-rooms store with one UTF record per room name. A null array clears the
     * store and returns true. A null name returns false, and the rooms written before it are kept.
     */
    public static synchronized boolean saveVisitedRooms(ChatRoom snChatRoom[])
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            clearRecordStore("NVisitCRooms");
            if (snChatRoom == null)
            {
                return true;
            }
            rs = RecordStore.openRecordStore("NVisitCRooms", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < snChatRoom.length; i++)
            {
                ChatRoom room = snChatRoom[i];
                baos.reset();
                dos.writeUTF(room.name);
                dos.flush();
                byte record[] = baos.toByteArray();
                rs.addRecord(record, 0, record.length);
            }

        }
        catch (RecordStoreFullException rsfullexception)
        {
            showStorageFullError("Visited chat rooms");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }


    /**
     * Appends one record per non-null entry to "NCustomContent" without removing existing records,
     * so saving the same entries twice stores duplicates. Returns the highest id written, or -1
     * for a null vector or no entries. Errors are swallowed, so the result covers only records
     * stored before the failure.
     */
    public synchronized static int updateCache(Vector entries) {
        int max = -1;
        try {
            if (entries == null)
                return -1;
            RecordStore store = RecordStore.openRecordStore("NCustomContent", true);
            try {
                for (int i = 0; i < entries.size(); i++) {
                    CacheEntry src = (CacheEntry)entries.elementAt(i);
                    if (src != null) {
                        int id = src.setId;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeInt(id);
                        dos.writeInt(src.contentId);
                        dos.writeUTF(src.name);
                        if (src.text == null) {
                            dos.writeUTF("");
                        } else {
                            dos.writeUTF(src.text);
                        }
                        // A null data array is stored as length 0, so it reads back the same as an
                        // empty array.
                        if (src.data != null) {
                            dos.writeInt(src.data.length);
                            dos.write(src.data);
                        } else {
                            dos.writeInt(0);
                        }
                        byte[] data = baos.toByteArray();
                        store.addRecord(data, 0, data.length);
                        if (max < id) {
                            max = id;
                        }
                    }
                }
            } finally {
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (RecordStoreException rsEx) {

                }
            }
        } catch (Exception ioEx) {

        }
        return max;
    }


    /**
     * This record layout is shared with updateEntry and loadEntries, and all three must
     * change together. whichList selects the list-specific tail: an int for lists 4 and 3, a
     * string plus a long for lists 6 and 7, and nothing for other lists.
     */
    public synchronized static boolean addEntry(int whichList, Contact newContact, String content) {
        try {
            RecordStore store;
            // Entries whose trailing flag is set are not loaded here, so they are never counted
            // toward the limit or deleted.
            Vector contacts = loadEntries(whichList, false);
            // only the 24 newest entries are kept, the older ones are deleted
            if (contacts != null) {
                int contactsCount = contacts.size();
                // The trim leaves 24 entries and the new record is added after it, so up to 25
                // enabled entries can exist afterwards. For example, with 27 entries, extra is 3
                // and indexes 26, 25 and 24 are deleted.
                if (contactsCount > 24) {
                    int extra = contactsCount - 24;
                    store = openStore(whichList, false);
                    try {
                        for (int n = 0; n < extra; n++) {
                            // The list is ordered newest first, so indexes counted from the tail
                            // hold the lowest record ids. actionCode is passed to deleteRecord, so
                            // it must hold the record id.
                            Contact contact = (Contact)contacts.elementAt(contacts.size() - 1 - n);
                            store.deleteRecord(contact.actionCode);
                        }
                    } finally {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException rsEx) {

                        }
                    }
                }
            }
            // The deletions above are already committed, so a failed add below still leaves the
            // list trimmed.
            store = openStore(whichList, true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(buffer);
                try {
                    // A null string in any field makes writeUTF throw; that is caught below and
                    // false is returned with no record added.
                    dos.writeUTF(newContact.statusMessage);
                    dos.writeUTF(newContact.displayName);
                    // A null or empty jid2 is replaced by the current time in compact form.
                    if (newContact.jid2 != null && newContact.jid2.length() > 0) {
                        dos.writeUTF(newContact.jid2);
                    } else {
                        dos.writeUTF(RosterPanel.formatDateTimeCompact(System.currentTimeMillis()));
                    }
                    dos.writeUTF(newContact.jid);
                    dos.writeBoolean(newContact.autoLogin);
                    dos.writeUTF(content);
                    if (whichList == 4) {
                        // On list 4 the counter of a new entry always starts at 1.
                        dos.writeInt(1);
                    } else if (whichList == 3) {
                        dos.writeInt(newContact.lineHeight);
                    } else if (whichList == 6 || whichList == 7) {
                        dos.writeUTF(newContact.resource);
                        dos.writeLong(newContact.timestamp);
                    }
                    dos.writeBoolean(newContact.conferenceEnabled);
                    dos.flush();
                    byte[] data = buffer.toByteArray();
                    store.addRecord(data, 0, data.length);
                } finally {
                    dos.close();
                    buffer.close();
                }
            } finally {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException rsEx) {

                }
            }
            return true;
        } catch (RecordStoreFullException fullEx) {
            showStorageFullError("Message");
        } catch (Exception ex) {
        }
        return false;
    }


    /**
     * Rewrites one record in place. The strings and list-specific values are kept, and the two
     * booleans are replaced by read and disabled. whichList must match the list the record
     * was written for, or the fields are misread.
     */
    public synchronized static boolean updateEntry(int whichList, int recordId, boolean read, int mode,
            boolean disabled) {
        try {
            RecordStore recordStore = openStore(whichList, false);
            try {
                DataOutputStream dos;
                String stamp = "";
                String detail = "";
                int buzzKind = -1;

                // An unknown recordId throws, and the method returns false.
                byte[] data = recordStore.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                String jid = "";
                String displayName = "";

                String content = "";
                long timestamp = 0L;
                String resource = "";
                int count = 1;
                DataInputStream dis = new DataInputStream(bais);
                // a damaged record keeps the fields read before the failure
                try {
                    jid = dis.readUTF();
                    displayName = dis.readUTF();
                    stamp = dis.readUTF();
                    detail = dis.readUTF();
                    dis.readBoolean();
                    content = dis.readUTF();
                    if (whichList == 4) {
                        count = dis.readInt();
                    } else if (whichList == 3) {
                        buzzKind = dis.readInt();
                    } else if (whichList == 6 || whichList == 7) {
                        resource = dis.readUTF();
                        timestamp = dis.readLong();
                    }
                    dis.readBoolean();
                } catch (Exception readEx) {
                } finally {
                    dis.close();
                    bais.close();
                }
                // read resets the count whatever mode is, though the count is only
                // stored for list 4. Modes other than -1 and 1 leave the count unchanged, and
                // there is no floor, so repeated -1 steps can go below zero.
                if (read) {
                    count = 0;
                } else if (whichList == 4) {
                    if (mode == -1) {
                        count--;
                    } else if (mode == 1) {
                        count++;
                        // An increment also restamps the third field with the current time.
                        stamp = RosterPanel.formatDateTimeCompact(System.currentTimeMillis());
                    }
                }

                // Fields after a read failure keep the defaults set above (empty strings, count 1,
                // buzzKind -1, timestamp 0), so a damaged record is rewritten in the full layout.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                try {
                    dos.writeUTF(jid);
                    dos.writeUTF(displayName);
                    dos.writeUTF(stamp);
                    dos.writeUTF(detail);
                    dos.writeBoolean(read);
                    dos.writeUTF(content);
                    if (whichList == 4) {
                        dos.writeInt(count);
                    } else if (whichList == 3) {
                        dos.writeInt(buzzKind);
                    } else if (whichList == 6 || whichList == 7) {
                        dos.writeUTF(resource);
                        dos.writeLong(timestamp);
                    }
                    dos.writeBoolean(disabled);
                    dos.flush();

                    data = baos.toByteArray();
                    recordStore.setRecord(recordId, data, 0, data.length);
                } finally {
                    dos.close();
                    baos.close();
                }
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rsEx) {
                }
            }
            return true;
        } catch (RecordStoreFullException fullEx) {
            showStorageFullError("Message");
            return false;
        } catch (Exception ex) {
        }
        return false;
    }


    /**
     * Returns null, not an empty vector, when the store is missing, holds no records, or any
     * record fails to parse, so one bad record loses the whole list. Returns an empty vector when
     * every record is disabled and includeDisabled is false.
     */
    public synchronized static Vector loadEntries(int whichList, boolean includeDisabled) {
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try {
            Vector contacts = new Vector();
            RecordStore recordstore =  openStore(whichList, false);
            if (recordstore.getNumRecords() <= 0) {
                return null;
            }
            try {
                RecordEnumeration e = recordstore.enumerateRecords(null, null, false);
                try {
                    // One buffer is reused for all records and grows to the record size plus 10
                    // when a record does not fit. For example, a 120-byte record grows it to 130.
                    // Stale bytes past the end of a shorter record are never read, because every
                    // field is fixed-size or length-prefixed.
                    int size = 50;
                    byte[] data = new byte[size];
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    while (e.hasNextElement()) {
                        int recordId = e.nextRecordId();
                        int recordSize = recordstore.getRecordSize(recordId);
                        if (recordSize > size) {
                            size = recordSize + 10;
                            data = new byte[size];
                            for (int n = 0; n < size; n++) {
                                data[n] = 0;
                            }
                            bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                        }
                        recordstore.getRecord(recordId, data, 0);
                        // Rewinds to the start of the buffer, which is the stream's initial mark,
                        // so each record is read from byte 0.
                        dis.reset();
                        String jid = "";
                        String senderName = "";
                        String stamp = "";
                        String detail = "";
                        boolean read = true;
                        String resource = "";
                        long timestamp = 0L;
                        int buzzKind = -1;
                        int count = 1;
                        jid = dis.readUTF();
                        senderName = dis.readUTF();
                        stamp = dis.readUTF();
                        detail = dis.readUTF();
                        read = dis.readBoolean();
                        dis.readUTF();
                        if (whichList == 4) {
                            count = dis.readInt();
                        } else if (whichList == 3) {
                            buzzKind = dis.readInt();
                        } else if (whichList == 6 || whichList == 7) {
                            resource = dis.readUTF();
                            timestamp = dis.readLong();
                        }
                        boolean disabled = dis.readBoolean();
                        Contact contact = new Contact(recordId, jid, senderName, stamp, detail, read, count);
                        if (whichList == 3) {
                            contact.lineHeight = buzzKind;
                        } else if (whichList == 6 || whichList == 7) {
                            contact.resource = resource;
                            contact.timestamp = timestamp;
                        }
                        // retryCount carries the list number the entry was loaded from.
                        contact.retryCount = whichList;
                        contact.conferenceEnabled = disabled;
                        if ((disabled) && (!includeDisabled))
                            continue;
                        // the list stays ordered by record id, newest first
                        if (contacts.size() == 0) {
                            contacts.addElement(contact);
                        } else {
                            boolean added = false;
                            int listSize = contacts.size();
                            for (int index = 0; index < listSize; index++) {
                                Contact c = (Contact)contacts.elementAt(index);
                                // A record with an equal id goes after the existing one; otherwise
                                // the order is strictly descending.
                                if (contact.actionCode <= c.actionCode)
                                    continue;
                                contacts.insertElementAt(contact, index);
                                added = true;
                                break;
                            }
                            if (!added) {
                                contacts.addElement(contact);
                            }
                        }
                    }
                } finally {
                    if (dis != null)
                        dis.close();
                    if (bais != null)
                        bais.close();
                    e.destroy();
                }
            } finally {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException ex) {

                }
            }
            return contacts;
        } catch (RecordStoreNotFoundException rsnfEx) {

        } catch (Exception ex) {
        }
        return null;
    }


    /**
     * Each "NTmplts" record holds two strings, shortcut then content. Returns null when the store
     * is missing or a read fails, and an empty vector when the store has no records.
     */
    public synchronized static Vector loadTemplates() {
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("NTmplts",
                    false);
            try {
                RecordEnumeration e = recordstore.enumerateRecords(null, null,
                        false);
                try {
                    int size = 50;
                    byte[] data = new byte[size];
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    Vector contacts = new Vector(recordstore.getNumRecords());

                    // With no comparator, the order comes from the enumeration itself. It is
                    // walked forwards and each template put first, which gives the order of a
                    // walk from its end; a fresh enumeration need not offer a previous element
                    // (MicroEmulator's does not).
                    while (e.hasNextElement()) {
                        int recordId = e.nextRecordId();
                        int recordSize = recordstore.getRecordSize(recordId);
                        if (recordSize > size) {
                            size = recordSize + 10;
                            data = new byte[size];
                            bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                        }
                        recordstore.getRecord(recordId, data, 0);
                        dis.reset();

                        String tmplShortcut = dis.readUTF();
                        String tmplContent = dis.readUTF();
                        Contact contact = new Contact(tmplShortcut, tmplContent,
                                recordId);
                        contacts.insertElementAt(contact, 0);
                    }
                    return contacts;
                } finally {
                    if (dis != null)
                        dis.close();
                    if (bais != null)
                        bais.close();
                    e.destroy();
                }
            } finally {
                try {
                    if (recordstore != null)
                        recordstore.closeRecordStore();
                } catch (RecordStoreException ex) {

                }
            }
        } catch (RecordStoreNotFoundException rsnfEx) {

        } catch (Exception ex) {
        }
        return null;
    }

    
    /**
     * Each record holds two ints, two UTF strings, an int length and that many image bytes. The
     * result has one CacheEntry per record, in enumeration order, which the platform leaves
     * unspecified.
     */
    public static synchronized Vector loadCustomContent() {
        RecordStore rms = null;
        Vector entries = new Vector();
        try {
            rms = RecordStore.openRecordStore("NCustomContent", false);
            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);
            // One buffer and stream are reused for every record, so each record costs one
            // getRecord call instead of a fresh array.
            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();

                    int len = rms.getRecordSize(recId);
                    // The buffer only grows. A 73-byte record replaces the 50-byte buffer with an
                    // 83-byte one, and the stream must be rewrapped because it still points at the
                    // old array.
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);

                    // Without a mark, reset returns the stream to position 0. Bytes left past the
                    // record's end from an earlier, longer record are never reached, because
                    // reading stops after the last field.
                    inputStream.reset();
                    int setId = inputStream.readInt();
                    int contentId = inputStream.readInt();
                    String screen = inputStream.readUTF();
                    String text = inputStream.readUTF();

                    byte[] image = null;
                    // A length of zero or less stores no image, and the entry gets null.
                    int bytesToRead = inputStream.readInt();
                    if (bytesToRead > 0) {
                        image = new byte[bytesToRead];
                        inputStream.read(image, 0, image.length);
                    }

                    CacheEntry cacheEntry = new CacheEntry(setId, contentId, screen, text, image);
                    entries.addElement(cacheEntry);
                }
            } finally {
                // Runs on every exit from the loop, so the enumeration is destroyed even when a
                // record throws.
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            // closed here once; the finally below only handles the failure paths
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return entries;
        } catch (RecordStoreNotFoundException rsnfe) {
            entries = null;
        } catch (Exception e) {
            entries = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;
    }


    /**
     * Each record holds jid, alias, subscription and ask as UTF strings, then an int count and
     * that many group names.
     */
    public static synchronized RosterItem[] loadRosterItems() {
        RecordStore rms = null;
        RosterItem[] rosterItems;

        try {
            rms = RecordStore.openRecordStore("NRstr", false);
            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);

            // The array is sized from the record count before reading. Each record fills the next
            // slot, and any exception discards the whole array.
            rosterItems = new RosterItem[recordEnumeration.numRecords()];

            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);
            int index = 0;

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();

                    int len = rms.getRecordSize(recId);
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);

                    inputStream.reset();
                    String jid = inputStream.readUTF();
                    String alias = inputStream.readUTF();
                    String subscription = inputStream.readUTF();
                    String ask = inputStream.readUTF();

                    String[] groups = null;
                    // A count of zero or less leaves groups null rather than an empty array.
                    int bytesToRead = inputStream.readInt();
                    if (bytesToRead > 0) {
                        groups = new String[bytesToRead];
                        for (int i = 0; i < groups.length; i++) {
                            groups[i] = inputStream.readUTF();
                        }
                    }

                        RosterItem rosteritem = new RosterItem(jid, alias, subscription, ask, 0 , groups);
                    rosterItems[index++] = rosteritem;
                }
            } finally {
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return rosterItems;
        } catch (RecordStoreNotFoundException rsnfe) {
            rosterItems = null;
        } catch (Exception e) {
            rosterItems = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;
    }


    /**
     * Each record holds displayName and the name as UTF strings, then an int count and that many
     * "phone|attribute" strings.
     */
    public static synchronized Contact[] loadPhoneList() {

        RecordStore rms = null;
        Contact[] entries;
        try {
            rms = RecordStore.openRecordStore("NPhnLst", false);

            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);

            entries = new Contact[recordEnumeration.numRecords()];

            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);
            int index = 0;

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();

                    int len = rms.getRecordSize(recId);
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);

                    inputStream.reset();
                    String displayName = inputStream.readUTF();
                    String entryName = inputStream.readUTF();

                    String[] phones = null;
                    int[] attributes = null;
                    int bytesToRead = inputStream.readInt();
                    if (bytesToRead > 0) {
                        phones = new String[bytesToRead];
                        attributes = new int[bytesToRead];
                        for (int i = 0; i < phones.length; i++) {
                            // each entry is stored as "phone|attribute"
                            String phoneAttrPair = inputStream.readUTF();
                            // A pair without "|" or with a non-numeric attribute throws here. The
                            // outer catch then makes the whole load return null.
                            int pivot = phoneAttrPair.indexOf("|");
                            phones[i] = phoneAttrPair.substring(0, pivot);
                            attributes[i] = Integer.valueOf(phoneAttrPair.substring(pivot + 1)).intValue();
                        }
                    }
                    Contact entry = new Contact(displayName, entryName, phones, attributes);
                    // Keeps the store's own id on the entry, since enumeration order does not
                    // follow it.
                    entry.recordId = recId;
                    entries[index++] = entry;
                }
            } finally {
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return entries;
        } catch (RecordStoreNotFoundException rsnfe) {
            entries = null;
        } catch (Exception e) {
            entries = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;

    }


    /**
     * Each record holds a single UTF jid, and one ChatRoom is built per record.
     */
    public static synchronized ChatRoom[] loadVisitedRooms() {
        ChatRoom[] rooms;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("NVisitCRooms", false);

            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);
            rooms = new ChatRoom[recordEnumeration.numRecords()];
            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);
            int index = 0;

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();
                    int len = rms.getRecordSize(recId);
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);
                    inputStream.reset();
                    String jid = inputStream.readUTF();
                    rooms[index++] = new ChatRoom(jid);
                }
            } finally {
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return rooms;
        } catch (RecordStoreNotFoundException rsnfe) {
            rooms = null;
        } catch (Exception e) {
            rooms = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;
    }


    /**
     * Returns "" when the store exists but holds no records, and null when it is missing or
     * unreadable.
     */
    public static synchronized String loadLanguage() {
        // read local copy
        String enteredLanguage = "";
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("NLang", false);
            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);
            try {
                while (recordEnumeration.hasNextElement()) {
                    // nextRecord returns a fresh array, so no shared buffer is needed for this
                    // single read.
                    byte[] recInfo = recordEnumeration.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(recInfo);
                    DataInputStream inputStream = new DataInputStream(bais);
                    try {
                        enteredLanguage = inputStream.readUTF();
                    } finally {
                        inputStream.close();
                        bais.close();
                    }
                    // Only the first record enumerated is used. Any others are ignored.
                    break;
                }
            } finally {
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            // Nulled so the finally block does not close the store a second time.
            rms = null;
        } catch (RecordStoreNotFoundException rsnfe) {
            enteredLanguage = null;
        } catch (Exception e) {
            enteredLanguage = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return enteredLanguage;
    }


   /**
    * Opening with createIfNecessary false never creates N_Accnt. Returns null when the store is
    * missing or has no record. Otherwise returns a Contact filled from the first enumerated
    * record.
    */
   public static synchronized Contact loadAccount() {
        RecordStore rs = null;
        Contact account = null;

        try {
            rs = RecordStore.openRecordStore("N_Accnt", false);
            // With no filter and no comparator the enumeration order is not defined, so only the
            // first element returned is read. Results are predictable only while the store holds a
            // single record.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;

            try {
                if (re.hasNextElement()) {
                    byte[] record = re.nextRecord();
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);

                    // Stored order is displayName, nickname, conferenceEnabled, then an optional
                    // recordId.
                    account = new Contact(false, false, false, false, false, false);
                    account.displayName = dis.readUTF();
                    account.nickname = dis.readUTF();
                    account.conferenceEnabled = dis.readBoolean();
                    // recordId is optional. A record stored without the trailing int still loads
                    // and keeps recordId at its constructed value.
                    try {
                        account.recordId = dis.readInt();

                    } catch (Exception e) {
                    }
                }//if ends
            } finally {
                if (dis != null)
                    dis.close();
                if (bais != null)
                    bais.close();
                re.destroy();

            }
        } catch (RecordStoreNotFoundException rsnfe) {
            return null;

        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
        }
      return account;
   }


  /**
   * Returns null only when NBtCnt is missing. An empty store, or any other failure, still returns
   * a Contact with counters at their constructed values.
   */
  public static synchronized Contact loadCounters() {
        RecordStore rs = null;
        Contact counters = new Contact(false, false, false, false, false, false, false, false);
        try {
            rs = RecordStore.openRecordStore("NBtCnt", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;

            try {
                if (re.hasNextElement()) {
                    byte[] record = re.nextRecord();
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);
 // Partial reads are kept. A record that stops after the long keeps timestamp2 and leaves recordId
 // and blockIndex as constructed.
 try {
   counters.timestamp2 = dis.readLong();
   counters.recordId = dis.readInt();
   counters.blockIndex = dis.readInt();
   } catch (Exception e) {
                    }
                }//if ends
                     } finally {
                    if (dis != null) {
                        dis.close();
                        bais.close();
                    }
                    re.destroy();
                }
                } catch (RecordStoreNotFoundException rsfe) {
            return null;
            }catch (Exception e) {
            } finally {
            try {
              if (rs != null) {
                  rs.closeRecordStore();
              }
          } catch (RecordStoreException rse) {
            }
        }
        return counters;
   }


   /**
    * Returns null only when NSttngs is missing. An empty store, or any other exception, returns
    * the new Contact with unread fields left as constructed.
    */
   public static synchronized Contact loadSettings() {
        RecordStore rs = null;
        Contact settings = new Contact(false, false, false, false);
        try {
            rs = RecordStore.openRecordStore("NSttngs", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            try {
                if (re.hasNextElement()) {
                    byte[] record = re.nextRecord();
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);
                    // Fields are read in exactly the order they were stored, so adding, dropping
                    // or reordering any read shifts every later field. A record that ends early
                    // keeps whatever was read so far, leaves the rest as constructed, and the
                    // error is only printed.
                    try {
                        settings.awaitingReply = dis.readBoolean();
                        settings.autoAway = dis.readBoolean();
                        settings.count2 = dis.readInt();
                        settings.digestWordD = dis.readInt();
                        settings.index = dis.readInt();
                        settings.maxWidth = dis.readInt();
                        settings.blockIndex = dis.readInt();
                        settings.itemHeight = dis.readInt();
                        settings.jid = dis.readUTF();
                        settings.displayName = dis.readUTF();
                        settings.confirmExit = dis.readBoolean();
                        settings.askBeforeQuit = dis.readBoolean();
                        settings.nickname = dis.readUTF();
                        settings.autoLogin = dis.readBoolean();
                        settings.deferred = dis.readBoolean();
                        settings.jid2 = dis.readUTF();
                        settings.contentWidth = dis.readInt();
                        settings.level = dis.readInt();
                        settings.recordId = dis.readInt();
                        settings.loginFailed = dis.readBoolean();
                        settings.autoLogin2 = dis.readBoolean();
                        settings.active2 = dis.readBoolean();
                        settings.version =  dis.readUTF();
                        settings.muted = dis.readBoolean();
                        settings.authenticated = dis.readBoolean();
                        settings.blocked = dis.readBoolean();
                        settings.statusMessage = dis.readUTF();
                        settings.errorShown = dis.readBoolean();
                        settings.audioSupported = dis.readBoolean();
                        settings.autoReconnect = dis.readBoolean();
                        settings.conferenceEnabled = dis.readBoolean();
                        settings.amrSupported = dis.readBoolean();
                        settings.active = dis.readBoolean();
                        settings.resource = dis.readUTF();
                    } catch (Exception e) {
                        System.out.println("Database.readSettings() -> " + e.toString());
                    }
                }//if ends
            } finally {
                if (dis != null) {
                    dis.close();
                    bais.close();
                }
                re.destroy();
            }
        } catch (RecordStoreNotFoundException rsfe) {
            return null;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
        }
        return settings;
   }


   /**
    * Marks the controller busy and disconnected before any session work. Mode 1 goes through a web
    * session; any other mode builds a protocol session.
    */
   public void run() {
        ChatSessionController.setBusy(true);
        try {
            ChatSessionController.setConnectedOf(controller, false);
            // With conferenceEnabled set, the existing web session is kept so checkConnection() can
            // reuse it. Otherwise it is stopped and cleared before a new one is built.
            if (ChatSessionController.getWebSessionOf(controller) != null) {
                if (!conferenceEnabled) {
                    ChatSessionController.getWebSessionOf(controller).stop();
                    ChatSessionController.setWebSessionOf(controller, null);
                }
            }
         String host = ChatSessionController.getHostOf(controller);
         String bindUrl = "http://" + host + ":" + 8080 + "/http-bind/" + "" + "";
            if (ChatSessionController.getModeOf(controller) == 1) {
                try {
                    if (conferenceEnabled) {
                        ChatSessionController.getWebSessionOf(controller).checkConnection();
                    } else {
                        ChatSessionController.setWebSessionOf(controller, new WebSession(new Contact(host, 5222, ""), parentController));
                    }
                } catch (Exception e) {
                    // On failure, wait 500 ms, then tear down in this order: cancel the ping
                    // timer, clear the event listener and busy flag, detach and close whichever
                    // session exists, reset auth, and report the failed login.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                    }
                    if (ChatSessionController.getPingTimerOf(controller) != null) {
                        ChatSessionController.getPingTimerOf(controller).cancel();
                    }
                    ChatSessionController.setEventListenerOf(controller, null);
                    ChatSessionController.setBusy(false);
                    if (ChatSessionController.getModeOf(controller) == 1 && ChatSessionController.getWebSessionOf(controller) != null) {
                        ChatSessionController.getWebSessionOf(controller).bindController((ChatSessionController) null);
                        ChatSessionController.getWebSessionOf(controller).disconnect();
                        ChatSessionController.setWebSessionOf(controller, null);
                    } else if (ChatSessionController.getProtocolSessionOf(controller) != null) {
                        ChatSessionController.getProtocolSessionOf(controller).setController((ChatSessionController) null);
                        ChatSessionController.getProtocolSessionOf(controller).sendTerminate();
                        ChatSessionController.setProtocolSessionOf(controller, null);
                    }
                    controller.resetAuth();
                    ChatSessionController.getUiListenerOf(controller).onLoginFailed();
                }
            } else {
                // Only the first attempt builds a protocol session. While getRetryCount() is
                // non-zero this pass changes nothing beyond the busy and connected flags.
                if (ChatSessionController.getRetryCount() == 0) {
                    ChatSessionController.incrementRetryCount();
                    ChatSessionController.setProtocolSessionOf(controller, new Contact(host, bindUrl, parentController));
                }
            }

        } catch (SecurityException s) {
            ChatSessionController.getAppController().openDialog(33, null, getString((short) 765), getString((short) 383), ChatSessionController.getAppController(), null);
        } catch (OutOfMemoryError e) {
            // Out of memory only triggers collection. The UI listener is not told of a failed
            // login here.
            handleOutOfMemory();
        } catch (Throwable e) {
            // Any other error clears busy and reports a failed login, but only if a UI listener is
            // set.
            ChatSessionController.setBusy(false);
            if (ChatSessionController.getUiListenerOf(controller) != null) {
                ChatSessionController.getUiListenerOf(controller).onLoginFailed();
            }
        }
   }


  /**
   * Posts body to the URL held in nickname and blocks the calling thread until the response is
   * handled.
   */
  static void postXml(Contact baseXmppProtocol, String body) {
      Account2 dispatcher = baseXmppProtocol.dispatcher;
            HttpConnection conn = null;
            InputStream is = null;
            InputStreamReader isr = null;
            try {
                 conn = (HttpConnection) Connector.open(baseXmppProtocol.nickname);
                 try {
                 conn.setRequestMethod(HttpConnection.POST);
                 conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                 conn.setRequestProperty("Connection", "close");
                 OutputStream os = conn.openOutputStream();
                 os.write(body.getBytes("UTF-8"));
                 os.flush();
                 os.close();
                 if(baseXmppProtocol.parentController != null)
                   baseXmppProtocol.parentController.notifyProgress(body.getBytes("UTF-8").length);
                 int statusCode = conn.getResponseCode();
                 // 403, 404 and 400 clear active2 and call onFailure with a null exception. Every
                 // other status, including redirects and server errors, goes to the parser.
                 switch(statusCode)
                  {
                       case HttpConnection.HTTP_FORBIDDEN:
                       case HttpConnection.HTTP_NOT_FOUND:
                       case HttpConnection.HTTP_BAD_REQUEST:
                              baseXmppProtocol.active2 = false;
                              baseXmppProtocol.bodyHandler.onFailure((Exception) null);
                              break;

                       default:
                            is = conn.openInputStream();
                            isr = new InputStreamReader(is, "UTF-8");
                            Contact reader = new Contact(baseXmppProtocol.xmlListener);
                            reader.parseResponse(isr);
                 }// Switch
                 } finally {
                // Reader, then stream, then connection are closed even when parsing throws.
                if (isr != null) {
                    isr.close();
                   }
                if (is != null) {
                    is.close();
                }
                conn.close();
                 }
         } catch (SecurityException se) {
                // Without an introCanvas the error is shown as an alert on app, and active2
                // and the handler are left untouched.
                if(Contact.introCanvas == null)
                     app.openDialog(33, null, getString((short)765), getString((short)383), app, null);
                    else {
                      baseXmppProtocol.active2 = false;
                      // autoLogin turns the first error into onFailure and is then cleared, so
                      // later errors on this Contact go to onError.
                      if(baseXmppProtocol.autoLogin) {
                            baseXmppProtocol.autoLogin = false;
                            baseXmppProtocol.bodyHandler.onFailure(se);
                          }
                          else baseXmppProtocol.bodyHandler.onError(se);
            }
         } catch(IOException ioe) {
            // Same rule as for SecurityException: active2 is cleared, and autoLogin decides
            // between onFailure and onError.
            baseXmppProtocol.active2 = false;
            if(!baseXmppProtocol.autoLogin)
                baseXmppProtocol.bodyHandler.onError(ioe);
                else {
                   baseXmppProtocol.autoLogin = false;
                   baseXmppProtocol.bodyHandler.onFailure(ioe);
                }
        }
   }


   /**
    * Only tick type 1 is handled. Other types are ignored.
    */
   public void onRequestFormClosed(int type, int unused) {
        switch (type) {
            case 1: {
                // Drops the head of subscriptionRequests under its lock. An empty list is left alone.
                synchronized (subscriptionRequests) {
                    if (subscriptionRequests.size() > 0) {
                        subscriptionRequests.removeElementAt(0);
                    }
                }

            // A pending roster item takes priority: its flag screen is shown and the saved
            // container is kept for a later tick.
            RosterItem rosterItem = getFirstSubscriptionRequest();
            if(rosterItem != null) {
                this.showRosterItemFlagScreen(1, rosterItem, false);
                return;
            }
 

                if (container != null) {
                    if (container instanceof MainScreen) {
                        mainScreen.refresh();
                    }
                    ItemContainer containerTemp = container;
                    // A stateful screen in state 2 is not shown again. The active chat screen is
                    // shown instead and currentScreen is not updated.
                    if ((container instanceof StatefulScreen) && ((StatefulScreen) container).getState() == 2) {
                        setActiveContainer(chatHandler.getActiveScreen());
                    } else {
                        currentScreen = container;
                        setActiveContainer(container);
                    }
                    // Cleared so a saved container is shown only once.
                    container = null;
                } else {
                    // With no saved container, a screen is opened and the main screen is
                    // refreshed.
                    showMainScreen(false);
                    mainScreen.refresh();
                }
                break;
            }
        }
    }


    /**
     * Matches by identity (==), not equals, and marks only the first match as removed. Removal
     * from the roster list still happens when chatHandler is null or no match is found.
     */
    private void unregisterItem(Object object) {
        if (chatHandler != null) {
            Vector vector = chatHandler.getItems();
            if (vector == null || vector.size() <= 0) {
            } else {
                for (int i = 0; i < vector.size(); i++) {
                    Object temp = vector.elementAt(i);
                    if (temp == object) {
                        if (temp instanceof RosterItem) {
                            ((RosterItem) temp).setRemoved(true);
                        } else if (temp instanceof RosterEntry) {
                            ((RosterEntry) temp).setRemoved(true);
                        } else if (temp instanceof ChatRoom) {
                            ((ChatRoom) temp).setRemoved(true);
                        }
                        break;
                    }
                }
            }
        }
        // A room stays among the visited rooms while its messages come in.
        if (object instanceof RosterItem) {
            RosterItem item = (RosterItem) object;
            // The contact stays on the list; its row is told that it changed (a chat with it is
            // open). Taking it off the roster here lost the contact at its first message.
            mainScreen.updateItem(item);
        }

    }


   /**
    * With userInfo false, any unlisted profileType gets id NOthrPrfl. With userInfo true, a type
    * outside 5 to 9 sets no id at all.
    */
   public static IqStanza buildProfileQuery(String jid, boolean userInfo, int profileType) {
      IqStanza iqRequest = new IqStanza();
      if (!userInfo) {
         switch (profileType) {
            case 2: iqRequest.setAttribute("id", "NOthrPrflFS"); break;
            case 3: iqRequest.setAttribute("id", "NOthrPrflFR"); break;
            case 4: iqRequest.setAttribute("id", "NOthrPrflFCR"); break;
            default: iqRequest.setAttribute("id", "NOthrPrfl"); break;
         }

      } else {
         switch (profileType) {
            case 5: iqRequest.setAttribute("id", "NPrflG"); break;
            case 6: iqRequest.setAttribute("id", "NPrflSG"); break;
            case 7: iqRequest.setAttribute("id", "NPrflWG"); break;
            case 8: iqRequest.setAttribute("id", "NPrflLG"); break;
            case 9: iqRequest.setAttribute("id", "NPrflGdn"); break;
          }
       }

      iqRequest.setAttribute("type", "get");
      iqRequest.setAttribute("to", jid);
      XmlElement profile = new XmlElement("profile", null, null);
      profile.setAttribute("xmlns", "http://jabber.org/protocol/profile");
      iqRequest.addChild(profile);
      return iqRequest;
   }


   /**
    * A null username or password leaves that element out. Values are escaped before being set as
    * text.
    */
   public static IqStanza buildRegisterRequest(String userName, String password, String email) {
      IqStanza iqRequest = new IqStanza();
      iqRequest.setAttribute("type", "set");
      iqRequest.setAttribute("id", "NReg");
      XmlElement query = new XmlElement("query", null, null);
      query.setAttribute("xmlns", "jabber:iq:register");
      iqRequest.addChild(query);
      XmlElement element;
      if (userName != null) {
         element = new XmlElement("username", null, null);
         element.setText(RosterPanel.escapeXml(userName));
         query.addChild(element);
      }

      if (password != null) {
         element = new XmlElement("password", null, null);
         element.setText(RosterPanel.escapeXml(password));
         query.addChild(element);
      }

      // Email is also left out when it is empty, not only when it is null.
      if (email != null && !email.equals("")) {
         element = new XmlElement("email", null, null);
         element.setText(RosterPanel.escapeXml(email));
         query.addChild(element);
      }

      return iqRequest;
   }


    /**
     * Asks the invite service for a list of languages. requestType selects which list, through the
     * id.
     */
    public static IqStanza buildInviteLanguageRequest(int requestType)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", "invite." + getDomain());
        // The id tells the two kinds of language list requests apart
        if (requestType != 14)
        {
            if (requestType == 12)
            {
                iq.setAttribute("id", "NILang");
            }
        }
        else
        {
            iq.setAttribute("id", "NILangPL");
        }
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocol/inviteafriend");
        iq.addChild(query);
        return iq;
    }


    /**
     * Answers a jabber:iq:version query. id and to must come from that query so the asker can
     * match the result.
     */
    public static IqStanza buildVersionResult(String to, String id)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:version");
        XmlElement name = new XmlElement("name", query, null);
        name.setText("Nimbuzz MIDP");
        XmlElement version = new XmlElement("version", query, null);
        // The version text is version, a space, brand, an underscore, then model: "2.1.7" with
        // brand "B" and model "M" gives "2.1.7 B_M".
        version.setText(Nimbuzz.getVersion() + " " + Nimbuzz.getBrand() + "_" + Nimbuzz.getModel());
        query.addChild(name);
        query.addChild(version);
        iq.addChild(query);
        return iq;
    }


    /**
     * Resource binding carries no "to", so it goes to the server the stream is open with. The
     * requested resource goes in as element text.
     */
    public static IqStanza buildBindRequest(String resource)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "Nbind");
        iq.setAttribute("type", "set");
        XmlElement res = new XmlElement("resource", null, null);
        res.setText(resource);
        XmlElement bind = new XmlElement("bind", null, null);
        bind.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        bind.addChild(res);
        iq.addChild(bind);
        return iq;
    }


    public static IqStanza buildRosterGet()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRst");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);
        return iq;
    }


    public static IqStanza buildRegisterGet()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NGetReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        return iq;
    }


    /**
     * Session establishment request, addressed to the domain returned by getDomain().
     */
    public static IqStanza buildSessionRequest()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", getDomain());
        iq.setAttribute("id", "Nsession");
        iq.setAttribute("type", "set");
        XmlElement session = new XmlElement("session", null, null);
        session.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
        iq.addChild(session);
        return iq;
    }


    public static IqStanza buildServiceDiscoveryItems()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", getDomain());
        iq.setAttribute("id", "NSrvD");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
        iq.addChild(query);
        return iq;
    }


    private static IqStanza buildRosterHashQuery(String idPrefix)
    {
        IqStanza iq = new IqStanza();
        // The suffix counts from 1 to 999999 and then starts over at 1. A counter of 0 gives "-1",
        // 999998 gives "-999999", and 999999 gives "-1" again. The counter is shared by every
        // call, so each query gets the next number.
        iq.setAttribute("id", idPrefix + "-" + ((idSuffixCounter++ % 999999) + 1));
        iq.setAttribute("type", "get");
        iq.setAttribute("to", getDomain());
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://nimbuzz.com/protocols/rosterhash");
        iq.addChild(query);
        return iq;
    }


    /**
     * This method, buildUnregisterRequest and buildGatewayRegisterRequest all use the id "NTReg". A
     * reply therefore shows only that it belongs to one of the three.
     */
    public static IqStanza buildRegistrationQuery(String domain)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", domain);
        iq.setAttribute("id", "NTReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        return iq;
    }


    public static IqStanza buildUnregisterRequest(String domain)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", domain);
        iq.setAttribute("id", "NTReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        XmlElement remove = new XmlElement("remove", null, null);
        query.addChild(remove);
        iq.addChild(query);
        return iq;
    }


    public static IqStanza buildGatewayRegisterRequest(String domain, String username, String password)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", domain);
        iq.setAttribute("id", "NTReg");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        XmlElement usernameVal = new XmlElement("username", null, null);
        usernameVal.setText(RosterPanel.escapeXml(username));
        query.addChild(usernameVal);
        XmlElement passwordVal = new XmlElement("password", null, null);
        passwordVal.setText(RosterPanel.escapeXml(password));
        query.addChild(passwordVal);
        iq.addChild(query);
        return iq;
    }


    public static IqStanza buildRegisterEmailRequest(String username, String email)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NUEmail");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:register");
        iq.addChild(query);
        XmlElement usernameElement = new XmlElement("username", null, null);
        usernameElement.setText(RosterPanel.escapeXml(username));
        query.addChild(usernameElement);
        XmlElement emailElement = new XmlElement("email", null, null);
        emailElement.setText(RosterPanel.escapeXml(email));
        query.addChild(emailElement);
        return iq;
    }


    /**
     * Error reply of type cancel, sent to the saf subdomain. It reuses the id of the request it
     * answers.
     */
    private static IqStanza buildNotAllowedError(String from, String id)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "error");
        iq.setAttribute("to", "saf." + getDomain());
        iq.setAttribute("from", from);
        iq.setAttribute("id", id);
        XmlElement error = new XmlElement("error", null, null);
        error.setAttribute("type", "cancel");
        iq.addChild(error);
        XmlElement notAllowed = new XmlElement("not-allowed", null, null);
        notAllowed.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        error.addChild(notAllowed);
        return iq;
    }


    public static IqStanza buildAccountSettingsGet()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NPXSGet");
        iq.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        iq.addChild(query);
        XmlElement nimbuzz = new XmlElement("nimbuzz", null, null);
        nimbuzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/accountsettings");
        query.addChild(nimbuzz);
        return iq;
    }


    public static IqStanza buildAccountSettingsSet(String key, String value)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NPXSSet");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:private");
        iq.addChild(query);
        XmlElement nimbuzz = new XmlElement("nimbuzz", null, null);
        nimbuzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/accountsettings");
        query.addChild(nimbuzz);
        // key becomes the element name exactly as given, so it must already be a valid XML name.
        // Only value passes through escapeXml.
        XmlElement profileValue = new XmlElement(key, null, null);
        profileValue.setText(RosterPanel.escapeXml(value));
        nimbuzz.addChild(profileValue);
        return iq;
    }


    public static IqStanza buildGeolocRequest(String from, String to)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NRLoc");
        iq.setAttribute("to", to);
        iq.setAttribute("from", from);
        XmlElement geoloc = new XmlElement("geoloc", null, null);
        geoloc.setAttribute("xmlns", "http://jabber.org/protocol/geoloc");
        iq.addChild(geoloc);
        return iq;
    }


    /**
     * Accepts a stream initiation offer by choosing IBB as the stream method. id and to must come
     * from the offer being accepted.
     */
    public static IqStanza buildStreamInitAccept(String id, String to)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "result");
        iq.setAttribute("to", to);
        iq.setAttribute("id", id);
        XmlElement si = new XmlElement("si", null, null);
        si.setAttribute("xmlns", "http://jabber.org/protocol/si");
        iq.addChild(si);
        XmlElement feature = new XmlElement("feature", null, null);
        feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
        si.addChild(feature);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("xmlns", "jabber:x:data");
        x.setAttribute("type", "submit");
        feature.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "stream-method");
        x.addChild(field);
        XmlElement value = new XmlElement("value", null, null);
        value.setText("http://jabber.org/protocol/ibb");
        field.addChild(value);
        return iq;
    }


    /**
     * Answers a disco#info query, echoing its id. It advertises disco#info and IBB support and
     * embeds a data form. The form's hidden FORM_TYPE field comes first, followed by the label
     * fields.
     */
    public static IqStanza buildDiscoInfoResult(String jid, String id, String version)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        iq.setAttribute("type", "result");
        iq.setAttribute("to", jid);
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        XmlElement identity = new XmlElement("identity", null, null);
        identity.setAttribute("category", "client");
        identity.setAttribute("type", "phone");
        query.addChild(identity);
        XmlElement feature1 = new XmlElement("feature", null, null);
        feature1.setAttribute("var", "http://jabber.org/protocol/disco#info");
        query.addChild(feature1);
        XmlElement feature2 = new XmlElement("feature", null, null);
        feature2.setAttribute("var", "http://jabber.org/protocol/ibb");
        query.addChild(feature2);
        iq.addChild(query);
        XmlElement x = new XmlElement("x", null, null);
        x.setAttribute("type", "result");
        x.setAttribute("xmlns", "jabber:x:data");
        query.addChild(x);
        XmlElement field = new XmlElement("field", null, null);
        field.setAttribute("var", "FORM_TYPE");
        field.setAttribute("type", "hidden");
        x.addChild(field);
        XmlElement value = new XmlElement("value", null, null);
        value.setText("http://www.nimbuzz.com/en/protocol/clientversion");
        field.addChild(value);
        String lang = FontFactory.getLanguage();
        // Needs a version with at least three dot-separated parts: "2.1.7" gives major 2, minor 1,
        // build 7. If the split yields fewer than three tokens, the indexing below throws
        // ArrayIndexOutOfBoundsException. Parts past the third are ignored.
        String[] token = RosterPanel.splitString(version, '.');
        addField(x, "label", "branch", "J2ME");
        addField(x, "label", "brand", Nimbuzz.getBrand());
        addField(x, "label", "model", Nimbuzz.getModel());
        addField(x, "label", "major", token[0]);
        addField(x, "label", "minor", token[1]);
        addField(x, "label", "build", token[2]);
        addField(x, "label", "language", lang);
        return iq;
    }


    public static IqStanza buildVersionManagementRequest(String version, String branch, String brand, String model)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", "update." + getDomain());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NVM");
        XmlElement vm = new XmlElement("vm");
        vm.setAttribute("xmlns", "http://nimbuzz.com/protocol/versionmanagement");
        vm.setAttribute("type", "short");
        XmlElement e = new XmlElement("variant");
        XmlElement variantBranch = new XmlElement("branch");
        variantBranch.setText("J2ME");
        e.addChild(variantBranch);
        XmlElement variantBrand = new XmlElement("brand");
        variantBrand.setText(brand);
        e.addChild(variantBrand);
        XmlElement variantModel = new XmlElement("model");
        variantModel.setText(model);
        e.addChild(variantModel);
        vm.addChild(e);
        e = new XmlElement("version", null, null);
        // Same three-part rule as the client version form: "2.1.7" fills major, minor and build,
        // and fewer parts throw ArrayIndexOutOfBoundsException.
        String[] vToken = RosterPanel.splitString(version, '.');
        XmlElement versionMajor = new XmlElement("major");
        versionMajor.setText(vToken[0]);
        e.addChild(versionMajor);
        XmlElement versionMinor = new XmlElement("minor");
        versionMinor.setText(vToken[1]);
        e.addChild(versionMinor);
        XmlElement versionBuild = new XmlElement("build");
        versionBuild.setText(vToken[2]);
        e.addChild(versionBuild);
        vm.addChild(e);
        iq.addChild(vm);
        return iq;
    }


    public static IqStanza buildNccRequest(String domain, int lastSet, int lastCont, int screenWidth, int screenHeight)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        // Addressed to "ncc." plus domain rather than getDomain(), so the caller chooses the
        // domain.
        iq.setAttribute("to", "ncc." + domain);
        iq.setAttribute("id", "NCCnt");
        XmlElement ncc = new XmlElement("ncc", null, null);
        ncc.setAttribute("xmlns", "http://nimbuzz.com/protocol/ncc");
        String lang = FontFactory.getLanguage();
        XmlElement req = new XmlElement("request", null, null);
        // The ints become decimal strings, so a lastCont of 0 gives "0".
        req.setAttribute("lastcont", "" + lastCont);
        req.setAttribute("lastset", "" + lastSet);
        req.setAttribute("sheight", "" + screenHeight);
        req.setAttribute("swidth", "" + screenWidth);
        req.setAttribute("language", lang);
        req.setAttribute("branch", "MIDP");
        req.setAttribute("brand", Nimbuzz.getBrand());
        req.setAttribute("model", Nimbuzz.getModel());
        ncc.addChild(req);
        iq.addChild(ncc);
        return iq;
    }


    public static IqStanza buildIbbDataPacket(String to, String jid, String data, int seq, String ibbSid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("from", jid);
        // The sid appears both in the id and in the data element. It must match the sid given when
        // the stream was opened, and seq orders the blocks within that stream.
        iq.setAttribute("id", "NFTPcktDat_" + ibbSid);
        iq.setAttribute("type", "set");
        // The target is a subdomain of getDomain(): to "x" with getDomain() "y" gives
        // "x.y". Open, data and close for one stream must use the same to.
        iq.setAttribute("to", to + "." + getDomain());
        XmlElement dataElement = new XmlElement("data", null, null);
        dataElement.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        dataElement.setAttribute("sid", "" + ibbSid);
        dataElement.setAttribute("seq", "" + seq);
        dataElement.setText(data);
        iq.addChild(dataElement);
        return iq;
    }


    public static IqStanza buildIbbOpen(String to, String jid, String ibbSid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", to + "." + getDomain());
        iq.setAttribute("from", jid);
        iq.setAttribute("id", "NFTInitIBB_" + ibbSid);
        XmlElement open = new XmlElement("open", null, null);
        open.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        // Block size in bytes offered for this in-band stream. The data packets sent under this
        // sid are held to it.
        open.setAttribute("block-size", "4096");
        open.setAttribute("sid", ibbSid);
        iq.addChild(open);
        return iq;
    }


    public static IqStanza buildIbbClose(String to, String jid, String ibbSid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("to", to + "." + getDomain());
        iq.setAttribute("from", jid);
        iq.setAttribute("id", "NFTCloseIBB_" + ibbSid);
        XmlElement close = new XmlElement("close", null, null);
        close.setAttribute("xmlns", "http://jabber.org/protocol/ibb");
        close.setAttribute("sid", ibbSid);
        iq.addChild(close);
        return iq;
    }


    /**
     * Shares the id "NIPLoc" with buildIpLocationCorrection, and both go to the iplocation
     * subdomain.
     */
    public static IqStanza buildCountryListRequest(String continent)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", "iplocation." + getDomain());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLoc");
        XmlElement countrylist = new XmlElement("countrylist", null, null);
        countrylist.setAttribute("xmlns", "http://nimbuzz.com/protocol/countrylist");
        countrylist.setAttribute("continent", continent);
        iq.addChild(countrylist);
        return iq;
    }


    /**
     * number is escaped into the element text, while countryCode goes in as the cc attribute.
     */
    public static IqStanza buildIpLocationCorrection(String countryCode, String number)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("to", "iplocation." + getDomain());
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NIPLoc");
        XmlElement correction = new XmlElement("correct", null, null);
        correction.setAttribute("xmlns", "http://nimbuzz.com/protocol/correct");
        iq.addChild(correction);
        XmlElement n = new XmlElement("n", null, null);
        n.setAttribute("cc", countryCode);
        n.setText(RosterPanel.escapeXml(number));
        correction.addChild(n);
        return iq;
    }


    /**
     * Each of the file store requests below sends the file name escaped into the name attribute.
     * Each uses its own id.
     */
    public static IqStanza buildFileDeleteRequest(String fileName)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("id", "NFTDelF");
        iq.setAttribute("to", "saf." + getDomain());
        XmlElement del = new XmlElement("delete", null, null);
        del.setAttribute("xmlns", "nimbuzz:filestore");
        del.setAttribute("name", RosterPanel.escapeXml(fileName));
        iq.addChild(del);
        return iq;
    }


    public static IqStanza buildFileGetRequest(String fileName)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTGFL");
        iq.setAttribute("to", "saf." + getDomain());
        XmlElement get = new XmlElement("get", null, null);
        get.setAttribute("xmlns", "nimbuzz:filestore");
        get.setAttribute("name", RosterPanel.escapeXml(fileName));
        iq.addChild(get);
        return iq;
    }


    /**
     * Uses a "getfile" element rather than the "get" element of buildFileGetRequest, and the id
     * "NFTGIBBF".
     */
    public static IqStanza buildFileGetIbbRequest(String fileName)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("to", "saf." + getDomain());
        iq.setAttribute("id", "NFTGIBBF");
        XmlElement get = new XmlElement("getfile");
        get.setAttribute("xmlns", "nimbuzz:filestore");
        get.setAttribute("name", RosterPanel.escapeXml(fileName));
        iq.addChild(get);
        return iq;
    }


    public static IqStanza buildFileListQuery(String fileType)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("id", "NFTStrFL");
        iq.setAttribute("to", "saf." + getDomain());
        XmlElement list = new XmlElement("list", null, null);
        list.setAttribute("xmlns", "nimbuzz:filestore");
        iq.addChild(list);
        XmlElement elem = new XmlElement("type", null, null);
        elem.setAttribute("name", fileType);
        // The type element is always built, but for "all" it is never attached, so the list
        // carries no type child. A null fileType is not equal to "all", so in that case the element
        // is still attached.
        if (!"all".equals(fileType))
        {
            list.addChild(elem);
        }
        return iq;
    }


    /**
     * Asks for a 48 by 48 avatar of jid, sending previous as the md5 attribute. jidToUse is the
     * from address.
     */
    public static IqStanza buildAvatarCheckUpdate(String jid, String previous, String jidToUse, int avatarSize)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("to", "avatar." + getDomain());
        iq.setAttribute("id", "NAvatChckU");
        XmlElement avatar = new XmlElement("avatar");
        avatar.setAttribute("jid", jid);
        avatar.setAttribute("md5", previous);
        avatar.setAttribute("height", "48");
        avatar.setAttribute("width", "48");
        avatar.setAttribute("xmlns", "nimbuzz:avatar");
        iq.addChild(avatar);
        return iq;
    }


    /**
     * Fetches a 48 by 48 avatar of jid, with jidToUse as the from address.
     */
    public static IqStanza buildAvatarRequest(String jidToUse, String jid, int avatarSize)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("to", "avatar." + getDomain());
        iq.setAttribute("id", "NAvatReq");
        XmlElement avatar = new XmlElement("avatar", null, null);
        avatar.setAttribute("xmlns", "nimbuzz:avatar");
        avatar.setAttribute("jid", jid);
        avatar.setAttribute("height", "48");
        avatar.setAttribute("width", "48");
        iq.addChild(avatar);
        return iq;
    }


    public static IqStanza buildAvatarRemoveRequest(String jidToUse)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "set");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("to", "avatar." + getDomain());
        iq.setAttribute("id", "NAvatR");
        XmlElement avatar = new XmlElement("avatar", null, null);
        avatar.setAttribute("xmlns", "nimbuzz:avatar");
        iq.addChild(avatar);
        return iq;
    }


    public static IqStanza buildAvatarDiscoveryRequest(String jidToUse)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("type", "get");
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("id", "NAvatDisc");
        iq.setAttribute("to", "avatar." + getDomain());
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "http://jabber.org/protocol/disco#info");
        iq.addChild(query);
        return iq;
    }


    public static IqStanza buildClientConfRequest(String jidToUse)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NClntConf");
        iq.setAttribute("to", "clientconf." + getDomain());
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("type", "get");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "nimbuzz:clientconf");
        iq.addChild(query);
        return iq;
    }


    public static IqStanza buildUnreadBuzzRequest()
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NUBUZZ");
        iq.setAttribute("to", "buzz." + getDomain());
        iq.setAttribute("type", "get");
        XmlElement unreadElem = new XmlElement("buzz", null, null);
        unreadElem.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-unread-retrieval");
        iq.addChild(unreadElem);
        return iq;
    }


    /**
     * Marks one buzz, named by buzzId, as read.
     */
    public static IqStanza buildBuzzReadStatus(String buzzId)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NBUZZR");
        iq.setAttribute("to", "buzz." + getDomain());
        iq.setAttribute("type", "set");
        XmlElement buzz = new XmlElement("buzz", null, null);
        buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz-status");
        buzz.setAttribute("id", buzzId);
        buzz.setAttribute("status", "read");
        iq.addChild(buzz);
        return iq;
    }


    public static IqStanza buildRpRequest(String recipient, String recipientType, String initiatorJid)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NRP");
        iq.setAttribute("to", "rp." + getDomain());
        iq.setAttribute("type", "set");
        XmlElement rp = new XmlElement("rp", null, null);
        rp.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        XmlElement initiator = new XmlElement("initiator", null, null);
        initiator.setAttribute("type", "nimbuzz");
        initiator.setText(RosterPanel.escapeXml(initiatorJid));
        rp.addChild(initiator);
        XmlElement recipientElement = new XmlElement("recipient", null, null);
        // recipientType is lowercased here, so a null type throws NullPointerException.
        // buildBuzzMessage passes its type through unchanged.
        recipientElement.setAttribute("type", recipientType.toLowerCase());
        recipientElement.setText(RosterPanel.escapeXml(recipient));
        rp.addChild(recipientElement);
        iq.addChild(rp);
        return iq;
    }


    public static IqStanza buildBuzzMessage(String recipient, String buzzMsg, String recipientType)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NBUZZ");
        iq.setAttribute("to", "buzz." + getDomain());
        iq.setAttribute("type", "set");
        XmlElement buzz = new XmlElement("buzz", null, null);
        buzz.setAttribute("xmlns", "http://nimbuzz.com/protocol/buzz");
        buzz.setAttribute("type", recipientType);
        XmlElement recipientElement = new XmlElement("recipient", null, null);
        recipientElement.setText(RosterPanel.escapeXml(recipient));
        buzz.addChild(recipientElement);
        XmlElement message = new XmlElement("message", null, null);
        message.setText(RosterPanel.escapeXml(buzzMsg));
        buzz.addChild(message);
        iq.addChild(buzz);
        return iq;
    }


    public static IqStanza buildPartnerIdSet(String jidToUse, String partnerId)
    {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NPartIDSet");
        iq.setAttribute("to", "userproperties." + getDomain());
        iq.setAttribute("from", jidToUse);
        iq.setAttribute("type", "set");
        XmlElement userProp = new XmlElement("user-properties", null, null);
        userProp.setAttribute("xmlns", "http://nimbuzz.com/protocol/userproperties");
        iq.addChild(userProp);
        XmlElement partnerIdElm = new XmlElement("partner-id", null, null);
        partnerIdElm.setText(partnerId);
        userProp.addChild(partnerIdElm);
        return iq;
    }


  public static IqStanza createMaxConferenceQuery() {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", "rp." + getDomain());
    iq.setAttribute("type", "get");
    iq.setAttribute("id", "NMaxC");

    XmlElement query = new XmlElement("rp", null, null);
    query.setAttribute("xmlns", "http://messenger.example/protocol/rp");
    iq.addChild(query);

    query.addChild(new XmlElement("maxConferenceParticipants", null, null));
    return iq;
  }


  /// Submits an empty configuration form, which accepts the default room settings
  public static IqStanza createInstantRoomIq(String roomName) {
    IqStanza iq = new IqStanza();
    // The room name is lowercased before escaping here, and in the other muc#admin builders below.
    iq.setAttribute("to", TextUtil.escape(roomName.toLowerCase()) + "@" + "conference." + getDomain());
    iq.setAttribute("id", "NIRoom");
    iq.setAttribute("type", "set");

    XmlElement query = new XmlElement("query", null, null);
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
    iq.addChild(query);

    XmlElement form = new XmlElement("x", null, null);
    form.setAttribute("xmlns", "jabber:x:data");
    form.setAttribute("type", "submit");
    query.addChild(form);
    return iq;
  }


  /// Each entry of attributes holds an attribute name and its value for the item element
  private static IqStanza buildRoomItemSet(String roomName, String id, String[][] attributes, String reason) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", TextUtil.escape(roomName.toLowerCase()) + "@" + "conference." + getDomain());
    iq.setAttribute("id", id);
    iq.setAttribute("type", "set");

    XmlElement query = new XmlElement("query", null, null);
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
    iq.addChild(query);

    XmlElement item = new XmlElement("item", null, null);
    // Only the first two rows of attributes are used, so callers must pass at least two. Fewer
    // rows throw ArrayIndexOutOfBoundsException and extra rows are ignored.
    item.setAttribute(attributes[0][0], attributes[0][1]);
    item.setAttribute(attributes[1][0], attributes[1][1]);
    query.addChild(item);

    // The reason element is always added, whatever reason holds.
    XmlElement reasonElement = new XmlElement("reason", null, null);
    reasonElement.setText(reason);
    item.addChild(reasonElement);
    return iq;
  }


  public static IqStanza buildRoomItemQuery(String roomName, String id, String attributeName, String attributeValue) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", TextUtil.escape(roomName.toLowerCase()) + "@" + "conference." + getDomain());
    iq.setAttribute("id", id);
    iq.setAttribute("type", "get");

    XmlElement query = new XmlElement("query", null, null);
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");
    iq.addChild(query);

    XmlElement item = new XmlElement("item", null, null);
    item.setAttribute(attributeName, attributeValue);
    query.addChild(item);
    return iq;
  }


  /// Grants admin affiliation to the given jid and moderator role to the given nick
  public static IqStanza createModeratorGrant(String from, String roomName, String jid, String nick) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("from", from);
    iq.setAttribute("to", TextUtil.escape(roomName.toLowerCase()) + "@conference." + getDomain());
    iq.setAttribute("id", "NGMod");
    iq.setAttribute("type", "set");

    XmlElement query = new XmlElement("query", null, null);
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#admin");

    // One query carries two items: the affiliation is keyed by jid and the role by nick.
    XmlElement affiliationItem = new XmlElement("item", null, null);
    affiliationItem.setAttribute("affiliation", "admin");
    affiliationItem.setAttribute("jid", jid);
    query.addChild(affiliationItem);

    XmlElement roleItem = new XmlElement("item", null, null);
    roleItem.setAttribute("role", "moderator");
    roleItem.setAttribute("nick", nick);
    query.addChild(roleItem);

    iq.addChild(query);
    return iq;
  }


  public static IqStanza createRoomCancel(String roomName, String from) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("from", from);
    // From here on, room names are escaped without lowercasing.
    iq.setAttribute("to", TextUtil.escape(roomName) + "@conference." + getDomain());
    iq.setAttribute("id", "NCRCreat");
    iq.setAttribute("type", "set");

    XmlElement query = new XmlElement("query");
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");

    XmlElement form = new XmlElement("x");
    form.setAttribute("xmlns", "jabber:x:data");
    form.setAttribute("type", "cancel");
    query.addChild(form);

    iq.addChild(query);
    return iq;
  }


  public static IqStanza createRoomConfigRequest(String roomName) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", TextUtil.escape(roomName) + "@conference." + getDomain());
    iq.setAttribute("id", "NReqRCForm");
    iq.setAttribute("type", "get");

    XmlElement query = new XmlElement("query");
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");
    iq.addChild(query);
    return iq;
  }


  public static IqStanza createRoomItemsQuery(String roomName) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", TextUtil.escape(roomName) + "@conference." + getDomain());
    iq.setAttribute("id", "NDRoomU");
    iq.setAttribute("type", "get");

    XmlElement query = new XmlElement("query");
    query.setAttribute("xmlns", "http://jabber.org/protocol/disco#items");
    iq.addChild(query);
    return iq;
  }


  /// The leave mode decides whether the presence is marked as unavailable
  public static PresenceStanza createLeavePresence(String roomName, String nick) {
    PresenceStanza presence = new PresenceStanza();
    presence.setAttribute("to", TextUtil.escape(roomName) + "@conference." + getDomain() + "/" + nick);
    switch (protocolLevel) {
      case 1:
        presence.setAttribute("type", "unavailable");
        return presence;
      case 2:
        presence.setAttribute("t", "u");
        break;
      default:
        break;
    }
    return presence;
  }


  public static PresenceStanza createJoinPresence(String roomName, String nick, boolean invited, String password) {
    PresenceStanza presence = new PresenceStanza();
    presence.setAttribute("to", TextUtil.escape(roomName) + "@conference." + getDomain() + "/" + nick);
    String id;
    // The stanza id tells an invited join from a regular one.
    if (invited) {
      id = "NntrIRoom";
    } else {
      id = "NntrRRm";
    }
    presence.setAttribute("id", id);

    XmlElement muc = new XmlElement("x");
    muc.setAttribute("xmlns", "http://jabber.org/protocol/muc");
    // A null or empty password leaves out the password element, so the join has no password.
    if (password != null && password.length() > 0) {
      XmlElement passwordElement = new XmlElement("password");
      passwordElement.setText(TextUtil.escape(password));
      muc.addChild(passwordElement);
    }
    presence.addChild(muc);
    return presence;
  }


  public static IqStanza createRoomConfigSubmit(String roomName, String password) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", TextUtil.escape(roomName) + "@conference." + getDomain());
    iq.setAttribute("id", "NSRCfgForm");
    iq.setAttribute("type", "set");

    XmlElement query = new XmlElement("query");
    query.setAttribute("xmlns", "http://jabber.org/protocol/muc#owner");

    XmlElement form = new XmlElement("x");
    form.setAttribute("xmlns", "jabber:x:data");
    form.setAttribute("type", "submit");
    addField(form, "var", "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
    addField(form, "var", "muc#roomconfig_roomname", roomName);
    // Rooms are created public, persistent, open to non-members, limited to 25 users, and with
    // real jids visible to anyone.
    addField(form, "var", "muc#roomconfig_maxusers", "25");
    addField(form, "var", "muc#roomconfig_publicroom", "1");
    addField(form, "var", "muc#roomconfig_persistentroom", "1");
    addField(form, "var", "muc#roomconfig_membersonly", "0");
    addField(form, "var", "muc#roomconfig_whois", "anyone");
    // Password protection is enabled only for a non-empty password.
    if (password != null && password.length() > 0) {
      addField(form, "var", "muc#roomconfig_passwordprotectedroom", "1");
      addField(form, "var", "muc#roomconfig_roomsecret", password);
    }
    query.addChild(form);
    iq.addChild(query);
    return iq;
  }


  /// The request kind only selects the stanza id
  public static IqStanza createProfileUpdate(ContactInfo profile, int requestKind) {
    IqStanza iq = new IqStanza();
    // Any kind other than 5, 6 or 7 leaves the stanza without an id.
    switch (requestKind) {
      case 5:
        iq.setAttribute("id", "NPrflS");
        break;
      case 6:
        iq.setAttribute("id", "NPrflSSet");
        break;
      case 7:
        iq.setAttribute("id", "NPrflWS");
        break;
      default:
        break;
    }
    iq.setAttribute("type", "set");
    iq.setAttribute("to", "uprofile." + getDomain());

    XmlElement profileElement = new XmlElement("profile", null, null);
    profileElement.setAttribute("xmlns", "http://jabber.org/protocol/profile");
    iq.addChild(profileElement);

    XmlElement form = new XmlElement("x", null, null);
    form.setAttribute("xmlns", "jabber:x:data");
    form.setAttribute("type", "submit");
    profileElement.addChild(form);

    XmlElement formType = new XmlElement("field", null, null);
    formType.setAttribute("var", "FORM_TYPE");
    formType.setAttribute("type", "hidden");
    form.addChild(formType);

    XmlElement formTypeValue = new XmlElement("value", null, null);
    formTypeValue.setText("http://jabber.org/protocol/profile");
    formType.addChild(formTypeValue);

    // Birth fields and gender are skipped when null or empty. The fields below are skipped only
    // when null, so an empty string is still sent.
    if (!TextUtil.isEmpty(profile.birthDay)) {
      addField(form, "var", "birth_dayofmonth", profile.birthDay);
    }
    if (!TextUtil.isEmpty(profile.birthMonth)) {
      addField(form, "var", "birth_month", profile.birthMonth);
    }
    if (!TextUtil.isEmpty(profile.birthYear)) {
      addField(form, "var", "birth_year", profile.birthYear);
    }
    if (!TextUtil.isEmpty(profile.gender)) {
      addField(form, "var", "gender", profile.gender);
    }
    if (profile.country != null) {
      addField(form, "var", "country", profile.country);
    }
    if (profile.region != null) {
      addField(form, "var", "region", profile.region);
    }
    if (profile.locality != null) {
      addField(form, "var", "locality", profile.locality);
    }
    if (profile.nickname != null) {
      addField(form, "var", "nickname", profile.nickname);
    }
    if (profile.status != null) {
      addField(form, "var", "status", profile.status);
    }
    if (profile.description != null) {
      addField(form, "var", "description", profile.description);
    }
    return iq;
  }


  /// Handles a room presence; only presences of the own user are processed here
  private void handleRoomPresence(PresenceStanza presence, int type) {
    String from = presence.getFrom();
    // When there is no "/", indexOf gives -1 and the whole address becomes the nick.
    String nick = from.substring(from.indexOf("/") + 1);
    String jid = nick + "@" + getDomain();
    // Own presence is recognised by a case-insensitive prefix match. For example, nick "bob"
    // builds "bob@<domain>", which matches a user jid of "bob@<domain>/res".
    if (!getFullJid().toLowerCase().startsWith(jid.toLowerCase())) {
      handleOccupantPresence(presence);
      return;
    }
    // A later own presence (e.g. a new role) or one from another room than the one being entered
    // does not enter the room again.
    if (type == 2 && (currentRoom == null || currentRoom.joined
        || !from.toLowerCase().startsWith(currentRoom.name.toLowerCase() + "@"))) {
      return;
    }
    // Type 2 acts on currentRoom rather than on the room named in the presence, so currentRoom
    // must already be set.
    if (type == 2) {
      registerItem(currentRoom);
      addVisitedRoom(currentRoom);
      if (!isRoomOwner(presence)) {
        if (occupantNames != null && occupantNames.length > 0) {
          // Names are joined with ", ", so {"ann", "bo"} gives "ann, bo".
          String names = "";
          for (int i = 0; i < occupantNames.length; i++) {
            names = names + occupantNames[i];
            if (i < occupantNames.length - 1) {
              names = names + ", ";
            }
          }
          chatView.addMessage(currentRoom, "ROOMINFO", localizedWith((short) 202, names));
        } else {
          chatView.addMessage(currentRoom, "ROOMINFO", getString((short) 201));
        }
      } else {
        chatView.addMessage(currentRoom, "ROOMINFO", localizedWith((short) 181, currentRoom.name));
      }
      // Marked joined only after the info message is added, and just before the room is shown.
      currentRoom.joined = true;
      openChatScreen();
      return;
    }
    // The room name is the text before "@" and is looked up as it stands, without unescaping.
    String roomName = from.substring(0, from.indexOf("@"));
    ChatRoom room = chatSection().find(roomName);
    if (room != null) {
      room.joined = false;
    }
    refreshRoomList();
  }


  /// Rebuilds the contact list from the received roster
  private void applyRoster(RosterItem[] items, boolean keepStatus) {
    Contact settingsRecord = settings;
    // The pending status is reapplied only on a fresh load (keepStatus false) whose roster
    // contains the own user.
    if (!keepStatus && settingsRecord.deferred && saveRoster(items) && rosterHash != null) {
      settingsRecord.jid2 = rosterHash;
      saveSettings(settingsRecord);
    }
    rosterStale = false;
    // Old list state is dropped only when a previous roster was loaded. The vectors are recreated
    // below in every case.
    if (!contactMap.isEmpty()) {
      contactMap.clear();
      if (displayItems != null) {
        displayItems.removeAllElements();
        displayItems = null;
      }
      if (gatewayNames != null) {
        gatewayNames.removeAllElements();
        gatewayNames = null;
      }
    }
    displayItems = new Vector<>(100);
    joinedRoomJids = new Vector<>();
    gatewayNames = new Vector<>(10);
    if (Nimbuzz.isPhoneBookSupported() && !settingsRecord.blocked) {
      addPhoneBookSection();
    }
    if (!settingsRecord.authenticated) {
      addChatSection();
    }
    // The contacts section always comes after the optional phone and chat sections, so the list
    // order is phone, chat, contacts.
    ContactEntry entry = new ContactEntry(getString((short) 328));
    contactSection = entry;
    entry.setFlags(settingsRecord.awaitingReply, settingsRecord.autoAway);
    entry.expanded = true;
    displayItems.addElement(entry);
    if (items != null) {
      String suffix = "." + getDomain();
      for (int i = 0; i < items.length; i++) {
        RosterItem item = items[i];
        // service entries have no user part and end with the server domain
        if (item.jid.indexOf("@") == -1 && item.jid.endsWith(suffix)) {
          // Service entries of type 0 are skipped. The service name is the text before the first
          // dot, so "sms.<domain>" gives "sms".
          if (item.subscription != 0) {
            String service = item.jid.substring(0, item.jid.indexOf("."));
            gatewayNames.addElement(service);
          }
        } else {
          addItem(item);
        }
      }
    }
    // The full reset and search query run when a reload is forced or no main screen exists yet.
    if (!showingProgress && mainScreen != null) {
      mainScreen.refresh();
    } else {
      if (currentDialog != null) {
        currentDialog.refresh();
      }
      updateItemCounts();
      sessionController.setEventListener(this);
      sessionController.sendPhoneValidation("get", null, null, null);
      sessionController.requestAccountSettings();
    }
    // The listener is set again on both paths before the refresh.
    sessionController.setEventListener(this);
    sessionController.requestUnreadBuzzes();
    refreshView();
    listenForChats();
  }


  /**
   * Creates the chat screen if needed and makes it the session controller's ChatEventHandler, so
   * every message with text (normal, chat, group chat) alerts the user.
   */
  public void listenForChats() {
    if (chatHandler == null) {
      chatHandler = new RoomEventSender();
      chatHandler.init();
    }
    sessionController.setChatListener(chatHandler);
  }


  public static MessageStanza createRosterExchange(RosterItem[] items, RosterItem recipient) {
    MessageStanza message = new MessageStanza();
    message.setAttribute("to", recipient.jid);
    XmlElement exchange = new XmlElement("x", null, null);
    message.addChild(exchange);
    exchange.setAttribute("xmlns", "http://jabber.org/protocol/rosterx");
    // Every item is sent with action "add". Names are escaped but jids are sent as they are.
    for (int i = 0; i < items.length; i++) {
      XmlElement item = new XmlElement("item", null, null);
      exchange.addChild(item);
      item.setAttribute("action", "add");
      item.setAttribute("jid", items[i].jid);
      item.setAttribute("name", TextUtil.escape(items[i].getDisplayName()));
    }
    return message;
  }


  public static MessageStanza createRoomInvite(String[] invitees, String roomName) {
    MessageStanza message = new MessageStanza();
    message.setAttribute("to", TextUtil.escape(roomName) + "@" + "conference." + getDomain());
    XmlElement mucUser = new XmlElement("x", null, null);
    mucUser.setAttribute("xmlns", "http://jabber.org/protocol/muc#user");
    message.addChild(mucUser);
    for (int i = 0; i < invitees.length; i++) {
      XmlElement invite = new XmlElement("invite", null, null);
      invite.setAttribute("to", invitees[i]);
      mucUser.addChild(invite);
    }
    return message;
  }


  public static IqStanza createFileForward(RosterItem[] recipients, String fileName) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("id", "NFTFwd");
    iq.setAttribute("type", "set");
    iq.setAttribute("to", "saf." + getDomain());

    XmlElement forward = new XmlElement("forward", null, null);
    forward.setAttribute("xmlns", "messenger:filestore");
    forward.setAttribute("name", TextUtil.escape(fileName));
    iq.addChild(forward);
    for (int i = 0; i < recipients.length; i++) {
      XmlElement to = new XmlElement("to", null, null);
      // Both the file name and each recipient jid are escaped.
      to.setText(TextUtil.escape(recipients[i].jid));
      forward.addChild(to);
    }
    return iq;
  }


  public static IqStanza createSmsInvite(String fromName, String[] phoneNumbers, String languageCode) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("type", "set");
    iq.setAttribute("to", "invite." + getDomain());
    iq.setAttribute("id", "NISndSMS");

    XmlElement query = new XmlElement("query", null, null);
    query.setAttribute("xmlns", "http://messenger.example/protocol/inviteafriend");
    query.setAttribute("type", "sms");
    query.setAttribute("iso_639_3_code", languageCode);
    query.setAttribute("fromName", TextUtil.escape(fromName));
    // A null or empty array yields a query with no phone numbers.
    if (phoneNumbers != null && phoneNumbers.length > 0) {
      for (int i = 0; i < phoneNumbers.length; i++) {
        XmlElement phoneNumber = new XmlElement("phoneNumber", null, null);
        phoneNumber.setText(phoneNumbers[i]);
        query.addChild(phoneNumber);
      }
    }
    iq.addChild(query);
    return iq;
  }


  /// A "get" request also asks for a validation code
  public static IqStanza createPhoneValidation(String from, String type, String phoneNumber, String unused, String countryCode) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("from", from);
    iq.setAttribute("to", "validate." + getDomain());
    iq.setAttribute("type", type);
    iq.setAttribute("id", "NPhNrVal");

    XmlElement validate = new XmlElement("validate", null, null);
    validate.setAttribute("xmlns", "http://messenger.example/protocol/validate");
    iq.addChild(validate);
    // A null number leaves out the p element. The country code is attached only when it is
    // non-empty.
    if (phoneNumber != null) {
      XmlElement phone = new XmlElement("p", null, null);
      phone.setText(TextUtil.escape(phoneNumber));
      if (countryCode != null && countryCode.length() > 0) {
        phone.setAttribute("cc", countryCode);
      }
      validate.addChild(phone);
    }
    if (type.equals("get")) {
      validate.addChild(new XmlElement("c", null, null));
    }
    return iq;
  }


  public static IqStanza createRoomSearch(String name, int max, int index, boolean excludeProtected) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("to", "conference." + getDomain());
    iq.setAttribute("id", "NSRooms");
    iq.setAttribute("type", "set");

    XmlElement query = new XmlElement("query");
    query.setAttribute("xmlns", "jabber:iq:search");

    XmlElement resultSet = new XmlElement("set");
    resultSet.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
    XmlElement indexElement = new XmlElement("index");
    indexElement.setText(String.valueOf(index));
    resultSet.addChild(indexElement);
    XmlElement maxElement = new XmlElement("max");
    maxElement.setText(String.valueOf(max));
    resultSet.addChild(maxElement);
    query.addChild(resultSet);

    XmlElement form = new XmlElement("x");
    form.setAttribute("xmlns", "jabber:x:data");
    form.setAttribute("type", "get");
    addField(form, "var", "name", name);
    String includeProtected;
    // The form field is the inverse of the flag: excludeProtected true sends "false".
    if (!excludeProtected) {
      includeProtected = "true";
    } else {
      includeProtected = "false";
    }
    addField(form, "var", "include_password_protected", includeProtected);
    query.addChild(form);
    iq.addChild(query);
    return iq;
  }


  /// Direction 1 pages after the given marker, direction 2 before it
  public static IqStanza createContactSearch(String text, int direction, String marker) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("type", "set");
    iq.setAttribute("to", "search." + getDomain());
    iq.setAttribute("id", "NSCtcts");

    XmlElement query = new XmlElement("query", null, null);
    query.setAttribute("xmlns", "jabber:iq:search");
    iq.addChild(query);

    XmlElement resultSet = new XmlElement("set", null, null);
    resultSet.setAttribute("xmlns", "http://jabber.org/protocol/rsm");
    query.addChild(resultSet);

    XmlElement max = new XmlElement("max", null, null);
    // Pages hold at most 20 results.
    max.setText("20");
    resultSet.addChild(max);
    // Any direction other than 1 or 2 adds no marker, which requests the first page.
    switch (direction) {
      case 1: {
        XmlElement after = new XmlElement("after", null, null);
        after.setText(marker);
        resultSet.addChild(after);
        break;
      }
      case 2: {
        XmlElement before = new XmlElement("before", null, null);
        before.setText(marker);
        resultSet.addChild(before);
        break;
      }
      default:
        break;
    }

    XmlElement form = new XmlElement("x", null, null);
    form.setAttribute("xmlns", "jabber:x:data");
    form.setAttribute("type", "get");
    query.addChild(form);
    addTypedField(form, null, "FORM_TYPE", "jabber:iq:search", "hidden");
    // The same text fills both the search and the username fields, while name and email go empty.
    addTypedField(form, "Search", "search", text, "text-single");
    addTypedField(form, "Messenger Username", "username", text, "text-single");
    addTypedField(form, "Name of the user", "name", "", "text-single");
    addTypedField(form, "Email", "email", "", "text-single");

    XmlElement usernameField = new XmlElement("field", null, null);
    usernameField.setAttribute("var", "Username");
    usernameField.setAttribute("label", "Username");
    usernameField.setAttribute("type", "boolean");
    form.addChild(usernameField);

    XmlElement value = new XmlElement("value", null, null);
    // The condition is constant, so the boolean Username field always carries "1".
    if (1 == 0) {
      value.setText("0");
    } else {
      value.setText("1");
    }
    usernameField.addChild(value);
    return iq;
  }


  /// Starts a stream initiation for a file transfer over in-band bytestreams; avatars go without recipient addresses
  public static IqStanza buildTransferIq(String service, String from, RosterItem[] recipients, String fileName, String size,
      String description, String streamId, boolean voiceMessage, long duration) {
    IqStanza iq = new IqStanza();
    iq.setAttribute("type", "set");
    iq.setAttribute("to", service + "." + getDomain());
    if (from != null) {
      iq.setAttribute("from", from);
    }
    // The stream id is embedded in the stanza id, so a response can be matched to its transfer.
    iq.setAttribute("id", "NFTStrmInit_" + streamId);

    XmlElement si = new XmlElement("si", null, null);
    si.setAttribute("xmlns", "http://jabber.org/protocol/si");
    si.setAttribute("id", streamId);
    si.setAttribute("profile", "http://jabber.org/protocol/si/profile/file-transfer");
    // Only a name ending in ".amr" gets a mime type.
    if (fileName != null && fileName.endsWith(".amr")) {
      si.setAttribute("mime-type", "audio/amr");
    }
    iq.addChild(si);

    // Recipients are read only for services other than avatar, so the array may be null for
    // avatars.
    if (!service.equals("avatar")) {
      XmlElement addresses = new XmlElement("addresses", null, null);
      addresses.setAttribute("xmlns", "http://jabber.org/protocol/address");
      si.addChild(addresses);
      for (int i = 0; i < recipients.length; i++) {
        XmlElement address = new XmlElement("address", null, null);
        address.setAttribute("type", "to");
        address.setAttribute("jid", recipients[i].jid);
        addresses.addChild(address);
      }
    }

    XmlElement file = new XmlElement("file", null, null);
    file.setAttribute("xmlns", "http://jabber.org/protocol/si/profile/file-transfer");
    file.setAttribute("name", TextUtil.escape(fileName));
    file.setAttribute("size", size);
    si.addChild(file);
    if (description != null) {
      String escapedDescription = TextUtil.escape(description);
      XmlElement desc = new XmlElement("desc", null, null);
      desc.setText(escapedDescription);
      file.addChild(desc);
    }

    // Voice messages add a result form carrying a "voicemessage" tag and the formatted duration.
    if (voiceMessage) {
      XmlElement form = new XmlElement("x", null, null);
      form.setAttribute("xmlns", "jabber:x:data");
      form.setAttribute("type", "result");
      file.addChild(form);

      XmlElement tagsField = new XmlElement("field", null, null);
      tagsField.setAttribute("var", "tags");
      form.addChild(tagsField);
      XmlElement tagsValue = new XmlElement("value", null, null);
      tagsValue.setText("voicemessage");
      tagsField.addChild(tagsValue);

      XmlElement durationField = new XmlElement("field", null, null);
      durationField.setAttribute("var", "duration");
      form.addChild(durationField);
      XmlElement durationValue = new XmlElement("value", null, null);
      durationValue.setText(TextUtil.formatDuration(duration));
      durationField.addChild(durationValue);
    }

    XmlElement feature = new XmlElement("feature", null, null);
    feature.setAttribute("xmlns", "http://jabber.org/protocol/feature-neg");
    si.addChild(feature);

    XmlElement featureForm = new XmlElement("x", null, null);
    featureForm.setAttribute("xmlns", "jabber:x:data");
    featureForm.setAttribute("type", "form");
    feature.addChild(featureForm);

    XmlElement streamMethod = new XmlElement("field", null, null);
    streamMethod.setAttribute("var", "stream-method");
    // Avatars allow a single stream method, other transfers a list. Either way, in-band
    // bytestreams are the only option offered.
    if (!service.equals("avatar")) {
      streamMethod.setAttribute("type", "list-multi");
    } else {
      streamMethod.setAttribute("type", "list-single");
    }
    featureForm.addChild(streamMethod);

    XmlElement option = new XmlElement("option", null, null);
    streamMethod.addChild(option);
    XmlElement optionValue = new XmlElement("value", null, null);
    optionValue.setText("http://jabber.org/protocol/ibb");
    option.addChild(optionValue);
    return iq;
  }


    /**
     * Builds the result for an rp request. types must have at least as many entries as jids. Its
     * entries are sent as given, whereas buildRpRequest lowercases them. Text content is escaped,
     * but attribute values are not.
     */
    public static IqStanza buildRpResponse(String[] jids, String initiator, String type, String id, String response, String[] types) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        int i = 0;
        // The address is "rp." followed by getDomain().
        iq.setAttribute("to", new StringBuffer().append("rp.").append(Contact.getDomain()).toString());
        iq.setAttribute("type", "result");
        XmlElement rp = new XmlElement("rp", null, null);
        rp.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        rp.setAttribute("response", response);
        XmlElement init = new XmlElement("initiator", null, null);
        init.setAttribute("type", type);
        init.setText(RosterPanel.escapeXml(initiator));
        rp.addChild(init);
        for (; i < jids.length; i++) {
            XmlElement recipient = new XmlElement("recipient", null, null);
            recipient.setAttribute("type", types[i]);
            recipient.setText(RosterPanel.escapeXml(jids[i]));
            rp.addChild(recipient);
        }
        iq.addChild(rp);
        return iq;
    }


    /**
     * types must have at least as many entries as jids. Every request carries the fixed id "NRP".
     */
    public static IqStanza buildRpRequest(String[] jids, String[] types, String initiator) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NRP");
        iq.setAttribute("to", new StringBuffer().append("rp.").append(Contact.getDomain()).toString());
        iq.setAttribute("type", "set");
        XmlElement rp = new XmlElement("rp", null, null);
        rp.setAttribute("xmlns", "http://nimbuzz.com/protocol/rp");
        XmlElement init = new XmlElement("initiator", null, null);
        init.setAttribute("type", "nimbuzz");
        init.setText(RosterPanel.escapeXml(initiator));
        rp.addChild(init);
        for (int i = 0; i < jids.length; i++) {
            XmlElement recipient = new XmlElement("recipient", null, null);
            recipient.setAttribute("type", types[i].toLowerCase());
            recipient.setText(RosterPanel.escapeXml(jids[i]));
            rp.addChild(recipient);
        }
        iq.addChild(rp);
        return iq;
    }


    /**
     * names and groups are read in parallel with jids and must be at least as long. A null or
     * empty name leaves out the name attribute, and a null groups entry adds no group. The jid
     * itself is not escaped.
     */
    public static IqStanza buildRosterUpdate(String[] jids, String[] names, String[][] groups) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NRstU");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);
        String groupTag;
        String nameTag;
        String jidTag;
        String itemTag;
        // The same switch appears in buildRosterItem and parseRosterItems, so the abbreviated and
        // full names must stay in step across all three.
        if (Contact.protocolLevel == 2) {
            groupTag = "g";
            nameTag = "n";
            jidTag = "j";
            itemTag = "i";
        } else {
            itemTag = "item";
            nameTag = "name";
            groupTag = "group";
            jidTag = "jid";
        }
        int i = 0;
        while (i < jids.length) {
            XmlElement item = new XmlElement(itemTag, null, null);
            item.setAttribute(jidTag, jids[i]);
            String name = names[i];
            if ((name != null) && (name.length() > 0)) {
                item.setAttribute(nameTag, RosterPanel.escapeXml(name));
            }
            if (groups[i] != null) {
                for (int j = 0; j < groups[i].length; j++) {
                    XmlElement group = new XmlElement(groupTag, null, null);
                    group.setText(RosterPanel.escapeXml(groups[i][j]));
                    item.addChild(group);
                }
            }
            i++;
            query.addChild(item);
        }
        return iq;
    }


    public static IqStanza buildRosterItem(String jid, String name, int subscription, String[] groups) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NRstU");
        iq.setAttribute("type", "set");
        XmlElement query = new XmlElement("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        iq.addChild(query);
        String subscriptionTag;
        String jidTag;
        String nameTag;
        String itemTag;
        String groupTag;
        if (Contact.protocolLevel == 2) {
            subscriptionTag = "s";
            jidTag = "j";
            itemTag = "i";
            nameTag = "n";
            groupTag = "g";
        } else {
            nameTag = "name";
            jidTag = "jid";
            groupTag = "group";
            itemTag = "item";
            subscriptionTag = "subscription";
        }
        XmlElement item = new XmlElement(itemTag, null, null);
        item.setAttribute(jidTag, jid);
        if ((name != null) && (name.length() > 0)) {
            item.setAttribute(nameTag, RosterPanel.escapeXml(name));
        }
        // A subscription of 0 leaves out the attribute. The flag asks subscriptionName for the
        // short form whenever abbreviated tags are in use.
        if (subscription != 0) {
            boolean abbreviated;
            if (Contact.protocolLevel != 2) {
                abbreviated = false;
            } else {
                abbreviated = true;
            }
            item.setAttribute(subscriptionTag, RosterItem.subscriptionName(subscription, abbreviated));
        }
        if (groups != null) {
            for (int i = 0; i < groups.length; i++) {
                XmlElement group = new XmlElement(groupTag, null, null);
                group.setText(RosterPanel.escapeXml(groups[i]));
                item.addChild(group);
            }
        }
        query.addChild(item);
        return iq;
    }


    /**
     * Returns null when there is no query or it has no children. Every child of the query is read
     * as an item whatever its tag, and missing attributes reach RosterItem as null.
     */
    public static RosterItem[] parseRosterItems(IqStanza iq) {
        XmlElement query = iq.getQuery();
        if (query != null) {
            Vector children = query.getChildren();
            if (children != null) {
                int size = children.size();
                RosterItem[] items = new RosterItem[size];
                String subscriptionTag;
                String jidTag;
                String groupTag;
                String askTag;
                String nameTag;
                if (Contact.protocolLevel == 2) {
                    subscriptionTag = "s";
                    jidTag = "j";
                    groupTag = "g";
                    askTag = "a";
                    nameTag = "n";
                } else {
                    subscriptionTag = "subscription";
                    nameTag = "name";
                    jidTag = "jid";
                    askTag = "ask";
                    groupTag = "group";
                }
                for (int i = 0; i < size; i++) {
                    String[] groups = null;
                    XmlElement item = (XmlElement) children.elementAt(i);
                    String name = item.getAttribute(nameTag);
                    String jid = item.getAttribute(jidTag);
                    String subscription = item.getAttribute(subscriptionTag);
                    String ask = item.getAttribute(askTag);
                    Vector groupElements = item.getChildren(groupTag);
                    if (groupElements != null) {
                        groups = new String[groupElements.size()];
                        for (int j = 0; j < groups.length; j++) {
                            groups[j] = ((XmlElement) groupElements.elementAt(j)).getText();
                        }
                    }
                    items[i] = new RosterItem(jid, name, subscription, ask, 0, groups);
                }
                return items;
            }
        }
        return null;
    }


    /**
     * elements must be non-null, and every element must carry an action attribute. Full tag names
     * are always used here, whatever protocolLevel is. Returns null rather than an empty array
     * when nothing matches.
     */
    public static RosterItem[] filterRosterItems(Vector elements, String action) {
        if (elements.size() > 0) {
            Vector filtered = new Vector();
            int size = elements.size();
            for (int i = 0; i < size; i++) {
                XmlElement element = (XmlElement) elements.elementAt(i);
                if (element.getAttribute("action").equals(action)) {
                    String jid = element.getAttribute("jid");
                    String name = element.getAttribute("name");
                    Vector groupElements = element.getChildren("group");
                    String[] groups = null;
                    if (groupElements != null) {
                        groups = new String[groupElements.size()];
                        for (int j = 0; j < groups.length; j++) {
                            groups[j] = ((XmlElement) groupElements.elementAt(j)).getText();
                        }
                    }
                    filtered.addElement(new RosterItem(jid, name, null, null, 8, groups));
                }
            }
            if (filtered.size() > 0) {
                RosterItem[] items = new RosterItem[filtered.size()];
                filtered.copyInto(items);
                return items;
            }
        }
        return null;
    }


    /**
     * The three values are declared outside the loop, so a result item lacking one of the fields
     * reuses the value from the previous item. Items without field children add nothing. Returns
     * null only when getItems does.
     */
    public static Vector parseUserSearchResult(IqStanza iq) {
        XmlElement[] elements = getItems(iq, true);
        if (elements != null) {
            String name = "";
            String jid = "";
            Vector result = new Vector();
            String username = "";
            for (int i = 0; i < elements.length; i++) {
                Vector fields = elements[i].getChildren("field");
                if (fields != null) {
                    for (int j = 0; j < fields.size(); j++) {
                        XmlElement field = (XmlElement) fields.elementAt(j);
                        // Each field must have a var attribute, and a recognised field must have a
                        // value child.
                        if (!field.getAttribute("var").toLowerCase().equals("username")) {
                            if (!field.getAttribute("var").toLowerCase().equals("name")) {
                                if (field.getAttribute("var").toLowerCase().equals("jid")) {
                                    jid = field.getChild("value").getText();
                                }
                            } else {
                                name = field.getChild("value").getText();
                            }
                        } else {
                            username = field.getChild("value").getText();
                        }
                    }
                    result.addElement(new Contact(username, name, jid));
                }
            }
            return result;
        }
        return null;
    }


    /**
     * Never returns null, and capacity only sizes the vector. The query must contain an x child. A
     * non-numeric user count throws NumberFormatException to the caller. Fields without a value
     * are skipped, and each item yields a room even when none of its fields are set.
     */
    public static Vector parseChatRoomList(IqStanza iq, int capacity) {
        Vector rooms = new Vector(capacity + 1);
        XmlElement query = iq.getQuery();
        if (query != null) {
            Vector items = query.getChild("x").getChildren("item");
            if ((items != null) && (items.size() > 0)) {
                int i = 0;
                while (i < items.size()) {
                    ChatRoom room = new ChatRoom();
                    Vector fields = ((XmlElement) items.elementAt(i)).getChildren();
                    if (fields != null) {
                        for (int j = 0; j < fields.size(); j++) {
                            XmlElement field = (XmlElement) fields.elementAt(j);
                            XmlElement value = field.getChild("value");
                            if (value != null) {
                                String var = field.getAttribute("var");
                                String text = value.getText();
                                if (!var.equals("name")) {
                                    if (!var.equals("num_users")) {
                                        if (!var.equals("num_max_users")) {
                                            if (var.equals("is_password_protected")) {
                                                room.passwordProtected = text.equals("true");
                                            }
                                        } else {
                                            room.setMaxUsers(Integer.parseInt(text));
                                        }
                                    } else {
                                        room.setUserCount(Integer.parseInt(text));
                                    }
                                } else {
                                    room.name = text;
                                }
                            }
                        }
                    }
                    i++;
                    rooms.addElement(room);
                }
            }
        }
        return rooms;
    }


    /**
     * Each file is returned as a Contact record holding name, size and a trimmed description. A
     * blank description or sender stays null. Returns null when the list is missing or has no file
     * children.
     */
    public static Vector parseFileList(IqStanza iq) {
        XmlElement list = iq.getChild("list");
        if (list != null) {
            Vector files = list.getChildren("file");
            if ((files != null) && (files.size() > 0)) {
                int i = 0;
                Vector result = new Vector();
                while (i < files.size()) {
                    String description = null;
                    XmlElement file = (XmlElement) files.elementAt(i);
                    XmlElement descElement = file.getChild("desc");
                    XmlElement senderElement = file.getChild("sender");
                    XmlElement xElement = file.getChild("x");
                    String sender;
                    if (descElement != null) {
                        String desc = descElement.getText();
                        if (!RosterPanel.isBlank(desc)) {
                            description = desc.trim();
                        }
                    }
                    if (senderElement != null) {
                        sender = senderElement.getText();
                        if (RosterPanel.isBlank(sender)) {
                            sender = null;
                        }
                    } else {
                        sender = null;
                    }
                    String fileName = file.getAttribute("name");
                    String size = file.getAttribute("size");
                    Contact contact = new Contact(fileName, false, null, size, description);
                    Hashtable fields = parseDataFormFields(xElement);
                    if (fields != null) {
                        String tags = (String) fields.get("tags");
                        // For a voice message, recordId holds the duration, or 0 when it cannot be
                        // parsed. statusMessage holds the first two parts from parseIsoDateTime,
                        // joined by a space.
                        if ((tags != null) && (tags.equals("voicemessage"))) {
                            try {
                                contact.recordId = Integer.parseInt((String) fields.get("duration"));
                            } catch (NumberFormatException e) {
                                contact.recordId = 0;
                            }
                            String[] stamp = RosterPanel.parseIsoDateTime((String) fields.get("timestamp"));
                            contact.statusMessage = new StringBuffer().append(stamp[0]).append(" ").append(stamp[1]).toString();
                        }
                        // nickname receives tags for any form, including ones that are not voice
                        // messages. It stays unset when the form yields no fields.
                        contact.nickname = tags;
                    }
                    if (sender != null) {
                        contact.jid2 = sender;
                    }
                    result.addElement(contact);
                    i++;
                }
                return result;
            }
        }
        return null;
    }


    // Classifies the stanza by its id or child element, then runs the matching avatar transfer step.
    public void handleAvatarIq(IqStanza iq, int type) {
        // Later checks override earlier ones. A stanza carrying close wins over data, data over
        // open, open over si, and any of these over an id match, so reordering the checks changes
        // which step runs.
        int kind = -1;
        String id = iq.getAttribute("id");
        if (id.equals("NAvatDisc")) {
            kind = 0;
        }
        if (id.equals("NAvatReq")) {
            kind = 1;
        }
        if (id.equals("NAvatChckU")) {
            kind = 2;
        }
        if (iq.getChild("si") != null) {
            kind = 3;
        }
        if (iq.getChild("open") != null) {
            kind = 4;
        }
        if (iq.getChild("data") != null) {
            kind = 5;
        }
        if (iq.getChild("close") != null) {
            kind = 6;
        }
        switch (type) {
            // Types 2 and 3 take the same path.
            case 2: // '\002'
            case 3: // '\003'
                switch (kind) {
                    case 0: // '\0'
                        requestOwnAvatar();
                        return;
                    case 1: // '\001'
                    case 2: // '\002'
                        XmlElement avatar = iq.getChild("avatar");
                        if (avatar != null) {
                            String sid = avatar.getAttribute("sid");
                            String jid = avatar.getAttribute("jid");
                            String md5 = avatar.getAttribute("md5");
                            Contact controller = Contact.avatarStore;
                            Account2 dispatcherRef = controller.dispatcher;
                            // Only the first announcement for a sid is queued, and only when sid,
                            // jid and md5 are all present. The md5 is held in the pending record's
                            // statusMessage.
                            if ((sid != null) && (jid != null) && (md5 != null) && (!controller.pendingQueue.containsKey(sid))) {
                                Contact pending = new Contact(sid, jid);
                                pending.statusMessage = md5;
                                controller.pendingQueue.add(sid, pending);
                                return;
                            }
                        }
                        break;
                    case 3: // '\003'
                        String offerId = iq.getAttribute("id");
                        String from = iq.getAttribute("from");
                        // The stream initiation is accepted before sid and size are checked, so it
                        // is acknowledged even for a sid that is not queued.
                        sessionController.acceptStreamInitiation(offerId, from);
                        XmlElement si = iq.getChild("si");
                        if (si != null) {
                            String sid = si.getAttribute("id");
                            XmlElement fileElement = si.getChild("file");
                            if ((fileElement != null) && (sid != null)) {
                                int size;
                                try {
                                    size = Integer.parseInt(fileElement.getAttribute("size"));
                                } catch (Exception e) {
                                    size = 0;
                                }
                                Contact controller = Contact.avatarStore;
                                Account2 dispatcherRef = controller.dispatcher;
                                // The file size is stored in blockIndex. A missing or unparsable
                                // size becomes 0 and is not recorded.
                                if ((size > 0) && (controller.pendingQueue.containsKey(sid))) {
                                    ((Contact) controller.pendingQueue.get(sid)).blockIndex = size;
                                    return;
                                }
                            }
                        }
                        break;
                    case 4: // '\004'
                        String openId = iq.getAttribute("id");
                        String openFrom = iq.getAttribute("from");
                        // As with data and close, open is acknowledged before anything is
                        // validated.
                        sessionController.sendIqResult(openId, openFrom);
                        XmlElement open = iq.getChild("open");
                        if (open != null) {
                            String sid = open.getAttribute("sid");
                            int blockSize;
                            try {
                                blockSize = Integer.parseInt(open.getAttribute("block-size"));
                            } catch (Exception e) {
                                blockSize = 0;
                            }
                            Contact controller = Contact.avatarStore;
                            Account2 dispatcherRef = controller.dispatcher;
                            if ((sid != null) && (blockSize > 0) && (controller.pendingQueue.containsKey(sid))) {
                                Contact pending = (Contact) controller.pendingQueue.get(sid);
                                pending.recordId = blockSize;
                                pending.level = 1;
                                if ((pending.recordId > 0) && (pending.blockIndex > 0) && (pending.blockIndex > pending.recordId)) {
                                    // level becomes the number of data blocks expected, rounded
                                    // up. A 10000-byte file with block-size 4096 gives 10000 /
                                    // 4096 = 2, plus one for the remainder, so 3. When the file
                                    // size is unknown or not larger than the block size, level
                                    // stays 1.
                                    pending.level = pending.blockIndex / pending.recordId;
                                    if ((pending.blockIndex % pending.recordId) > 0) {
                                        pending.level++;
                                        return;
                                    }
                                }
                            }
                        }
                        break;
                    case 5: // '\005'
                        XmlElement data = iq.getChild("data");
                        if (data != null) {
                            String sid = data.getAttribute("sid");
                            Contact controller = Contact.avatarStore;
                            String content = data.getText();
                            Account2 dispatcherRef = controller.dispatcher;
                            if ((sid != null) && (content != null) && (controller.pendingQueue.containsKey(sid))) {
                                Contact pending = (Contact) controller.pendingQueue.get(sid);
                                if (pending.buffer == null) {
                                    pending.buffer = new StringBuffer();
                                }
                                if (pending.buffer != null) {
                                    try {
                                        pending.buffer.append(latin1(Base64.decode(content)));
                                        // maxWidth counts received blocks and is raised only after
                                        // the append has succeeded.
                                        pending.maxWidth++;
                                    } catch (OutOfMemoryError e) {
                                        handleOutOfMemory();
                                    }
                                }
                            }
                            id = iq.getAttribute("id");
                            from = iq.getAttribute("from");
                            // Every data stanza is acknowledged, including ones whose sid is not
                            // queued or whose decoding ran out of memory.
                            sessionController.sendIqResult(id, from);
                            return;
                        }
                        break;
                    case 6: // '\006'
                        String closeId = iq.getAttribute("id");
                        String closeFrom = iq.getAttribute("from");
                        sessionController.sendIqResult(closeId, closeFrom);
                        XmlElement close = iq.getChild("close");
                        if (close != null) {
                            int complete = 0;
                            String sid = close.getAttribute("sid");
                            Contact controller = Contact.avatarStore;
                            Account2 dispatcherRef = controller.dispatcher;
                            if ((sid != null) && (controller.pendingQueue.containsKey(sid))) {
                                complete = 0;
                                Contact pending = (Contact) controller.pendingQueue.get(sid);
                                // The transfer counts as complete only when the number of blocks
                                // received equals the number expected at open. A block lost to
                                // OutOfMemoryError is not counted, so in that case no avatar is
                                // built for this sid.
                                if ((pending.maxWidth > 0) && (pending.maxWidth == pending.level)) {
                                    complete = 1;
                                }
                            }
                            if (complete != 0) {
                                String jid = "";
                                Contact controller2 = Contact.avatarStore;
                                Account2 dispatcherRef2 = controller2.dispatcher;
                                if ((sid != null) && (controller2.pendingQueue.containsKey(sid))) {
                                    Contact pending = (Contact) controller2.pendingQueue.get(sid);
                                    if ((pending.buffer != null) && (pending.buffer.length() > 0)) {
                                        try {
                                            // If image creation throws, avatar keeps whatever
                                            // value it had and the buffer is not cleared. The
                                            // contact table below is still updated with that
                                            // value.
                                            byte[] bytes = latin1(pending.buffer.toString());
                                            pending.avatar = Image.createImage(bytes, 0, bytes.length);
                                            pending.buffer = null;
                                            pending.buffer = null;
                                        } catch (Exception e) {
                                        } catch (OutOfMemoryError e) {
                                            handleOutOfMemory();
                                        }
                                    }
                                    jid = pending.jid2;
                                    String status = pending.statusMessage;
                                    Image image = pending.avatar;
                                    Contact existing = (Contact) controller2.contacts.get(jid);
                                    if (existing == null) {
                                        Contact created = new Contact("", jid);
                                        created.statusMessage = status;
                                        created.avatar = image;
                                        controller2.contacts.add(jid, created);
                                    } else if (existing.statusMessage.compareTo(status) != 0) {
                                        existing.statusMessage = status;
                                        existing.avatar = image;
                                        controller2.contacts.put(jid, existing);
                                    }
                                    // Drop every pending transfer for this contact
                                    Vector keys = new Vector(1);
                                    // Matching keys are gathered first and removed afterwards, so
                                    // the table is not changed while its keys are being
                                    // enumerated.
                                    Enumeration enumeration = controller2.pendingQueue.keys();
                                    while (enumeration.hasMoreElements()) {
                                        Object key = enumeration.nextElement();
                                        if (((Contact) controller2.pendingQueue.get(key)).jid2.compareTo(jid) == 0) {
                                            keys.addElement(key);
                                        }
                                    }
                                    for (int k = 0; k < keys.size(); k++) {
                                        controller2.pendingQueue.remove(keys.elementAt(k));
                                    }
                                }
                                if (jid != null) {
                                    // When the jid matches getBareJid(), account's avatar is
                                    // reloaded through getAvatar.
                                    if (getBareJid().compareTo(jid) == 0) {
                                        account.avatar = Contact.avatarStore.getAvatar(jid);
                                    }
                                    repaintScreen();
                                    return;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4: // '\004'
                int code = getErrorCondition(iq);
                switch (kind) {
                    case 1: // '\001'
                        if (code != 13) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }


   /**
    * Only IQ stanzas are handled, and only while autoAway is off. Avatar messages are routed
    * before the type is looked at. Type 4 marks an error reply and goes to the last branch.
    */
   public void handleStanza(XmlElement element, int type) {
      if(!autoAway && element instanceof IqStanza) {
         IqStanza iq = (IqStanza)element;
         if(iq.getAttribute("id") != null && handleServiceReply(iq, type)) {
            return;
         }
         if(isAvatarMessage(iq)) {
            handleAvatarIq(iq, type);
            return;
         }

         if(type != 4) {
            boolean isBind;
            // An IQ without an id is never treated as a bind reply. The same null check guards
            // every later id comparison.
            if(iq.getAttribute("id") != null) {
               isBind = iq.getAttribute("id").equals("Nbind");
            } else {
               isBind = false;
            }

            // After a bind reply, errorShown makes the handler send voice init instead of requesting
            // the configuration.
            if(isBind) {
               if(errorShown) {
                  sessionController.requestSession();
                  return;
               }

               requestClientConfIfAccountChanged();
               return;
            }

            boolean isSession;
            if(iq.getAttribute("id") != null) {
               isSession = iq.getAttribute("id").equals("Nsession");
            } else {
               isSession = false;
            }

            // The order matters: the account is saved, default templates are added if no templates are
            // stored, groups are requested, presence 8 is sent, and the roster is refreshed.
            // Only then is the roster state checked.
            if(isSession) {
               requestClientConfIfAccountChanged();
               sessionOpen = true;
               registering = false;
               // A successful login makes the stored account log in by itself at the next start;
               // signOut clears the flag again.
               account.conferenceEnabled = true;
               saveAccount(account);
               sessionController.sendLogin();
               sendPendingPartnerId();
               if(loadTemplates() == null) {
                  addDefaultTemplates();
               }

               sessionController.setEventListener(this);
               sessionController.discoverServices();
               Vector messages = loadCustomContent();
               if(messages != null && messages.size() <= 0) {
               }

               sessionController.setEventListener(this);
               sessionController.requestProfile((String)null, 8);
               refreshRoster();
               // A non-empty roster, while not stale, marks every item with state 3 and sends
               // the status. Otherwise the room list is requested.
               if(contactMap.size() != 0 && !rosterStale) {
                  RosterItem[] items = getRosterItems();

                  for(int index = 0; index < items.length; ++index) {
                     if(items[index].state != 3) {
                        items[index].state = 3;
                     }
                  }

                  if(serviceInfo.conferenceEnabled) {
                     short style = FontFactory.style;
                     if(0 != 0) {
                        featureSet = RosterPanel.appendWithSeparator(" ", featureSet, ChatSessionController.voiceFeature);
                     }
                  }

                  // A login again in this run (Retry on the connection-lost card) leaves its card
                  // for the main screen, which still holds the roster.
                  if(introCanvas != null) {
                     showMainScreen(false);
                     restoreScreen();
                  }

                  if(account.recordId != 5) {
                     sessionController.sendPresence(2, null, "10", account.recordId, account.statusMessage, account.jid2);
                     return;
                  }

                  sessionController.sendTagged(null, "10", account.statusMessage, account.jid2);
                  return;
               }

               if(showingProgress) {
                  openCardScreen(5, true, (short)2);
               }

               sessionController.requestRosterHash();
               return;
            }

            if(isClientConfig(iq)) {
               updateMucSupport(iq, false);
               return;
            }

            if(!isRegisterResult(iq)) {
               String id = iq.getAttribute("id");
               boolean isRosterSave;
               if(id != null && id.startsWith("NRstHU")) {
                  isRosterSave = true;
               } else {
                  isRosterSave = false;
               }

               // The hash is recorded only after the roster itself was saved, so the stored hash
               // and the stored roster stay in step. Settings are written right after, and a write
               // failure is reported.
               if(isRosterSave) {
                  String hash = getHash(iq);
                  if(hash != null && saveRoster(getRosterItems())) {
                     settings.jid2 = hash;
                     settings.deferred = true;
                     if(!saveSettings(settings)) {
                        openDialog(3, null, "Failed to write settings.", this);
                        return;
                     }
                  }
               } else if(isRosterVersionResult(iq)) {
                  boolean requestRoster = true;
                  rosterHash = getHash(iq);
                  if(rosterHash != null && rosterHash.equals(settings.jid2)) {
                     if(showingProgress && currentDialog != null) {
                        currentDialog.setText(getString((short)769));
                        currentDialog.refresh();
                     }

                     RosterItem[] items = loadRosterItems();
                     if(items != null) {
                        requestRoster = false;
                        applyRoster(items, true);
                     }
                  }

                  if(requestRoster) {
                     sessionController.requestRoster();
                     return;
                  }
               } else if(isAccountSettingsResult(iq)) {
                  String serviceJid = getServiceJid(iq);
                  Contact conferenceInfo = serviceInfo;
                  boolean hasService;
                  if(serviceJid != null && serviceJid.length() > 0) {
                     hasService = true;
                  } else {
                     hasService = false;
                  }

                  conferenceInfo.conferenceEnabled = hasService;
                  serviceInfo.jid2 = serviceJid;
                  if(serviceInfo.conferenceEnabled) {
                     short style = FontFactory.style;
                     if(0 != 0) {
                        featureSet = RosterPanel.appendWithSeparator(" ", featureSet, ChatSessionController.voiceFeature);
                     }
                  }

                  // A recordId of 5 selects the tagged form of the status stanza. Every other
                  // value goes through sendPresence with recordId passed along. The same
                  // choice is made at every place status is sent.
                  if(account.recordId != 5) {
                     sessionController.sendPresence(2, null, "10", account.recordId, account.statusMessage, account.jid2);
                  } else {
                     sessionController.sendTagged(null, "10", account.statusMessage, account.jid2);
                  }

                  if(!awayMode) {
                     Nimbuzz.notifyConnected();
                     String defaultVersion = settings.version;
                     showMainScreen(false);
                     restoreScreen();
                  } else {
                     deferred = true;
                     if(serviceInfo.conferenceEnabled) {
                        leaveChat();
                        repaintScreen();
                     } else {
                        showConnectScreen(23);
                     }
                  }

                  // Session init for voice follows only when the feature set carries the voice
                  // feature marker.
                  if(featureSet.indexOf(ChatSessionController.voiceFeature) != -1) {
                     sessionController.setEventListener(this);
                     sessionController.requestMaxConferenceParticipants();
                     return;
                  }
               } else {
                  String maxId = iq.getAttribute("id");
                  boolean isMaxConference;
                  if(maxId != null) {
                     isMaxConference = maxId.equals("NMaxC");
                  } else {
                     isMaxConference = false;
                  }

                  // Any missing element or unparsable number yields -1, which leaves the stored
                  // maximum unchanged.
                  if(isMaxConference) {
                     int maxParticipants;
                     try {
                        XmlElement properties = iq.getChild("rp");
                        if(properties != null) {
                           XmlElement maxElement = properties.getChild("maxConferenceParticipants");
                           if(maxElement != null) {
                              maxParticipants = Integer.parseInt(maxElement.getText());
                           } else {
                              maxParticipants = -1;
                           }
                        } else {
                           maxParticipants = -1;
                        }
                     } catch (Exception e) {
                        maxParticipants = -1;
                     }

                     if(maxParticipants != -1) {
                        // The conference participant limit is kept in serviceInfo.recordId.
                        serviceInfo.recordId = maxParticipants;
                        return;
                     }
                  } else if(isTokenResult(iq)) {
                     String receivedToken = getToken(iq);
                     if(receivedToken != null) {
                        handleToken(iq, receivedToken);
                        return;
                     }

                     // A reply without a token clears the stored one.
                     token = "";
                     return;
                  } else if("NUBUZZ".equals(iq.getAttribute("id"))) {
                     if(flurryEnabled) {
                        FlurryAgent.a_5("onBuzzReceived");
                     }

                     Vector openBuzzes = loadEntries(3, false);
                     Contact[] existing = null;
                     if(openBuzzes != null && openBuzzes.size() > 0) {
                        existing = new Contact[openBuzzes.size()];
                        openBuzzes.copyInto(existing);
                     }

                     Contact[] buzzes = null;
                     XmlElement buzz = iq.getChild("buzz");
                     if(buzz != null) {
                        Vector buzzItems = buzz.getChildren();
                        if(buzzItems != null) {
                           int size = buzzItems.size();
                           buzzes = new Contact[size];
                           for(int index = 0; index < size; ++index) {
                              XmlElement buzzItem = (XmlElement)buzzItems.elementAt(index);
                              if(buzzItem != null) {
                                 String from = buzzItem.getAttribute("from");
                                 XmlElement extension = buzzItem.getChild("x");
                                 String stamp = extension.getAttribute("stamp");
                                 String buzzId = extension.getAttribute("id");
                                 buzzes[index] = new Contact(0, from, from, stamp, buzzId, false);
                              }
                           }
                        }
                     }

                     if(buzzes != null) {
                        for(int index = 0; index < buzzes.length; ++index) {
                           // A buzz whose sender is not in the roster is skipped entirely, with no
                           // entry, no chat and no acknowledgement.
                           RosterItem item = findRosterItem(buzzes[index].statusMessage);
                           if(item != null) {
                              buzzes[index].displayName = item.getDisplayName();
                              XmlElement buzzElement = iq.getChild("buzz");
                              // The buzz type and body are read again by position from the same
                              // "buzz" children. This relies on buzzes[index] having been built
                              // from child number index.
                              String buzzType = null;
                              if(buzzElement != null) {
                                 Vector buzzItems = buzzElement.getChildren();
                                 if(buzzItems != null && buzzItems.size() > index) {
                                    XmlElement buzzItem = (XmlElement)buzzItems.elementAt(index);
                                    if(buzzItem != null) {
                                       XmlElement extension = buzzItem.getChild("x");
                                       if(extension != null) {
                                          buzzType = extension.getAttribute("type");
                                       }
                                    }
                                 }
                              }

                              if(buzzType != null) {
                                 String text = null;
                                 XmlElement bodyParent = iq.getChild("buzz");
                                 if(bodyParent != null) {
                                    Vector buzzItems = bodyParent.getChildren();
                                    if(buzzItems != null && buzzItems.size() > index) {
                                       XmlElement buzzItem = (XmlElement)buzzItems.elementAt(index);
                                       if(buzzItem != null) {
                                          XmlElement body = buzzItem.getChild("body");
                                          if(body != null) {
                                             text = body.getText();
                                          }
                                       }
                                    }
                                 }

                                 int kindOfBuzz = typeToCode(buzzType);
                                 // A missing or empty body falls back to a stored text for buzz
                                 // kinds 4, 5 and 6. Other kinds keep a null text.
                                 if(text == null || text.compareTo("") == 0) {
                                    switch(kindOfBuzz) {
                                       case 4:
                                          text = getString((short)158);
                                          break;
                                       case 5:
                                          text = getString((short)157);
                                          break;
                                       case 6:
                                          text = getString((short)163);
                                          break;
                                       default:
                                          break;
                                    }
                                 }

                                 // Only buzzes not already shown are added. The chat opens and the
                                 // server is acknowledged just once, for the last buzz in the
                                 // stanza, so several buzzes raise a single prompt.
                                 boolean isNew = true;
                                 if(existing != null) {
                                    // An already shown buzz with the same id is dismissed instead of added again
                                    int found = -1;
                                    String buzzJid = buzzes[index].jid;
                                    for(int position = 0; position < existing.length; ++position) {
                                       if(existing[position].jid != null && existing[position].jid.equals(buzzJid)) {
                                          found = position;
                                          break;
                                       }
                                    }

                                    if(found != -1) {
                                       isNew = false;
                                       setActive(3, existing[found].actionCode, false);
                                       // logged already when it came live: now it is read
                                       sessionController.acknowledgeBuzz(buzzes[index].jid);
                                    }
                                 }

                                 if(isNew) {
                                    buzzes[index].lineHeight = kindOfBuzz;
                                    addEntry(3, buzzes[index], text);
                                    // The buzzes before the last are logged and read here too.
                                    if(index != buzzes.length - 1) {
                                       sessionController.acknowledgeBuzz(buzzes[index].jid);
                                    }
                                    if(index == buzzes.length - 1) {
                                       openDialog(kindOfBuzz, item, text, this);
                                       sessionController.acknowledgeBuzz(buzzes[index].jid);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } else if(isCustomContentResult(iq)) {
                     try {
                        XmlElement ncc = iq.getChild("ncc");
                        Vector entries = null;
                        int setId;
                        if(ncc != null) {
                           XmlElement set = ncc.getChild("set");

                           // A set id that is not a number discards the whole set: setId becomes
                           // -1 and no content is read. An empty entries vector is still passed
                           // on.
                           try {
                              setId = Integer.parseInt(set.getAttribute("id"));
                           } catch (NumberFormatException e) {
                              setId = -1;
                              set = null;
                           }

                           entries = new Vector();
                           if(set != null) {
                              Vector contents = set.getChildren("content");
                              if(contents != null) {
                                 String text = null;
                                 Enumeration enumeration = contents.elements();

                                 while(enumeration.hasMoreElements()) {
                                    XmlElement content = (XmlElement)enumeration.nextElement();

                                    // A content element with a non-numeric id is skipped, as is
                                    // one without a "screen" attribute. Duplicates, as judged by
                                    // CacheEntry equality, are added only once.
                                    try {
                                       int contentId = Integer.parseInt(content.getAttribute("id"));
                                       String screen = content.getAttribute("screen");
                                       if(screen != null) {
                                          // Without a text of its own, an entry reuses the previous entry's text
                                          Vector texts = content.getChildren("text");
                                          if(texts != null && texts.size() > 0) {
                                             XmlElement first = (XmlElement)texts.elementAt(0);
                                             if(first != null) {
                                                text = first.getText();
                                             }
                                          }

                                          if(text == null) {
                                             text = "";
                                          }

                                          CacheEntry entry = new CacheEntry(setId, contentId, screen, text, null);
                                          if(!entries.contains(entry)) {
                                             entries.addElement(entry);
                                          }
                                       }
                                    } catch (NumberFormatException e) {
                                    }
                                 }
                              }
                           }
                        } else {
                           setId = -1;
                        }

                        // Only the children vector of this temporary Contact is used, and the
                        // instance itself is dropped.
                        Vector sets = new Contact(setId, entries).children;
                        boolean useAll = true;
                        if(sets != null && sets.size() > 0) {
                           Vector sorted = CacheEntry.sortedRemovals(sets);
                           if(sorted != null) {
                              int count = sorted.size();
                              if(count > 0) {
                                 // If sorting kept every set, each set's custom content is deleted
                                 // and only the one that isNewer ranks highest is cached. If
                                 // sorting dropped some, the rest are merged in and the whole list
                                 // is cached.
                                 if(count == sets.size()) {
                                    CacheEntry best = null;
                                    int bestMajor = -1;
                                    int bestMinor = -1;

                                    for(int index = 0; index < count; ++index) {
                                       CacheEntry entry = (CacheEntry)sorted.elementAt(index);
                                       deleteCustomContent(-1, entry.name);
                                       if(CacheEntry.isNewer(entry.setId, entry.contentId, bestMajor, bestMinor)) {
                                          bestMajor = entry.setId;
                                          bestMinor = entry.contentId;
                                          best = entry;
                                       }
                                    }

                                    useAll = false;
                                    Vector single = new Vector();
                                    single.addElement(best);
                                    updateCache(single);
                                 } else {
                                    CacheEntry.applyRemovals(sets, sorted, count);
                                 }
                              }
                           }
                        } else {
                           useAll = false;
                        }

                        // With nothing cached as a whole list, the id to delete comes from the
                        // custom content's newest set id. Only a positive id leads to a deletion.
                        int contentId;
                        if(!useAll) {
                           contentId = getCustomContent().getNewestContentIds()[0];
                        } else {
                           contentId = updateCache(sets);
                        }

                        if(contentId > 0) {
                           deleteCustomContent(contentId, null);
                        }
                     } catch (Exception e) {
                        return;
                     } finally {
                        getCustomContent();
                     }
                  } else if(isServiceDiscoveryResult(iq)) {
                     Vector jids = null;
                     // Items with a missing or empty jid are left out. When the reply has no
                     // items, setJids receives null rather than an empty vector.
                     XmlElement[] items = getItems(iq, false);
                     if(items != null) {
                        jids = new Vector(items.length);
                        for(int index = 0; index < items.length; ++index) {
                           String itemJid = items[index].getAttribute("jid");
                           if(itemJid != null && itemJid.length() > 0) {
                              jids.addElement(itemJid);
                           }
                        }
                     }

                     FontFactory.setJids(jids);
                     return;
                  } else if(isOwnProfileResult(iq)) {
                     // Replies to roster, status and contact requests are passed on with 3 here
                     // and with 4 from the error branch.
                     handleOwnProfileReply(iq, 3);
                     return;
                  } else if(isProfileUpdateResult(iq)) {
                     // After a status reply, the current status is sent again with the raw stanza
                     // form whatever recordId is.
                     handleProfileUpdateReply(iq, 3);
                     sessionController.sendPresence(2, null, "10", account.recordId, account.statusMessage, account.jid2);
                     return;
                  } else if(isOtherProfileResult(iq)) {
                     handleOtherProfileReply(iq, 3);
                     return;
                  } else {
                     // The loop stops at the first template whose type is "sms" in any letter
                     // case. If none matches, the last template is used, so [voice, sms, fax]
                     // picks sms and [voice, fax] picks fax.
                     String languageId = iq.getAttribute("id");
                     boolean isLanguageList;
                     if(languageId != null && (languageId.equals("NILang") || languageId.equals("NILangPL"))) {
                        isLanguageList = true;
                     } else {
                        isLanguageList = false;
                     }

                     if(isLanguageList) {
                        XmlElement payload = iq.getFirstChild();
                        Vector languages = new Vector();
                        if(payload != null) {
                           Vector templates = payload.getChildren("template");
                           if(templates != null) {
                              XmlElement template = null;
                              for(int index = 0; index < templates.size(); ++index) {
                                 template = (XmlElement)templates.elementAt(index);
                                 if(template.getAttribute("type").toLowerCase().equals("sms")) {
                                    break;
                                 }
                              }

                              if(template != null) {
                                 Vector languageElements = template.getChildren("language");
                                 if(languageElements != null) {
                                    for(int index = 0; index < languageElements.size(); ++index) {
                                       // Each language becomes a two-element array holding the ISO
                                       // 639-3 code first and its name second, in the order the
                                       // server listed them.
                                       String[] language = new String[2];
                                       XmlElement languageElement = (XmlElement)languageElements.elementAt(index);
                                       language[0] = languageElement.getAttribute("iso_639_3_code");
                                       language[1] = languageElement.getAttribute("iso_639_3_name");
                                       languages.addElement(language);
                                    }
                                 }
                              }
                           }
                        }

                        if(languages.size() > 0) {
                           currentForm.setItems(languages);
                           // The id picks the form mode: "NILang" gives 13 and "NILangPL" gives
                           // 15. When no language was found, the form is not shown and message 382
                           // appears instead.
                           if(!iq.getId().equals("NILang")) {
                              if(iq.getId().equals("NILangPL")) {
                                 currentForm.setKind(15);
                              }
                           } else {
                              currentForm.setKind(13);
                           }

                           currentForm.show();
                           showPrevious();
                           return;
                        }

                        showMessage(getString((short)382), false, false);
                        return;
                     }

                     if(!isEmailUpdateResult(iq)) {
                        // The occupant list answers a pending lookup when the room name equals
                        // roomBeingCreated, ignoring case. That lookup is then cleared.
                        if(isOccupantsResult(iq)) {
                           String roomName = extractUsernameSafe(iq);
                           occupantNames = getOccupantNames(iq);
                           boolean handled = false;
                           if(roomBeingCreated != null && occupantNames != null && roomName.toLowerCase().equals(roomBeingCreated.toLowerCase())) {
                              openDialog(3, null, localizedWith((short)200, roomBeingCreated), this);
                              roomBeingCreated = null;
                              handled = true;
                           }

                           // Otherwise the room is joined. Its jid is remembered in lower case at
                           // most once, and roomPassword is used once and then cleared.
                           if(!handled) {
                              String roomJid = currentRoom.name;
                              if(joinedRoomJids.indexOf(roomJid.toLowerCase()) == -1) {
                                 joinedRoomJids.addElement(roomJid.toLowerCase());
                              }

                              sessionController.joinRoom(currentRoom.name, account.displayName, false, roomPassword);
                              roomPassword = null;
                              return;
                           }
                        }
                     } else {
                        showPrevious();
                        // An update result with type 3 shows message 253. Progress is hidden for
                        // either type.
                        if(type == 3) {
                           showMessage(getString((short)253), false, false);
                           return;
                        }
                     }
                  }
               }
            } else {
               // This branch handles an authentication result. An alert left in state 2 switches
               // on away mode before the session result is passed on. The partner id (JAD key
               // Heartbeat-Host) is kept and set once the session is open (sendPendingPartnerId).
               registering = false;
               if(alertScreen != null) {
                  AlertScreen.setAwaitingLogin(false);
                  if(alertScreen.getState() == 2) {
                     awayMode = true;
                  }
               }

               sessionController.startAuthentication(account);
               String host = Nimbuzz.getPartnerId();
               if(host != null) {
                  pendingPartnerId = host;
                  return;
               }
            }
         } else {
            // An error reply is matched by request kind. Only update results and unrecognised
            // requests produce a text for the user, with update results falling back to string
            // 296. Errors to content requests are ignored.
            int condition = getErrorCondition(iq);
            String errorText = null;
            // Condition 7 on a login packet and condition 8 on a register result each send the user
            // back to the account screen with their own message.
            if(isLoginPacket(iq) && condition == 7) {
               showAccountScreen(ConnectScreen.LOGIN_FORM, getString((short)523), (short)0);
               restoreScreen();
               return;
            }

            if(!isTokenResult(iq)) {
               if(isRegisterResult(iq) && condition == 8) {
                  showAccountScreen(ConnectScreen.REGISTRATION_FORM, getString((short)517), (short)0);
                  return;
               }

               if(isRosterVersionResult(iq)) {
                  sessionController.requestRoster();
               } else if(isOwnProfileResult(iq)) {
                  handleOwnProfileReply(iq, 4);
               } else if(isProfileUpdateResult(iq)) {
                  handleProfileUpdateReply(iq, 4);
               } else if(isOtherProfileResult(iq)) {
                  handleOtherProfileReply(iq, 4);
               } else if(!isCustomContentResult(iq)) {
                  if(isEmailUpdateResult(iq)) {
                     errorText = getErrorText(iq);
                     if(errorText == null) {
                        errorText = getString((short)296);
                     }
                  } else if(isAccountSettingsResult(iq)) {
                     if(account.recordId != 5) {
                        sessionController.sendPresence(2, null, "10", account.recordId, account.statusMessage, account.jid2);
                     } else {
                        sessionController.sendTagged(null, "10", account.statusMessage, account.jid2);
                     }

                     if(!awayMode) {
                        showMainScreen(false);
                        restoreScreen();
                     } else {
                        deferred = true;
                        leaveChat();
                        repaintScreen();
                     }
                  } else if(isClientConfig(iq)) {
                     updateMucSupport(iq, true);
                  } else {
                     errorText = getErrorText(iq);
                  }
               }
            } else {
               // A failed token request clears the stored token, the same as a reply that carries
               // no token.
               token = "";
            }

            if(errorText != null) {
               showMessage(errorText, true, false);
               restoreScreen();
               return;
            }
         }
      }
   }


    /**
     * Dispatches one presence. Room presences, marked by an x child in a MUC namespace, update
     * room state; all others update roster items, pending requests and gateways.
     */
    public synchronized void onPresence(PresenceStanza stanza)
    {
        // presence from a multi-user chat room is handled by the room branch below
        boolean processChat = false;
        XmlElement x = stanza.getChild("x");

        if(x != null)
        {
            String xmlns = x.getAttribute("xmlns");

            if(xmlns != null)
            {
                // startsWith also accepts namespace suffixes such as "#user", so every MUC variant
                // goes to the room branch.
                if(xmlns.startsWith("http://jabber.org/protocol/muc")) processChat = true;
            }
        }


        if(!processChat) {

            boolean isAuth = false;

            // a gateway confirms its login with a username element
            if(stanza.getAttribute("type") == null) {
                String host = stanza.getAttribute("from");
                if(host.indexOf(".") != -1) {
                    // Only the first label is kept, so "a.b.c" is looked up as "a". An address
                    // without a dot is used whole.
                    host = host.substring(0, host.indexOf("."));
                }
                if(FontFactory.getGatewayIds().contains(host)) {
                    XmlElement child = stanza.getChild("username");
                    if(child != null && child.getAttribute("xmlns").equals("nimbuzz:gateway"))
                        isAuth = true;
                }
            }

            if(isAuth) {
                String fromValue = stanza.getAttribute("from");
                int dotIndex = fromValue.indexOf(".");

                String serverId = fromValue.substring(0, dotIndex);

                GatewayScreen.markLoggedIn(serverId);
                if (currentScreen != null && currentScreen instanceof GatewayScreen) {
                    ((GatewayScreen) currentScreen).gatewayLoggedIn(serverId);
                }
            }

            String from = stanza.getFrom();
            int type = stanza.getType();
            String to = stanza.getTo();

            // presence of the own account
            if(from != null && to != null && RosterItem.getBareJid(from).toLowerCase().equals(RosterItem.getBareJid(to).toLowerCase())) {
                account.setStatusKey(stanza.getStatus());
                account.setPersonalMessage(stanza.getDescription());
                mainScreen.reset();
                repaintScreen();
            }


            RosterItem ri = findRosterItem(from);

            switch(type) {
                case 1:
                {
                    String errorText = "";
                    Account2 dispatcher = app.dispatcher;
                    Vector gatewayNames = Contact.gatewayNames;

                    String gateway = from.indexOf(".") == -1 ? from : from.substring(0, from.indexOf("."));

                    // error reported by a gateway
                    if(gatewayNames.contains(gateway)) {

                        // Conditions 5 and 7 also forget the gateway, both in gatewayNames and in
                        // sessionController. sessionController needs the full domain rebuilt as gateway
                        // + "." + getDomain(), so "a" and "h" give "a.h". The other mapped
                        // conditions only produce a message.
                        switch(getErrorCondition(stanza)) {
                            case 2:
                                errorText = localizedWith((short) 342, from);
                                break;
                            case 4:
                                errorText = localizedWith((short) 342, from);
                                break;
                            case 5:
                                Contact.gatewayNames.removeElement(gateway);
                                sessionController.removeGateway(gateway + "." + getDomain());
                                errorText = from + " : " + getString((short) 523);
                                break;
                            case 7:
                                Contact.gatewayNames.removeElement(gateway);
                                sessionController.removeGateway(gateway + "." + getDomain());
                                errorText = from + " : " + localizedWith((short) 523, from);
                                break;
                            case 8:
                                errorText = localizedWith((short) 392, from);
                                break;
                            case 11:
                                errorText = from + " : " + getString((short) 414);
                                break;
                            case 14:
                                errorText = localizedWith((short) 342, from);
                                break;
                            case 15:
                                errorText = localizedWith((short) 342, from);
                                break;
                            case 16:
                                errorText = localizedWith((short) 342, from);
                                break;
                            default:
                                break;
                        }

                        // errorText stays empty for unmapped conditions and for senders that are not
                        // known gateways, and then no message is shown.
                        if(errorText.compareTo("") != 0) {
                            showMessage(errorText, false, false);
                            return;
                        }
                    }
                    break;
                }
                case 2:
                case 3:
                    if(ri != null) {
                        ri.updatePresence(stanza.getFrom(), stanza.getType(), stanza.getShow(), stanza.getPriority());
                        onItemUpdated(ri);
                        // After the shared presence update, type 3 also drops the sending
                        // resource. Type 2 instead refreshes name, status key and JID value, and
                        // reports the update a second time.
                        if(type != 2) {
                            if(type == 3) {
                                ri.removeResource(from);

                                // statusMessage is compared with the full sender address. When
                                // that resource goes away while a ComposeScreen is active, the
                                // screen is closed and message 295 is shown.
                                if(statusMessage != null) {

                                    String prompt = statusMessage;
                                    boolean compare;

                                    if(stanza.getType() == 3 && prompt.equals(stanza.getFrom())) {
                                        compare = true;
                                    } else {
                                        compare = false;
                                    }

                                    if(compare && activeScreen instanceof ComposeScreen) {
                                        showPrevious();

                                        String username = extractUsernameSafe(stanza);
                                        // The username may be missing; an empty string keeps null
                                        // out of the formatted message.
                                        if(username == null) username = "";

                                        showMessage(localizedWith((short) 295, username), true, false);
                                    }
                                }
                            }
                        } else {
                            ri.updateNickname(from, stanza.getName());
                            ri.setStatusText(stanza.getStatus());
                            ri.setPersonalMessage(stanza.getDescription());
                            onItemUpdated(ri);
                        }

                        if(mainScreen != null) mainScreen.updateItem(ri);
                        if(chatScreen != null && activeScreen == chatScreen && chatScreen.getState() == 2) {
                            chatScreen.refresh();
                        }
                        // For tracked contacts, type 2, and type 3 with subscription 5, are handed
                        // to chatHandler and end the method. Other cases fall through to the
                        // break.
                        if(chatHandler != null && chatHandler.isTracked(ri))
                        {
                            if(type == 3) {
                                if(ri.getPresence() == 5) {
                                    chatHandler.contactUnavailable(ri);
                                    return;
                                }
                                break;
                            }
                            if(type == 2) {
                                chatHandler.contactAvailable(ri);
                                return;
                            }
                        }
                    }
                    break;

                case 5:
                {
                    // subscription request
                    boolean invitedByUs = (ri != null) && (ri.inviteState != 0);

                    if(ri == null) {
                        ri = new RosterItem(from, null, null, null, 8, null);
                    }

                    if(invitedByUs) {
                        sessionController.sendPresence(7, ri.jid, "0", 0);
                        return;
                    }
                    if((from.indexOf("@") == -1) && (from.endsWith("." + getDomain()))) {
                        sessionController.sendPresence(7, ri.jid, "0", 0);
                        return;
                    }

                    handleEvent(3);

                    if(subscriptionRequests == null) subscriptionRequests = new Vector();

                    boolean found;

                    // The duplicate check and the insertion happen under one lock on subscriptionRequests, so
                    // an item equal by sameAs is queued once and prompts only once.
                    synchronized(subscriptionRequests) {

                        found = false;
                        int i, len = subscriptionRequests.size();

                        for (i=0; i < len; i++) {
                            RosterItem item = (RosterItem)subscriptionRequests.elementAt(i);
                            if(item.sameAs(ri)) {
                                found = true;
                                break;
                            }
                        }

                        if(!found) {
                            subscriptionRequests.addElement(ri);
                            SubscriptionRequests.stored(ri);
                        }
                    }

                    // The prompt is skipped when the request was already queued, when autoLogin is
                    // set, or while a LoginScreen in mode 1 is active. The request stays queued in
                    // all of these cases.
                    if (!found && !autoLogin) {
                        boolean canShow = true;

                        if (activeScreen != null && activeScreen instanceof LoginScreen && ((LoginScreen) activeScreen).getMode() == 1) {
                            canShow = false;
                        }

                        if (canShow) {
                            // Records the screen that was current before the flag screen replaces
                            // it.
                            container = currentScreen;
                            showRosterItemFlagScreen(1, ri, false);
                        }
                    }

                    if(mainScreen != null) {
                        mainScreen.rebuild();
                        return;
                    }
                    break;
                }

                case 6:
                    sessionController.sendPresence(8, from, null, 0);
                    return;

                case 7:
                    // drop a pending subscription request
                    if(subscriptionRequests != null) {
                        synchronized (subscriptionRequests) {
                            for (int i = 0; i < subscriptionRequests.size(); i++) {
                                RosterItem pendingItem = (RosterItem) subscriptionRequests.elementAt(i);
                                if (pendingItem.jid.equals(from)) {
                                    SubscriptionRequests.answered(pendingItem);
                                    subscriptionRequests.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                    }

                    if(mainScreen != null) {
                        mainScreen.rebuild();
                        return;
                    }
                    break;

                case 8:
                    if (ri != null) {
                        removeItem(ri);
                        sessionController.updateRoster(ri.jid, (String) null, 4, (String[]) null);

                        if(mainScreen != null) {
                            mainScreen.rebuild();
                            return;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {

            String target = getRoomJid(stanza);

            boolean joined = containsName(target);

            if(joined) {
                int presenceType = stanza.getType();

                if(presenceType == 1) {

                    String errorText = null;

                    switch(getErrorCondition(stanza)) {
                        case 2:
                            errorText = getString((short) 188);
                            break;
                        case 6:
                            errorText = getString((short) 191);
                            break;
                        case 7:
                            // Without a pending roomBeingCreated, message 212 is chosen only when the id
                            // attribute equals the fixed value tested here and the x child carries
                            // a password element. Otherwise the generic text 179 is used.
                            if (roomBeingCreated == null) {
                                boolean needsPassword = false;
                                String id = stanza.getAttribute("id");
                                boolean passwordRequest;
                                if (id != null && id.equals("NntrRRm")) {
                                    passwordRequest = true;
                                } else {
                                    passwordRequest = false;
                                }
                                if (passwordRequest && stanza.getType() == 1 && getErrorCondition(stanza) == 7) {
                                    XmlElement child = stanza.getChild("x");
                                    if (child != null && child.getChild("password") != null) {
                                        needsPassword = true;
                                    }
                                }
                                if (needsPassword) {
                                    errorText = getString((short) 212);
                                }
                                break;
                            }
                            // When the error concerns the room named in roomBeingCreated, a chat notice
                            // replaces the generic error dialog and roomBeingCreated is cleared.
                            if (target.toLowerCase().equals(roomBeingCreated.toLowerCase())) {
                                openDialog(3, null, localizedWith((short) 200, roomBeingCreated), (MessageHandler) currentScreen);
                                roomBeingCreated = null;
                                return;
                            }
                            break;
                        case 8:
                            errorText = getString((short) 189);
                            break;
                        case 9:
                            errorText = getString((short) 166);
                            break;
                        case 10:
                            errorText = localizedWith((short) 204, currentRoom.name);
                            break;
                        case 11:
                            errorText = getString((short) 176);
                            break;
                        default:
                            break;
                    }

                    // Errors are reported to the current screen when it is a MessageHandler,
                    // otherwise to app.
                    ConnectionListener2 listener = (currentScreen instanceof MessageHandler) ? (MessageHandler) currentScreen : app;

                    if(errorText == null) {
                        openDialog(40, null, getString((short) 179), listener);
                    } else {
                        openDialog(40, null, errorText, listener);
                    }
                } else {
                    int statusCode = getStatusCode(stanza);
                    switch(statusCode)
                    {
                        case 201:
                            // room created
                            if (roomBeingCreated == null) {
                                joinedRoomJids.removeElement(target.toLowerCase());
                                sessionController.releaseRoom(target);
                                showMessage(localizedWith((short) 204, currentRoom.name), true, false);
                            } else {
                                roomBeingCreated = null;
                                sessionController.setEventListener((MessageHandler) currentScreen);
                                sessionController.configureRoom(currentRoom.name);
                            }
                            break;
                        case -1:
                            // conferenceEnabled is a one-shot flag: it swallows the next room
                            // presence with status code -1 and is then reset.
                            if(conferenceEnabled) {
                                conferenceEnabled = false;
                                return;
                            }

                            if(roomBeingCreated != null) {
                                if(target.toLowerCase().equals(roomBeingCreated.toLowerCase())) {
                                    openDialog(3, null, localizedWith((short) 200, roomBeingCreated), (MessageHandler) currentScreen);
                                    roomBeingCreated = null;
                                }
                            }
                            else
                            {
                                handleRoomPresence(stanza, presenceType);
                            }

                            break;
                        case 301:
                        case 307:
                            handleRoomPresence(stanza, presenceType);
                            String from  = stanza.getFrom();
                            // The nickname is whatever follows the first "/". With no "/", indexOf
                            // gives -1, so the whole address is used. Detecting the own user
                            // assumes the nickname equals the account's node: nick "a" and
                            // getDomain() "h" give "a@h", which is a prefix of "a@h/res".
                            String nick = from.substring(from.indexOf("/") + 1);
                            String nickJid = nick + "@" + getDomain();

                            // the own user was removed from the room
                            if(getFullJid().toLowerCase().startsWith(nickJid.toLowerCase())) {
                                chatHandler.removeRoom(chatHandler.findRoom(target));
                                chatHandler.showChatList(true);
                                joinedRoomJids.removeElement(target.toLowerCase());

                                if(statusCode == 307) {
                                    showMessage(localizedWith((short) 185, target), false, false);
                                } else if(statusCode == 301) {
                                    showMessage(localizedWith((short) 168, target), false, false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                int code = getStatusCode(stanza);
                if(code == 201) {
                    sessionController.finishRoomCreation(target);
                } else if((code == 307 || code == 301) && isRoomOpen(target) && isOwnNick(stanza)) {
                    // the user, in a room entered on an invite, was kicked or banned
                    chatHandler.removeRoom(chatHandler.findRoom(target));
                    chatHandler.showChatList(true);
                    showMessage(localizedWith(code == 307 ? (short) 185 : (short) 168, target), false, false);
                } else {
                    handleOccupantPresence(stanza);
                }
            }


            ChatRoom room = null;

            // useCurrentRoom is consumed here: currentRoom applies to exactly one presence, after
            // which chatHandler's selected room is used again.
            if(!useCurrentRoom) {
                if (chatHandler != null) {
                    Object selectedRoom = chatHandler.getSelectedItem();

                    if (selectedRoom != null && selectedRoom instanceof ChatRoom) {
                        room = (ChatRoom) selectedRoom;
                    }
                }
            }
            else {
                room = currentRoom;
                useCurrentRoom = false;
            }

            if(room != null) {
                // store the own role and affiliation in the room
                String from  = stanza.getFrom();
                String nick = from.substring(from.indexOf("/") + 1);
                String nickJid = nick + "@" + getDomain();

                String role = getRole(stanza.getChild("x"));
                String affiliation = getAffiliation(stanza.getChild("x"));

                // Role and affiliation are stored only when the presence is for this room, carries
                // both values, and concerns the own nickname.
                if(getRoomJid(stanza).toLowerCase().equals(room.name.toLowerCase()) && role != null && affiliation != null
                        && getFullJid().toLowerCase().startsWith(nickJid.toLowerCase())) {
                    room.role = role;
                    room.affiliation = affiliation;
                }

                if(chatHandler != null && chatHandler.getState() == 1) {
                    chatHandler.updateRoomInfo();
                }
            }
        }
    }


    /**
     * Updates occupants or group members through chatHandler for rooms not in joinedRoomJids. Nothing
     * happens without chatHandler or a room it knows.
     */
    private void handleOccupantPresence(PresenceStanza stanza) {
        int type  = stanza.getType();

        String from  = stanza.getFrom();
        // Only the node before "@" is checked against joinedRoomJids here, while handleStanza checks the
        // full room address. The result decides between group members and room occupants below.
        String roomNode = from.substring(0, from.indexOf("@"));

        // nickname of the occupant
        String nick = from.substring(from.indexOf("/") + 1);

        boolean containsResult = containsName(roomNode);

        if (nick != null) {
            String memberJid = nick + "@" + getDomain();

            // Presence about the own nickname is skipped, so only other occupants reach the room
            // handlers.
            if (!getFullJid().toLowerCase().startsWith(memberJid.toLowerCase()) && chatHandler != null) {
                String roomJid = getRoomJid(stanza);

                Object room = chatHandler.findRoom(roomJid);

                if (room != null) {

                    // If the room's node is not in joinedRoomJids, the room is a ContactGroup and its
                    // members are roster items, with placeholders built for unknown ones.
                    // Otherwise the room is a ChatRoom and occupants are named by nickname.
                    if(!containsResult) {
                        RosterItem member = findRosterItem(memberJid);
                        if(member == null) {
                            member = new RosterItem(memberJid, null, null, null, 0, null);
                        }

                        if (type == 3) {
                            chatHandler.memberLeft((ContactGroup) room, member);
                            return;
                        }
                        chatHandler.memberJoined((ContactGroup) room, member);
                        return;
                    }

                    // Unavailable presence is split by MUC status code: 307 reports a kick, 301 a
                    // ban, and anything else a plain leave.
                    if (type == 3) {
                        if (getStatusCode(stanza) != 307) {
                            if (getStatusCode(stanza) == 301) {
                                chatHandler.occupantBanned((ChatRoom) room, nick);
                                return;
                            }
                            chatHandler.occupantLeft((ChatRoom) room, nick);
                            return;
                        }
                        chatHandler.occupantKicked((ChatRoom) room, nick);
                        return;
                    }

                    if(!isModerator(stanza)) {
                        chatHandler.occupantJoined((ChatRoom) room, nick);
                        return;
                    }
                    chatHandler.moderatorJoined((ChatRoom) room, nick);
                }
            }
        }
    }


    public void storeMissedCall(String jid, String initiatorType) {
        // Null and the own address, compared case-insensitively, are ignored.
        if(jid != null && !jid.toLowerCase().equals(getFullJid().toLowerCase())) {
            RosterItem ri;

            if(initiatorType != null && initiatorType.equals("widget")) {
                ri = new RosterItem(jid, null, null, null, 0, null);
            } else {
                ri = findRosterItem(jid);
                if(ri == null) {
                    // look for the contact behind the live and gtalk gateways
                    ri = findRosterItem(jid.replace('@', '%') + "@live." + getDomain());
                    if(ri == null) ri = findRosterItem(jid.replace('@', '%') + "@gtalk." + getDomain());
                }
            }

            if (ri != null) {
                int existingIndex = -1;

                Vector contacts = loadEntries(4, false);

                if(contacts != null) {
                    int i;
                    // Only the first non-deferred kind-4 entry for the same jid is reused. A new
                    // entry is added when none exists, and nothing happens when no roster item is
                    // found.
                    for (i = 0; i < contacts.size(); i++) {
                        Contact contact = (Contact) contacts.elementAt(i);
                        if (contact.statusMessage.equals(jid) && !contact.autoLogin) {
                            existingIndex = i;
                            break;
                        }
                    }
                }

                if(existingIndex == -1) {
                    Contact entry = new Contact(0, jid, ri.getDisplayName(), null, false, 1);
                    addEntry(4, entry, "");
                } else {
                    updateEntry(4, ((Contact) contacts.elementAt(existingIndex)).actionCode, false, 1, false);
                }

                if(mainScreen != null) {
                    mainScreen.rebuild();
                    showUnreadSummary(false);
                }
            }
        }
    }


    /**
     * Builds a kind-7 entry from the parsed message. items[0] becomes the resource, items[3] the
     * JID for unknown senders, items[4] the timestamp, and items[5] goes to the constructor.
     */
    public void storeVoiceMessage(MessageStanza message) {
        boolean extended = true;

        String[] items = parseFileInfo(message, extended);
        RosterItem ri = findRosterItem(message.getSender());

        if (ri == null) ri = new RosterItem(items[3], null, null, "none", 8, null);

        Contact entry = new Contact(0, ri.jid, ri.getDisplayName(), items[5], false);
        entry.resource = items[0];

        long timestamp;

        // A missing or non-numeric timestamp becomes 0 instead of failing the message.
        if (items[4] == null) {
            timestamp = 0;
        } else {
            try {
                timestamp = Long.parseLong(items[4]);
            } catch (NumberFormatException ex) {
                timestamp = 0;
            }
        }

        entry.timestamp = timestamp;

        addEntry(7, entry, "");

        handleEvent(3);

        if (mainScreen != null) {
            mainScreen.rebuild();
        }

        if(activeScreen == mainScreen) mainScreen.rebuild();

        showUnreadSummary(true);
    }


    /**
     * Like storeVoiceMessage, but parses with false, adds a kind-6 entry, uses items[1] as the
     * timestamp and passes items[2] to addEntry.
     */
    public void storeIncomingFile(MessageStanza message) {
        boolean extended = false;

        String[] items = parseFileInfo(message, extended);
        RosterItem ri = findRosterItem(message.getSender());

        if (ri == null) ri = new RosterItem(items[3], null, null, "none", 8, null);

        Contact contact = new Contact(0, ri.jid, ri.getDisplayName(), null, false);
        contact.resource = items[0];

        long timestamp;

        if (items[1] == null) {
            timestamp = 0;
        } else {
            try {
                timestamp = Long.parseLong(items[1]);
            } catch (NumberFormatException ex) {
                timestamp = 0;
            }
        }

        contact.timestamp = timestamp;

        addEntry(6, contact, items[2]);

        handleEvent(3);

        if(mainScreen != null) mainScreen.rebuild();

        if(activeScreen == mainScreen) mainScreen.rebuild();

        showUnreadSummary(true);
    }

    // ===================================================================================
    // The methods of the implemented interfaces, accessors, and the members of the profile,
    // files, rooms and settings menus.
    // ===================================================================================

    /** MD5 message block X[0..15] of a digest instance (made by its seven-boolean constructor). */
    private int[] digestWords;

    /** Settings flag read by isFeatureEnabled(); nothing sets it yet, so it stays false. */
    public boolean featureEnabled;

    // ---- ConnectionListener2: dialog commands (ComposeScreen hands its mode back) ----

    /** FIRE on a dialog: the action bound to the command. */
    public void onFireKey(int command) {
        handleCommand(command);
    }

    /** Left soft key of a dialog (mode 1: go offline and reconnect, 2: back). */
    public void onDismissed(int result) {
        handleDismissCommand(result);
    }

    /** Right soft key of a dialog: the back or exit variant of the command. */
    public void onCancelled(int result) {
        handleCancelCommand(result);
    }

    // ---- Callback: Contact never registers itself (setCallback), so there is nothing to do ----

    public void onDataReceived(byte[] data) {
    }

    public void onListLoaded(Vector list) {
    }

    public void onImageLoaded(Image image) {
    }

    public void onTextReceived(String text) {
    }

    public void onRequestFailed(int kind) {
    }

    // ---- ListItemHost ----

    public void handleIq(XmlElement packet, int resultCode) {
        handleStanza(packet, resultCode);
    }

    /**
     * Every presence already reaches this object through onPresence (DisplayListener), which
     * handles room and roster presences, so nothing more is done here.
     */
    public void handlePresence(PresenceStanza presence, int type) {
    }

    // ---- ConnectionListener (HTTP-binding session: xmlListener == this) ----

    public void onText(String text) {
        // Text may arrive in pieces, so it is appended to the open element.
        if (currentElement != null) {
            String old = currentElement.getText();
            currentElement.setText(old != null ? old + text : text);
        }
    }

    public void onParseError() {
        // Same error path as an unexpected top-level element in onElementEnd.
        active2 = false;
        bodyHandler.handleError(new Exception("Malformed XML received."));
    }

    // ---- DisplayListener ----

    /**
     * No session could be built: after a session of this run was lost, the connection-lost card
     * shows; otherwise it is handled like a failed login (retry or back to the login state).
     */
    public void onLoginFailed() {
        if (!showConnectionLost()) {
            onLoginError(1);
        }
    }

    /**
     * When a session of this run was lost (the main screen exists) and a new one cannot be had,
     * shows the connection-lost card (9999), whose Retry logs in again, and returns true; returns
     * false when no session was open yet.
     */
    private boolean showConnectionLost() {
        if (mainScreen == null) {
            return false;
        }
        openCardScreen(9999, false, (short) 2);
        return true;
    }

    // ---- HTTP-binding session (protocolSession of a mode 2 controller) ----

    /** Resumes the session after a pause with a poll body on the current sid. */
    public void refreshSession() {
        synchronized (children) {
            queueBody(buildPollBody());
        }
    }

    // ---- accessors and small writes ----

    /** Status key of the account; null keeps the old one (sent as statusMessage). */
    public void setStatusKey(String key) {
        if (key != null) {
            statusMessage = key;
        }
    }

    /** Personal message of the account; null keeps the old one (sent as jid2). */
    public void setPersonalMessage(String text) {
        if (text != null) {
            jid2 = text;
        }
    }

    public void setFirstScreenShown(boolean shown) {
        setInitialized(shown);
    }

    /** After a language change: the main screen is built again with the new strings. */
    public void refreshAll() {
        if (mainScreen != null) {
            mainScreen.reset();
            mainScreen.build();
        }
        repaintScreen();
    }

    /** Group options changed together with a section: the main list is built again. */
    static void rebuildMainList() {
        if (mainScreen != null) {
            mainScreen.rebuild();
        }
    }

    /** Only the group options changed: the groups are laid out again. */
    static void refreshMainGroups() {
        if (mainScreen != null) {
            mainScreen.rebuild();
        }
    }

    /** The intro canvas, while it is showing, switches to the given screen. */
    public void changeState(int state) {
        if (introCanvas != null) {
            introCanvas.setScreen(state);
            repaintScreen();
        }
    }

    /** After the session is opened: the contact list shows the new state. */
    private void refreshRoster() {
        if (mainScreen != null) {
            mainScreen.refresh();
        }
    }

    /** A room's joined flag changed: the main list shows it. */
    private void refreshRoomList() {
        if (mainScreen != null) {
            mainScreen.rebuild();
        }
    }

    /** The own join presence of a room: true when the user owns the room. */
    private boolean isRoomOwner(PresenceStanza presence) {
        XmlElement x = presence.getChild("x");
        return x != null && "owner".equals(getAffiliation(x));
    }

    /** Reply to the roster hash query of buildRosterRequest (ids "rh-N"); errors need not echo the query. */
    public static boolean isRosterVersionResult(IqStanza iq) {
        String id = iq.getAttribute("id");
        return id != null && id.startsWith("rh-");
    }

    /** The service JID of an account-settings reply: the text of the first setting under query/nimbuzz. */
    public static String getServiceJid(IqStanza iq) {
        XmlElement query = iq.getQuery();
        XmlElement settings = query != null ? query.getChild("nimbuzz") : null;
        Vector values = settings != null ? settings.getChildren() : null;
        if (values == null || values.size() == 0) {
            return null;
        }
        return ((XmlElement) values.elementAt(0)).getText();
    }

    /** A validation token arrived; it is kept for the next request. */
    private void handleToken(IqStanza iq, String receivedToken) {
        token = receivedToken;
    }

    // ---- sessions, the start screen, the login request and visited rooms ----

    public void connect(ListItemHost listener, boolean showProgress) {
        startSession((ConnectionListener2) listener, showProgress);
    }

    /**
     * Without a stored account the user chooses on the start screen (27) between the login form
     * (3) and the registration form (2).
     */
    public void prepareRegistration() {
        showConnectScreen(ConnectScreen.START);
    }

    /**
     * The login request (id NLgn), sent once the session is open: a ping of the server
     * (urn:xmpp:ping). Its result starts the keep-alive timer and flushes the queued packets; an
     * error not-authorized shows the login form again.
     */
    public static IqStanza buildLoginRequest() {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", "NLgn");
        iq.setAttribute("type", "get");
        iq.setAttribute("to", getDomain());
        XmlElement ping = new XmlElement("ping", null, null);
        ping.setAttribute("xmlns", "urn:xmpp:ping");
        iq.addChild(ping);
        return iq;
    }

    /**
     * Removes a room from the visited-rooms section and saves the rooms left (the counterpart of
     * addVisitedRoom). The two further arguments are not used; the caller passes null for both.
     */
    public void removeRoom(ChatRoom room, Object unused1, Object unused2) {
        ContactEntry entry = chatSection();
        if (entry != null && entry.getRooms().removeElement(room)) {
            saveVisitedRooms(entry.getRoomTable());
        }
    }


    // ---- own and other's profile, contact search, sending contacts, location, invites,
    // e-mail and partner id (ProfileMenu and the screens it opens) ----

    /**
     * The partner id (JAD key Heartbeat-Host) of a new account, kept from the in-band
     * registration's result until the session is open: the service takes it from a logged-in
     * user only.
     */
    private String pendingPartnerId;

    /** Sets the kept partner id at the user-properties service (NPartIDSet), once. */
    private void sendPendingPartnerId() {
        if (pendingPartnerId != null) {
            sessionController.setPartnerId(pendingPartnerId);
            pendingPartnerId = null;
        }
    }

    // ---- files to contacts, voice messages, stored files, avatars ----

    /**
     * A stanza of the avatar service (from avatar.&lt;domain&gt;), handed on by FileTransfers: the
     * application object's avatar receiver (handleAvatarIq) takes it, whichever screen listens.
     */
    static void handleAvatarStanza(IqStanza iq, int type) {
        if (app != null) {
            app.handleAvatarIq(iq, type);
        }
    }

    /** After the own avatar was removed (NAvatR): the client forgets it, "no_avatar" shows. */
    static void forgetOwnAvatar() {
        if (avatarStore != null && app != null) {
            avatarStore.contacts.remove(app.getBareJid());
            if (account != null) {
                account.avatar = null;
            }
            app.repaintScreen();
        }
    }

    /** The bytes as characters 0-255 each, so binary data survives a StringBuffer. */
    static String latin1(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return new String(chars);
    }

    /** The characters 0-255 of latin1(byte[]) as the bytes again. */
    static byte[] latin1(String text) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        return bytes;
    }

    // ---- group chat rooms: create and join a room (enterRoom), the created room
    // (roomCreated), cancel a creation (cancelRoomCreation), leave a room (leaveChatRoom), and
    // whether a room is joined (isRoomJoined). ----

    /**
     * Joins the room, or creates it (create), with the password (null or empty for none): the
     * occupant query (NDRoomU) tells whether the room exists, and its reply sends the join
     * presence with the password (roomPassword). A room found in the rooms section is joined as
     * that entry. A creation waits on the room entry screen (MessageHandler), which takes the
     * room's configuration form after status 201.
     */
    public void enterRoom(String name, String password, boolean create) {
        if (!create && (isRoomJoined(name) || isRoomOpen(name))) {
            // already in the room (joined, or entered on an invite): its chat shows with its lines
            Object open = chatHandler.findRoom(name);
            registerItem(open);
            openChatScreen();
            chatHandler.onItemSelected(chatHandler.getItems().indexOf(open));
            return;
        }
        ContactEntry section = chatSection();
        ChatRoom room = section != null ? section.find(name) : null;
        if (room != null && !isRoomJoined(name)) {
            // a visited room (e.g. left, or lost with the connection) is entered anew
            room.joined = false;
        }
        setCurrentRoom(room != null ? room : new ChatRoom(name));
        setRoomBeingCreated(create ? name : null);
        setRoomPassword(password);
        if (create) {
            openRoomCreationScreen(1);
            messageHandler.setRoom(name, password);
            sessionController.setEventListener(messageHandler);
        } else {
            sessionController.setEventListener(this);
        }
        sessionController.requestRoomOccupants(name);
    }

    /**
     * The configuration of the room just created was accepted: the room opens as a join does
     * (its chat, the rooms section, the owner's information line 181), with the user as its
     * owner and moderator, and the replies go to the application again.
     */
    public void roomCreated() {
        ChatRoom room = currentRoom;
        sessionController.setEventListener(this);
        if (room == null) {
            return;
        }
        room.role = "moderator";
        room.affiliation = "owner";
        registerItem(room);
        addVisitedRoom(room);
        chatView.addMessage(room, "ROOMINFO", localizedWith((short) 181, room.name));
        room.joined = true;
        openChatScreen();
    }

    /**
     * The user gave up the room being created: a room the service made for the user (created) is
     * destroyed (NCRCreat), and a room the user is in is left. The list shows.
     */
    public void cancelRoomCreation(String name, boolean created) {
        roomBeingCreated = null;
        if (created) {
            sessionController.releaseRoom(name);
        }
        if (joinedRoomJids != null && containsName(name)) {
            // a room configured already is not destroyed: the user leaves it
            sessionController.leaveRoom(name);
        }
        joinedRoomJids.removeElement(name.toLowerCase());
        sessionController.setEventListener(this);
        showMainScreen();
    }

    /**
     * Leaves the room (the unavailable presence to room/nick): its chat closes and it is no
     * longer joined; it stays among the visited rooms. The name is the room's node.
     */
    public void leaveChatRoom(Object target, String name) {
        sessionController.leaveRoom(name);
        joinedRoomJids.removeElement(name.toLowerCase());
        if (target instanceof ChatRoom) {
            ((ChatRoom) target).joined = false;
        }
        if (chatHandler != null) {
            chatHandler.removeRoom(target);
            chatHandler.showChatList(true);
        }
        refreshRoomList();
    }

    /**
     * Runs the task on the event thread once the current event is done (e.g. a second editor
     * opened after the first one has given the canvas back).
     */
    public static void runLater(final Runnable task) {
        new Thread() {
            public void run() {
                // the editor in front gives way to the canvas first
                for (int i = 0; i < 40 && display.getCurrent() != canvas; i++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                display.callSerially(task);
            }
        }.start();
    }

    /** Whether the room presence is of the user's own nick (the account's node). */
    private boolean isOwnNick(PresenceStanza stanza) {
        String from = stanza.getFrom();
        String nick = from.substring(from.indexOf("/") + 1);
        return getFullJid().toLowerCase().startsWith((nick + "@" + getDomain()).toLowerCase());
    }

    /** Whether a chat of the room (its node) is open, joined or entered on an invite. */
    public static boolean isRoomOpen(String name) {
        return chatHandler != null && chatHandler.findRoom(name) != null;
    }

    /**
     * Whether the user is in the room (joined through the room entry or the rooms section) and
     * its chat is open; a kick or a ban closes the chat.
     */
    public boolean isRoomJoined(String name) {
        return joinedRoomJids != null && containsName(name) && chatHandler != null && chatHandler.findRoom(name) != null;
    }

    // ---- settings, other-network accounts, calls, version check, server account
    // settings and client config, custom content, WAP client and links, notices ----

    /** The subscription requests waiting (getSubscriptionRequests), made when there are none yet. */
    static Vector getOrCreateSubscriptionRequests() {
        if (subscriptionRequests == null) {
            subscriptionRequests = new Vector();
        }
        return subscriptionRequests;
    }

    /** Keeps the settings as they are (previousSettings) before a settings page changes one. */
    static void beginSettingsChange() {
        copyTemplate();
    }

    /**
     * Replies of these requests that no branch of handleStanza takes: the answer to a
     * call request (an rp result, CallRequests), the account settings (NPXSGet, which goes on
     * to handleStanza, and NPXSSet, ServerSettings), the version check (NVM), NTReg
     * (GatewayScreen). Returns true when the reply was taken.
     */
    boolean handleServiceReply(IqStanza iq, int type) {
        if (type == 3 && isRpResultIq(iq)) {
            CallRequests.answered(this, iq);
            return true;
        }
        String id = iq.getAttribute("id");
        if (type == 3 && id.equals("NPXSGet")) {
            // the login's last step goes on in handleStanza; the settings are kept for their screen
            ServerSettings.remember(iq);
            // the subscription requests kept on the phone wait again
            SubscriptionRequests.restore();
            // the custom content newer than the stored one (NCCnt), from the store as it is now
            customContent = null;
            requestCustomContent();
            return false;
        }
        if (type == 3 && id.equals("NPXSSet")) {
            // a change from the account settings screen: the answer carries every setting; the
            // first names the service the account has, as at the login
            ServerSettings.remember(iq);
            String serviceJid = getServiceJid(iq);
            serviceInfo.conferenceEnabled = serviceJid != null && serviceJid.length() > 0;
            serviceInfo.jid2 = serviceJid;
            return true;
        }
        if (type == 3 && isVersionInfo(iq)) {
            // the version check: a newer version is offered (handleVersionInfo, string 465)
            handleVersionInfo(iq, getVersionString(iq));
            return true;
        }
        if (isGatewayRegistration(iq)) {
            GatewayScreen.registrationAnswered(type == 3);
            // an error goes on to the error branch, which shows its text
            return type == 3;
        }
        return false;
    }
}
