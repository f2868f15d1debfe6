package unnamed;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;

public class Contact
    implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable
{

    public Contact()
    {
        maxWidth = 2;

        owner = contactRoster;

    }

    public Contact(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7, boolean flag8)
    {
        statusMessage = "unknown";

        recordId = 5;

    }

    public Contact(Vector vector, int i, int j)
    {
        this(-1, vector);

        blockIndex = i;

        recordId = j;
    }

    public Contact(String s, String s1, int i)
    {
        this(s, s1, false);

        recordId = i;
    }

    public Contact(String s, int i, String s1) throws IOException
    {
        this(s, false);

        StringBuffer stringbuffer = new StringBuffer("socket://");

        stringbuffer.append(s);

        stringbuffer.append(":");

        stringbuffer.append(i);

        stringbuffer.append(s1);

        streamConnection = (StreamConnection)Connector.open(stringbuffer.toString());
    }

    public static void requestVersionInfo(Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(100);

        stringbuffer.append(Nimbuzz.getAppName());

        stringbuffer.append("1.6.0");

        stringbuffer.append("/");

        groupHelperInstance().startGetRequest(stringbuffer.toString(), 6);
    }

    public static void requestUpdateCheck(String s, Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(100);

        stringbuffer.append(Nimbuzz.getAppName());

        stringbuffer.append("1.6.0");

        stringbuffer.append("/");

        stringbuffer.append(s);

        groupHelperInstance().startGetRequest(stringbuffer.toString(), 7);
    }

    public static void requestPasswordSms(String s, Callback callback)
    {
        Contact.callback = callback;
        String urlJid = TextUtil.encodePlus(s);

        StringBuffer stringbuffer = new StringBuffer(150);

        stringbuffer.append("http://");

        stringbuffer.append("services");

        stringbuffer.append(".");

        StringBuffer stringbuffer1 = stringbuffer;

        Account2 account2 = contactRoster.dispatcher;

        stringbuffer1.append(accountManager.getDomain());

        stringbuffer1.append("/dbrequests/retrievePasswordSMS.php?phonenumber=");

        stringbuffer1.append(urlJid);
        
        String url = stringbuffer1.toString();
        
        groupHelperInstance().startGetRequest(url, 2);
        
    }

    public static void requestSignupImage(int i, int j, Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(150);

        stringbuffer.append("http://register.");

        StringBuffer stringbuffer1 = stringbuffer;

        Account2 account2 = contactRoster.dispatcher;

        stringbuffer1.append(accountManager.getDomain());

        stringbuffer1.append("/init?w=");

        stringbuffer1.append(i);

        stringbuffer1.append("&h=");

        stringbuffer1.append(j);

        stringbuffer1.append("&f=");

        stringbuffer1.append("png");

        groupHelperInstance().startGetRequest(stringbuffer1.toString(), 1);
    }

    public static void requestRegistration(String s, String s1, String s2, Callback callback)
    {
        Contact.callback = callback;

        StringBuffer stringbuffer = new StringBuffer(100);

        stringbuffer.append("http://register.");

        Account2 account2 = contactRoster.dispatcher;

        stringbuffer.append(accountManager.getDomain());

        stringbuffer.append("/register");

        StringBuffer stringbuffer1 = new StringBuffer(150);

        stringbuffer1.append("s=");

        stringbuffer1.append(lastError2);

        stringbuffer1.append("\nun=");

        stringbuffer1.append(s);

        stringbuffer1.append("\npw=");

        stringbuffer1.append(s1);

        stringbuffer1.append("\nc=");

        stringbuffer1.append(s2.toLowerCase());

        stringbuffer1.append("\ndid=MIDP\n");

        if(DateUtil.getLanguage() != null && !DateUtil.getLanguage().trim().equals(""))
        {
            stringbuffer1.append("l=");

            stringbuffer1.append(DateUtil.getLanguage());

            stringbuffer1.append("\n");
        }

        if(Nimbuzz.getPlatformId() != null && !Nimbuzz.getPlatformId().trim().equals(""))
        {
            stringbuffer1.append("pid=");

            stringbuffer1.append(Nimbuzz.getPlatformId());

            stringbuffer1.append("\n");
        }

        if(Nimbuzz.getClientId() != null && !Nimbuzz.getClientId().trim().equals(""))
        {
            stringbuffer1.append("cid=");

            stringbuffer1.append(Nimbuzz.getClientId());

            stringbuffer1.append("\n");
        }

        groupHelperInstance().startPostRequest(stringbuffer.toString(), 3, stringbuffer1.toString().getBytes());
    }

    public void updateByte(byte byte0)
    {
        messageBuffer[recordId++] = byte0;

        if(recordId == messageBuffer.length)
        {
            processWord(messageBuffer, 0);

            recordId = 0;
        }

        timestamp2++;
    }

    public void updateBytes(byte abyte0[])
    {
        int i = abyte0.length;

        int j = 0;

        for(; recordId != 0 && i > 0; i--)
        {
            updateByte(abyte0[j]);

            j++;
        }

        for(; i > messageBuffer.length; i -= messageBuffer.length)
        {
            processWord(abyte0, j);

            j += messageBuffer.length;

            timestamp2 += messageBuffer.length;
        }

        for(; i > 0; i--)
        {
            updateByte(abyte0[j]);

            j++;
        }

    }

    // Pads the message, appends its bit length, writes the 16-byte digest and resets the state
    public int writeDigest(byte abyte0[], int i)
    {
        long l = timestamp2 << 3;

        updateByte((byte)-128);

        for(; recordId != 0; updateByte((byte)0));

        if(blockIndex > 14)
        {
            processBlock();
        }

        digestWords[14] = (int)(l & 0xffffffffffffffffL);

        digestWords[15] = (int)(l >>> 32);

        processBlock();

        writeIntLE(level, abyte0, i);

        writeIntLE(maxWidth, abyte0, i + 4);

        writeIntLE(contentWidth, abyte0, i + 8);

        writeIntLE(digestWordD, abyte0, i + 12);

        resetDigest();

        return 16;
    }

    // MD5 compression of one 16-word block into the four state words
    protected void processBlock()
    {
        int i = level;

        int j = maxWidth;

        int k = contentWidth;

        int l = digestWordD;

        i = j + rotateLeft(i + roundF(j, k, l) + digestWords[0] + 0xd76aa478, 7);

        l = i + rotateLeft(l + roundF(i, j, k) + digestWords[1] + 0xe8c7b756, 12);

        k = l + rotateLeft(k + roundF(l, i, j) + digestWords[2] + 0x242070db, 17);

        j = k + rotateLeft(j + roundF(k, l, i) + digestWords[3] + 0xc1bdceee, 22);

        i = j + rotateLeft(i + roundF(j, k, l) + digestWords[4] + 0xf57c0faf, 7);

        l = i + rotateLeft(l + roundF(i, j, k) + digestWords[5] + 0x4787c62a, 12);

        k = l + rotateLeft(k + roundF(l, i, j) + digestWords[6] + 0xa8304613, 17);

        j = k + rotateLeft(j + roundF(k, l, i) + digestWords[7] + 0xfd469501, 22);

        i = j + rotateLeft(i + roundF(j, k, l) + digestWords[8] + 0x698098d8, 7);

        l = i + rotateLeft(l + roundF(i, j, k) + digestWords[9] + 0x8b44f7af, 12);

        k = l + rotateLeft(k + roundF(l, i, j) + digestWords[10] + 0xffff5bb1, 17);

        j = k + rotateLeft(j + roundF(k, l, i) + digestWords[11] + 0x895cd7be, 22);

        i = j + rotateLeft(i + roundF(j, k, l) + digestWords[12] + 0x6b901122, 7);

        l = i + rotateLeft(l + roundF(i, j, k) + digestWords[13] + 0xfd987193, 12);

        k = l + rotateLeft(k + roundF(l, i, j) + digestWords[14] + 0xa679438e, 17);

        j = k + rotateLeft(j + roundF(k, l, i) + digestWords[15] + 0x49b40821, 22);

        i = j + rotateLeft(i + roundG(j, k, l) + digestWords[1] + 0xf61e2562, 5);

        l = i + rotateLeft(l + roundG(i, j, k) + digestWords[6] + 0xc040b340, 9);

        k = l + rotateLeft(k + roundG(l, i, j) + digestWords[11] + 0x265e5a51, 14);

        j = k + rotateLeft(j + roundG(k, l, i) + digestWords[0] + 0xe9b6c7aa, 20);

        i = j + rotateLeft(i + roundG(j, k, l) + digestWords[5] + 0xd62f105d, 5);

        l = i + rotateLeft(l + roundG(i, j, k) + digestWords[10] + 0x2441453, 9);

        k = l + rotateLeft(k + roundG(l, i, j) + digestWords[15] + 0xd8a1e681, 14);

        j = k + rotateLeft(j + roundG(k, l, i) + digestWords[4] + 0xe7d3fbc8, 20);

        i = j + rotateLeft(i + roundG(j, k, l) + digestWords[9] + 0x21e1cde6, 5);

        l = i + rotateLeft(l + roundG(i, j, k) + digestWords[14] + 0xc33707d6, 9);

        k = l + rotateLeft(k + roundG(l, i, j) + digestWords[3] + 0xf4d50d87, 14);

        j = k + rotateLeft(j + roundG(k, l, i) + digestWords[8] + 0x455a14ed, 20);

        i = j + rotateLeft(i + roundG(j, k, l) + digestWords[13] + 0xa9e3e905, 5);

        l = i + rotateLeft(l + roundG(i, j, k) + digestWords[2] + 0xfcefa3f8, 9);

        k = l + rotateLeft(k + roundG(l, i, j) + digestWords[7] + 0x676f02d9, 14);

        j = k + rotateLeft(j + roundG(k, l, i) + digestWords[12] + 0x8d2a4c8a, 20);

        i = j + rotateLeft(i + (j ^ k ^ l) + digestWords[5] + 0xfffa3942, 4);

        l = i + rotateLeft(l + (i ^ j ^ k) + digestWords[8] + 0x8771f681, 11);

        k = l + rotateLeft(k + (l ^ i ^ j) + digestWords[11] + 0x6d9d6122, 16);

        j = k + rotateLeft(j + (k ^ l ^ i) + digestWords[14] + 0xfde5380c, 23);

        i = j + rotateLeft(i + (j ^ k ^ l) + digestWords[1] + 0xa4beea44, 4);

        l = i + rotateLeft(l + (i ^ j ^ k) + digestWords[4] + 0x4bdecfa9, 11);

        k = l + rotateLeft(k + (l ^ i ^ j) + digestWords[7] + 0xf6bb4b60, 16);

        j = k + rotateLeft(j + (k ^ l ^ i) + digestWords[10] + 0xbebfbc70, 23);

        i = j + rotateLeft(i + (j ^ k ^ l) + digestWords[13] + 0x289b7ec6, 4);

        l = i + rotateLeft(l + (i ^ j ^ k) + digestWords[0] + 0xeaa127fa, 11);

        k = l + rotateLeft(k + (l ^ i ^ j) + digestWords[3] + 0xd4ef3085, 16);

        j = k + rotateLeft(j + (k ^ l ^ i) + digestWords[6] + 0x4881d05, 23);

        i = j + rotateLeft(i + (j ^ k ^ l) + digestWords[9] + 0xd9d4d039, 4);

        l = i + rotateLeft(l + (i ^ j ^ k) + digestWords[12] + 0xe6db99e5, 11);

        k = l + rotateLeft(k + (l ^ i ^ j) + digestWords[15] + 0x1fa27cf8, 16);

        j = k + rotateLeft(j + (k ^ l ^ i) + digestWords[2] + 0xc4ac5665, 23);

        i = j + rotateLeft(i + roundI(j, k, l) + digestWords[0] + 0xf4292244, 6);

        l = i + rotateLeft(l + roundI(i, j, k) + digestWords[7] + 0x432aff97, 10);

        k = l + rotateLeft(k + roundI(l, i, j) + digestWords[14] + 0xab9423a7, 15);

        j = k + rotateLeft(j + roundI(k, l, i) + digestWords[5] + 0xfc93a039, 21);

        i = j + rotateLeft(i + roundI(j, k, l) + digestWords[12] + 0x655b59c3, 6);

        l = i + rotateLeft(l + roundI(i, j, k) + digestWords[3] + 0x8f0ccc92, 10);

        k = l + rotateLeft(k + roundI(l, i, j) + digestWords[10] + 0xffeff47d, 15);

        j = k + rotateLeft(j + roundI(k, l, i) + digestWords[1] + 0x85845dd1, 21);

        i = j + rotateLeft(i + roundI(j, k, l) + digestWords[8] + 0x6fa87e4f, 6);

        l = i + rotateLeft(l + roundI(i, j, k) + digestWords[15] + 0xfe2ce6e0, 10);

        k = l + rotateLeft(k + roundI(l, i, j) + digestWords[6] + 0xa3014314, 15);

        j = k + rotateLeft(j + roundI(k, l, i) + digestWords[13] + 0x4e0811a1, 21);

        i = j + rotateLeft(i + roundI(j, k, l) + digestWords[4] + 0xf7537e82, 6);

        l = i + rotateLeft(l + roundI(i, j, k) + digestWords[11] + 0xbd3af235, 10);

        k = l + rotateLeft(k + roundI(l, i, j) + digestWords[2] + 0x2ad7d2bb, 15);

        j = k + rotateLeft(j + roundI(k, l, i) + digestWords[9] + 0xeb86d391, 21);

        level += i;

        maxWidth += j;

        contentWidth += k;

        digestWordD += l;

        blockIndex = 0;

        for(int i1 = 0; i1 != digestWords.length; i1++)
        {
            digestWords[i1] = 0;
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
        maxWidth = DateUtil.getFontSize();

        font = DateUtil.getFont(maxWidth);
    }

    public void showAccountScreen(int i, String s, short word0)
    {

        if(chatState != null)
        {
            chatState.cancelTimer();

            chatState.stopAnimating();

            chatState.clearSplashImage();

            chatState = null;
        }

        if(hasNewItems)
        {
            setPaused(false);
        }

        alertScreen = new AlertScreen(i);

        alertScreen.setTitle(s);

        alertScreen.setFlags(word0);

        alertScreen.initialize();

        currentScreen = alertScreen;

        pushScreen((ItemContainer)alertScreen);
    }

    public void showNewAccountScreen(int i)
    {

        if(chatState != null)
        {
            chatState.cancelTimer();

            chatState.stopAnimating();

            chatState.clearSplashImage();

            chatState = null;
        }

        if(hasNewItems)
        {
            setPaused(false);
        }

        if(alertScreen != null)
        {
            alertScreen.setTitle((String)null);
        }

        alertScreen = new AlertScreen(i);

        alertScreen.setFlags((short)0);

        alertScreen.initialize();

        currentScreen = alertScreen;

        pushScreen((ItemContainer)alertScreen);
    }

    public void showChatScreen(int i)
    {
        if(chatScreen == null)
        {
            chatScreen = new MucHandler(i);

        } else
        {
            chatScreen.setMode(i);
        }

        chatScreen.initialize();

        currentScreen = chatScreen;

        pushScreen(chatScreen);
    }

    public void showChatScreenFor(int i, ContactGroup contactgroup)
    {

        if(chatScreen == null)
        {
            chatScreen = new MucHandler(i, contactgroup);

        } else
        {
            chatScreen.setMode(i);

            chatScreen.setGroup(contactgroup);
        }

        chatScreen.initialize();

        currentScreen = chatScreen;

        pushScreen(chatScreen);
    }

    public void showAlertScreen(int i, AlertInfo alertinfo)
    {

        currentAlert = new AlertView(i, alertinfo);

        currentAlert.initialize();

        currentScreen = currentAlert;

        pushScreen(currentAlert);
    }

    public void showIndexedScreen(int i, int j)
    {

        currentForm = new ItemScreen(i, j);

        currentForm.initialize();

        currentScreen = currentForm;

        pushScreen(currentForm);
    }

    public void showObjectScreen(int i, Object obj)
    {

        currentForm = new ItemScreen(i, obj);

        currentForm.initialize();

        currentScreen = currentForm;

        pushScreen(currentForm);
    }

    public void showRosterItemScreen(int i, RosterItem rosteritem, int j)
    {

        currentForm = new ItemScreen(i, rosteritem, this, j);

        currentForm.initialize();

        currentScreen = currentForm;

        pushScreen(currentForm);
    }

    public void showRosterItemFlagScreen(int i, RosterItem rosteritem, boolean flag)
    {

        currentForm = new ItemScreen(i, rosteritem, this, flag);

        currentForm.initialize();

        currentScreen = currentForm;

        pushScreen(currentForm);
    }

    public void showRosterGroupScreen(int i, RosterItem rosteritem, RosterItem arosteritem[])
    {

        currentForm = new ItemScreen(i, rosteritem, arosteritem, this);

        currentForm.initialize();

        currentScreen = currentForm;

        pushScreen(currentForm);
    }

    public void sendRequest(int i, Contact contact, Contact contact1, int j)
    {
        archive = null;

        archive = new RequestTask(i, contact, contact1, j);

        startCurrentTask();
    }

    private void sendVectorRequest(int i, Vector vector, boolean flag)
    {
        archive = null;

        archive = new RequestTask(i, vector, flag);

        startCurrentTask();
    }

    public void sendRosterRequest(int i, Vector vector, boolean flag, RosterItem arosteritem[], int j)
    {
        archive = null;

        archive = new RequestTask(i, vector, flag, arosteritem, j);

        startCurrentTask();
    }

    public void sendSignedRequest(int i, Vector vector, boolean flag, RosterItem arosteritem[], byte abyte0[], long l)
    {
        archive = null;

        archive = new RequestTask(i, vector, flag, arosteritem);

        archive.setSignature(abyte0);

        archive.setTimestamp(l);

        if(!primaryContact.errorShown && (i == 30 || i == 32))
        {
            primaryContact.errorShown = true;

            saveSettings(primaryContact);

            sendNotice(7, null, getString((short)346), this);

            awaitingReply = true;
        } else
        {
            startCurrentTask();
        }
    }

    public void sendControllerRequest(int i, Contact contact)
    {

        archive = null;

        archive = new RequestTask(i, contact);

        if(!primaryContact.errorShown && i == 30)
        {
            primaryContact.errorShown = true;

            saveSettings(primaryContact);

            sendNotice(7, null, getString((short)346), this);

            awaitingReply = true;
        } else
        {
            startCurrentTask();
        }
    }

    public void showUnreadSummary(boolean flag)
    {

        if(flag)
        {
            updateItemCounts();
        }

        boolean flag1 = false;

        StringBuffer stringbuffer = new StringBuffer();

        stringbuffer.append(getString((short)548));

        if(navigator == null || navigator.isActive())
        {

            if(itemCounts[0] > 0)
            {
                stringbuffer.append(new StringBuffer().append("\n").append(itemCounts[0]).append(" ").append(getString((short)550)).toString());

                flag1 = true;
            }

            if(itemCounts[1] > 0)
            {
                stringbuffer.append(new StringBuffer().append("\n").append(itemCounts[1]).append(" ").append(getString((short)546)).toString());

                flag1 = true;
            }

            if(itemCounts[2] > 0)
            {
                flag1 = true;

                stringbuffer.append(new StringBuffer().append("\n").append(itemCounts[2]).append(" ").append(getString((short)549)).toString());
            }

            if(itemCounts[5] > 0)
            {
                flag1 = true;

                stringbuffer.append(new StringBuffer().append("\n").append(itemCounts[5]).append(" ").append(getString((short)547)).toString());
            }

            if(itemCounts[6] > 0)
            {
                flag1 = true;

                stringbuffer.append(new StringBuffer().append("\n").append(itemCounts[6]).append(" ").append(getString((short)551)).toString());
            }

            if(flag1 && !deferred)
            {
                setActiveChat(showDialog(1, stringbuffer.toString(), this, navigator, null, getString((short)93), getString((short)45), null));
            }
        }
    }

    public void setPaused(boolean flag)
    {

        if(chatState == null)
        {
            hasNewItems = flag;

            if(flag)
            {
                if((currentScreen instanceof RequestTask) && archive != null && !archive.isFinished())
                {
                    authenticated = true;

                    activeChat = null;
                }

                if(!authenticated)
                {
                    setActiveChat(showDialog(2, getString((short)545), this, navigator, getString((short)806), null, getString((short)45), null));
                }

                authenticated = false;

                startRefreshTimer(500L);
            } else
            {
                cancelPollIfIdle();

                if(activeChat != null)
                {
                    if(activeChat.level == 2)
                    {
                        clearPendingItem();
                    }
                }

                authenticated = false;
            }
        }
    }

    public void handleMenuOption(int i)
    {

        if(i == 1)
        {
            applyOnlineState(false, true);

            if(chatState == null)
            {
                if(accountManager.getMode() == 2)
                {
                    sendNotice(10, null, null, contactRoster);
                } else
                {
                    sendNotice(9, null, null, contactRoster);
                }

                setPaused(false);

                return;
            } else
            {
                showFlagScreen(9999, true, (short)2);

                return;
            }
        }

        if(i == 2)
        {
            showPrevious();
        }
    }

    public void handleCommand2(int i)
    {

        boolean flag = false;

        if(!flag)
        {
            if(i == 1 || i == 1)
            {
                applyOnlineState(true, false);

                return;
            }

            if(i == 9 || i == 10)
            {
                Nimbuzz.closeApp();

                return;
            }

            if(i == 14 || i == 53 || i == 54)
            {
                showPrevious();

                return;
            }

            if(i == 35)
            {
                showPrevious();

                return;
            }

            if(i == 44)
            {
                startTask(32, (ConnectionListener2)this);

                return;
            }

            if(i == 43)
            {
                showPrevious();

                return;
            }

            if(i == 46)
            {
                openChatScreen();

                return;
            }

            if(i == 38)
            {
                showPrevious();

                return;
            }

            if(i == 7)
            {
                awaitingReply = false;

                startCurrentTask();

                return;
            }

            if(i == 59)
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

            if(i == 63)
            {
                if(dispatcher != null)
                {
                    dispatcher.close();
                }

                startTask(62, (ConnectionListener2)this);

                return;
            }

            if(i == 61)
            {
                openScreen(false);

                return;
            }

            if(i == 62 || i == 58)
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

    private static final char textTableA[];
    private static final char textTableB[];
    public static final int[] DARK_PALETTE;
    public static final int[] LIGHT_PALETTE;
    private ChatSessionController controller;
    private static Display display2;
    private static Callback callback;
    private static RequestTask archive;
    private static ItemScreen currentForm;
    private static AlertView currentAlert;
    private static MucHandler chatScreen;
    private static AlertScreen alertScreen;
    private static ItemContainer currentScreen;
    private static Hashtable cache;
    private static Contact instance;
    private static boolean loggedIn;
    private static String lastStatus;
    private static int stateCode;
    private static ChatSessionController accountManager;
    private static ItemContainer navigator;
    private static Contact contactRoster;
    private static Contact fromContact;
    private static Contact primaryContact;
    private static String lastKey;
    private static Contact connectedChat;
    private static String lastError2;
    private static boolean awayMode;
    private static boolean active;
    private static int counter;
    private static int selectedIndex = -1;
    public static int itemCounts[];
    public static IntroCanvas chatState;
    public static boolean autoConnect;
    public static boolean hasNewItems;
    public static boolean signedOut;
    protected Font font;
    protected Contact owner;
    private Account2 dispatcher;
    private StreamConnection streamConnection;
    private Contact activeChat;
    private int digestWords[];
    private byte messageBuffer[];
    public int maxWidth;
    public int contentWidth;
    public long timestamp2;
    public boolean deferred;
    public boolean saved;
    public int status;
    public boolean errorShown;
    public int digestWordD;
    public boolean authenticated;
    public boolean awaitingReply;
    public int blockIndex;
    public int recordId;
    public String statusMessage;
    public int level;

}
