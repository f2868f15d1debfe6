package unnamed;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {

    private static final char[] charTable;

    private static final char[] charTableB;

    public static final int[] DARK_PALETTE;

    public static final int[] LIGHT_PALETTE;

    protected static ComposeScreen display;

    private static MucHandler chatScreen;

    private static MainScreen mainScreen;

    private static Contact instance;

    private static Vector gatewayJids;

    private static Contact activeContact;

    private static boolean connecting;

    private static boolean allowAll;

    private static int counter;

    private static ChatSessionController accountManager;

    private static ItemContainer activeScreen;

    private static Contact contactRoster;

    private static Contact defaultInstance;

    private static boolean loggedIn;

    private static boolean exiting2;

    private static int errorCount;

    private static int lastIndex;

    public static boolean autoConnect;

    public int count;

    public static int idCounter;

    private Account2 dispatcher;

    private SessionState sessionState;

    private InputStreamReader inputReader;

    private Hashtable challengeParams;

    private ConnectionListener contactSource;

    private Vector nameList;

    public boolean amrSupported;

    private Contact parentSession;

    public String displayName;

    public String jid2;

    public int retryCount;

    public boolean autoLogin2;

    public boolean active;

    public boolean muted;

    public boolean authenticated;

    public boolean awaitingReply;

    public int lineHeight;

    public int blockIndex;

    public boolean active2;

    public int level;

    public int recordId;

    public boolean conferenceEnabled;

    public boolean httpBind;

    public String version;

    public String statusMessage;

    public String jid;

    public String nickname;

    public Vector children;

    public static boolean isAvatarMessage(IqStanza stanza) {
        String from = stanza.getAttribute("from");
        return from != null && from.startsWith("avatar");
    }

    public static boolean isNftForward(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTFwd");
    }

    public static boolean isNftDeleteFriend(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTDelF");
    }

    public static boolean isNftStreamFriendList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTStrFL");
    }

    public static boolean isNftGetFriendList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.startsWith("NFTGFL");
    }

    public static boolean isUsersList(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NBUsersL");
    }

    public static boolean isGetRegistration(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NGetReg");
    }

    public static boolean isDeleteRoomUser(IqStanza stanza) {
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

    public static boolean isServerDisconnect(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NSrvD");
    }

    public static boolean isConnectCount(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && stanzaId.equals("NCCnt");
    }

    public static boolean isUpdateEmail(IqStanza stanza) {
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

    public static boolean isOtherProfile(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && (stanzaId.equals("NOthrPrfl") || stanzaId.equals("NOthrPrflFS") || stanzaId.equals("NOthrPrflFR") || stanzaId.equals("NOthrPrflFCR"));
    }

    public static boolean isProfileGet(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && (stanzaId.equals("NPrflG") || stanzaId.equals("NPrflGdn") || stanzaId.equals("NPrflWG") || stanzaId.equals("NPrflSG") || stanzaId.equals("NPrflLG"));
    }

    public static boolean isProfileSet(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId != null && (stanzaId.equals("NPrflS") || stanzaId.equals("NPrflWS") || stanzaId.equals("NPrflSSet"));
    }

    public static boolean isPxsGetOrSet(IqStanza stanza) {
        String stanzaId = stanza.getAttribute("id");
        return stanzaId.equals("NPXSGet") || stanzaId.equals("NPXSSet");
    }

    private static boolean isSmiley(String messageText) {
        return messageText != null && messageText.trim().length() == messageText.length() && ":) :-) ;) ;-) :D :d :-D :( :-( :P :-P :p :-p :@ :-@ >( :s :-s :S :-S :'( ;( ;-( >:) >:D >) >D :o :-o :O :-O :| :-| :x :* :-* (6) ]:-> O:-) (A) (a) (:| :-& :-! <3 (L) (l) =(( (U) (u) :X :-# :-X #:-S :-$ :$ :\"> @};- @}-->-- (F) I-) :-SS".indexOf(messageText) != -1;
    }

    private boolean containsName(String name) {
        return nameList.indexOf(name.toLowerCase()) != -1;
    }

    static boolean isTerminateResponse(Contact contact, String responseText) {
        Account2 account = contact.dispatcher;
        return responseText.indexOf("type=\"terminate\"") != -1;
    }

    public static boolean containsSessionTag(String responseText) {
        Account2 account = contactRoster.dispatcher;
        return responseText.indexOf("@" + accountManager.getDomain()) != -1;
    }

    public String getFullJid() {
        return new StringBuffer().append(activeContact.displayName).append("@").append(accountManager.getDomain()).append("/").append(ChatSessionController.clientIdentifier).toString();
    }

    public String getBareJid() {
        return new StringBuffer().append(activeContact.displayName).append("@").append(accountManager.getDomain()).toString();
    }

    private String buildPollBody() {
        return new StringBuffer().append("<body sid=\"").append(jid).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++lineHeight)).append("\" ").append("/>").toString();
    }

    // Opens an HTTP binding session by sending the initial body request.
    public Contact(String displayName, String nickname, ChatSessionController accountManager) {
        this.displayName = displayName;
        this.nickname = nickname;
        children = new Vector();
        sessionState = new SessionState();
        if (accountManager != null) {
            setController(accountManager);
        }
        contactSource = this;
        active2 = true;
        new SessionThread(this);
        jid = null;
        httpBind = true;
        synchronized (children) {
            sendBody(new StringBuffer().append("<body content=\"text/xml; charset=utf-8\" to=\"").append(this.displayName).append("\" ").append("xml:lang=\"en\" wait=\"0\" hold=\"0\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\" ").append("rid=\"").append(String.valueOf(++lineHeight)).append("\" ").append("/>").toString());
        }
    }

    public void sendTerminate() {
        synchronized (children) {
            sendBody(new StringBuffer().append("<body rid=\"").append(++lineHeight).append("\" ").append("sid=\"").append(jid).append("\" ").append("type=\"terminate\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\">").append("<presence type=\"unavailable\" xmlns=\"jabber:client\" />").append("</body>").toString());
        }
    }

    // Wraps the stanza in a body element; while connecting it is re-encoded through UTF-8 bytes first.
    public void sendStanza(XmlElement stanza) {
        String xmlString = stanza.toString();
        String dataString = null;
        if (connecting) {
            OutputStreamWriter writer = null;
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try {
                writer = new OutputStreamWriter(byteStream, "UTF-8");
                writer.write(xmlString);
                writer.flush();
                dataString = byteStream.toString();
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
            sendBody(new StringBuffer().append("<body rid=\"").append(++lineHeight).append("\" ").append("sid=\"").append(jid).append("\" ").append("xmlns=\"").append("http://jabber.org/protocol/httpbind").append("\">").append(dataString != null ? dataString : xmlString).append("</body>").toString());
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
        StringBuffer propBuf = new StringBuffer(1000);
        propBuf.append("username=\"");
        try {
            propBuf.append(new String(contact.parentSession.displayName.getBytes("utf-8")));
        } catch (UnsupportedEncodingException uee) {
            propBuf.append(contact.parentSession.displayName);
        }
        propBuf.append("\",realm=\"");
        propBuf.append(contact.statusMessage);
        propBuf.append("\",nonce=\"");
        propBuf.append(contact.nickname);
        propBuf.append("\",cnonce=\"");
        propBuf.append(cnonce);
        propBuf.append("\",nc=");
        propBuf.append(nc);
        propBuf.append(",qop=");
        propBuf.append(contact.jid2);
        propBuf.append(",digest-uri=\"");
        propBuf.append(contact.jid);
        propBuf.append("\",response=");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuffer projBuf = new StringBuffer(1000);
        new StringBuffer(150);
        StringBuffer a2Buf = new StringBuffer(150);
        Contact contactParser = new Contact(false, false, false, false, false, false, false);
        StringBuffer responseHex;
        try {
            if (!contact.autoLogin2) {
                out.write(contact.parentSession.displayName.getBytes());
            } else {
                out.write(contact.parentSession.displayName.getBytes("iso-8859-1"));
            }
            out.write(":".getBytes());
            out.write(contact.statusMessage.getBytes());
            out.write(":".getBytes());
            if (contact.autoLogin2) {
                out.write(contact.parentSession.nickname.getBytes("iso-8859-1"));
            } else {
                out.write(contact.parentSession.nickname.getBytes());
            }
            byte[] credentialBytes = out.toByteArray();
            contactParser.resetDigest();
            contactParser.updateBytes(credentialBytes);
            byte[] credentialDigest = new byte[16];
            contactParser.writeDigest(credentialDigest, 0);
            contactParser.resetDigest();
            contactParser.updateBytes(credentialDigest);
            StringBuffer ha1Buf = new StringBuffer(200);
            ha1Buf.append(":");
            ha1Buf.append(contact.nickname);
            ha1Buf.append(":");
            ha1Buf.append(cnonce);
            contactParser.updateBytes(ha1Buf.toString().getBytes(contact.version));
            byte[] ha1Bytes = new byte[16];
            contactParser.writeDigest(ha1Bytes, 0);
            StringBuffer hex = new StringBuffer(ha1Bytes.length * 2);
            hex.append(RosterPanel.toHex(ha1Bytes));
            a2Buf.append("AUTHENTICATE:");
            a2Buf.append(contact.jid);
            if (!contact.jid2.equals("auth")) {
                a2Buf.append(":00000000000000000000000000000000");
            }
            byte[] a2Bytes = a2Buf.toString().getBytes(contact.version);
            contactParser.resetDigest();
            contactParser.updateBytes(a2Bytes);
            byte[] a2Digest = new byte[16];
            contactParser.writeDigest(a2Digest, 0);
            StringBuffer cfprojBuf = new StringBuffer(a2Digest.length * 2);
            cfprojBuf.append(RosterPanel.toHex(a2Digest));
            projBuf.append(hex.toString());
            projBuf.append(":");
            projBuf.append(contact.nickname);
            projBuf.append(":");
            projBuf.append(nc);
            projBuf.append(":");
            projBuf.append(cnonce);
            projBuf.append(":");
            projBuf.append(contact.jid2);
            projBuf.append(":");
            projBuf.append(cfprojBuf.toString());
            byte[] responseBytes = projBuf.toString().getBytes(contact.version);
            contactParser.resetDigest();
            contactParser.updateBytes(responseBytes);
            byte[] responseDigest = new byte[16];
            contactParser.writeDigest(responseDigest, 0);
            responseHex = new StringBuffer(responseDigest.length * 2);
            projBuf = responseHex;
            responseHex.append(RosterPanel.toHex(responseDigest));
        } catch (Exception e) {
            responseHex = projBuf;
        }
        propBuf.append(responseHex.toString());
        if (contact.autoLogin2) {
            propBuf.append(",charset=");
            propBuf.append("utf-8");
        }
        response.setText(Base64.encode(propBuf.toString().getBytes()));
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
                        if (recordId != charTable[index]) {
                            ok = false;
                        }
                        index++;
                    } while (conferenceEnabled && blockIndex != -1 && ok && index < charTable.length);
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
                            contactSource.onElementStart(tagName, props);
                            contactSource.onElementEnd(tagName);
                        } else if (!openTag) {
                            contactSource.onElementEnd(tagName);
                        } else {
                            contactSource.onElementStart(tagName, props);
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
                                if (recordId == charTableB[index]) {
                                    contents.append((char) recordId);
                                } else {
                                    ok = false;
                                }
                                index++;
                            } while (conferenceEnabled && blockIndex != -1 && ok && index < charTableB.length);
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
                        contactSource.onText(RosterPanel.unescapeXml(buf.toString()));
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
                    flushInput();
                }
            }
            flushInput();
        } catch (OutOfMemoryError e) {
            collectGarbage();
        } catch (XmlParseException xmlpe) {
            contactSource.onParseError();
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
            String[] keyValuePair = RosterPanel.splitString(tokens[i], '=');
            properties.put(keyValuePair[0], keyValuePair[1].replace('"', ' ').trim());
        }
        challengeParams = properties;
        Object realm = challengeParams.get("realm");
        if (realm != null) {
            statusMessage = (String) realm;
        } else {
            statusMessage = currentStatus();
        }
        Object nonce = challengeParams.get("nonce");
        if (nonce != null) {
            nickname = (String) nonce;
            Object qop = challengeParams.get("qop");
            if (qop != null) {
                String qopValue = (String) qop;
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

    public void updateRoster(RosterItem[] rosterItems) {
        if (rosterItems != null) {
            for (int i = 0; i < rosterItems.length; i++) {
                RosterItem rosterItem = rosterItems[i];
                RosterItem existingItem = findRosterItem(rosterItems[i].jid);
                if (rosterItem.subscription == 4) {
                    removeItem(existingItem);
                    accountManager.sendHandshake();
                    continue;
                }
                if (rosterItem.subscription == 0 && rosterItem.ask != 1 || rosterItem.ask == 2) {
                    accountManager.sendHandshake();
                    continue;
                }
                // Items without '@' are gateways; their first name part is remembered
                if (rosterItem.jid.indexOf("@") == -1) {
                    if (rosterItem.subscription != 0) {
                        if (gatewayJids == null) {
                            gatewayJids = new Vector();
                        }
                        String gatewayName = rosterItems[i].jid.substring(0, rosterItems[i].jid.indexOf("."));
                        gatewayJids.addElement(gatewayName);
                    }
                    accountManager.sendHandshake();
                    continue;
                }
                if (existingItem != null) {
                    existingItem.setName(rosterItem.getName());
                    existingItem.subscription = rosterItem.subscription;
                    existingItem.status = rosterItem.status;
                    if (mainScreen != null) {
                        mainScreen.updateItem(existingItem);
                    }
                } else {
                    addItem(rosterItem);
                }
                accountManager.sendHandshake();
            }
            if (mainScreen != null) {
                mainScreen.refreshList();
            }
            if (chatScreen != null && activeScreen == chatScreen && chatScreen.getState() == 2) {
                chatScreen.reloadList();
            }
        }
    }
}
