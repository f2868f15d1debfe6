package unnamed;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
	private static final char[] charTable;
	private static final char[] charTableB;
	public static final int[] LIGHT_PALETTE;
	protected static ComposeScreen display;
	private static RoomEventSender chatHandler;
	private static MainScreen mainScreen;
	private static AlertScreen pendingScreen;
	private static ItemContainer currentScreen;
	private static Contact instance;
	private static boolean alertsEnabled;
	private static boolean awayMode;
	private static String lastStatus;
	private static Contact activeContact;
	private static boolean connected;
	private static boolean connecting;
	private static boolean allowAll;
	private static int counter;
	private static ChatSessionController accountManager;
	private static ItemContainer activeScreen;
	private static Contact defaultInstance;
	private static String lastKey;
	private static boolean busy;
	private static boolean suspended;
	private static boolean exiting2;
	private static int lastIndex;
	private static int stateCode;
	private static int selectedIndex = -1;
	public static ContactGroup defaultSmileys;
	public static IntroCanvas chatState;
	public static boolean autoConnect;
	static boolean refreshPending;

	protected ItemContainer container;
	protected Contact owner;
	private PointerState dispatcher;
	private RosterItem[] rosterItems;
	private StreamHandler streamHandler;
	private Contact activeChat;
	private Contact customContent;
	private String deviceModel;
	private RoomEventSender returnScreen;
	private ChatWindow alertDialog;
	private ComposeScreen alertScreen;
	private String lastError;
	private String jid3;
	public Vector children;
	public String[] groupNames;
	public long timestamp;
	public boolean autoLogin;
	public String avatarId;
	public int contentWidth;
	public boolean deferred;
	public String nick;
	public String resource;
	public int kind;
	public int pageIndex;
	public boolean autoLogin2;
	public boolean active;
	public boolean muted;
	public boolean autoAway;
	public boolean askBeforeQuit;
	public int rowIndex;
	public int itemWidth;
	public int index;
	public int level;
	public boolean audioSupported;

	public void startup() {
		// The flag is cleared before the keep-alive, so the next startup call takes the full
		// initialisation path.
		if (autoLogin2) {
			autoLogin2 = false;
			accountManager.sendKeepAlive();
		} else {
			// probe whether the platform supports UTF-8
			try {
				new String("test".getBytes(), "UTF-8");
				// Reached only when the constructor did not throw, so connecting holds the probe
				// result.
				connecting = true;
			} catch (UnsupportedEncodingException e) {
				connecting = false;
			}
			defaultRoster();
			rosterOrDefault();
			initSession();
			// Only values 1 and 2 change the mode. Any other positive value leaves it as it is.
			if (defaultInstance.contentWidth > 0) {
				switch (defaultInstance.contentWidth) {
					case 1:
						accountManager.setMode(1);
						break;
					case 2:
						accountManager.setMode(2);
				}
			}
			byte[] data = FontFactory.readSavedData();
			// Both the saved data and the data just read must be present. Otherwise the login
			// screen is shown.
			if (null != FontFactory.getSavedData() && null != data) {
				this.loadStrings(data);
				this.connectAccount();
			} else {
				this.showLoginScreen(11, true, (short)2);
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

	public static String getValidateToken(IqStanza stanza) {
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
		boolean iq = false;

		try {
			XmlElement x = stanza.getQuery();
			if (null != x && null != x.getChild("registered")) {
				iq = true;
			}
		} catch (Exception e) {
		}

		return iq;
	}

	public static boolean isDiscoInfoQuery(IqStanza stanza) {
		boolean iq = false;

		try {
			XmlElement x = stanza.getChild("query");
			if (null != x) {
				String attr = x.getAttribute("xmlns");
				// A query without xmlns throws on equals. The catch turns that into false.
				if (attr.equals("http://jabber.org/protocol/disco#info")) {
					iq = true;
				}
			}
		} catch (Exception e) {
		}

		return iq;
	}

	public static boolean isCallback(IqStanza stanza) {
		boolean iq = false;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String initiator = x.getAttribute("callback");
				if (null != initiator && initiator.equals("true")) {
					iq = true;
				}
			}
		} catch (Exception e) {
		}

		return iq;
	}

	public static boolean isDirect(IqStanza stanza) {
		boolean iq = false;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String initiator = x.getAttribute("direct");
				if (null != initiator && initiator.equals("true")) {
					iq = true;
				}
			}
		} catch (Exception e) {
		}

		return iq;
	}

	public static boolean isLongDistance(IqStanza stanza) {
		boolean iq = false;

		try {
			XmlElement x = stanza.getChild("rp");
			if (null != x) {
				String initiator = x.getAttribute("longdistance");
				if (null != initiator && initiator.equals("true")) {
					iq = true;
				}
			}
		} catch (Exception e) {
		}

		return iq;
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
				String file = x.getAttribute("size");
				if (file != null) {
					return Long.parseLong(file);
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
		String x = "";
		XmlElement element = stanza.getChild("data");
		if (null != element) {
			String text = element.getText();
			if (text != null) {
				return text;
			}
		}

		return x;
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
		// An active chatState takes over painting completely. The screen list is drawn only when
		// it is null.
		if (null == chatState) {
			if (null != activeScreen) {
				int position = activeScreen.getPosition();
				// The position is reset from the item count. Mode and refresh change only when
				// that moves the position, and mode 5 applies only to a position above 0.
				activeScreen.setPosition(activeScreen.getCount());
				if (activeScreen.getPosition() != position) {
					if (activeScreen.getPosition() > 0) {
						ItemContainer.setMode(5);
					} else {
						ItemContainer.setMode(0);
					}

					activeScreen.refresh();
				}

				activeScreen.draw(graphics);
			}
		} else {
			chatState.paint(graphics);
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
				return new String[]{getString((short)845), "sweat"};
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
		// Returns false only when the list already holds counter entries. When children is null
		// nothing is stored, yet the result is still true.
		if (this.children != null) {
			synchronized (this.children) {
				// The null test is repeated inside the lock because clearMessages sets children to
				// null while holding the same monitor.
				if (this.children == null || this.children.size() >= counter) {
					return false;
				}

				this.children.addElement(message);
			}
		}

		return true;
	}

	public void notifyMessages() {
		if (this.children != null) {
			synchronized (this.children) {
				// The caller must hold the vector's monitor to notify. This wakes one thread
				// waiting on the message list.
				this.children.notify();
			}
		}
	}

	private void releaseComposer() {
		// The composer is handed over once, and alertScreen is cleared under its own lock.
		if (this.alertScreen != null) {
			synchronized (this.alertScreen) {
				this.alertScreen.activate();
				this.handleComposer(this.alertScreen);
				this.alertScreen = null;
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

	public void setActiveChat(Contact chat) {
		// While the current chat has level 0, it cannot be replaced.
		if (this.activeChat != null) {
			boolean locked;
			if (this.activeChat.level == 0) {
				locked = true;
			} else {
				locked = false;
			}

			if (locked) {
				return;
			}
		}

		if (this.activeChat != null) {
			this.activeChat = null;
		}

		this.activeChat = chat;
		this.repaintScreen();
	}

	public void checkActiveChat() {
		if (this.activeChat != null) {
			boolean pending;
			// Only a chat at level 3 clears the pending item.
			if (this.activeChat.level == 3) {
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
		// A negative itemWidth leaves rowIndex untouched.
		if (this.itemWidth > -1) {
			int fits = 1;
			// The limit is the owner height minus the footer minus 5. Example: itemWidth 200,
			// contentWidth 80, height 260, footer 20 gives a limit of 235. The overflow is 280 -
			// 235 = 45, so itemWidth becomes 155 and stays changed for later calls.
			if (this.itemWidth + this.contentWidth > this.owner.getHeight() - this.container.getFooterHeight() - 5) {
				this.itemWidth -= this.itemWidth + this.contentWidth - (this.owner.getHeight() - this.container.getFooterHeight() - 5);
				if (this.itemWidth < this.container.getHeaderHeight() + 2) {
					fits = 0;
				}
			}

			// When shifting up pushes the item above the header plus 2, it is centred in the item
			// area instead.
			if (fits == 0) {
				this.rowIndex = this.container.getHeaderHeight() + (this.container.getItemAreaHeight() - this.contentWidth) / 2;
			} else {
				this.rowIndex = this.itemWidth;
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

	public void goBack() {
		if (!this.autoAway) {
			if (this.muted) {
				this.muted = false;
			}

			this.setPaused(false);
			this.repaintScreen();
			if (busy) {
				accountManager.sendPasswordChange(activeContact.displayName, activeContact.nickname, activeContact.jid);
			} else {
				accountManager.handleSessionResult(activeContact);
			}
		}
	}

	public void tryExit(boolean mode) {
		// autoConnect is cleared even when autoAway blocks the rest.
		autoConnect = false;
		if (!this.autoAway) {
			// When exiting2 is set, the application quits at once and skips the session reset.
			if (exiting2) {
				Nimbuzz.quit();
				return;
			}

			// A request with mode set needs allowAll, and an AlertScreen blocks the exit either
			// way.
			if (mode && !allowAll || currentScreen instanceof AlertScreen) {
				return;
			}

			accountManager.resetAuth();
			// The session is paused only for requests without mode and only when not muted.
			if (!mode && !this.muted) {
				this.setPaused(true);
			}

			this.repaintScreen();
			this.startSession((ConnectionListener2) this, false);
		}
	}

	public void openScreen(boolean reset) {
		if (null == this.jid3) {
			accountManager.setEventListener((ListItemHost) this);
			accountManager.flushState();
		}

		if (defaultSmileys == null || defaultSmileys.size() == 0) {
			defaultSmileys = findGroup(getString((short)328));
		}

		if (this.deferred) {
			this.deferred = false;
		}

		// The animation is stopped and the splash image released before chatState is dropped, so
		// paint falls back to the active screen.
		if (chatState != null) {
			chatState.stopAnimating();
		}

		pendingScreen = null;
		if (chatState != null) {
			chatState.clearSplashImage();
		}

		chatState = null;
		// An active flag returns to the chat instead of rebuilding the list screen, and it is
		// cleared first.
		if (this.active) {
			this.active = false;
			this.returnToChat();
		} else {
			this.showListScreen();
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
		if (null != display) {
			display.deactivate();
		}

		// With no current screen, a new account screen is shown instead of restoring one.
		if (null == currentScreen) {
			this.showNewAccountScreen(2);
		} else {
			activeScreen = currentScreen;
		}

		display = null;
		if (null != activeScreen) {
			// an empty room list falls back to the main screen
			if (activeScreen instanceof RoomEventSender && chatHandler.getItems().size() <= 0) {
				activeScreen = mainScreen;
			}

			// Position -1 clears any selection on the restored screen.
			activeScreen.setPosition(-1);
			if (activeScreen == mainScreen) {
				if (this.deferred) {
					this.deferred = false;
				}

				mainScreen.refreshItems();
			}
		}

		this.repaintScreen();
	}

	public void openComposerWithText(int mode, RosterItem item, String subject, String path, ConnectionListener2 listener, String body) {
		if (null != display) {
			display.deactivate();
			display = null;
		}

		if (null != null) {
			display = new ComposeScreen(mode, subject, null, listener);
		} else {
			display = new ComposeScreen(mode, item, subject, path, listener);
		}

		display.activate();
		this.handleComposer(display);
	}

	public void openChat(int mode, RosterItem item, String subject, ConnectionListener2 listener) {
		// Clearing chatState lets paint draw the screens again once the composer is closed.
		if (null != chatState) {
			chatState.clearSplashImage();
		}

		chatState = null;
		if (null != display) {
			display.deactivate();
			display = null;
		}

		display = new ComposeScreen(mode, item, subject, listener);
		display.activate();
		this.handleComposer(display);
	}
}
