package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

// Central application object: holds the settings and shared state, switches
// between screens and answers small queries about stanzas and roster items.
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
   private static final char[] charTable;
   private static final char[] charTableB;
   public static final int[] lookupTable;
   public static final int[] valueTable;
   private ChatSessionController controller;
   protected static AppDisplay display;
   private static KeySettings settings;
   private static byte[] buffer2;
   private static FontFactory platformInfo;
   private static ArchiveStore archive;
   private static FormHolder currentForm;
   private static RoomEventSender chatHandler;
   private static MainScreen mainScreen;
   private static AlertScreen pendingScreen;
   private static ItemContainer currentScreen;
   private static Contact instance;
   private static boolean connected;
   private static Contact previousSettings;
   private static boolean active3;
   private static String activeNamespace;
   private static String lastStatus;
   private static Contact activeContact;
   private static boolean alertsEnabled;
   private static boolean allowAll;
   private static boolean useAccountItem;
   private static ChatSessionController accountManager;
   private static Hashtable contactMap;
   private static Vector emoticons;
   private static ItemContainer activeScreen;
   private static Contact defaultInstance;
   private static boolean busy;
   private static Contact emptyInstance;
   private static boolean exiting;
   private static boolean loggedIn;
   private static int presenceState;
   private static boolean hasAlerts;
   private static int imageCacheLimit;
   private static int selectedIndex = -1;
   public static boolean[] sectionEnabled;
   public static IntroCanvas chatState;
   public static boolean hasNewItems;
   public static boolean autoConnect;
   public static int pageSize;
   public static int idCounter;
   protected ItemListener listener;
   protected Contact[] groups;
   protected ItemContainer container;
   private RosterItem currentRosterItem;
   private Timer refreshTimer;
   private ConnectionListener contactSource;
   private RosterItem[] rosterItems;
   private Contact activeChat;
   private XmlElement avatarXml;
   private String deviceModel;
   private RosterItem[] rosterCache;
   private Timer pollTimer;
   private RoomEventSender returnScreen;
   private ChatWindow alertDialog;
   private ObjectTable contacts;
   private Vector nameList;
   public Image avatar;
   public int maxWidth;
   public Vector children;
   public long timestamp;
   public boolean autoLogin;
   public String version;
   public int contentWidth;
   public long timestamp2;
   public String displayName;
   public boolean deferred;
   public String jid2;
   public String resource;
   public int retryCount;
   public int itemHeight;
   public boolean autoLogin2;
   public int count2;
   public boolean errorShown;
   public int digestWordD;
   public boolean autoReconnect;
   public boolean amrSupported;
   public boolean active;
   public boolean muted;
   public boolean authenticated;
   public boolean blocked;
   public boolean awaitingReply;
   public boolean autoReconnect2;
   public boolean autoAway;
   public boolean confirmExit;
   public int blockIndex;
   public long lastSeen;
   public boolean active2;
   public String jid;
   public int recordId;
   public String nickname;
   public boolean audioSupported;
   public String statusMessage;
   public boolean conferenceEnabled;
   public int rowIndex;
   public int itemWidth;
   public int index;
   public int actionCode;
   public int level;
   public boolean askBeforeQuit;

   public Contact(boolean awaitingReply, boolean autoAway, int count2, int digestWordD, int index, int maxWidth, int blockIndex, int itemHeight, String jid, String displayName, boolean confirmExit, boolean askBeforeQuit, String nickname, boolean autoLogin, boolean deferred, String jid2, int contentWidth, int level, int recordId, boolean autoReconnect2, boolean active2, String version, boolean muted, boolean authenticated, boolean blocked, String statusMessage, boolean errorShown, boolean audioSupported, boolean autoReconnect, boolean conferenceEnabled, boolean amrSupported, boolean active, String resource) {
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
      this.autoReconnect2 = autoReconnect2;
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
      previousSettings = new Contact(defaultInstance.awaitingReply, defaultInstance.autoAway, defaultInstance.count2, defaultInstance.digestWordD, defaultInstance.index, defaultInstance.maxWidth, defaultInstance.blockIndex, defaultInstance.itemHeight, defaultInstance.jid, defaultInstance.displayName, defaultInstance.confirmExit, defaultInstance.askBeforeQuit, defaultInstance.nickname, defaultInstance.autoLogin, defaultInstance.deferred, defaultInstance.jid2, defaultInstance.contentWidth, defaultInstance.level, defaultInstance.recordId, defaultInstance.autoReconnect2, defaultInstance.active2, defaultInstance.version, defaultInstance.muted, defaultInstance.authenticated, defaultInstance.blocked, defaultInstance.statusMessage, defaultInstance.errorShown, defaultInstance.audioSupported, defaultInstance.autoReconnect, defaultInstance.conferenceEnabled, defaultInstance.amrSupported, defaultInstance.active, defaultInstance.resource);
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
      // no archive. awaitingReply is false after either path.
      if(!this.awaitingReply && (!this.autoLogin || archive == null)) {
         this.awaitingReply = false;
         this.showScreen(27);
      } else {
         this.awaitingReply = false;
         this.startCurrentTask();
      }

   }

   public void handleAction() {
      if(this.actionCode == 59) {
         this.openChat(59, RosterItem.toList(this.rosterCache), null, this);
      } else if(this.actionCode == 63) {
         this.startCommand(63, (ConnectionListener2)this);
      }

   }

   public void showListScreen() {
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
      pendingScreen = null;
      Contact roster = this.defaultRoster();
      roster.autoLogin2 = true;
      this.saveSettings(roster);
      this.showScreen(20);
      if(chatState != null) {
         chatState.stopAnimating();
      }

      if(chatState != null) {
         chatState.clearSplashImage();
      }

      chatState = null;
   }

   public void showScreen(int screenId) {
      pendingScreen = null;
      ConnectScreen connectScreen = new ConnectScreen(screenId);
      connectScreen.build();
      currentScreen = connectScreen;
      this.setCurrent(connectScreen);
      if(chatState != null) {
         // Animation is stopped before the splash image is cleared, and chatState is then dropped.
         chatState.stopAnimating();
      }

      if(chatState != null) {
         chatState.clearSplashImage();
      }

      chatState = null;
   }

   public void showPanel(int screenId) {
      pendingScreen = null;
      if(chatState != null) {
         chatState.clearSplashImage();
      }

      chatState = null;
      ListScreen listScreen = new ListScreen(screenId);
      listScreen.build();
      currentScreen = listScreen;
      this.setCurrent(listScreen);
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

   public void onStateChanged(int event) {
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

   public void clearSelection(int id) {
      if(id == settings.firstSpecialId || id == settings.secondSpecialId || id == settings.thirdSpecialId || id == settings.fourthSpecialId) {
         // forget remembered ids that point at one of the reserved ids
         if(idCounter == settings.firstSpecialId || idCounter == settings.secondSpecialId || idCounter == settings.thirdSpecialId || idCounter == settings.fourthSpecialId) {
            // The static counter and its ItemContainer copy are always reset together so the two
            // stay equal.
            idCounter = 0;
            ItemContainer.idCounter = 0;
         }

         if(pageSize == settings.firstSpecialId || pageSize == settings.secondSpecialId || pageSize == settings.thirdSpecialId || pageSize == settings.fourthSpecialId) {
            pageSize = 0;
            ItemContainer.pageSize = 0;
         }
      }

   }

   public boolean isSpecialId(int id) {
      return id == settings.firstSpecialId || id == settings.secondSpecialId || id == settings.fourthSpecialId || id == settings.thirdSpecialId;
   }

   public boolean isGroup(int position) {
      // recordId 2 marks a group. children must be non-null and position in range.
      return ((Contact)this.children.elementAt(position)).recordId == 2;
   }

   public boolean hasContactId() {
      // An empty string counts as present; only null counts as missing.
      return this.jid != null || this.displayName != null;
   }

   public static boolean hasCache() {
      return buffer2 != null;
   }

   public static boolean hasItems() {
      return getLineHeight() != 0;
   }

   public static boolean isFromKnownDomain(MessageStanza stanza) {
      String from = stanza.getAttribute("from");
      // from must contain a dot; indexOf returns -1 otherwise and substring throws. For example,
      // "conference.host" gives "conference".
      from = from.substring(0, from.indexOf("."));
      return FontFactory.getKnownDomains().contains(from);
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

   private static void addEntry(Vector entries, String text) {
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
      if(defaultInstance.audioSupported) {
         if(!defaultInstance.audioSupported || defaultInstance.autoReconnect) {
            return true;
         }

         this.showMessage(this.getString((short)692), false, false);
      } else {
         if(!this.blocked) {
            this.showMessage(this.getString((short)692), false, false);
            return false;
         }

         this.startCommand(62, (ConnectionListener2)this);
         // This writes this.autoReconnect, while the test above reads
         // defaultInstance.autoReconnect; the two may be different objects.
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
            this.sendMedia(41, null, false, null, data, 0L);
         } else {
            this.setLoaded(false);
            this.openScreen(false);
            this.showMessage(this.getString((short)692), true, false);
            return;
         }
      } else {
         // Here data is passed on as given, together with rosterCache and duration, as type 40.
         this.sendMedia(40, null, false, this.rosterCache, data, duration);
      }

      this.showPrevious();
   }

   public void onLoadFinished(boolean loaded, boolean reopen) {
      this.setLoaded(loaded);
      if(reopen) {
         this.openScreen(false);
      }

      if(loaded) {
         // autoReconnect is cleared only after the item screen is shown, so it acts once per
         // checkAccess request.
         if(this.autoReconnect) {
            this.showItemScreen(19, (RosterItem)null);
            this.autoReconnect = false;
            return;
         }

         this.sendRosterUpdate(this.rosterCache);
      }

   }

   private void fixIndex(int from, int to) {
      int delta = to - from;
      // delta = to - from; for example, from 3 to 5 gives 2. groups must be non-empty, since
      // groups.length - 1 is used as an index.
      if(!this.canShift(0, delta)) {
         if(this.canShift(this.groups.length - 1, delta)) {
            this.scrollTo(from);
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
         this.setStatus(1);
      } else if(first != 2 || second != 0) {
         if(first == 2 && second == 1) {
            this.setStatus(2);
         } else if(first == 2 && second == 2) {
            this.showNotice(9999, false, (short)2);
         }
      }

   }

   public void onRefresh() {
      this.applyOnlineState(false, true);
      if(alertsEnabled) {
         this.showNotice(9999, false, (short)2);
      }

   }

   public void showRoomInfo(Object target, String info) {
      if(info != null && info.length() > 0) {
         chatHandler.appendItem(target, "ROOMINFO", info);
      }

   }

   public void addToGroup(ContactGroup group, RosterItem item) {
      // While the chat handler is showing, the note goes to its selected item as OTHER; otherwise
      // the group is opened and gets a GROUP entry.
      if(activeScreen != chatHandler && currentScreen != chatHandler) {
         this.openGroup(group);
         chatHandler.appendItem(group, "GROUP", this.localizedWith((short)216, item.getName()));
      } else {
         chatHandler.selectGroup(group);
         chatHandler.appendItem(chatHandler.getSelectedItem(), "OTHER", this.localizedWith((short)217, item.getName()));
      }

   }

   private void enterScreen(Object value) {
      if(activeScreen != chatHandler && currentScreen != chatHandler) {
         // Tracks whether alerts were already pending, so the main screen is highlighted and
         // refreshed only when alerts first appear.
         boolean hadAlerts = hasAlerts;
         hasAlerts = true;
         this.setCurrent(value);
         if(!hadAlerts && mainScreen != null) {
            mainScreen.setHighlighted(true);
            mainScreen.refresh();
         }
      }

   }

   public void setActiveContact(Contact contact, boolean isBusy) {
      activeContact = contact;
      busy = isBusy;
      // A negative recordId is raised to 0 on the caller's object itself.
      if(activeContact != null && activeContact.recordId < 0) {
         activeContact.recordId = 0;
      }

   }

   public void sendCommandPair(String first, String second) {
      // confirmExit gates every account request. The listener is set before each send so the reply
      // reaches this object.
      if(this.confirmExit && first != null && second != null) {
         accountManager.setEventListener((ListItemHost)this);
         accountManager.sendPingTo(first, second);
      }

   }

   public void reloadAccount() {
      // confirmExit is first taken from the default instance's active flag.
      this.confirmExit = defaultInstance.active;
      if(this.confirmExit) {
         accountManager.setEventListener((ListItemHost)this);
         accountManager.sendBlockList();
      }

   }

   public void sendAccountText(String text) {
      if(this.confirmExit) {
         accountManager.setEventListener((ListItemHost)this);
         accountManager.sendAuthorize(text);
      }

   }

   public String getStatusMessage(String key) {
      Contact contact = (Contact)this.contacts.get(key);
      return contact != null?contact.statusMessage:null;
   }

   public Image getAvatar(String key) {
      Contact contact = (Contact)this.contacts.get(key);
      return contact != null?contact.avatar:null;
   }

   public void openConnectedScreen() {
      if(this.alertDialog != null) {
         currentScreen = this.alertDialog;
         this.setCurrent(this.alertDialog);
      }

   }

   public void notifyShown() {
      if(this.listener != null) {
         this.listener.onItemChanged(this.level);
      }

   }

   public void notifyHidden() {
      if(this.listener != null) {
         this.listener.onStateChanged(this.level);
      }

   }

   public void clearContacts() {
      sectionEnabled = null;
      selectedIndex = -1;
      if(this.children != null) {
         this.children.removeAllElements();
         this.children = null;
      }

   }

   public void resetState() {
      hasAlerts = false;
      this.returnScreen = null;
      chatHandler = null;
      if(this.nameList != null) {
         this.nameList.removeAllElements();
      }

   }

   public void stopRefresh() {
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
      // The timer is kept while new items or pending entries remain.
      if(this.pollTimer != null && !hasNewItems && getPendingCount() < 1) {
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
         this.setCurrent(currentScreen);
      }

   }

   public void returnToChat() {
      if(this.returnScreen != null) {
         hasAlerts = false;
         currentScreen = this.returnScreen;
         this.setCurrent(currentScreen);
         // returnScreen is used once; a second call does nothing.
         this.returnScreen = null;
         this.releaseComposer();
      }

   }

   public void openChatScreen() {
      if(!this.deferred && chatHandler != null) {
         currentScreen = chatHandler;
         this.setCurrent(chatHandler);
         hasAlerts = false;
         mainScreen.reset();
         this.releaseComposer();
      }

   }

   public void showContent(Object value) {
      // value stays on screen only while deferred; otherwise chatHandler replaces it at once.
      // mainScreen must be non-null on both paths.
      this.setCurrent(value);
      if(!this.deferred) {
         currentScreen = chatHandler;
         this.setCurrent(chatHandler);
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
         this.openScreen(false);
      } else {
         this.openScreen(false);
      }

   }

   private void handleProfileReply(IqStanza stanza) {
      // getId() must be non-null here. Both branches show string 564, either as a prompt or as a
      // plain message.
      if(stanza.getId().equals("NOthrPrflFS")) {
         this.openItemPrompt(49, this.currentRosterItem, this.getString((short)564), this.alertDialog);
      } else {
         this.showMessage(this.getString((short)564), false, false);
      }

   }

   public void openInputScreen(ConnectionListener2 target) {
      if(this.jid.equals("voicemessage") && !this.amrSupported) {
         this.showMessage(this.getString((short)708), false, false);
      } else {
         this.openChat(1, null, this.getString((short)364), target);
         // Replies to this query go to mainScreen, not to this object.
         accountManager.setEventListener((ListItemHost)mainScreen);
         accountManager.sendQuery(this.jid);
      }

   }

   public void findItem(String id) {
      RosterItem[] items = this.getRosterItems();

      for(int i = 0; i < items.length; ++i) {
         if(items[i].matches(id)) {
            this.openChat(3, null, this.localizedWith((short)242, items[i].getName()), this);
            return;
         }
      }

      // Reached only when no roster item matches; a match opens the chat and returns.
      accountManager.sendRawShort(5, id, null, 0);
      this.showMessage(this.getString((short)569), false, false);
   }

   public void removeContact(int position) {
      if(this.children != null) {
         int i;
         for(i = 0; i < this.children.size(); ++i) {
            if(((ListEntry)this.children.elementAt(i)).position == position) {
               this.children.removeElementAt(i);
            }
         }

         i = 0;
         this.refreshList();

         // shift the following entries up by one
         while(i < this.children.size()) {
            ListEntry entry = (ListEntry)this.children.elementAt(i);
            // For example, removing position 2 from 1, 2, 3, 4 leaves 1, 2, 3.
            if(entry.position > position) {
               --entry.position;
               this.children.setElementAt(entry, i);
            }

            // The flag is cleared for the section of every remaining entry, not only the entries
            // that moved. sectionEnabled must be non-null whenever children holds entries.
            if(sectionEnabled[entry.section]) {
               sectionEnabled[entry.section] = false;
            }

            ++i;
         }
      }

   }

   public static void copyItems(Vector source, Vector target) {
      if(source != null) {
         for(int i = 0; i < source.size(); ++i) {
            // References are shared, not copied. A non-Contact element throws ClassCastException,
            // and target must be non-null when source is.
            target.addElement((Contact)source.elementAt(i));
         }
      }

   }

   public static Vector rosterToContacts(Vector items) {
      Vector result = new Vector();
      if(items != null) {
         for(int i = 0; i < items.size(); ++i) {
            RosterItem item = (RosterItem)items.elementAt(i);
            Contact contact = new Contact(0, item.jid, item.getName(), null, false);
            // Every entry built here gets retryCount 5.
            contact.retryCount = 5;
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
      if(this.contactsSection() != null) {
         items = this.contactsSection().getItems();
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
      NoticeEntry section = this.contactsSection();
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
         this.openScreen(false);
      }

      RosterItem item = this.getPendingRosterItem();
      if(item != null) {
         // Remember the screen showing now, so the roster item flag screen has one to go back to.
         this.container = currentScreen;
         this.showRosterItemFlagScreen(1, item, false);
      }

   }

}
