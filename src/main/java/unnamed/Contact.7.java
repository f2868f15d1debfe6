package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class Contact 
		implements ConnectionListener, ItemContainerListener, CommandListener,
		ScreenListener, Disposable, ItemListener, java.lang.Runnable, Callback
{
	private static final char[] CHAR_TABLE;
	private static final char[] ALT_CHAR_TABLE;
	public static final int[] DARK_PALETTE;
	public static final int[] LIGHT_PALETTE;
	private ChatSessionController sessionController;
	protected static ComposeScreen display;
	private static Display display2;
	private static Screen settings;
	private static byte[] buffer2;
	private static Nimbuzz midlet;
	private static FontFactory platformInfo;
	private static ChatView chatView;
	private static ContactFilter contactFilter;
	private static RoomEventSender chatHandler;
	private static OverlayScreen overlayScreen;
	private static MainScreen mainScreen;
	private static ItemContainer currentScreen;
	private static String[] extraStrings;
	private static Contact instance;
	private static Contact previousSettings;
	private static boolean ready;
	private static String lastStatus;
	private static Contact storedAccount;
	private static boolean connecting;
	private static boolean awayMode;
	private static ChatSessionController owner;
	private static Contact accountManager;
	private static Hashtable contactMap;
	private static Vector emoticons;
	private static int[] stringOffsets;
	private static ItemContainer activeScreen;
	private static Contact activeContact;
	private static Hashtable imageCache;
	private static Contact activeController;
	private static Contact activeRoster;
	private static boolean analyticsEnabled;
	private static Contact contactRoster;
	private static Contact emptyInstance;
	private static String pendingText;
	private static boolean exiting;
	private static boolean resetPending;
	private static boolean loginPending;
	private static int stateCode;
	private static int imageCacheLimit;
	private static int lastIndex;
	private static int selectedIndex = -1;
	public static boolean[] sectionEnabled;
	public static Vector displayItems;
	public static boolean autoConnect;
	public static String statusText;
	public static boolean signedOut;
	static boolean inputEnabled;
	private DelayedAction delayedAction;
	private short pollCount;
	private ObjectTable recentTable;
	private Timer refreshTimer;
	private String mediaMimeType;
	private String deviceModel;
	private ObjectTable pendingQueue;
	private Vector nameList;
	private String audioEncoding;
	private String lastError;
	public Vector children;
	public String linkUrl;
	public String downloadUrl;
	public boolean muted;
	public int count;
	public boolean autoLogin;
	public boolean autoReconnect;
	public boolean amrSupported;
	public boolean needsRefresh;
	public boolean authenticated;
	public boolean blocked;
	public boolean autoAway2;
	public boolean errorShown;
	public boolean awaitingReply;
	public boolean confirmExit;
	public boolean pendingAction;
	public int x;
	public String password;
	public boolean audioSupported;
	public boolean conferenceEnabled;
	public int pendingCommand;
	public int level;

	/**
	 * Runs the action bound to the given command id.
	 */
	public void handleCommand(int command) {
		switch(command) {
			case 2:
			case 3:
			case 40:
				dismiss();
				return;
			case 7:
				changeState(10);
				dismiss();
				return;
			case 9:
			case 10:
				dismiss();
				connect((CommandListener) this, true);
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
							showAlert(formatString((short) 386, linkUrl), false, false);
						}
					} catch(ConnectionNotFoundException e) {
						requested = false;
						showAlert(formatString((short) 386, linkUrl), false, false);
					}
					// requested stays true when platform requests are supported but linkUrl is
					// null, so the MIDlet still exits.
					if(requested) {
						Nimbuzz.exit();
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
						dismiss();
						if(mustExit) {
							Nimbuzz.exit();
						}
						return;
					} catch(Exception e) {
						showAlert(getString((short) 293), true, false);
						return;
					}
				}
				// With no downloadUrl the command does nothing.
				break;
			case 58:
			case 61:
				returnToMain();
				return;
			case 62:
				// Command 63 runs after 5000 ms through the DelayedAction.
				pendingAction = true;
				pendingCommand = 63;
				delayedAction = new DelayedAction(this);
				delayedAction.schedule(5000);
				return;
			case 81:
				dismiss();
				if(currentScreen != null && currentScreen instanceof ChatRoomScreen) {
					showView(19);
					return;
				}
				showContacts(false);
				return;
			default:
				break;
		}
	}

	/**
	 * Refreshes the screen and plays the sound and vibration configured for the event.
	 */
	public void handleEvent(int eventType) {
		switch(eventType) {
			case 1:
				if(overlayScreen != null && overlayScreen.isShown()) {
					break;
				}
				refreshScreen();
				break;
			case 2:
				if(overlayScreen == null || !overlayScreen.isShown()) {
					refreshScreen();
				}
				if(activeRoster.chatVolume > 0 && activeScreen instanceof ItemContainer && activeScreen.isActive()) {
					// Reload the chat sound only when another one is loaded
					if(platformInfo.getLoadedSound() == null
							|| platformInfo.getLoadedSound().compareTo("chat") != 0
							|| Nimbuzz.alwaysReloadSounds()) {
						platformInfo.loadSound("chat");
						platformInfo.setVolume(activeRoster.chatVolume);
					}
					platformInfo.play();
				}
				if(activeRoster.chatVibration > 0) {
					vibrate(activeRoster.chatVibration);
					return;
				}
				break;
			case 3:
				// When muted, both the message sound and the vibration are skipped.
				if(!muted) {
					if(activeRoster.messageVolume > 0 && activeScreen instanceof ItemContainer && activeScreen.isActive()) {
						platformInfo.playSound("message", activeRoster.messageVolume);
					}
					if(activeRoster.messageVibration > 0) {
						vibrate(activeRoster.messageVibration);
						return;
					}
				}
				break;
			case 4:
				refreshScreen();
				if(activeRoster.callVolume > 0) {
					platformInfo.loadSound("call");
					platformInfo.setVolume(activeRoster.callVolume);
				}
				refreshTimer = new Timer();
				// pollCount is set before scheduling because the first run has no delay. The task
				// then repeats every 4000 ms.
				pollCount = 10;
				refreshTimer.schedule(new CallPollTask(this, null), 0L, 4000);
				return;
			case 5:
				if(activeRoster.callVolume > 0) {
					platformInfo.playSound("readytocall", activeRoster.callVolume);
				}
				if(activeRoster.callVibration > 0) {
					vibrate(activeRoster.callVibration);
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
		// The error is saved before retrying, so it persists with the settings and initAccount can
		// read it.
		activeRoster.errorShown = true;
		activeRoster.errorCode = errorCode;
		saveSettings(activeRoster);
		if(storedAccount != null && storedAccount.conferenceEnabled) {
			connect((CommandListener) this, true);
			return;
		}
		owner.reset();
		setState(3);
		refreshScreen();
	}

	/**
	 * Loads the stored account and starts the login or registration flow.
	 */
	public void initAccount() {
		storedAccount = loadAccount();
		if(storedAccount != null) {
			applyAccount(storedAccount, false);
			if(storedAccount.conferenceEnabled) {
				loginPending = !activeRoster.autoLogin;
				showLoginScreen(1, true, (short) 2);
				// Error code 3, saved by onLoginError, stops the automatic reconnect and shows a
				// dialog instead.
				if(activeRoster.errorCode != 3) {
					connect((CommandListener) this, true);
					return;
				}
				openDialog(18, null, null, getString((short) 377), null, null);
				return;
			}
			loginPending = false;
			setState(3);
			refreshScreen();
			return;
		}
		loginPending = true;
		showLoginScreen(2, true, (short) 2);
		prepareRegistration();
		refreshScreen();
	}

	/**
	 * Resets the session state and forgets the stored password.
	 */
	public void signOut() {
		if(analyticsEnabled) {
			FlurryAgent.onEvent("onExitThroughSignOut");
		}
		awaitingReply = true;
		errorShown = false;
		autoConnect = false;
		lastError = null;
		exiting = true;
		resetPending = true;
		needsRefresh = true;
		clearSession();
		owner.close();
		mainScreen = null;
		Contact controller = activeController;
		DelayedAction pending = controller.delayedAction;
		controller.recentTable = new ObjectTable(10);
		controller.pendingQueue = new ObjectTable(25);
		resetContacts();
		updateStatus(null);
		if(storedAccount == null) {
			// loadAccount must return an account here, since the next line dereferences it.
			storedAccount = loadAccount();
		}
		// Storing conferenceEnabled as false makes the next initAccount go to state 3 instead of
		// connecting with the stored account.
		storedAccount.conferenceEnabled = false;
		storedAccount.password = "";
		storeAccount(storedAccount);
		loginPending = false;
		setState(3);
		if(nameList != null) {
			nameList.removeAllElements();
		}
	}

	public Contact(Nimbuzz midlet) {
		pendingCommand = -1;
		short defaultLevel = FontFactory.defaultLevel;
		audioEncoding = null;
		lastError = null;
		count = 0;
		errorShown = false;
		awaitingReply = false;
		confirmExit = true;
		autoReconnect = false;
		activeContact = this;
		Contact.midlet = midlet;
		display2 
					= Display.getDisplay(Contact.midlet);
		
		owner = new ChatSessionController(this, this);
		chatView = new ChatView();
		
		contactMap = new Hashtable();	
		emptyInstance = new Contact(
			false, false, 
			false, false, 
			false, false, 
			false, false, false);
		deviceModel = System.getProperty("microedition.platform");
		settings = new Screen(this);
		platformInfo = new  FontFactory();
		audioSupported = FontFactory.isAudioSupported();
		blocked = FontFactory.checkCapability();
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
		// accountManager is static, so only the first instance creates it.
		if(accountManager == null) {
			accountManager = new Contact(this);
		}
		activeController = accountManager;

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
	public static ProfileData parseProfile(IqStanza iq) {
		ProfileData userData = new ProfileData();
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
	public static void parseCountryList(IqStanza iq, Vector L1, Vector L2) {
		try {
			XmlElement countrylist = iq.getChild("countrylist");
			if(countrylist != null) {
				Vector elements = countrylist.getChildren();
				if(elements != null && elements.size() > 0) {
					int size = elements.size();
					for(int i = 0; i < size; i++) {
						XmlElement title = (XmlElement)elements.elementAt(i);
						String L2_el = title.getAttribute("cc");
						String L1_el = title.getText();
						// Both vectors grow together, so index i of one matches index i of the
						// other. An exception stops the loop with both still the same length.
						L1.addElement(L1_el);
						L2.addElement(L2_el);
					}
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Reads whether chat rooms are enabled from the configuration form and saves the settings.
	 */
	private void updateMucSupport(IqStanza iq, boolean result) {
		if(!result) {
			// Rooms count as enabled unless a muc.rooms.enable field holds a value other than
			// "true". A later such field overrides an earlier one.
			boolean conferenceEnabled2 = true;
			Contact reply = activeRoster;
			XmlElement query = iq.getChild("query");
			if(query != null) {
				XmlElement x = query.getChild("x");
				if(x != null) {
					Vector fields = x.getChildren();
					if(fields != null) {
						int size = fields.size();
						for(int i = 0; i < size; i++) {
							XmlElement field = (XmlElement)fields.elementAt(i);
							String L1_el = field.getAttribute("var");
							if("muc.rooms.enable".equals(L1_el)) {
								XmlElement value = field.getChild("value");
								if(value != null) {
									String valueStr = value.getText();
									if (!valueStr.equals("true")) {
										conferenceEnabled2 = false;
									} else {
										conferenceEnabled2 = true;
									}
								}
							}
						}
					}
				}
			}

			reply.conferenceEnabled = conferenceEnabled2;
			// authenticated is always stored as the opposite of conferenceEnabled.
			activeRoster.authenticated = !activeRoster.conferenceEnabled;
			saveSettings(activeRoster);
		}
	}

	/**
	 * Returns the item elements of the stanza, or null when there are none.
	 */
	public static XmlElement[] getItems(IqStanza iq, boolean mucSupported) {
		XmlElement item = iq.getFirstChild();
		if(mucSupported){
			item = item.getChild("x");
		}
		if(item != null) {
			Vector items = item.getChildren("item");
			if(items != null) {
				int size = items.size();
				if(size > 0) {
					XmlElement[] v_elements = new XmlElement[size];
					for(int i = 0; i < size; i++) {
						XmlElement contact =
							(XmlElement) items.elementAt(i);
						v_elements[i] = contact;
					}
					return v_elements;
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
				String ujid = ""; 
				int idx = item_jid.indexOf("@"); 
				// A jid without "@", or one starting with it, gives "". For "user@host/res" this
				// yields "user".
				if(idx > 0) {
					ujid = item_jid.substring(0, idx);
				}
				usernames[i] = ujid;
			}
			return usernames;
		}
		return null;
	}

	/**
	 * Returns the resource part of every item jid.
	 */
	public static String[] getResources(IqStanza iq) {
		XmlElement[] items = getItems(iq, false);
		if(items != null) {
			String[] resources = new String[items.length];
			for(int i = 0; i < items.length; i++) {
				String source = items[i].getAttribute("jid");
				String id = "";
				// A jid without "/" gives start 0 and an empty resource. For "user@host/res" this
				// yields "res".
				int start = source.indexOf("/") + 1;
				if(start > 0) {
					id = source.substring(start);
				}
				resources[i] = id;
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
			Vector mechanisms2 = mechanisms.getChildren("mechanism");
			if(mechanisms2 != null) {
				// An empty mechanisms element gives an empty array; a missing one gives null.
				String[] mechs = new String[mechanisms2.size()];
				for(int i = 0; i < mechs.length; i++) {
					XmlElement mech = (XmlElement)mechanisms2.elementAt(i);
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
				String[] mechs = new String[methods.size()];
				for(int i = 0; i < mechs.length; i++) {
					XmlElement mech = (XmlElement)methods.elementAt(i);
					mechs[i] = mech.getText();
				}
				return mechs;
			}
		}
		return null;
	}

	/**
	 * Finds the group with the given name.
	 */
	public static ContactGroup findGroup(String id) {
		if((displayItems == null) || (displayItems.size() == 0)) return null;
		ContactGroup el;
		for(int i = firstGroupIndex(); i < displayItems.size(); i++) {
			el = (ContactGroup) displayItems.elementAt(i);
			if(((RosterEntry) el).name.equals(id)) return el;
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
						group.setOptions(activeRoster.autoAway2,
								activeRoster.awaitingReply);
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
			group.setOptions(activeRoster.autoAway2,
				activeRoster.awaitingReply);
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
		saveSettings(activeRoster);
		// previousSettings holds the values from before editing. Without it, only the save
		// happens.
		if(previousSettings != null) {
			if(activeRoster.blocked != previousSettings.blocked) {
				if(activeRoster.blocked) {
					displayItems.removeElementAt(0);
				} else {
					addContactsSection();
				}
			}
			if(activeRoster.authenticated != previousSettings.authenticated) {
				if(activeRoster.authenticated) {
					int idx;
					// Index 1 is used when not blocked and platform requests are supported, so the
					// entry at index 0 stays.
					if(!activeRoster.blocked && Nimbuzz.isPlatformRequestSupported()) {
						idx = 1;
					} else { 
						idx = 0;
					}
					displayItems.removeElementAt(idx);
				} else {
					addDefaultGroups();
				}
			}

			if((activeRoster.autoAway2 != previousSettings.autoAway2)
					|| (activeRoster.awaitingReply != previousSettings.awaitingReply)
					|| (activeRoster.authenticated != previousSettings.authenticated)
					|| (activeRoster.blocked != previousSettings.blocked)) {
				int idx, count;
				ContactGroup group;
				count = displayItems.size();
				// Options are reapplied after the sections above were added or removed, so the
				// loop sees the new group range.
				for(idx = firstGroupIndex(); idx < count; idx++) {
					group = (ContactGroup) displayItems.elementAt(idx);
					group.setOptions(activeRoster.autoAway2,
							activeRoster.awaitingReply);
				}
				if((activeRoster.authenticated != previousSettings.authenticated)
					|| (activeRoster.blocked != previousSettings.blocked)) {
					removeMemberGroups();
				}
				else {
					addMemberGroups();
				}
			}
			if(activeRoster.level != previousSettings.level ||
					activeRoster.x != previousSettings.x) {
				if(chatHandler != null 
						&& chatHandler.getEntries() != null 
						&& chatHandler.getEntries().size() > 0) {
					chatHandler.clearCache();
					chatHandler.reload();
				}
				ItemContainer screen = mainScreen;
				if(screen != null) {
					screen.invalidateLayout();
					screen.repaintItems();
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
						: lastIndex - stringOffsets[uid]);
			// Long strings carry a two byte length before the text
			if(length >= 257) {
				// For a 300 byte string the entry points at its two length bytes and the gap to
				// the next entry is 302, so this yields 300 bytes starting two bytes later.
				// One-byte lengths stay at most 254, below this threshold.
				length -= 2; 
				offset += 2;
			}			
			try {
				
				if(inputEnabled == false) {
					// The platform check repeats on every call until it matches, and after that it
					// stays on.
					inputEnabled = (System.getProperty("microedition.platform") != null) 
						&& (System.getProperty("microedition.platform").toLowerCase().indexOf("sonyericssonw580") >= 0);
				}				
				// This device decodes the text one character at a time
				if(inputEnabled) {					
					StringBuffer s_buffer = new StringBuffer();
					 s_buffer.setLength(0);					
					for (int i=offset; i<offset+length; i++)
					{
						// A byte with the high bit set is taken together with the byte after it,
						// so each step decodes a one- or two-byte UTF-8 sequence.
						int incr = (buffer2[i] < 0) ? 2 : 1;
						s_buffer .append(new String(buffer2, i, incr, "UTF-8") );
						if(buffer2[i] < 0) i++;
					}
					return s_buffer.toString();
				}
				else {
					return new String(buffer2, offset, length, "UTF-8");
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
			byte[] buffer1 = new byte[4];
			stream.read(buffer1, 0, 4);
			// Big-endian size of the string data, e.g. 00 00 01 2C gives 300 bytes.
			lastIndex = 
				(buffer1[0] & 0xFF)
				<< 24 |  
				(buffer1[1] & 0xFF)
				<< 16 |   
				(buffer1[2] & 0xFF)
				<< 8 |   
				(buffer1[3] & 0xFF);
		
			
			buffer2 = new byte[lastIndex];
			stream.read(buffer2);
			stream.close();
			byteIn.close();
			int offset2 = 0;
			// The first two bytes of the data hold the string count.
			int length = (buffer2[offset2++] & 0xFF) << 8 
				| buffer2[offset2++] & 0xFF;
			stringOffsets = new int[length];
			for(int i = 0; i < length; i++) {
				int skip = 0;
				int l = buffer2[offset2++] & 0xFF;
				// 255 marks a two byte length
				if(l == 255) {
					l = (buffer2[offset2++] & 0xFF) << 8
					| buffer2[offset2++] & 0xFF;
					skip = -2;
				}
				// Short strings are recorded at their text. Long ones are recorded two bytes
				// earlier, at their length bytes, which getString steps over.
				stringOffsets[i] = offset2 + skip;
				offset2 += l;
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Returns the color assigned to the given section, assigning a free one the first time.
	 */
	public int lookupIndex(int section_index, String section_id, 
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
				ChatLine t1 = (ChatLine) children.elementAt(idx);
				return isLight ? LIGHT_PALETTE[t1.colorIndex] 
					: DARK_PALETTE[t1.colorIndex];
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
	private int assignColorIndex(int section_index, String s) {		
		// Slots run from 0 to 5 and the search starts after the last slot handed out, so with
		// selectedIndex at -1 or 5 it begins at 0.
		int color_ind = (selectedIndex >= 5) ? 
				0 : selectedIndex + 1;
		//  look for the next enabled slot, wrapping around after the last one
		if(!sectionEnabled[color_ind]) {
			int next = color_ind + 1;
			boolean enabled = false;
			if(next > 5) 
				next = 0;
			// If no slot is enabled, the loop ends back at the start and that slot is reused.
			while(!enabled && next != color_ind) {
				if(!sectionEnabled[next]) {
					next = (next + 1 > 5) ? 0 : 
						next + 1;
				} else {
					enabled = true;
					color_ind = next;
				}
			}
		}
		ChatLine v4 = new ChatLine(this, section_index, s);
		// lookupIndex only calls this after children exists and for sections not already in it, so
		// the -1 result never reaches a palette there.
		if(children == null || children.contains(v4)) {
			return -1;
		} 
		v4.colorIndex = color_ind;
		children.addElement(v4);
		selectedIndex = color_ind;						
		// A slot that has been handed out is disabled, so the next sections get different colors.
		sectionEnabled[selectedIndex] = false;
		return selectedIndex;
	}
}
