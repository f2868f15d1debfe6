package unnamed;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Plays two roles: instance fields hold one contact or list row (identity, layout, timestamps),
 * while static fields hold shared state that every instance reads and writes.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {

    private static final char[] charTable;
    private static final char[] charTableB;
    public static final int[] DARK_PALETTE, LIGHT_PALETTE;
    private AppContext controller;
    protected static ComposeScreen display;
    private static Display display2;
    private static Screen settings;
    private static byte buffer2[];
    private static ChatRoom accountItem;
    private static Nimbuzz midlet;
    private static FontFactory platformInfo;
    private static ChatView chatView;
    private static Callback callback;
    private static ContactFilter contactFilter;
    private static RecordArchive archive;
    private static MessageHandler messageHandler;
    private static FormScreen currentForm;
    private static RoomEventSender chatHandler;
    private static AlertForm alertForm;
    private static AlertBox currentAlert;
    private static MucHandler chatScreen;
    private static MainScreen mainScreen;
    private static AlertScreen pendingScreen;
    private static ItemContainer currentScreen;
    private static String statusNames[];
    private static Contact instance;
    private static boolean initialized;
    private static Vector pendingItems;
    private static boolean connected;
    private static Vector gatewayJids;
    private static Contact previousSettings;
    private static boolean active3;
    private static String lastStatus;
    private static Contact activeContact;
    private static boolean alertsEnabled;
    private static boolean connecting;
    private static int counter;
    private static boolean useAccountItem;
    private static AppContext accountManager;
    private static Contact activeRoster;
    private static Hashtable contactMap;
    private static Vector emoticons;
    private static ChatView groupHelper;
    private static int stringOffsets[];
    private static String occupantNames[];
    private static ItemContainer activeScreen;
    private static Contact contactRoster;
    private static Vector groupList;
    private static Contact activeController;
    private static Contact defaultInstance;
    private static String lastKey;
    private static boolean flurryEnabled;
    private static boolean busy;
    private static Contact lastInstance;
    private static Contact emptyInstance;
    private static String lastError2;
    private static boolean awayMode;
    private static boolean exiting2;
    private static int presenceState;
    private static int stateCode;
    private static boolean hasAlerts;
    private static int recordCount;
    private static int imageCacheLimit;
    private static int lastIndex;
    public static int itemCounts[];
    public static boolean sectionEnabled[];
    public static ContactGroup defaultSmileys;
    public static IntroCanvas chatState;
    public static Vector displayItems;
    public static boolean signedOut;
    public static short shortValue;
    public static boolean hasNewItems;
    public static String statusText;
    public static boolean showSeparators;
    public static boolean autoConnect;
    public static int idCounter;
    protected ItemListener listener;
    protected Font font;
    protected Contact groups[];
    protected ItemContainer container;
    protected Contact owner;
    protected int top;
    protected int groupOffset;
    protected int lastY;
    private Account2 dispatcher;
    private AppContext parentController;
    private Object rosterBuffer[];
    private short countdown;
    private BodyHandler bodyHandler;
    private InputStreamReader inputReader;
    private RosterItem currentRosterItem;
    private StringBuffer buffer;
    private ChatWindow chatWindow;
    private Hashtable challengeParams;
    private Timer refreshTimer;
    private RosterItem rosterItems[];
    private StreamConnection streamConnection;
    private Contact activeChat;
    private int digestWords[];
    private String resultText;
    private String deviceModel;
    private int footerHeight;
    private RosterItem pendingRoster[];
    private Timer pollTimer;
    private RoomEventSender returnScreen;
    private ChatWindow alertDialog;
    private ObjectTable contacts;
    private byte messageBuffer[];
    private Font font2;
    private Image icon;
    private Vector nameList;
    private Contact parentSession;
    private String statusText2;
    private String lastError;
    private String jid3;
    public Image avatar;
    public Vector children;
    public String groupNames[];
    public long timestamp;
    public String version;
    public int contentWidth;
    public long timestamp2;
    public String displayName;
    public String jid2;
    public String resource;
    public int scrollOffset;
    public int layoutType;
    public int itemKind;
    public boolean flagged;
    public int titleBaseline;
    public int digestWordD;
    public boolean blocked;
    public boolean autoReconnect2;
    public boolean autoAway;
    public boolean confirmExit;
    public int blockIndex;
    public boolean active2;
    public String jid;
    public int recordId;
    public String statusMessage;
    public boolean conferenceEnabled;
    public int rowIndex;
    public int scanIndex;
    public int itemTop;
    public int alignment;
    public int level;
    public boolean askBeforeQuit;


    /**
     * Shifts a child row by shift on both rowIndex and itemTop, tests it against this row's
     * rowIndex, contentWidth and top, then restores both fields, so the child ends up unchanged.
     * Nothing else may read the child between the shift and the restore.
     */
    private boolean isRowVisibleShifted(int i, int shift)
    {
        Contact contact = groups[i];
        int idx = contact.rowIndex;
        int lastY_pos = contact.itemTop;
        contact.rowIndex += shift;
        contact.itemTop += shift;
        boolean flag = contact.overlapsView(rowIndex, contentWidth, top);
        contact.rowIndex = idx;
        contact.itemTop = lastY_pos;
        return flag;
    }

    private void updateScrollOffset(int i)
    {
        // Example: last child rowIndex 500, i = 0, rowIndex 100, contentWidth 200 gives -(500 - 0
        // - 299) = -201.
        scrollOffset = -(groups[groups.length - 1].rowIndex - i - (rowIndex + contentWidth - 1));
    }


    public void showIndex(int index)
    {
        showContactScreen(index, null, false);
    }


    public void showItem(int i, RosterItem rosteritem)
    {
        showRosterItemFlagScreen(i, rosteritem, false);
    }


    public void showContact(int index, Contact contact)
    {
        showContactScreen(index, contact, false);
    }


    public void showIndexFlag(int index, boolean flag)
    {
        showContactScreen(index, null, flag);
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

    public OutputStream openOutput()
    {
        return streamConnection.openOutputStream();
    }

    public InputStream openInput()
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
        return initialized = flag;
    }


    static String[] setStatusNames(String as[])
    {
        return statusNames = as;
    }


    static Vector setPendingItems(Vector vector)
    {
        return pendingItems = vector;
    }


    static String setLastError(String s)
    {
        return lastError2 = s;
    }

    public Vector getGatewayJids(){ 
        return gatewayJids;
    }

    public RoomEventSender getChatHandler(){ 
        return chatHandler;
    }

    public ContactFilter getContactFilter(){ 
        return contactFilter;
    }

    public Contact getActiveContact(){ 
        return activeContact;
    }

    public Contact getEmptyInstance(){ 
        return emptyInstance;
    }

    public boolean getHasAlerts(){ 
        return hasAlerts;
    }

    public boolean isAutoConnect(){ 
        return autoConnect;
    }

    public static boolean isConnecting(){ 
        return connecting;
    }

    static boolean isInitialized(){ 
        return initialized;
    }

    public static Nimbuzz getMidlet(){ 
        return midlet;
    }

    public static Display getDisplay(){ 
        return display2;
    }

    public static ItemContainer getCurrentScreen(){ 
        return currentScreen;
    }

    static FontFactory getPlatformInfo(){ 
        return platformInfo;
    }

    static AppContext getAccountManager(){ 
        return accountManager;
    }

    static String[] getStatusNames(){ 
        return statusNames;
    }

    static RecordArchive getArchive(){ 
        return archive;
    }

    static Callback getCallback(){ 
        return callback;
    }

    static Contact getDefaultInstance(){ 
        return defaultInstance;
    }

    public static Vector getGroupList(){ 
        return groupList;
    }

    static Vector getPendingItems(){ 
        return pendingItems;
    }

    public static Contact getActiveController(){ 
        return activeController;
    }

    public static Contact getContactRoster(){ 
        return contactRoster;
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

    public ChatRoom getAccountItem(){ 
        return accountItem;
    }

    public ComposeScreen getDisplayScreen(){ 
        return display;
    }

    public MainScreen getMainScreen(){ 
        return mainScreen;
    }

    public IntroCanvas getChatState(){ 
        return chatState;
    }

    public AppContext getAccountManagerInstance(){ 
        return accountManager;
    }

    public Screen getSettings(){ 
        return settings;
    }

    public FontFactory getPlatform(){ 
        return platformInfo;
    }

    public Hashtable getPlatformProperties(){ 
        return platformInfo.getProperties();
    }

    public int getSettingWidth(){ 
        return settings.getScreenWidth();
    }

    public int getSettingHeight(){ 
        return settings.getScreenHeight();
    }

    public static int getActiveScreenIndex(){ 
        return activeScreen.getIndex();
    }

    public static boolean isCallbackG(){ 
        return defaultInstance.featureEnabled;
    }

    public static boolean isCallbackI(){ 
        return defaultInstance.autoAway;
    }

    public static void resetMainScreen(){ 
        mainScreen.reset();
    }

    public void resetStatusText(){ 
        statusText = AppContext.defaultStatusText;
    }

    public void stopContactFilter(){ 
        contactFilter.stop();
    }

    public void startContactFilter(){ 
        contactFilter.start();
    }

    public void disconnectAccount(){ 
        accountManager.startConnecting();
    }

    public void sendCurrentLocation(){ 
        int ai[] = getCurrentContact().getPosition();
        accountManager.sendLocation(ai);
    }

    public void sendToBareJid(){ 
        sendToJid(getBareJid());
    }

    private void resetLevel(){ 
        contactRoster.addDisplayCount(level);
        level = 0;
    }

    /**
     * The caller must hold the monitor of children. Object.notify without it throws
     * IllegalMonitorStateException.
     */
    private void addChild(String s){ 
        children.addElement(s);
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
    public int[] getPosition(){ 
        int ai[] = {
            blockIndex, recordId
        };
        return ai;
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

    public Contact getActiveChat(){ 
        return activeChat;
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

    public boolean isAutoReconnect2(){ 
        return autoReconnect2;
    }

    public boolean isConferenceEnabled(){ 
        return conferenceEnabled;
    }

    public int getRecordId(){ 
        return recordId;
    }

    public String[] getGroupNames(){ 
        return groupNames;
    }

    public String[] getGroupNameList(){ 
        return groupNames;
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

    public String getDisplayName(){ 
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


    public void enableAccountItem()
    {
        useAccountItem = true;
    }


    public void enableAwayMode()
    {
        awayMode = true;
    }


    public void setLastKey(String s)
    {
        lastKey = s;
    }


    public void setLastStatus(String s)
    {
        lastStatus = s;
    }


    public void setAccountItem(ChatRoom chatroom)
    {
        accountItem = chatroom;
    }


    public Contact(ChatRoom chatroom)
    {
    }


    Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
    }


    public Contact(String s, boolean flag)
    {
    }


    public Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7)
    {
        recordId = 0;
        blockIndex = 0;
        timestamp2 = System.currentTimeMillis();
    }


    public Contact(String s, boolean flag, String s1, long l, String s2)
    {
        statusMessage = "";
        jid = s;
        displayName = s1;
        timestamp2 = l;
        version = s2;
    }


    public Contact(String s, boolean flag, String s1, String s2, String s3)
    {
        this(s, flag, s1, 0L, s3);
        if(s2 != null)
            try
            {
                timestamp2 = Long.parseLong(s2);
            }
            catch(NumberFormatException _ex)
            {
                timestamp2 = 0L;
            }
    }


    /**
     * Return codes from the set element, where j = first index + i. Index 0 and j below count
     * gives 0. Index 0 and j equal to count gives 5. Nonzero index and j equal to count gives 3.
     * Anything else gives 4. Example: count 25 and i 10 gives 0 at index 0, 3 at index 15 and 4 at
     * index 5.
     */
    public static int parseSetPosition(XmlElement xmlelement, int i)
    {
        XmlElement xmlelement1 = xmlelement.getChild("set");
    	try {
            // A missing set, first or count element, and any non-numeric value, all give 5.
            // Integer.parseInt(null) also throws NumberFormatException, so a missing index
            // attribute ends here too.
            if (xmlelement1 == null)
            	return 5;
            XmlElement xmlelement2 = xmlelement1.getChild("first");
            if (xmlelement2 == null)
            	return 5;
            String s = xmlelement2.getAttribute("index");
            xmlelement2 = xmlelement1.getChild("count");
            if (xmlelement2 == null) 
            	return 5;
            String s1 = xmlelement2.getText();
            int j = Integer.parseInt(s) + i;
            if (Integer.parseInt(s) == 0 && j < Integer.parseInt(s1))
            	return 0;
            else if (Integer.parseInt(s) == 0 && j == Integer.parseInt(s1))
            	return 5;
            else if (Integer.parseInt(s) != 0 && j == Integer.parseInt(s1))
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
    public static int[] parseSetRange(XmlElement xmlelement)
    {
        XmlElement xmlelement1 = xmlelement.getChild("set");
        if(xmlelement1 != null)
        {
            XmlElement xmlelement2 = xmlelement1.getChild("first");
            if(xmlelement2 != null)
            {
                String s = xmlelement2.getAttribute("index");
                xmlelement2 = xmlelement1.getChild("count");
                if(xmlelement2 != null)
                {
                    String s1 = xmlelement2.getText();
                    int ai[] = new int[2];
                    try
                    {
                        ai[0] = Integer.parseInt(s) + 1;
                        ai[1] = Integer.parseInt(s1);
                    }
                    catch(NumberFormatException _ex)
                    {
                        return new int[] {
                            0, 0
                        };
                    }
                    return ai;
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
    public static String getQueryField(IqStanza iq, String s)
    {
        try
        {
            XmlElement xmlelement = iq.getQuery();
            XmlElement xmlelement1;
            if(xmlelement != null)
            {
                xmlelement1 = xmlelement.getChild(s);
                if(xmlelement1 != null)
                    return xmlelement1.getText();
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
    public static String getNimbuzzField(IqStanza iq, String s)
    {
        try
        {
            XmlElement xmlelement = iq.getChild("query");
            XmlElement xmlelement1;
            XmlElement xmlelement2;
            if(xmlelement != null)
            {
                xmlelement1 = xmlelement.getChild("nimbuzz");
                if(xmlelement1 != null)
                {
                    xmlelement2 = xmlelement1.getChild(s);
                    if(xmlelement2 != null)
                        return xmlelement2.getText();
                }
            }
        }
        catch(Exception _ex)
        {
            return null;
        }
        return null;
    }


    public static RosterItem getFirstRosterItem()
    {
        if(groupList != null)
        {
            // Holding the Vector's lock keeps the size check and elementAt together, so another
            // holder of the lock cannot empty the list in between.
            synchronized(groupList)
            {
                if(groupList.size() > 0)
                    return (RosterItem)groupList.elementAt(0);
                else
                    return null;
            }
        }
        else
        {
            return null;
        }
    }

    public void pressKey(int i)
    {
        // Without an active screen, key presses go to chatState. Key releases in that state are
        // dropped.
        if(activeScreen == null)
        {
            if(chatState != null)
                chatState.keyPressed(i);
        }
        else
        {
            int j;
            try{ 
                // A key code that getGameAction rejects is passed on with game action 0.
                j = settings.getGameAction(i);
            }
            catch(IllegalArgumentException _ex)
            {
                j = 0;
            }
            activeScreen.onKeyPressed(i, j);
        }
    }

    public void releaseKey(int i)
    {
        if(activeScreen != null)
        {
            int j;
            try
            {
                j = settings.getGameAction(i);
            }
            catch(IllegalArgumentException _ex)
            {
                j = 0;
            }
            activeScreen.onKeyReleased(i, j);
        }
    }


    /**
     * The state is always stored. Only 1 and 2 change the XmlElement mode; other values leave it
     * as it was.
     */
    public static void setPresenceState(int i)
    {
        presenceState = i;
        switch (i) {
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
        if(!connected)
        {
            Image image = getCachedImage("smile");
            connected = true;
            if(image != null)
                stateCode = image.getWidth();
            else
                stateCode = 0;
        }
        return stateCode;
    }


    public static int getSmileyHeight()
    {
        if(!active3)
        {
            Image image = getCachedImage("smile");
            active3 = true;
            if(image != null)
                recordCount = image.getHeight();
            else
                recordCount = 0;
        }
        return recordCount;
    }


    public static boolean isAnyNftOrIbbPacket(IqStanza iq)
    {
    	// Checks run in this order and stop at the first match.
    	if(isNftDeleteFriend(iq) || isNftGetFriendList(iq) || isStreamInit(iq) || isIbbInit(iq) || isPacketData(iq) || isIbbClose(iq) || isNftForward(iq))
              	return true; 
    	else 
              	return false;
    }


    /**
     * Null or empty text adds nothing. The item is registered only for the duration of addMessage.
     */
    public void addMessageEntry(Object obj, RosterItem rosteritem, String s, String s1)
    {
        if(s != null && s.length() > 0)
        {
            registerItem(obj);
            chatHandler.addMessage(obj, rosteritem.getJid(), s, s1);
            unregisterItem(obj);
        }
    }


    public void addItemMessage(RosterItem rosteritem, String s, String s1, int i)
    {
        // Passing -1 leaves the item state unchanged. The state is still applied when the text is
        // empty.
        if(i != -1 && chatHandler != null)
            chatHandler.setItemState(rosteritem, i);
        if(s != null && s.length() > 0)
        {
            registerItem((Object) rosteritem);
            chatHandler.addMessage(rosteritem, rosteritem.getJid(), s, s1);
            unregisterItem((Object) rosteritem);
        }
    }


    /**
     * If the width is narrower than groupOffset, the row is pinned to the left inset plus margin
     * and the method returns true. Otherwise the cursor is centered. In both cases top is rowIndex
     * + footerHeight.
     */
    protected boolean layoutItem(ItemContainer tb, int contentWidth, int margin){
		boolean clipped = false;
		if (contentWidth < groupOffset ){
			this.contentWidth = contentWidth + footerHeight;
			rowIndex = tb.getLeftInset()+ margin;
			clipped = true;
		}else{
			centerCursor();
		}
		this.top = rowIndex + footerHeight ;
		return clipped;
    }


    protected boolean layoutAndClamp(ItemContainer tb)
    {
        // Example: width 240, insets 4 and 4, footerHeight 6 give 240 - 8 - 10 - 6 = 216.
        int i = owner.getSettingWidth() - tb.getRightInset() - tb.getLeftInset() - 10 - footerHeight;
        boolean flag = layoutItem(tb, i, 5);
        int j = owner.getSettingHeight() - 5 - 1 - 5;
        // Example: height 320 gives a limit of 309. With blockIndex 300 and recordId 20 the sum is
        // 320, so recordId becomes 9. With blockIndex 308 it would drop to 1 and is raised to 2,
        // so the sum can still exceed the limit.
        if(recordId + blockIndex > j)
        {
            recordId -= (recordId + blockIndex) - j;
            if(recordId < 2)
                recordId = 2;
        }
        return flag;
    }

    /**
     * The parameters shadow the fields of the same names. Only rowIndex and itemTop are read from
     * this object.
     */
    public boolean overlapsView(int lastY, int top, int scanIndex)
    {
        if(rowIndex <= lastY + top && itemTop > scanIndex)
            return true;
        else
            return false;
    }

    /**
     * Rows of kind 2 never match. Otherwise y matches from itemTop up to rowIndex, both ends
     * included.
     */
    private boolean containsY(Contact contact, int y)
    {
        if(contact.itemKind == 2 || y < contact.itemTop || y > contact.rowIndex)
            return false;
        else
            return true;
    }

 
    public void updateChatRoom(ChatRoom chatroom)
    {
        // Only state is copied onto the stored room. A room that is not found is ignored.
        ContactEntry contactentry = chatSection();
        int j = contactentry.indexOf(chatroom);
        if(j != -1)
            ((ChatRoom)contactentry.getRooms().elementAt(j)).state = chatroom.state;
    }

    public void addChatRoom(ChatRoom chatroom)
    {
        ContactEntry contactentry = chatSection();
        // Duplicates are skipped, but entries are reapplied even when nothing was added.
        if(contactentry.getRooms().indexOf(chatroom) == -1)
            contactentry.addRoom((Object) chatroom);
        applyEntries(contactentry.getRoomTable());
    }

    public void addChatItem(Object obj)
    {
    	// The handler is static and created on first use, so all instances share it.
    	if(chatHandler == null) {
            chatHandler = new RoomEventSender();
	    	chatHandler.init();
    	}
        chatHandler.addItem(obj);
    }

    public void setFlagged(boolean flag)
    {
        // Recording and playback are stopped before flagged changes, so no listener sees the new
        // flag while media is still running.
        if(flag)
        {
            if(dispatcher != null)
                dispatcher.stop();
            if(platformInfo != null && platformInfo.isActive())
                platformInfo.deactivate();
            if(archive != null && archive.isRecording())
                archive.stopRecording();
            if(archive != null && archive.isPlaying())
                archive.stopPlaying();
            vibrate(0);
        } else
        if(archive != null && archive.isPlaying())
        {
            archive.stopPlaying();
            openScreen(false);
        }
        flagged = flag;
    }

    public void connect(AppContext controller)
    {
        // While AppContext is busy the call is ignored unless conferenceEnabled is set, and
        // parentController is not updated.
        if(!AppContext.isBusy() || conferenceEnabled)
        {
            // Assigned before Thread.start, so run() is guaranteed to see it.
            parentController = controller;
            Thread thread = new Thread(this);
            thread.start();
        }
    }


    public void attachTo(AppContext controller)
    {
        parentController = controller;
        bodyHandler.setContext(controller);
    }


    public void connectWithConference(AppContext controller)
    {
        // Set before connect so the busy check is bypassed. It stays set until disableConference.
        conferenceEnabled = true;
        connect(controller);
    }


    /**
     * The settings are saved on defaultInstance, not on this object. Only active2 changes here.
     */
    private void applyAudioSetting(boolean flag)
    {
        active2 = false;
        defaultInstance.audioSupported = true;
        defaultInstance.autoReconnect = flag;
        saveSettings(defaultInstance);
    }


    public void setAskBeforeQuit(boolean flag)
    {
        askBeforeQuit = flag;
    }


    static void addChildOf(Contact contact, String s)
    {
        contact.addChild(s);
    }


    public void setAlertDialog(ChatWindow tinymessagewindow)
    {
        alertDialog = tinymessagewindow;
    }


    public void setReturnScreen(RoomEventSender chattablescreen)
    {
        returnScreen = chattablescreen;
    }


    public void setContainer(ItemContainer tb)
    {
        container = tb;
    }


    public void setRosterBuffer(RosterItem arosteritem[])
    {
        rosterBuffer = arosteritem;
    }


    public void setPendingRoster(RosterItem arosteritem[])
    {
        pendingRoster = arosteritem;
    }


    public void setCurrentRosterItem(RosterItem rosteritem)
    {
        currentRosterItem = rosteritem;
    }


    public void setStatusText2(String s)
    {
        statusText2 = s;
    }


    public void setAvatar(Image image)
    {
        avatar = image;
    }


    public void setParentSession(Contact contact)
    {
        parentSession = contact;
    }


    public void enableAutoReconnect2()
    {
        autoReconnect2 = true;
    }


    public void reopenScreen()
    {
        openScreen(false);
    }


    public void disableAutoAway()
    {
        autoAway = false;
    }


    public void resetScrollOffset()
    {
        scrollOffset = 0;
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
        openScreen(false);
        showMessage(getString((short)690), false, false);
    }


    /**
     * Shown through contactRoster, which must already be set.
     */
    private static void showStorageError(String s)
    {
        String s1 = (new StringBuffer()).append("The data could not be saved to the ").append(s).append(" storage due to insufficient storage memory.").toString();
        contactRoster.showMessage(s1, true, false);
    }

    public void openWapClient()
    {
        String s = (new StringBuffer()).append("http://services.").append(currentStatus()).append("/redir/mobile/wapclient").toString();
        boolean flag = true;
        try
        {
            // The client thread starts only when platformRequest does not throw. On failure the
            // URL is shown in an alert.
            Nimbuzz.getInstance().platformRequest(s);
        }
        catch(ConnectionNotFoundException _ex)
        {
            flag = false;
            showAlertText(3, null, localizedWith((short)408, s), this);
        }
        if(flag)
        {
            WapLaunchThread thread = new WapLaunchThread(this);
            thread.start();
        }
    }


    public void handleVersionInfo(IqStanza iq, String s)
    {
        // Stored even when no version URL is found and no alert appears.
        jid3 = s;
        String s1;
        try
        {
            // Path vm/version/descriptive_url. If descriptive_url is missing, getText on null
            // throws, which is caught here and gives null.
            XmlElement xmlelement2 = iq.getChild("vm");
            XmlElement xmlelement3;
            if(xmlelement2 != null)
            {
                xmlelement3 = xmlelement2.getChild("version");
                if(xmlelement3 != null)
                    s1 = xmlelement3.getChild("descriptive_url").getText();
                else
                    s1 = null;
            }
            else
            {
                s1 = null;
            }
        }
        catch(Exception _ex){
            s1 = null;
        }
        version = s1;
        if(version != null)
        {
            String s2 = localizedWith((short)465, s);
            showAlertText(14, null, s2, this);
        }
    }


    public void showContactInfo(ContactInfo userinfo, int i)
    {
        showNotice(1, null, null, getString((short)567), chatWindow, null);
        // Registered before the request is sent, so the reply is delivered to this object.
        accountManager.setEventListener((ListItemHost) this);
        accountManager.sendStatus(userinfo, i);
    }


    public void startChatWith(String s, int i)
    {
        if(s != null)
        {
            // An unknown address gets a new RosterItem with subscription "none". A null address
            // keeps the previous currentRosterItem.
            currentRosterItem = findRosterItem(s);
            if(currentRosterItem == null)
                currentRosterItem = new RosterItem(s, null, null, "none", 8, null);
        }
        // Created once and reused by later calls.
        if(chatWindow == null)
            chatWindow = new ChatWindow(2, new ContactInfo(), false);
        showNotice(1, null, null, getString((short)561), chatWindow, null);
        accountManager.setEventListener((ListItemHost) this);
        accountManager.sendPresence(s, i);
    }

}
