/*
 * Runs one chat session over an XML stream, sending each outgoing request through a web session
 * when mode is 1 and through a protocol session object otherwise, and routing each incoming stanza
 * to the listeners and the shared application controller. Nearly every outgoing method builds a
 * packet with a static Contact builder and hands it to sendPacket; in mode 1 a packet that cannot
 * go out is queued and the UI is told of the disconnection, and the queue is flushed once the
 * login result arrives. handleIncoming also drives stream negotiation: features, the DIGEST-MD5
 * challenge and response, a new stream header after success, then the bind request, with
 * finishConnect marking the session ready. Several fields are static (busy, pendingRetry,
 * retryCount, authStage, protocolVersion, appController and the feature names), so every instance
 * shares them. The package-level static getters and setters near the end let other classes in the
 * package read and change this private state.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ChatSessionController {

	public static final String clientIdentifier = "Nimbuzz_MIDP" + RosterPanel.randomUpTo(10000, (long) -1);

	/**
	 * Created when the login result arrives. It is cancelled before a new one is scheduled, and
	 * again in disconnect and stop, so only one timer per controller is left scheduled.
	 */
	private Timer pingTimer;
	/**
	 * Static, and written only through setLastActivityTime. Because it starts at 0, the first
	 * packet handleIncoming processes before any update is at least 80000 ms past it, so that
	 * packet triggers sendKeepAlive.
	 */
	private static long lastActivityTime = 0;

	private ChatEventHandler chatListener;
	private ListItemHost eventListener;
	private DisplayListener uiListener;
	private WebSession webSession;
	/**
	 * Set true only by finishConnect and setConnectedOf. Disconnect, failed sends in mode 1, a
	 * failed or impossible keep-alive and onConnectionLost set it back to false.
	 */
	private boolean connected;
	private IqStanza callRequest;
	/**
	 * Holds mode-1 packets that could not be sent. The login result sends them in order, and
	 * disconnect discards them, so a queued packet never crosses into a new session.
	 */
	private Vector pendingPackets;
	/**
	 * Static. While it is true, onConnectionLost and onTimeout return without telling the UI.
	 * finishConnect, onError, disconnect, resume, startConnecting and setBusy clear it.
	 */
	private static boolean busy = false;
	/**
	 * Static. It is cleared by pause and set through setPendingRetry.
	 */
	private static boolean pendingRetry = false;
	/**
	 * Every handler that looks up roster items, builds the own JID or updates screens goes through
	 * this, so it must be set by the constructor before any packet is handled.
	 */
	private static Contact appController;
	/**
	 * connect resets it to 0. incrementRetryCount returns the value it had before the increment.
	 */
	private static int retryCount = 0;
	/**
	 * It is 0 before negotiation, 1 for plain streams and 2 after compression is confirmed, and
	 * here only setProtocolVersion writes it. updateDomain calls finishConnect only when it is
	 * nonzero.
	 */
	public static int protocolVersion = 0;

	/**
	 * setProtocolVersion rewrites these static names together, so a copy taken before negotiation
	 * can differ from the value the field holds afterwards.
	 */
	public static String voiceFeature = "voice-v1";
	public static String wapClient = "nimbuzz-wap";
	public static String windowsClient = "nimbuzz-windows";
	public static String midpClient = "nimbuzz-midp";
	public static String groupChatFeature = "groupchat-v1";
	public static String voiceRpFeature = "voice-rp-v1";
	/**
	 * It is set when stream features offer DIGEST-MD5 in stage 0. Challenge parsing, SASL failure
	 * handling and startAuthentication then use it.
	 */
	private static Contact saslAuthenticator = null;
	/**
	 * It is 0 until a features packet offers DIGEST-MD5 and 1 from then on. No method here sets it
	 * back to 0, so later connects in the same process skip the mechanism scan.
	 */
	private static int authStage = 0;
	/**
	 * The transport used when mode is not 1. sendPacket hands packets straight to it without
	 * queuing.
	 */
	private Contact protocolSession;
	/**
	 * updateDomain replaces this default with the "from" attribute of a query. It forms the own
	 * bare JID, the occupant JIDs and the room JIDs ("name@conference." plus the domain).
	 */
	private String domain = "chat.example";
	/**
	 * Mode 1 selects the web session. Any other value sends through protocolSession, and only mode
	 * 2 refreshes that session in resume and sendKeepAlive.
	 */
	private int mode;
	/** The transport the settings chose (setMode), which a retry (startConnecting) keeps. */
	private int chosenMode = 1;
	/**
	 * Read by getHostOf and replaced by setServerHost.
	 */
	private String host = "o.chat.example";
	/**
	 * Set when SASL succeeds and cleared by resetAuth. It decides whether the next stream-features
	 * packet leads to the bind request.
	 */
	private boolean authenticated;
	/**
	 * It is false until the first SASL response is sent. After that, any further challenge gets an
	 * empty response and is not parsed.
	 */
	private boolean digestSent;

	/**
	 * userId, initiatorType and requestId describe the call request being answered;
	 * respondToRequest reads them. userId is cleared after a reject or any cancel sent from here.
	 */
	private String userId;
	private String initiatorType;
	private String requestId;
	/**
	 * Holds the id of a long-distance request that was cancelled on arrival. A later cancel
	 * carrying that id is ignored in the result branch.
	 */
	private String cancelledRequestId;

	public static String webClient = "nimbuzz-web";
	public static String pcClient = "nimbuzz-pc";
	public static String mobileClient = "nimbuzz-mobile";
	public static String gpsFeature = "gps-v1";
	public static String midpFeatureSet = "nimbuzz-midp groupchat-v1";

	public int getMode() {
		return mode;
	}

	public boolean isConnected() {
		return connected;
	}

	public String getDomain() {
		return domain;
	}

	public String getUserId() {
		return userId;
	}

	public String getInitiatorType() {
		return initiatorType;
	}

	/**
	 * When not connected, it resets negotiation to level 0, which restores the long names and
	 * Contact level 1. It then clears the retry count and starts the connection through a new
	 * Contact bound to this controller. When already connected, it only repeats onReady.
	 */
	public void connect() {
		if (!connected) {
			setProtocolVersion(0);
			retryCount = 0;
			new Contact(this, null).connect(this);
		} else if (uiListener != null) {
			uiListener.onReady();
		}
	}

	/**
	 * clearSession runs first, while the listeners and transport still exist, so the mode-1
	 * presence goes out through sendPacket. If no web session exists, that presence is queued
	 * instead and then discarded at the end of this method. Nulling the listeners makes later
	 * onConnectionLost and onTimeout calls return early.
	 */
	public void disconnect() {
		clearSession();
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		eventListener = null;
		uiListener = null;
		busy = false;
		// When mode is 1 but no web session is set, the else branch still tears down a protocol
		// session if one is held.
		if (mode == 1 && webSession != null) {
			webSession.bindController(null);
			webSession.close();
			webSession = null;
		} else if (protocolSession != null) {
			protocolSession.setController(null);
			protocolSession.sendTerminate();
			protocolSession = null;
		}
		// The next connect starts a new session; nothing queued for this one is sent there.
		connected = false;
		pendingPackets.removeAllElements();
		// Clears the shared open-session flag on Contact, so the next connect starts from a closed
		// state.
		Contact.sessionOpen = false;
	}

	/**
	 * Mode 1 asks the web session to check its link, and mode 2 refreshes the protocol session.
	 * Any other mode only has busy cleared.
	 */
	public void resume() {
		if (busy) {
			busy = false;
		}
		if (mode == 1) {
			if (webSession != null) {
				webSession.checkConnection();
			}
		} else {
			if (mode == 2 && protocolSession != null) {
				protocolSession.refreshSession();
			}
		}
	}

	/**
	 * Unlike disconnect, this keeps the listeners, the session references, the queue and the
	 * connected flag; it only closes the transport. A non-1 mode with no protocol session returns
	 * after clearing pendingRetry.
	 */
	public void pause() {
		pendingRetry = false;
		if (mode == 1) {
			if (webSession != null) {
				webSession.close();
			}
		} else {
			if (protocolSession == null) {
				return;
			}
			protocolSession.sendTerminate();
		}
	}

	/**
	 * The ping payload is a single space. Only the web session is checked, so without one the
	 * controller reports itself disconnected, unless an HTTP-binding session (mode 2) is there:
	 * a poll on its session id keeps that one alive.
	 */
	public void sendKeepAlive() {
		// On the fall-through path connected becomes false whether or not a UI listener is set. In
		// the catch, connected changes only when a listener exists.
		try {
			if (webSession != null) {
				webSession.sendPing(" ");
				return;
			}
			if (mode == 2 && protocolSession != null) {
				protocolSession.refreshSession();
				return;
			}
			connected = false;
			if (uiListener != null) {
				busy = false;
				uiListener.onDisconnected(false);
			}
		} catch (Exception e) {
			if (uiListener != null) {
				connected = false;
				busy = false;
				uiListener.onDisconnected(false);
			}
		}
	}

	/**
	 * Only mode 1 queues and reports failures. In any other mode the packet goes straight to
	 * protocolSession.
	 */
	public void sendPacket(XmlElement packet) {
		if (mode == 1) {
			if (webSession == null) {
				// The packet is kept for the flush after the next login result, and connected
				// turns false so callers see the link as down.
				pendingPackets.addElement(packet);
				connected = false;
				if (uiListener != null) {
					uiListener.onDisconnected(false);
				}
			} else {
				try {
					webSession.sendPacket(packet);
				} catch (Exception e) {
					pendingPackets.addElement(packet);
					connected = false;
					if (uiListener != null) {
						uiListener.onDisconnected(false);
					}
				}
			}
		} else {
			protocolSession.sendStanza(packet);
		}
	}

	/**
	 * Dispatches on stanza class, then on the iq type code. Every exception is swallowed, so a bad
	 * packet is dropped without any report. An OutOfMemoryError triggers Contact.handleOutOfMemory.
	 * The idle check after the try runs for every packet, including failed ones.
	 */
	public void handleIncoming(XmlElement packet) {
		try {
			if (packet instanceof IqStanza) {
				IqStanza iq = (IqStanza) packet;
				// The branches are keyed on the iq type codes 1 to 4; any other code is ignored.
				switch (iq.getTypeCode()) {
					case 1:
						// Only version and disco-info queries are answered; any other query under
						// code 1 gets no reply.
						if (Contact.isVersionQuery(iq)) {
							String from = iq.getFrom();
							String id = iq.getId();
							sendPacket(Contact.buildVersionResult(from, id));
						} else if (Contact.isDiscoInfoQuery(iq)) {
							String from = iq.getFrom();
							String id = iq.getId();
							String jadVersion = Nimbuzz.getVersion();
							// A missing or empty application version is sent as "0.0.0" so the
							// reply still carries a version string.
							if (jadVersion == null || jadVersion.length() == 0) {
								jadVersion = "0.0.0";
							}
							sendPacket(Contact.buildDiscoInfoResult(from, id, jadVersion));
						}
						break;
					case 2:
						// takeCallRequest runs only for an rp set request that is not long
						// distance. If it returns false because no initiator is named, the packet
						// falls through to the roster and other checks below.
						if (Contact.isRpSetRequest(iq) && !Contact.isLongDistance(iq) && takeCallRequest(iq)) {
							break;
						}
						if (Contact.isRosterIq(iq)) {
							RosterItem[] items = Contact.parseRosterItems(iq);
							if (uiListener != null) {
								uiListener.onRosterUpdated(items);
							}
						} else if (Contact.isLongDistance(iq)) {
							// The request's id is stored in both requestId and cancelledRequestId. cancelledRequestId
							// later filters out cancels carrying that same id. The request is
							// answered with a cancel right away, and sendCancelRequestTo clears
							// userId.
							callRequest = iq;
							Contact.getRecipientType(callRequest);
							requestId = callRequest.getAttribute("id");
							userId = Contact.getInitiator(callRequest);
							initiatorType = Contact.getInitiatorType(callRequest);
							Contact.getPhone(callRequest);
							Contact.getInitiator(callRequest);

							if (callRequest != null) {
								cancelledRequestId = callRequest.getAttribute("id");
							}
							String fromJid = appController.getAccount().displayName + "@" + domain + "/" + clientIdentifier;
							String recipientType = "nimbuzz";

							sendCancelRequestTo(userId, initiatorType, requestId, fromJid, recipientType);
						} else if (Contact.isRosterXIq(iq)) {
							String from = iq.getFrom();
							Vector items = Contact.getRosterX(iq);
							if (items != null) {
								// An iq carries no roster item, so applyRosterUpdate acts on
								// additions here only when the sender is a domain service;
								// additions from a user are not shown.
								applyRosterUpdate(null, from, items);
							}
						} else if (Contact.isRosterHashQuery(iq)) {
							if (eventListener != null) {
								// The roster hash result goes to the event listener under code 4
								// and is dropped when no listener is set.
								eventListener.handleIq(iq, 4);
							}
						} else if (Contact.hasSessionInit(iq) || Contact.isOpen(iq) || Contact.hasData(iq) || Contact.isClose(iq)) {
							if (eventListener != null) {
								// Session-init, open, data and close iqs share code 2 on the event
								// listener.
								eventListener.handleIq(iq, 2);
							}
						}
						break;
					case 3:
						if (Contact.isRosterIq(iq)) {
							RosterItem[] items = Contact.parseRosterItems(iq);
							if (uiListener != null) {
								uiListener.onRosterReceived(items);
							}
						} else if (Contact.isRpResultIq(iq)) {
							String response = Contact.getResponse(iq);
							if (response != null) {
								// Both reject and accept go to the event listener under code 3;
								// only a cancel is handled in this method.
								if (response.equals("reject") && eventListener != null) {
									eventListener.handleIq(iq, 3);
								}
								if (response.equals("accept")) {
									if (eventListener != null) {
										eventListener.handleIq(iq, 3);
									}
								} else if (response.equals("cancel")) {
									String from = Contact.getInitiator(iq);
									// A cancel is ignored when its initiator equals the own full
									// JID (case-insensitive), when it has no id, or when its id
									// equals the stored cancelledRequestId.
									if (from != null && !from.toLowerCase().equals(appController.getFullJid().toLowerCase()) && iq.getId() != null && !iq.getId().equals(cancelledRequestId)) {
										// The cancelled call stops ringing and the pending caller
										// is forgotten. It is then stored as missed with its
										// initiator type, and CallRequests is told it was
										// cancelled.
										appController.stopRinging();
										userId = null;
										appController.storeMissedCall(from, Contact.getInitiatorType(iq));
										CallRequests.cancelled(appController);
									}
								}
							}
						} else if (Contact.isRoomIq(iq)) {
							appController.dispatchPacket(iq, 3);
						} else if (Contact.isCustomContentResult(iq)) {
							appController.handleStanza(packet, 3);
						} else if (Contact.isServiceDiscoveryResult(iq)) {
							if (eventListener != null) {
								eventListener.handleIq(packet, 3);
							}
						} else if (Contact.isPacketData(iq)) {
							if (eventListener != null) {
								eventListener.handleIq(packet, 3);
							}
						} else if (Contact.isBlockedUsersList(iq) || Contact.isNonModeratorList(iq) || Contact.isUsersToBanList(iq) || Contact.isUsersToKickList(iq)) {
							if (eventListener != null) {
								eventListener.handleIq(packet, 3);
							}
						} else if (Contact.isLoginPacket(iq)) {
							if (pingTimer != null) {
								pingTimer.cancel();
							}
							if (Contact.keepAliveEnabled) {
								int keepAlive = 1000 * (80 * 2);//160 seconds
								pingTimer = new Timer();
								// The delay and period are equal, so the first PingTask runs 160
								// seconds after login and then every 160 seconds.
								pingTimer.schedule(new PingTask(this, null), keepAlive, keepAlive);
							}
							if (mode == 1 && webSession != null) {
								try {
									// Each packet is removed only after it was sent. A send that
									// throws leaves that packet at the head, with the rest still
									// in order, for the next login result.
									while (pendingPackets.size() > 0) {
										webSession.sendPacket((XmlElement) pendingPackets.elementAt(0));
										pendingPackets.removeElementAt(0);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (eventListener != null) {
								eventListener.handleIq(packet, 3);
							}
						} else {
							if (eventListener != null) {
								eventListener.handleIq(packet, 3);
							}
						}
						break;
					case 4:
						// For code 4, custom-content and room iqs go to the application
						// controller, and everything else goes to the event listener.
						if (Contact.isCustomContentResult(iq)) {
							appController.handleStanza(packet, 4);
						} else if (Contact.isRoomIq(iq)) {
							appController.dispatchPacket(iq, 4);
						} else {
							if (eventListener != null) {
								eventListener.handleIq(packet, 4);
							}
						}
						break;
					default:
						break;
				}
			} else if (packet instanceof MessageStanza) {
				MessageStanza message = (MessageStanza) packet;
				String body = message.getBody();
				String from = message.getFrom();
				boolean fromRoomItself = false;
				RosterItem item = null;
				String id = message.getDelayStamp();

				if (message.getType() == 3) {
					int nickIdx = from.indexOf("/");
					if (nickIdx != -1) {
						String nick = from.substring(nickIdx + 1);
						String occupantJid = nick + "@" + domain;
						item = appController.findRosterItem(occupantJid);
						if (item == null) {
							// An occupant not on the roster gets a temporary item that is not
							// added to the roster.
							item = new RosterItem(occupantJid, nick, null, null, 0, null);
						}
					} else {
						// A room JID without '/' means the room itself sent the message, so item
						// stays null and the type-3 case shows it as room information.
						fromRoomItself = true;
					}
				} else {
					// Other types are looked up by the full from value; an unknown sender gets a
					// temporary item.
					item = appController.findRosterItem(from);
					if (item == null) {
						item = new RosterItem(from, null, null, null, 0, null);
					}
				}
				// The checks below are tried in order, and the first match wins. For example, a
				// message with a nick only updates the nickname and never reaches the type switch.
				if (Contact.hasNick(message)) {
					if (item != null) {
						String nick = Contact.getNick(message);
						if (nick != null) {
							item.setNickname(nick);
							appController.onItemUpdated(item);
							appController.getMainScreen().updateItem(item);
						}
					}
				} else if (Contact.isRosterXMessage(message)) {
					Contact.logContactsReceived();
					Vector items = Contact.getRosterXItems(message);

					if (items != null) {
						applyRosterUpdate(item, from, items);
					}
				} else if (Contact.isBuzzStatus(message)) {
					String buzzId = Contact.getBuzzId(message);
					if (buzzId != null) {
						// The buzz entries in list 3 are scanned, and the first one whose jid
						// matches the id is marked active. The main screen is then rebuilt and the
						// alert indicator cleared.
						Vector buzzList = Contact.loadEntries(3, false);
						if (buzzList != null) {
							for (int i = 0; i < buzzList.size(); i++) {
								Contact buzz = (Contact) buzzList.elementAt(i);
								if (buzz.jid.equals(buzzId)) {
									Contact.setActive(3, buzz.actionCode, true);
									appController.getMainScreen().rebuild();
									appController.setHasAlerts(false);
									break;
								}
							}
						}
					}
				} else if (Contact.isRosterInvite(message)) {
					String inviterJid = Contact.getInviteFrom(message);
					RosterItem inviteItem = appController.findRosterItem(inviterJid);
					// A join happens only when the inviter is on the roster and the room is not
					// already open.
					if (inviteItem != null && !Contact.isRoomOpen(Contact.extractSenderNode(message))) {
						String roomName = Contact.extractSenderNode(message);
						// The account display name is used as the nick, with no password, and
						// marked as invited.
						joinRoom(roomName, appController.getAccount().displayName, true, null);
						// inviterJid must contain '@'. Otherwise substring throws, the outer catch
						// drops the group but the join is sent.
						String inviterName = inviterJid.substring(0, inviterJid.indexOf("@"));
						ContactGroup newGroup = new ContactGroup(roomName);
						newGroup.sender = roomName;
						newGroup.jid = roomName + "@conference." + domain;
						appController.showGroupInvite(newGroup, inviteItem);
					}
				} else if (Contact.isVoiceMessage(message)) {
					Contact.logMessageVoiceReceived();
					appController.storeVoiceMessage(message);
				} else if (Contact.isFileTransfer(message)) {
					Contact.logMessageFileReceived();
					appController.storeIncomingFile(message);
				} else if (Contact.isVoicemail(message)) {
					// nothing further to do for this kind of message
				} else {
					switch (message.getType()) {
						case 1:
							if (item != null) {
								// Type 1 matches what sendNormalMessage and sendToMany send. A
								// message with a chat state updates the item without a body.
								// Otherwise a non-empty body is stored as a new entry in list 1,
								// keyed by its delay stamp.
								int chatState = message.getChatState();
								if (chatState != -1) {
									item.sessionActive = chatState != -1;
									appController.applyChatMessage(item, null, null, chatState);
								} else {
									Contact.logMessageReceivedInbox();
									if (body != null && body.length() > 0) {
										Contact.addEntry(1, new Contact(0, item.jid, item.getDisplayName(), id, false), body);
										if (chatListener != null) {
											// The chat listener and application events fire only
											// when a listener is set; with none, the entry is
											// stored silently.
											chatListener.notifyEvent(1);
											appController.handleEvent(3);
										}
									}
								}
							}
							break;
						case 2:
							if (item != null) {
								// The resource from the sender's full JID replaces the item's
								// resource when one is present.
								String resource = RosterItem.getResource(from);
								if (resource != null) {
									item.setResource(resource);
								}
								int chatState = message.getChatState();
								// sessionActive follows whether a chat state was present.
								// sendDirectMessage reads it to decide whether to attach a state
								// and whether to send an empty message.
								item.sessionActive = chatState != -1;

								appController.applyChatMessage(item, body, id, chatState);
								if (body != null && body.length() > 0) {
									chatListener.notifyEvent(2);
									appController.handleEvent(2);
								}
							}
							break;
						case 3:
							String sender = Contact.extractSenderNode(message);
							Object row = appController.getChatHandler().findRoom(sender);
							if (row != null) {
								if (!fromRoomItself) {
									if (item != null) {
										if (!appController.getFullJid().toLowerCase().startsWith(item.jid.toLowerCase())) {
											appController.appendMessageTo(row, item, body, id);
											if (body != null && body.length() > 0) {
												chatListener.notifyEvent(3);
												appController.handleEvent(2);
											}
										}
									}
								} else {
									appController.showRoomInfo(row, body);
								}
							}
							break;
						case 5:
							// Error messages with an empty body are ignored. Those from a known
							// domain are shown as gateway errors. A 406 with error type 3 and
							// condition 5 is suppressed, and any other error is shown.
							if (body != null && body.compareTo("") != 0) {
								if (Contact.isFromKnownDomain(message)) {
									appController.showGatewayError(body);
								} else if (!(message.getErrorCode() == 406 && Contact.getErrorType(message) == 3 && Contact.getErrorCondition(message) == 5)) {
									appController.showMessage(body, true, true);
								}
							}
							break;
						case 6:
							// Buzzes are accepted only from senders on the roster; others are
							// dropped.
							RosterItem rosterItem = appController.findRosterItem(message.getFrom());
							if (rosterItem != null) {
								String buzzKind = message.getBuzzType();
								if (buzzKind != null) {
									String timestamp = message.getDelayStamp();
									String subject = message.getSubject();
									String text = message.getBody();
									int type = appController.typeToCode(buzzKind);
									Contact contactRecord = new Contact(0, rosterItem.jid, rosterItem.getDisplayName(), timestamp, subject, false);
									// The buzz kind code is stored in this record's lineHeight
									// field.
									contactRecord.lineHeight = type;
									// An empty buzz text is replaced by a fixed string for kinds
									// 4, 5 and 6; other kinds keep the empty or null text.
									if (text == null || text.compareTo("") == 0) {
										switch (type) {
											case 4:
												text = Contact.getString((short) 158);
												break;
											case 5:
												text = Contact.getString((short) 157);
												break;
											case 6:
												text = Contact.getString((short) 163);
												break;
											default:
												break;
										}
									}
									Contact.addEntry(3, contactRecord, text);
									appController.getMainScreen().notifyEvent(6);
								}
							}
							break;
						default:
							break;
					}
				}
			} else if (packet instanceof PresenceStanza) {
				PresenceStanza presence = (PresenceStanza) packet;
				// Only presences of type 1 reach the event listener, while every presence reaches
				// the UI listener.
				if (presence.getType() == 1 && eventListener != null) {
					eventListener.handlePresence(presence, presence.getType());
				}
				if (uiListener != null) {
					uiListener.onPresence(presence);
				}
			} else if (Contact.isStreamFeatures(packet)) {
				boolean handled = true;
				// In stage 0 the offered mechanisms are compared case-insensitively with
				// "DIGEST-MD5". finishConnect runs whether or not it was found, and
				// startAuthentication later acts only if stage 1 was reached.
				if (authStage == 0) {
					String[] mechanisms = Contact.getSaslMechanisms(packet);
					if (mechanisms != null) {
						for (int i = 0; i < mechanisms.length; i++) {
							if (mechanisms[i].toUpperCase().equals("DIGEST-MD5")) {
								saslAuthenticator = Contact.getSaslAuthenticator();
								authStage = 1;
								break;
							}
						}
					}
					finishConnect();
					handled = false;
				} else if (authenticated) {
					// After authentication, whether the server offers a session is stored on the
					// application controller, and the bind request names clientIdentifier as the
					// resource.
					appController.errorShown = Contact.offersSession(packet);
					sendPacket(Contact.buildBindRequest(clientIdentifier));
					handled = false;
				}
				// handled stays true only when authStage is nonzero and authentication has not
				// succeeded. Negotiation is settled here only while protocolVersion is still 0.
				if (handled && protocolVersion == 0) {
					// compression negotiation is switched off
					if (!pendingRetry && false) {
						boolean compressionSupported = false;
						String[] methods = Contact.getCompressionMethods(packet);
						if (methods != null) {
							for (int i = 0; i < methods.length; i++) {
								if (methods[i].toLowerCase().equals("nm1")) {
									compressionSupported = true;
									break;
								}
							}
						}
						if (compressionSupported) {
							sendPacket(Contact.buildCompress("nm1"));
						} else {
							setProtocolVersion(1);
							finishConnect();
						}
					} else {
						// Level 1 keeps the long names and Contact level 1 before the UI is told
						// the connection is ready.
						setProtocolVersion(1);
						finishConnect();
					}
				}
			} else if (Contact.isSaslChallenge(packet)) {
				boolean challengeOk = true;
				// The challenge is parsed only before the first response. If parsing throws, no
				// response is sent and digestSent stays false.
				if (!digestSent) {
					try {
						saslAuthenticator.parseChallenge(packet.getText());
					} catch (Exception e) {
						challengeOk = false;
					}
				}
				if (challengeOk) {
					XmlElement response;
					if (!digestSent) {
						response = Contact.buildSaslResponse(saslAuthenticator);
					} else {
						response = Contact.buildEmptySaslResponse();
					}
					sendPacket(response);
					// The flag is set after the send, so the next challenge in this attempt gets
					// the empty response.
					digestSent = true;
				}
			} else if (Contact.isSaslFailure(packet)) {
				// Not-authorized resets the digest state and returns the user to the login form
				// with string 523. Any other failure restarts the stream with a new header.
				if (Contact.isNotAuthorized(packet)) {
					digestSent = false;
					saslAuthenticator.clearState();
					appController.showAccountScreen(ConnectScreen.LOGIN_FORM, Contact.getString((short) 523), (short) 0);
					appController.restoreScreen();
				} else {
					sendStreamHeader();
				}
			} else if (Contact.isSaslSuccess(packet)) {
				// Success needs a new stream header. The features that follow take the
				// authenticated branch above.
				authenticated = true;
				sendStreamHeader();
			} else if (Contact.isCompressNamespace(packet)) {
				// A confirmed compression moves to level 2 and reconnects through a new Contact.
				// Any other compress answer falls back to level 1 and finishes the connect.
				if (Contact.isCompressed(packet)) {
					setProtocolVersion(2);
					new Contact(this, null).connectWithConference(this);
				} else {
					setProtocolVersion(1);
					finishConnect();
				}
			}
		} catch (OutOfMemoryError e) {
			Contact.handleOutOfMemory();
		} catch (Exception e) {
		}
		// The check runs after every packet. For example, with lastActivityTime at 1,000,000 and
		// the clock at 1,080,000, the difference is 80000 ms and a keep-alive is sent. This class
		// never updates the time itself.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastActivityTime >= 80000) {
			sendKeepAlive();
		}
	}

	/**
	 * It answers the stored request using userId, initiatorType and requestId, with the own full
	 * JID as the only recipient. Accepting keeps userId, so a later cancel can still name the
	 * caller.
	 */
	public void respondToRequest(boolean accept) {
		String from = appController.getAccount().displayName + "@" + domain + "/" + clientIdentifier;
		String response = (!accept) ? "reject" : "accept";
		XmlElement packet = Contact.buildRpResponse(new String[]{from}, userId, initiatorType, requestId, response, new String[]{"nimbuzz"});
		sendPacket(packet);
		if (!accept) {
			userId = null;
		}
	}

	public void requestProfile(String target, int requestKind) {
		String ownBareJid = appController.getAccount().displayName + "@" + domain;
		if (target == null) {
			target = ownBareJid;
		}
		// == compares references, so ownProfile is true only when target was null and defaulted above. A
		// caller passing an equal but separate string gets false.
		boolean ownProfile = target == ownBareJid;
		XmlElement packet = Contact.buildProfileQuery(target, ownProfile, requestKind);
		sendPacket(packet);
	}

	/**
	 * Only the first non-null list is handled, with precedence add, then modify, then delete. from
	 * must be non-null.
	 */
	private void applyRosterUpdate(RosterItem item, String from, Vector items) {
		RosterItem[] added = Contact.filterRosterItems(items, "add");
		RosterItem[] modifiedItems = Contact.filterRosterItems(items, "modify");
		RosterItem[] removedItems = Contact.filterRosterItems(items, "delete");
		if (added != null) {
			if (from.indexOf("@") == -1 && from.endsWith("." + Contact.getDomain())) {
				for (int i = 0; i < added.length; i++) {
					RosterItem newItem = added[i];
					if (appController.findRosterItem(newItem.jid) == null) {
						appController.getSessionControllerInstance().updateRoster(newItem.jid, newItem.getName(),
								0, (String[]) null);
						appController.getSessionControllerInstance().sendPresence(5, newItem.jid, "0", 0);
					}
				}
			} else {
				if (item != null) {
					// Additions sent by a user go to screen 6 for the user to choose, and only
					// when a sender item is known.
					appController.showRosterGroupScreen(6, item, added);
				}
			}
		} else if (modifiedItems != null) {
			// Modified items are re-sent with their names and groups, followed by a type-5
			// presence.
			for (int i = 0; i < modifiedItems.length; i++) {
				appController.getSessionControllerInstance().updateRoster(modifiedItems[i].jid,
						modifiedItems[i].getName(), 0, modifiedItems[i].groups);
				appController.getSessionControllerInstance().sendPresence(5, modifiedItems[i].jid, "0", 0);
			}
		} else if (removedItems != null) {
			for (int i = 0; i < removedItems.length; i++) {
				// Deletions are roster sets with subscription code 4 and no name or groups.
				appController.getSessionControllerInstance().updateRoster(removedItems[i].jid, (String) null,
						4, (String[]) null);
			}
		}
	}

	/**
	 * The text is escaped and sent as type 2.
	 */
	public void sendDirectMessage(RosterItem item, String text, int chatState, boolean chatWindow) {
		Contact.logChatMessageSent();
		MessageStanza chatMessage = new MessageStanza(item.getAddress(), RosterPanel.escapeXml(text));
		chatMessage.setType(2);
		// The state is attached when a session is active or the message comes from a chat window.
		if (item.sessionActive || chatWindow) {
			Contact.logChatNewSession();
			chatMessage.addChatState(chatState);
		}
		// The && binds before the ||. Non-empty text is sent in any case, and an empty text is
		// sent only when a session is active, as a state-only message.
		if (text != null && text.length() > 0 || item.sessionActive) {
			sendPacket(chatMessage);
		}
	}

	public void sendRoomMessage(String roomName, String message) {
		if (message != null && message.length() > 0) {
			MessageStanza roomMessage = new MessageStanza(roomName.toLowerCase() + "@conference." + domain, RosterPanel.escapeXml(message));
			roomMessage.setType(3);
			sendPacket(roomMessage);
		}
	}

	public void sendNormalMessage(String jid, String message) {
		MessageStanza chatMessage = new MessageStanza(jid, RosterPanel.escapeXml(message));
		chatMessage.setType(1);
		sendPacket(chatMessage);
	}

	public void sendToMany(String[] jids, String message) {
		// One multicast stanza addresses every JID, with the domain passed to the stanza.
		MessageStanza multicast = new MessageStanza(jids, RosterPanel.escapeXml(message), domain);
		multicast.setType(1);
		sendPacket(multicast);
	}

	public void sendContacts(RosterItem[] items, RosterItem recipient) {
		XmlElement packet = Contact.createRosterExchange(items, recipient);
		sendPacket(packet);
	}

	public void setAccountSetting(String key, String value) {
		XmlElement p = Contact.buildAccountSettingsSet(key, value);
		sendPacket(p);
	}

	public void sendLocationCorrection(String countryCode, String number) {
		XmlElement p = Contact.buildIpLocationCorrection(countryCode, number);
		sendPacket(p);
	}

	public void unbanUser(String roomName, String jid) {
		XmlElement p = Contact.buildUnbanUser(roomName, jid);
		sendPacket(p);
	}

	public void acceptStreamInitiation(String id, String to) {
		XmlElement p = Contact.buildStreamInitAccept(id, to);
		sendPacket(p);
	}

	public void submitRoomConfig(String roomName, String password) {
		XmlElement p = Contact.createRoomConfigSubmit(roomName, password);
		sendPacket(p);
	}

	public void banUser(String roomName, String jid) {
		XmlElement p = Contact.buildBanUser(roomName, jid);
		sendPacket(p);
	}

	public void kickUser(String roomName, String nick) {
		XmlElement p = Contact.buildKickUser(roomName, nick);
		sendPacket(p);
	}

	public void forwardFile(RosterItem[] recipients, String fileName) {
		XmlElement p = Contact.createFileForward(recipients, fileName);
		sendPacket(p);
	}

	public void updateProfile(ContactInfo profile, int requestKind) {
		XmlElement profileUpdate = Contact.createProfileUpdate(profile, requestKind);
		sendPacket(profileUpdate);
	}

	public void inviteToRoom(String roomName, String[] invitees) {
		XmlElement p = Contact.createRoomInvite(invitees, roomName);
		sendPacket(p);
	}

	public void setVisibility(String name, boolean add) {
		XmlElement p = Contact.buildInvertedModeQuery(appController.getFullJid(), name, add);
		sendPacket(p);
	}

	public void setSubscription(String name, boolean add) {
		XmlElement p = Contact.buildModeQueryAlt(appController.getFullJid(), name, add);
		sendPacket(p);
	}

	public void answerSaf(String id, boolean refuse) {
		XmlElement p = Contact.buildModeQuery(appController.getFullJid(), id, refuse);
		sendPacket(p);
	}

	public void sendIqResult(String id, String to) {
		XmlElement p = Contact.buildResult(appController.getFullJid(), to, id);
		sendPacket(p);
	}

	public void sendIbbClose(String service, String sid) {
		XmlElement p = Contact.buildIbbClose(service, appController.getFullJid(), sid);
		sendPacket(p);
	}

	public void sendIbbOpen(String service, String sid) {
		XmlElement p = Contact.buildIbbOpen(service, appController.getFullJid(), sid);
		sendPacket(p);
	}

	public void checkAvatarUpdate(String jid, String md5) {
		int avatarSize = appController.getAvatarHeight();
		XmlElement p = Contact.buildAvatarCheckUpdate(jid, md5, appController.getFullJid(), avatarSize);
		sendPacket(p);
	}

	public void sendCallRequest(String recipient, String type) {
		String from = appController.getFullJid();
		// The type is matched case-insensitively; other types pass unchanged.
		if (type.toLowerCase().equals("gtalk")) { //Convert 'gtalk' to 'google'
			type = "google";
		}
		XmlElement p = Contact.buildRpRequest(recipient, type, from);
		sendPacket(p);
	}

	public void sendCallRequest(String[] recipients, String[] types) {
		String from = appController.getFullJid();
		// The caller's types array is rewritten in place.
		for (int i = 0; i < types.length; i++) {
			if (types[i].toLowerCase().equals("gtalk")) {//Convert 'gtalk' to 'google'
				types[i] = "google";
			}
		}
		XmlElement p = Contact.buildRpRequest(recipients, types, from);
		sendPacket(p);
	}

	public void requestVersionCheck() {
		String jadVersion = Nimbuzz.getVersion();
		if (jadVersion == null || jadVersion.length() == 0) {
			jadVersion = "0.0.0";
		}
		// Sends the application's version ("0.0.0" when empty), the fixed label "Beta", and the
		// profiles and device model that the application class reports.
		XmlElement p = Contact.buildVersionManagementRequest(jadVersion, "Beta", Nimbuzz.getProfiles(), Nimbuzz.getDeviceModel());
		sendPacket(p);
	}

	/**
	 * Unlike disconnect, this keeps the listeners, the queue, the connected flag and the session
	 * references. It resets authentication, stops pinging and closes the transport through pause.
	 */
	public void stop() {
		clearSession();
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		pause();
	}

	/**
	 * In mode 1, a short type-3 presence goes to the domain before the per-attempt auth flags are
	 * reset.
	 */
	public void clearSession() {
		// The presence goes out before resetAuth, while the current session state is still in
		// place.
		if (mode == 1) {
			sendPresence(3, domain, "0", 0);
		}
		resetAuth();
	}

	/**
	 * Only the "from" entry is read; a missing entry keeps the current domain. Once a protocol
	 * version is set, the UI is told again that the connection is ready.
	 */
	public void updateDomain(Hashtable queryAttrs) {
		Object domainObj = queryAttrs.get("from");
		if (domainObj != null) {
			domain = (String) domainObj;
		}
		if (protocolVersion != 0) {
			finishConnect();
		}
	}

	/**
	 * A null exception reports onDisconnected(true) and any other reports false. Since connected
	 * turns false, a repeated loss is reported only once.
	 */
	public void onConnectionLost(Exception e) {
		if (busy || this.uiListener == null) {
			return;
		}
		if (connected) {
			connected = false;
			uiListener.onDisconnected(e == null ? true : false);
		}
	}

	/**
	 * This reports only while the controller is neither connected nor busy and a UI listener is
	 * set.
	 */
	public void onTimeout() {
		if (connected || busy || uiListener == null) {
			return;
		}
		busy = false;
		uiListener.onDisconnected(false);
	}

	/**
	 * The only place here that marks the session connected; the UI hears onReady if a listener is
	 * set.
	 */
	private void finishConnect() {
		busy = false;
		connected = true;
		if (uiListener != null) uiListener.onReady();
	}

	public void onError(Exception e) {
		busy = false;
		if (uiListener != null) {
			uiListener.onFailure();
		}
	}

	public void notifyProgress(int byteCount) {
		if (uiListener != null) uiListener.addBytesSent(byteCount);
	}

	/**
	 * This acts only after DIGEST-MD5 was chosen and before SASL success. The account is attached
	 * to the authenticator before the auth packet is sent.
	 */
	public void startAuthentication(Contact account) {
		if (authStage == 1 && !authenticated) {
			saslAuthenticator.attachContact(account);
			sendPacket(Contact.buildSaslAuth());
		}
	}

	/**
	 * An avatar height of 0 or less sends no request.
	 */
	public void requestAvatar(String jid) {
		String fullJID = appController.getFullJid();
		int avatarSize = appController.getAvatarHeight();
		if (avatarSize > 0) {
			XmlElement avatarRequest = Contact.buildAvatarRequest(fullJID, jid, avatarSize);
			sendPacket(avatarRequest);
		}
	}

	public void releaseRoom(String roomName) {
		XmlElement cancel = Contact.createRoomCancel(roomName, appController.getAccount().displayName + "@" + domain + "/" + clientIdentifier);
		sendPacket(cancel);
	}

	public void leaveRoom(String roomName) {
		// The room name is lowercased and the account display name is used as the nick, matching
		// how joinRoom and sendRoomMessage name rooms.
		XmlElement leavePresence = Contact.createLeavePresence(roomName.toLowerCase(), appController.getAccount().displayName);
		sendPacket(leavePresence);
	}

	public void registerEmail(String email) {
		XmlElement emailRequest = Contact.buildRegisterEmailRequest(appController.getAccount().displayName, email);
		sendPacket(emailRequest);
	}

	public void requestLocation(String jid) {
		XmlElement locationRequest = Contact.buildGeolocRequest(appController.getFullJid(), jid);
		sendPacket(locationRequest);
	}

	public void setPartnerId(String partnerId) {
		XmlElement query = Contact.buildPartnerIdSet(appController.getFullJid(), partnerId);
		sendPacket(query);
	}

	public void removeAvatar() {
		String from = appController.getFullJid();
		XmlElement removeRequest = Contact.buildAvatarRemoveRequest(from);
		sendPacket(removeRequest);
	}

	public void sendAvatarDiscovery() {
		String from = appController.getFullJid();
		XmlElement discovery = Contact.buildAvatarDiscoveryRequest(from);
		sendPacket(discovery);
	}

	public void requestClientConfig() {
		XmlElement p = Contact.buildClientConfRequest(appController.getFullJid());
		sendPacket(p);
	}

	public void requestUnreadBuzzes() {
		XmlElement p = Contact.buildUnreadBuzzRequest();
		sendPacket(p);
	}

	public void sendStreamHeader() {
		// Sent to restart the stream after SASL success and after a failure other than
		// not-authorized.
		XmlElement p = Contact.buildStreamHeader();
		sendPacket(p);
	}

	public void requestRoster() {
		XmlElement rosterRequest = Contact.buildRosterGet();
		sendPacket(rosterRequest);
	}

	public void discoverServices() {
		XmlElement p = Contact.buildServiceDiscoveryItems();
		sendPacket(p);
	}

	public void requestSession() {
		XmlElement p = Contact.buildSessionRequest();
		sendPacket(p);
	}

	public void requestMaxConferenceParticipants() {
		XmlElement p = Contact.createMaxConferenceQuery();
		sendPacket(p);
	}

	public void requestAccountSettings() {
		XmlElement p = Contact.buildAccountSettingsGet();
		sendPacket(p);
	}

	public void requestRosterHashUpdate() {
		XmlElement p = Contact.buildRestoreUsersRequest();
		sendPacket(p);
	}

	public void requestRegistrationForm() {
		XmlElement p = Contact.buildRegisterGet();
		sendPacket(p);
	}

	public void requestRosterHash() {
		XmlElement hashRequest = Contact.buildRosterRequest();
		sendPacket(hashRequest);
	}

	public void finishRoomCreation(String roomName) {
		XmlElement instantRoom = Contact.createInstantRoomIq(roomName);
		sendPacket(instantRoom);
	}

	public void requestFileDetails(String fileName) {
		XmlElement xml = Contact.buildFileGetRequest(fileName);
		sendPacket(xml);
	}

	public void requestCountryList(String continent) {
		XmlElement p = Contact.buildCountryListRequest(continent);
		sendPacket(p);
	}

	public void requestUsersToKick(String roomName) {
		XmlElement p = Contact.buildKickListQuery(roomName);
		sendPacket(p);
	}

	public void requestNonModerators(String roomName) {
		XmlElement p = Contact.buildNonModListQuery(roomName);
		sendPacket(p);
	}

	public void requestBannedUsers(String roomName) {
		XmlElement bannedUsersQuery = Contact.buildBlockedUsersQuery(roomName);
		sendPacket(bannedUsersQuery);
	}

	public void requestUsersToBan(String roomName) {
		XmlElement usersToBanQuery = Contact.buildBanListQuery(roomName);
		sendPacket(usersToBanQuery);
	}

	public void requestStoredFile(String fileName) {
		XmlElement fileRequest = Contact.buildFileGetIbbRequest(fileName);
		sendPacket(fileRequest);
	}

	public void deleteStoredFile(String fileName) {
		XmlElement deleteRequest = Contact.buildFileDeleteRequest(fileName);
		sendPacket(deleteRequest);
	}

	public void removeGateway(String jid) {
		XmlElement unregisterRequest = Contact.buildUnregisterRequest(jid);
		sendPacket(unregisterRequest);
	}

	public void acceptFileOffer(String offerId) {
		XmlElement accept = Contact.createSafQuery(offerId);
		sendPacket(accept);
	}

	public void requestFileList(String fileType) {
		XmlElement listRequest = Contact.buildFileListQuery(fileType);
		sendPacket(listRequest);
	}

	public void requestGatewayRegistrationForm(String gateway) {
		XmlElement formRequest = Contact.buildRegistrationQuery(gateway);
		sendPacket(formRequest);
	}

	public void requestRoomOccupants(String roomName) {
		XmlElement occupantsQuery = Contact.createRoomItemsQuery(roomName);
		sendPacket(occupantsQuery);
	}

	public void configureRoom(String roomName) {
		XmlElement configRequest = Contact.createRoomConfigRequest(roomName);
		sendPacket(configRequest);
	}

	public void acknowledgeBuzz(String buzzId) {
		XmlElement request = Contact.buildBuzzReadStatus(buzzId);
		sendPacket(request);
	}

	public void requestInviteLanguages(int requestType) {
		XmlElement languagesRequest = Contact.buildInviteLanguageRequest(requestType);
		sendPacket(languagesRequest);
	}

	/**
	 * Points the controller at the chat server's host; null or an empty name keeps the host it
	 * has.
	 */
	public void setServerHost(String serverHost) {
		if (serverHost != null && serverHost.length() > 0) {
			host = serverHost;
		}
	}

	/**
	 * Sends the login request (id NLgn) once the session is open. Its result starts the
	 * keep-alive timer and sends the packets queued while the connection was down.
	 */
	public void sendLogin() {
		XmlElement p = Contact.buildLoginRequest();
		sendPacket(p);
	}

	/**
	 * Both fields are set. setModeOf changes only mode, so a later startConnecting restores the
	 * mode chosen here.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		chosenMode = mode;
	}

	public void setEventListener(ListItemHost listener) {
		this.eventListener = listener;
	}

	public void setChatListener(ChatEventHandler mediator) {
		this.chatListener = mediator;
	}

	public void setUiListener(DisplayListener listener) {
		this.uiListener = listener;
	}

	/**
	 * It returns the value it stores, so it can be used inside an expression.
	 */
	static long setLastActivityTime(long time) {
		lastActivityTime = time;
		return time;
	}

	/**
	 * These static accessors give the rest of the package direct access to the private fields;
	 * each setter returns the value it assigned.
	 */
	static int getModeOf(ChatSessionController controller) {
		return controller.mode;
	}

	static String getHostOf(ChatSessionController controller) {
		return controller.host;
	}

	static Contact getProtocolSessionOf(ChatSessionController controller) {
		return controller.protocolSession;
	}

	static WebSession getWebSessionOf(ChatSessionController controller) {
		return controller.webSession;
	}

	static DisplayListener getUiListenerOf(ChatSessionController controller) {
		return controller.uiListener;
	}

	static Timer getPingTimerOf(ChatSessionController controller) {
		return controller.pingTimer;
	}

	static int setModeOf(ChatSessionController controller, int mode) {
		controller.mode = mode;
		return mode;
	}

	static boolean setConnectedOf(ChatSessionController controller, boolean connected) {
		controller.connected = connected;
		return connected;
	}

	static WebSession setWebSessionOf(ChatSessionController controller, WebSession webSession) {
		controller.webSession = webSession;
		return webSession;
	}

	static Contact setProtocolSessionOf(ChatSessionController controller, Contact protocolSession) {
		controller.protocolSession = protocolSession;
		return protocolSession;
	}

	static ListItemHost setEventListenerOf(ChatSessionController controller, ListItemHost listener) {
		controller.eventListener = listener;
		return listener;
	}

	static DisplayListener setUiListenerOf(ChatSessionController controller, DisplayListener listener) {
		controller.uiListener = listener;
		return listener;
	}

	// protocol level 2 switches to the shortened feature and client names
	private void setProtocolVersion(int version) {
		protocolVersion = version;
		switch (version) {
			case 0:
			case 1:
				voiceFeature = "voice-v1";
				wapClient = "nimbuzz-wap";
				windowsClient = "nimbuzz-windows";
				midpClient = "nimbuzz-midp";
				groupChatFeature = "groupchat-v1";
				voiceRpFeature = "voice-rp-v1";
				webClient = "nimbuzz-web";
				pcClient = "nimbuzz-pc";
				mobileClient = "nimbuzz-mobile";
				gpsFeature = "gps-v1";
				midpFeatureSet = "nimbuzz-midp groupchat-v1";
				Contact.setProtocolLevel(1);
				break;
			case 2:
				voiceFeature = "v1";
				wapClient = "nwp";
				windowsClient = "nw";
				midpClient = "nmp";
				groupChatFeature = "gc1";
				voiceRpFeature = "vrp1";
				webClient = "nwb";
				pcClient = "np";
				mobileClient = "nm";
				gpsFeature = "gp1";
				midpFeatureSet = "nmp gc1";
				Contact.setProtocolLevel(2);
				break;
			default:
				break;
		}
		appController.resetFeatureSet();
	}

	/**
	 * appController is static, so constructing a second controller replaces it for every instance. mode
	 * starts at 1.
	 */
	public ChatSessionController(Contact appController, DisplayListener listener) {
		// The queue is created here, before any send can add to it.
		mode = 1;
		ChatSessionController.appController = appController;
		this.uiListener = listener;
		pendingPackets = new Vector();
	}

	/**
	 * Each call starts a new thread; nothing here stops an earlier one.
	 * The transport is the one the settings chose.
	 */
	public void startConnecting() {
		// The mode chosen by setMode is restored first, undoing any change made through setModeOf
		// during the previous attempt.
		mode = chosenMode;
		busy = false;
		new Thread(new ReconnectTask(this, null)).start();
	}

	/**
	 * authStage and the authenticator reference are kept, so a reconnect reuses the chosen
	 * mechanism.
	 */
	public void resetAuth() {
		authenticated = false;
		digestSent = false;
		if (saslAuthenticator != null) {
			saslAuthenticator.clearState();
		}
	}

	/**
	 * lastSetAndContent needs at least two entries. Any exception, including a short array, drops the
	 * request silently.
	 */
	public void requestCustomContent(int[] lastSetAndContent) {
		try {
			// The application controller's screen width and height go with the domain and the two
			// values.
			XmlElement p = Contact.buildNccRequest(domain, lastSetAndContent[0], lastSetAndContent[1], appController.getScreenWidth(), appController.getScreenHeight());
			sendPacket(p);
		} catch (Exception e) {
		}
	}

	public void sendIbbData(String service, String data, int seq, String sid) {
		XmlElement p = Contact.buildIbbDataPacket(service, appController.getFullJid(), data, seq, sid);
		sendPacket(p);
	}

	/**
	 * Every argument is passed through, along with the own full JID.
	 */
	public void sendPhoneValidation(String type, String phoneNumber, String unused, String countryCode) {
		XmlElement p = Contact.createPhoneValidation(appController.getFullJid(), type, phoneNumber, unused, countryCode);
		sendPacket(p);
	}

	public void offerFile(RosterItem[] recipients, String fileName, String size, String description, String sid, boolean voiceMessage, long duration) {
		XmlElement p = Contact.buildSafRequest(appController.getFullJid(), recipients, fileName, size, description, sid, voiceMessage, duration);
		sendPacket(p);
	}

	public void grantModerator(String roomName, String jid, String nick) {
		XmlElement grant = Contact.createModeratorGrant(appController.getFullJid(), roomName, jid, nick);
		sendPacket(grant);
	}

	public void sendRegistration(String gateway, String userName, String password) {
		XmlElement request = Contact.buildGatewayRegisterRequest(gateway, userName, password);
		sendPacket(request);
	}

	public void offerAvatar(String fileName, String size, String sid) {
		XmlElement offer = Contact.buildAvatarUploadOffer(fileName, size, sid);
		sendPacket(offer);
	}

	public void sendAccountRemoval(String to, String value0, String value1) {
		XmlElement p = Contact.buildRegisterRequest(to, value0, value1);
		sendPacket(p);
	}

	/**
	 * In-band registration of a new account (id NReg), sent on the stream before SASL: its
	 * result starts the login with the account, a conflict shows the registration form with
	 * string 517. The e-mail address is left out when empty.
	 */
	public void sendNewAccount(String userName, String password, String email) {
		XmlElement p = Contact.buildRegisterRequest(userName, password, email);
		sendPacket(p);
	}

	public void updateRosterItems(String[] jids, String[] names, String[][] groups) {
		XmlElement p = Contact.buildRosterUpdate(jids, names, groups);
		sendPacket(p);
	}

	public void searchContacts(String text, int direction, String marker) {
		XmlElement p = Contact.createContactSearch(text, direction, marker);
		sendPacket(p);
	}

	public void sendSmsInvite(String[] phoneNumbers, String fromName, String languageCode) {
		XmlElement p = Contact.createSmsInvite(fromName, phoneNumbers, languageCode);
		sendPacket(p);
	}

	public void sendBuzz(String recipient, String message, String buzzKind) {
		XmlElement p = Contact.buildBuzzMessage(recipient, message, buzzKind);
		sendPacket(p);
		// The sent buzz is logged after the packet is handed to sendPacket.
		Contact.logBuzzSent();
	}

	public void updateRoster(String jid, String name, int subscription, String groups[]) {
		// The subscription code is passed through; applyRosterUpdate uses 0 for additions and
		// changes and 4 for deletions.
		XmlElement rosterSet = Contact.buildRosterItem(jid, name, subscription, groups);
		sendPacket(rosterSet);
	}

	public void searchRooms(String name, int max, int index, boolean excludeProtected) {
		XmlElement p = Contact.createRoomSearch(name, max, index, excludeProtected);
		sendPacket(p);
	}

	public void joinRoom(String roomName, String nick, boolean invited, String password) {
		// The room name is lowercased; the password may be null, as in the invite path.
		XmlElement p = Contact.createJoinPresence(roomName.toLowerCase(), nick, invited, password);
		sendPacket(p);
	}

	public void sendPresence(int type, String to, String priority, int show, String status, String personalMessage, String extra) {
		XmlElement p = Contact.buildPacket(type, to, priority, show, status, personalMessage, extra);
		sendPacket(p);
	}

	public void sendPresence(int type, String to, String priority, int show, String status, String personalMessage) {
		// The shorter overloads pass null for the strings they omit.
		sendPresence(type, to, priority, show, status, personalMessage, null);
	}

	public void sendPresence(int type, String to, String priority, int show) {
		sendPresence(type, to, priority, show, null, null, null);
	}

	/**
	 * The presence type, show code and extra value are fixed; only the four strings vary.
	 */
	public void sendTagged(String to, String priority, String status, String personalMessage) {
		sendPresence(2, to, priority, 2, status, personalMessage, "65535");
	}

	static boolean setPendingRetry(boolean retry) {
		pendingRetry = retry;
		return retry;
	}

	static boolean setBusy(boolean value) {
		busy = value;
		return value;
	}

	static Contact getAppController() {
		return appController;
	}

	static boolean isBusy() {
		return busy;
	}

	static int getRetryCount() {
		return retryCount;
	}

	static int incrementRetryCount() {
		// Post-increment: on the first call after connect it returns 0 and leaves the count at 1.
		return retryCount++;
	}

	public void sendCancelRequest(String initiator, String initiatorType, String id, String[] recipients, String[] recipientTypes) {
		// userId is cleared after sending, so respondToRequest no longer names this caller.
		XmlElement p = Contact.buildRpResponse(recipients, initiator, initiatorType, id, "cancel", recipientTypes);
		sendPacket(p);
		userId = null;
	}

	public void sendCancelRequestTo(String initiator, String initiatorType, String id, String recipient, String recipientType) {
		// This is the single-recipient form of sendCancelRequest; the handler for long-distance
		// requests uses it.
		XmlElement p = Contact.buildRpResponse(new String[]{recipient}, initiator, initiatorType, id, "cancel", new String[]{recipientType});
		sendPacket(p);
		userId = null;
	}

	// ---- calls ----

	/**
	 * A call request from another user (an rp set, not long distance): kept as the request to
	 * answer (respondToRequest), then the phone rings (event 4) and the dialog that answers it
	 * shows (CallRequests). False when it names no caller.
	 */
	boolean takeCallRequest(IqStanza iq) {
		String caller = Contact.getInitiator(iq);
		if (caller == null) {
			return false;
		}
		// a request still ringing is refused, and its ringing stops
		ItemContainer shown = Contact.getActiveScreen();
		if (shown instanceof ComposeScreen && ((ComposeScreen) shown).getMode() == CallRequests.REQUEST_DIALOG) {
			respondToRequest(false);
		}
		appController.stopRinging();
		// The reject above reads the previous request's fields, so the new request can only be
		// stored here, after that answer was sent.
		callRequest = iq;
		requestId = iq.getAttribute("id");
		userId = caller;
		initiatorType = Contact.getInitiatorType(iq);
		// Event 4 is raised before the CallRequests dialog is shown for the caller.
		appController.handleEvent(4);
		CallRequests.ringing(appController, caller);
		return true;
	}
}
