package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;

/**
 * Instances serve as list entries with timestamp, resource, statusMessage and actionCode. The
 * static fields hold the shared application state used by the stanza handlers.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable
{
    private static final char[] charTable;
    private static final char[] charTableB;
    public static final int[] DARK_PALETTE;
    public static final int[] LIGHT_PALETTE;
    private AppContext controller;
    protected static ComposeScreen display;
    private static Display display2;
    private static Hint hint;
    private static byte[] buffer2;
    private static ChatRoom accountItem;
    private static Nimbuzz midlet;
    private static Settings settings;
    private static Callback callback;
    private static ContactFilter contactFilter;
    private static Archive archive;
    private static MessageHandler messageHandler;
    private static RoomEventSender chatHandler;
    private static MucHandler chatScreen;
    private static MainScreen mainScreen;
    private static ItemContainer currentScreen;
    private static Contact instance;
    private static boolean connected;
    private static Vector gatewayJids;
    private static String activeNamespace;
    private static Contact activeContact;
    private static boolean allowAll;
    private static boolean connecting;
    private static int counter;
    private static boolean useAccountItem;
    private static AppContext accountManager;
    private static Contact defaultInstance;
    private static Hashtable contactMap;
    private static ItemContainer activeScreen;
    private static Contact contactRoster;
    /**
     * Pending subscription requests. Created lazily and locked on itself while searched or
     * changed.
     */
    private static Vector groupList;
    private static Contact selectedContact;
    /**
     * Room name awaiting a reply. Compared case-insensitively and cleared once handled.
     */
    private static String lastKey;
    private static boolean initialized;
    private static String lastError;
    public static boolean autoConnect;
    protected ItemContainer container;
    private Account2 dispatcher;
    private Contact activeChat;
    private Vector nameList;
    public long timestamp;
    public boolean deferred;
    public boolean autoLogin;
    public String resource;
    public int recordId;
    public boolean authenticated;
    public int count;
    public boolean developmentEnabled;
    public int count2;
    public String statusMessage;
    public boolean conferenceEnabled;
    public int retryCount;
    public int actionCode;
    public boolean askBeforeQuit;

    /**
     * Dispatches one presence. Room presences, marked by an x child in a MUC namespace, update
     * room state; all others update roster items, pending requests and gateways.
     */
    public synchronized void handleStanza(PresenceStanza stanza)
    {
        // presence from a multi-user chat room is handled by the room branch below
        boolean processChat = false;
        XmlElement xx = stanza.getChild("x");

        if(xx != null)
        {
            String name_x = xx.getAttribute("xmlns");

            if(name_x != null)
            {
                // startsWith also accepts namespace suffixes such as "#user", so every MUC variant
                // goes to the room branch.
                if(name_x.startsWith("http://jabber.org/protocol/muc")) processChat = true;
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
                    XmlElement x2 = stanza.getChild("username");
                    if(x2 != null && x2.getAttribute("xmlns").equals("nimbuzz:gateway"))
                        isAuth = true;
                }
            }

            if(isAuth) {
                String fromValue = stanza.getAttribute("from");
                int kIndex = fromValue.indexOf(".");

                String serverId = fromValue.substring(0, kIndex);

                if (currentScreen != null && currentScreen instanceof GatewayScreen) {
                    ((GatewayScreen) currentScreen).gatewayLoggedIn(serverId);
                }
            }

            String from = stanza.getFrom();
            int type = stanza.getType();
            String to = stanza.getTo();

            // presence of the own account
            if(from != null && to != null && RosterItem.getBareJid(from).toLowerCase().equals(RosterItem.getBareJid(to).toLowerCase())) {
                activeContact.setStatusKey(stanza.getStatusKey());
                activeContact.setJid(stanza.getJidValue());
                mainScreen.reset();
                repaintScreen();
            }


            RosterItem ri = findRosterItem(from);

            switch(type) {
                case 1:
                {
                    String phase = "";
                    Account2 dispatcher = contactRoster.dispatcher;
                    Vector gatewayJids = Contact.gatewayJids;

                    String gateway = from.substring(0, from.indexOf("."));

                    // error reported by a gateway
                    if(gatewayJids.contains(gateway)) {

                        // Conditions 5 and 7 also forget the gateway, both in gatewayJids and in
                        // accountManager. accountManager needs the full domain rebuilt as gateway
                        // + "." + currentStatus(), so "a" and "h" give "a.h". The other mapped
                        // conditions only produce a message.
                        switch(getErrorCondition((XmlElement) stanza)) {
                            case 2:
                                phase = localizedWith((short) 342, from);
                                break;
                            case 4:
                                phase = localizedWith((short) 342, from);
                                break;
                            case 5:
                                Contact.gatewayJids.removeElement(gateway);
                                accountManager.removeGateway(gateway + "." + currentStatus());
                                phase = from + " : " + getString((short) 523);
                                break;
                            case 7:
                                Contact.gatewayJids.removeElement(gateway);
                                accountManager.removeGateway(gateway + "." + currentStatus());
                                phase = from + " : " + localizedWith((short) 523, from);
                                break;
                            case 8:
                                phase = localizedWith((short) 392, from);
                                break;
                            case 11:
                                phase = from + " : " + getString((short) 414);
                                break;
                            case 14:
                                phase = localizedWith((short) 342, from);
                                break;
                            case 15:
                                phase = localizedWith((short) 342, from);
                                break;
                            case 16:
                                phase = localizedWith((short) 342, from);
                                break;
                            default:
                                break;
                        }

                        // phase stays empty for unmapped conditions and for senders that are not
                        // known gateways, and then no message is shown.
                        if(phase.compareTo("") != 0) {
                            showMessage(phase, false, false);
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

                                        String help = extractUsernameSafe(stanza);
                                        // The username may be missing; an empty string keeps null
                                        // out of the formatted message.
                                        if(help == null) help = "";

                                        showMessage(localizedWith((short) 295, help), true, false);
                                    }
                                }
                            }
                        } else {
                            ri.updateName(from, stanza.getName());
                            ri.setStatusKey(stanza.getStatusKey());
                            ri.setJidValue(stanza.getJidValue());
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
                                if(ri.getSubscription() == 5) {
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
                    boolean mobile = (ri != null) && (ri.inviteState != 0);

                    if(ri == null) {
                        ri = new RosterItem(from, null, null, null, 8, null);
                    }

                    if(mobile) {
                        accountManager.rosterRequest(7, ri.jid, "0", 0);
                        return;
                    }
                    if((from.indexOf("@") == -1) && (from.endsWith("." + currentStatus()))) {
                        accountManager.rosterRequest(7, ri.jid, "0", 0);
                        return;
                    }

                    setIndicator(3);

                    if(groupList == null) groupList = new Vector();

                    boolean found;

                    // The duplicate check and the insertion happen under one lock on groupList, so
                    // an item equal by sameAs is queued once and prompts only once.
                    synchronized(groupList) {

                        found = false;
                        int i, len = groupList.size();

                        for (i=0; i < len; i++) {
                            RosterItem item = (RosterItem)groupList.elementAt(i);
                            if(item.sameAs(ri)) {
                                found = true;
                                break;
                            }
                        }

                        if(!found) {
                            groupList.addElement(ri);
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
                        mainScreen.repaintList();
                        return;
                    }
                    break;
                }

                case 6:
                    accountManager.rosterRequest(8, from, null, 0);
                    return;

                case 7:
                    // drop a pending subscription request
                    if(ri != null && groupList != null) {
                        synchronized (groupList) {
                            for (int i = 0; i < groupList.size(); i++) {
                                RosterItem ri2 = (RosterItem) groupList.elementAt(i);
                                if (ri2.jid.equals(from)) {
                                    groupList.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                    }

                    if(mainScreen != null) {
                        mainScreen.repaintList();
                        return;
                    }
                    break;

                case 8:
                    if (ri != null) {
                        removeItem(ri);
                        accountManager.updateRoster(ri.jid, (String) null, 4, (String[]) null);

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

                    String monitorString = null;

                    switch(getErrorCondition((XmlElement) stanza)) {
                        case 2:
                            monitorString = getString((short) 188);
                            break;
                        case 6:
                            monitorString = getString((short) 191);
                            break;
                        case 7:
                            // Without a pending lastKey, message 212 is chosen only when the id
                            // attribute equals the fixed value tested here and the x child carries
                            // a password element. Otherwise the generic text 179 is used.
                            if (lastKey == null) {
                                boolean needsPassword = false;
                                String id = stanza.getAttribute("id");
                                boolean passwordRequest;
                                if (id != null && id.equals("NntrRRm")) {
                                    passwordRequest = true;
                                } else {
                                    passwordRequest = false;
                                }
                                if (passwordRequest && stanza.getType() == 1 && getErrorCondition((XmlElement) stanza) == 7) {
                                    XmlElement x2 = stanza.getChild("x");
                                    if (x2 != null && x2.getChild("password") != null) {
                                        needsPassword = true;
                                    }
                                }
                                if (needsPassword) {
                                    monitorString = getString((short) 212);
                                }
                                break;
                            }
                            // When the error concerns the room named in lastKey, a chat notice
                            // replaces the generic error dialog and lastKey is cleared.
                            if (target.toLowerCase().equals(lastKey.toLowerCase())) {
                                openChat(3, null, localizedWith((short) 200, lastKey), (MessageHandler) currentScreen);
                                lastKey = null;
                                return;
                            }
                            break;
                        case 8:
                            monitorString = getString((short) 189);
                            break;
                        case 9:
                            monitorString = getString((short) 166);
                            break;
                        case 10:
                            monitorString = localizedWith((short) 204, accountItem.roomJid);
                            break;
                        case 11:
                            monitorString = getString((short) 176);
                            break;
                        default:
                            break;
                    }

                    // Errors are reported to the current screen when it is a MessageHandler,
                    // otherwise to contactRoster.
                    ConnectionListener2 contact = (currentScreen instanceof MessageHandler) ? (MessageHandler) currentScreen : contactRoster;

                    if(monitorString == null) {
                        openChat(40, null, getString((short) 179), contact);
                    } else {
                        openChat(40, null, monitorString, contact);
                    }
                } else {
                    int statusCode = getStatusCode(stanza);
                    switch(statusCode)
                    {
                        case 201:
                            // room created
                            if (lastKey == null) {
                                nameList.removeElement(target.toLowerCase());
                                accountManager.releaseRoom(target);
                                showMessage(localizedWith((short) 204, accountItem.roomJid), true, false);
                            } else {
                                lastKey = null;
                                accountManager.attach((MessageHandler) currentScreen);
                                accountManager.configureRoom(accountItem.roomJid);
                            }
                            break;
                        case -1:
                            // conferenceEnabled is a one-shot flag: it swallows the next room
                            // presence with status code -1 and is then reset.
                            if(conferenceEnabled) {
                                conferenceEnabled = false;
                                return;
                            }

                            if(lastKey != null) {
                                if(target.toLowerCase().equals(lastKey.toLowerCase())) {
                                    openChat(3, null, localizedWith((short) 200, lastKey), (MessageHandler) currentScreen);
                                    lastKey = null;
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
                            String roomName  = stanza.getFrom();
                            // The nickname is whatever follows the first "/". With no "/", indexOf
                            // gives -1, so the whole address is used. Detecting the own user
                            // assumes the nickname equals the account's node: nick "a" and
                            // currentStatus() "h" give "a@h", which is a prefix of "a@h/res".
                            String nick = roomName.substring(roomName.indexOf("/") + 1);
                            String xRoomAgain = nick + "@" + currentStatus();

                            // the own user was removed from the room
                            if(getFullJid().toLowerCase().startsWith(xRoomAgain.toLowerCase())) {
                                chatHandler.removeRoom(chatHandler.findRoom(target));
                                chatHandler.leaveRoom(true);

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
                    accountManager.finishRoomCreation(target);
                } else {
                    routeToResource(stanza);
                }
            }


            ChatRoom room = null;

            // useAccountItem is consumed here: accountItem applies to exactly one presence, after
            // which chatHandler's selected room is used again.
            if(!useAccountItem) {
                if (chatHandler != null) {
                    Object root = chatHandler.getSelectedRoom();

                    if (root != null && root instanceof ChatRoom) {
                        room = (ChatRoom) root;
                    }
                }
            }
            else {
                room = accountItem;
                useAccountItem = false;
            }

            if(room != null) {
                // store the own role and affiliation in the room
                String roomName  = stanza.getFrom();
                String nick = roomName.substring(roomName.indexOf("/") + 1);
                String xRoomAgain = nick + "@" + currentStatus();

                String role = getRole(stanza.getChild("x"));
                String affiliation = getAffiliation(stanza.getChild("x"));

                // Role and affiliation are stored only when the presence is for this room, carries
                // both values, and concerns the own nickname.
                if(getRoomJid(stanza).toLowerCase().equals(room.roomJid.toLowerCase()) && role != null && affiliation != null
                        && getFullJid().toLowerCase().startsWith(xRoomAgain.toLowerCase())) {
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
     * Updates occupants or group members through chatHandler for rooms not in nameList. Nothing
     * happens without chatHandler or a room it knows.
     */
    private void routeToResource(PresenceStanza stanza) {
        int type  = stanza.getType();

        String roomName  = stanza.getFrom();
        // Only the node before "@" is checked against nameList here, while handleStanza checks the
        // full room address. The result decides between group members and room occupants below.
        String JID = roomName.substring(0, roomName.indexOf("@"));

        // nickname of the occupant
        String xRoomAgain = roomName.substring(roomName.indexOf("/") + 1);

        boolean containsResult = containsName(JID);

        if (xRoomAgain != null) {
            String memberJid = xRoomAgain + "@" + currentStatus();

            // Presence about the own nickname is skipped, so only other occupants reach the room
            // handlers.
            if (!getFullJid().toLowerCase().startsWith(memberJid.toLowerCase()) && chatHandler != null) {
                String roomJid = getRoomJid(stanza);

                Object room = chatHandler.findRoom(roomJid);

                if (room != null) {

                    // If the room's node is not in nameList, the room is a ContactGroup and its
                    // members are roster items, with placeholders built for unknown ones.
                    // Otherwise the room is a ChatRoom and occupants are named by nickname.
                    if(!containsResult) {
                        RosterItem member = findRosterItem(memberJid);
                        if(member == null) {
                            member = new RosterItem(memberJid, null, null, null, 0, null);
                        }

                        if (type == 3) {
                            chatHandler.memberLeft((Object) (ContactGroup) room, member);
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
                                chatHandler.occupantBanned((ChatRoom) room, xRoomAgain);
                                return;
                            }
                            chatHandler.occupantLeft((ChatRoom) room, xRoomAgain);
                            return;
                        }
                        chatHandler.occupantKicked((ChatRoom) room, xRoomAgain);
                        return;
                    }

                    if(!isModerator(stanza)) {
                        chatHandler.occupantJoined((ChatRoom) room, xRoomAgain);
                        return;
                    }
                    chatHandler.moderatorJoined((ChatRoom) room, xRoomAgain);
                }
            }
        }
    }

    public void addContact(String jid, String action) {
        // Null and the own address, compared case-insensitively, are ignored.
        if(jid != null && !jid.toLowerCase().equals(getFullJid().toLowerCase())) {
            RosterItem ri;

            if(action != null && action.equals("widget")) {
                ri = new RosterItem(jid, null, null, null, 0, null);
            } else {
                ri = findRosterItem(jid);
                if(ri == null) {
                    // look for the contact behind the live and gtalk gateways
                    ri = findRosterItem(jid.replace('@', '%') + "@live." + currentStatus());
                    if(ri == null) ri = findRosterItem(jid.replace('@', '%') + "@gtalk." + currentStatus());
                }
            }

            if (ri != null) {
                int level = -1;

                Vector contacts = getEntries(4, false);

                if(contacts != null) {
                    int i;
                    // Only the first non-deferred kind-4 entry for the same jid is reused. A new
                    // entry is added when none exists, and nothing happens when no roster item is
                    // found.
                    for (i = 0; i < contacts.size(); i++) {
                        Contact contact = (Contact) contacts.elementAt(i);
                        if (contact.statusMessage.equals(jid) && !contact.deferred) {
                            level = i;
                            break;
                        }
                    }
                }

                if(level == -1) {
                    Contact contactPush = new Contact(0, jid, ri.getDisplayName(), null, false, 1);
                    addEntry(4, contactPush, "");
                } else {
                    updateEntry(4, ((Contact) contacts.elementAt(level)).actionCode, false, 1, false);
                }

                if(mainScreen != null) {
                    mainScreen.repaintList();
                    showUnreadSummary(false);
                }
            }
        }
    }

    /**
     * Builds a kind-7 entry from the parsed message. items[0] becomes the resource, items[3] the
     * JID for unknown senders, items[4] the timestamp, and items[5] goes to the constructor.
     */
    public void updateRosterItem(MessageStanza message) {
        boolean start = true;

        String[] items = parseFileInfo(message, start);
        RosterItem ri = findRosterItem(message.getSender());

        if (ri == null) ri = new RosterItem(items[3], null, null, "none", 8, null);

        Contact contact2 = new Contact(0, ri.jid, ri.getDisplayName(), items[5], false);
        contact2.resource = items[0];

        long ux;

        // A missing or non-numeric timestamp becomes 0 instead of failing the message.
        if (items[4] == null) {
            ux = 0;
        } else {
            try {
                ux = Long.parseLong(items[4]);
            } catch (NumberFormatException ex) {
                ux = 0;
            }
        }

        contact2.timestamp = ux;

        addEntry(7, contact2, "");

        setIndicator(3);

        if (mainScreen != null) {
            mainScreen.refreshGroups();
        }

        if(activeScreen == mainScreen) mainScreen.repaintList();

        showUnreadSummary(true);
    }

    /**
     * Like updateRosterItem, but parses with false, adds a kind-6 entry, uses items[1] as the
     * timestamp and passes items[2] to addEntry.
     */
    public void handleSubscriptionRequest(MessageStanza message) {
        boolean validAddress = false;

        String[] items = parseFileInfo(message, validAddress);
        RosterItem ri = findRosterItem(message.getSender());

        if (ri == null) ri = new RosterItem(items[3], null, null, "none", 8, null);

        Contact contact = new Contact(0, ri.jid, ri.getDisplayName(), null, false);
        contact.resource = items[0];

        long ux;

        if (items[1] == null) {
            ux = 0;
        } else {
            try {
                ux = Long.parseLong(items[1]);
            } catch (NumberFormatException ex) {
                ux = 0;
            }
        }

        contact.timestamp = ux;

        addEntry(6, contact, items[2]);

        setIndicator(3);

        if(mainScreen != null) mainScreen.refreshGroups();

        if(activeScreen == mainScreen) mainScreen.repaintList();

        showUnreadSummary(true);
    }
}
