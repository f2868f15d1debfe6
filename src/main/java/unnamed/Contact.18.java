package unnamed;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class Contact
implements ItemListener,
CommandListener,
ConnectionListener2,
DisplayListener,
Callback,
ConnectionListener,
Runnable,
Disposable {
    private static Display display2;
    private static boolean instanceActive;

    private static int counter;

    private static ChatSessionController accountManager;
    private static ItemContainer activeScreen;

    private static Screen settings;
    private static int errorCount;

    private static final char[] charTable;
    private StringBuffer buffer;

    private ObjectTable pendingQueue;

    private XmlElement avatarXml;
    private static Contact activeController;
    private static final char[] charTableB;
    public static final int[] DARK_PALETTE;

    private Account2 dispatcher;

    private static Contact activeContact;
    private static Contact defaultInstance;

    private ObjectTable contacts;

    // 2 selects the abbreviated roster element and attribute names
    private static int presenceState;
    public static boolean autoConnect;
    public Image avatar;
    public int maxWidth;
    

    public String jid2;
    public int blockIndex;

    public int recordId;

    public String nickname;

    public String statusMessage;

    public int count;
    public int level;
    

    public boolean askBeforeQuit;

    /**
     * Builds the result for an rp request. types must have at least as many entries as jids. Its
     * entries are sent as given, whereas buildRpRequest lowercases them. Text content is escaped,
     * but attribute values are not.
     */
    public static IqStanza buildRpResponse(String[] jids, String initiator, String type, String id, String response, String[] types) {
        IqStanza iq = new IqStanza();
        iq.setAttribute("id", id);
        int i = 0;
        // The address is "rp." followed by currentStatus().
        iq.setAttribute("to", new StringBuffer().append("rp.").append(Contact.currentStatus()).toString());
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
        iq.setAttribute("to", new StringBuffer().append("rp.").append(Contact.currentStatus()).toString());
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
        // The same switch appears in buildRosterItem and parseRosterResult, so the abbreviated and
        // full names must stay in step across all three.
        if (Contact.presenceState == 2) {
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
        if (Contact.presenceState == 2) {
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
            boolean flag;
            if (Contact.presenceState != 2) {
                flag = false;
            } else {
                flag = true;
            }
            item.setAttribute(subscriptionTag, RosterItem.subscriptionName(subscription, flag));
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
    public static RosterItem[] parseRosterResult(IqStanza iq) {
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
                if (Contact.presenceState == 2) {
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
     * are always used here, whatever presenceState is. Returns null rather than an empty array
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
    public void handleIq(IqStanza iq, int type) {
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
                        clearAvatarState();
                        return;
                    case 1: // '\001'
                    case 2: // '\002'
                        XmlElement avatar = iq.getChild("avatar");
                        if (avatar != null) {
                            String sid = avatar.getAttribute("sid");
                            String jid = avatar.getAttribute("jid");
                            String md5 = avatar.getAttribute("md5");
                            Contact controller = Contact.activeController;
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
                        String id2 = iq.getAttribute("id");
                        String from = iq.getAttribute("from");
                        // The stream initiation is accepted before sid and size are checked, so it
                        // is acknowledged even for a sid that is not queued.
                        accountManager.acceptStreamInitiation(id2, from);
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
                                Contact controller = Contact.activeController;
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
                        String id3 = iq.getAttribute("id");
                        String from2 = iq.getAttribute("from");
                        // As with data and close, open is acknowledged before anything is
                        // validated.
                        accountManager.sendIqResult(id3, from2);
                        XmlElement open = iq.getChild("open");
                        if (open != null) {
                            String sid = open.getAttribute("sid");
                            int blockSize;
                            try {
                                blockSize = Integer.parseInt(open.getAttribute("block-size"));
                            } catch (Exception e) {
                                blockSize = 0;
                            }
                            Contact controller = Contact.activeController;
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
                            Contact controller = Contact.activeController;
                            String content = data.getText();
                            Account2 dispatcherRef = controller.dispatcher;
                            if ((sid != null) && (content != null) && (controller.pendingQueue.containsKey(sid))) {
                                Contact pending = (Contact) controller.pendingQueue.get(sid);
                                if (pending.buffer == null) {
                                    pending.buffer = new StringBuffer();
                                }
                                if (pending.buffer != null) {
                                    try {
                                        pending.buffer.append(new String(Base64.decode(content)));
                                        // maxWidth counts received blocks and is raised only after
                                        // the append has succeeded.
                                        pending.maxWidth++;
                                    } catch (OutOfMemoryError e) {
                                        collectGarbage();
                                    }
                                }
                            }
                            id = iq.getAttribute("id");
                            from = iq.getAttribute("from");
                            // Every data stanza is acknowledged, including ones whose sid is not
                            // queued or whose decoding ran out of memory.
                            accountManager.sendIqResult(id, from);
                            return;
                        }
                        break;
                    case 6: // '\006'
                        String id4 = iq.getAttribute("id");
                        String from3 = iq.getAttribute("from");
                        accountManager.sendIqResult(id4, from3);
                        XmlElement close = iq.getChild("close");
                        if (close != null) {
                            int complete = 0;
                            String sid = close.getAttribute("sid");
                            Contact controller = Contact.activeController;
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
                                Contact controller2 = Contact.activeController;
                                Account2 dispatcherRef2 = controller2.dispatcher;
                                if ((sid != null) && (controller2.pendingQueue.containsKey(sid))) {
                                    Contact pending = (Contact) controller2.pendingQueue.get(sid);
                                    if ((pending.buffer != null) && (pending.buffer.length() > 0)) {
                                        try {
                                            // If image creation throws, avatar keeps whatever
                                            // value it had and the buffer is not cleared. The
                                            // contact table below is still updated with that
                                            // value.
                                            byte[] bytes = pending.buffer.toString().getBytes();
                                            pending.avatar = Image.createImage(bytes, 0, bytes.length);
                                            pending.buffer = null;
                                            pending.buffer = null;
                                        } catch (Exception e) {
                                        } catch (OutOfMemoryError e) {
                                            collectGarbage();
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
                                    // When the jid matches getBareJid(), activeContact's avatar is
                                    // reloaded through getAvatar.
                                    if (getBareJid().compareTo(jid) == 0) {
                                        activeContact.avatar = Contact.activeController.getAvatar(jid);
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
                int code = getRoomIqType((IqStanza) iq);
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
}
