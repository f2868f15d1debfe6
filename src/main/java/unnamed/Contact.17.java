package unnamed;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Builds the stanzas for rooms, profile, search, invites and file transfer, and handles roster
 * loads and own room presence. Most of its state is static and shared by all instances.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
  private static final char charTable[];
  private static final char charTableB[];
  public static final int[] palette;
  private AccountManager ownManager;
  protected static ComposeScreen display;
  private static ChatRoom currentRoom;
  private static ChatView chatView;
  private static MainScreen mainScreen;
  private static Contact instance;
  private static Vector serviceNames;
  private static String pendingStatus;
  private static boolean forceReload;
  private static AccountManager accountManager;
  private static Hashtable contactTable;
  private static String[] pendingNames;
  private static Contact active;
  private static boolean rosterPending;
  /**
   * Read by createLeavePresence. 1 sends a standard unavailable presence, 2 adds the short t="u"
   * attribute, and any other value sends a bare presence.
   */
  private static int leaveMode;
  public static ContactEntry contactSection;
  public static Vector listItems;
  private Timer timer;
  private Contact parent;
  private String nickName;
  private Vector pendingItems;
  public int selectedIndex;
  public boolean roomActive;
  public boolean visible;
  public boolean phoneSectionHidden;
  public int status;
  public boolean listRefreshed;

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
  private static IqStanza createAdminItemIq(String roomName, String id, String[][] attributes, String reason) {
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

  public static IqStanza createAdminQuery(String roomName, String id, String attributeName, String attributeValue) {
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
    switch (leaveMode) {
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
  public static IqStanza createProfileUpdate(ProfileData profile, int requestKind) {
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
    if (!getUserJid().toLowerCase().startsWith(jid.toLowerCase())) {
      handleOccupantPresence(presence);
      return;
    }
    // Type 2 acts on currentRoom rather than on the room named in the presence, so currentRoom
    // must already be set.
    if (type == 2) {
      select((Object) currentRoom);
      openRoom(currentRoom);
      if (!checkRoomPresence(presence)) {
        if (pendingNames != null && pendingNames.length > 0) {
          // Names are joined with ", ", so {"ann", "bo"} gives "ann, bo".
          String names = "";
          for (int i = 0; i < pendingNames.length; i++) {
            names = names + pendingNames[i];
            if (i < pendingNames.length - 1) {
              names = names + ", ";
            }
          }
          chatView.addMessage(currentRoom, "ROOMINFO", getString((short) 202, names));
        } else {
          chatView.addMessage(currentRoom, "ROOMINFO", getString((short) 201));
        }
      } else {
        chatView.addMessage(currentRoom, "ROOMINFO", getString((short) 181, currentRoom.name));
      }
      // Marked joined only after the info message is added, and just before the room is shown.
      currentRoom.joined = true;
      showRoom();
      return;
    }
    // The room name is the text before "@" and is looked up as it stands, without unescaping.
    String roomName = from.substring(0, from.indexOf("@"));
    ChatRoom room = getRoomList().find(roomName);
    if (room != null) {
      room.joined = false;
    }
    refreshRoomList();
  }

  /// Rebuilds the contact list from the received roster
  private void loadRoster(RosterItem[] items, boolean keepStatus) {
    // The pending status is reapplied only on a fresh load (keepStatus false) whose roster
    // contains the own user.
    if (!keepStatus && active.restoreStatus && containsSelf(items) && pendingStatus != null) {
      active.statusText = pendingStatus;
      applyStatus(active);
    }
    rosterPending = false;
    // Old list state is dropped only when a previous roster was loaded. The vectors are recreated
    // below in every case.
    if (!contactTable.isEmpty()) {
      contactTable.clear();
      if (listItems != null) {
        listItems.removeAllElements();
        listItems = null;
      }
      if (serviceNames != null) {
        serviceNames.removeAllElements();
        serviceNames = null;
      }
    }
    listItems = new Vector<>(100);
    pendingItems = new Vector<>();
    serviceNames = new Vector<>(10);
    if (Nimbuzz.isPhoneBookSupported() && !active.phoneSectionHidden) {
      addPhoneSection();
    }
    if (!active.inboxHidden) {
      addInboxSection();
    }
    // The contacts section always comes after the optional phone and inbox sections, so the list
    // order is phone, inbox, contacts.
    ContactEntry entry = new ContactEntry(getString((short) 328));
    contactSection = entry;
    entry.setFlags(active.awaitingReply, active.autoAway);
    entry.expanded = true;
    listItems.addElement(entry);
    if (items != null) {
      String suffix = "." + getDomain();
      for (int i = 0; i < items.length; i++) {
        RosterItem item = items[i];
        // service entries have no user part and end with the server domain
        if (item.jid.indexOf("@") == -1 && item.jid.endsWith(suffix)) {
          // Service entries of type 0 are skipped. The service name is the text before the first
          // dot, so "sms.<domain>" gives "sms".
          if (item.type != 0) {
            String service = item.jid.substring(0, item.jid.indexOf("."));
            serviceNames.addElement(service);
          }
        } else {
          addRosterItem(item);
        }
      }
    }
    // The full reset and search query run when a reload is forced or no main screen exists yet.
    if (!forceReload && mainScreen != null) {
      mainScreen.refresh();
    } else {
      if (display != null) {
        display.refresh();
      }
      resetInbox();
      accountManager.setListener((ListItemHost) this);
      accountManager.sendSearchQuery("get", null, null, null);
    }
    // The listener is set again on both paths before the refresh.
    accountManager.setListener((ListItemHost) this);
    accountManager.refresh();
    rebuildList();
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
  public static IqStanza createFileTransferInit(String service, String from, RosterItem[] recipients, String fileName, String size,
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
      desc.setText(TextUtil.escape(escapedDescription));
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
}
