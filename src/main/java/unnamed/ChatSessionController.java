package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ChatSessionController {

	/**
	 * This is computed once at class load and shared by every instance. It serves as the resource
	 * in outgoing full JIDs and in the bind request.
	 */
	public static final String clientIdentifier = "Nimbuzz_MIDP" + RosterPanel.randomUpTo(10000, (long) -1);

	private Timer pingTimer;
	/**
	 * Static and shared by all controllers, so activity on one instance delays the keep-alive
	 * check of every instance.
	 */
	private static long lastActivityTime = 0;

	private ChatEventHandler chatListener;
	private ListItemHost eventListener;
	private DisplayListener uiListener;
	private WebSession webSession;
	private boolean connected;
	private IqStanza loginRequest;
	private Vector pendingPackets;
	private static boolean busy = false;
	private static boolean pendingRetry = false;
	private static Contact protocol;
	private static int retryCount = 0;
	/**
	 * 0 means no level chosen yet. 1 uses full feature names and 2 uses short names, as set by
	 * setProtocolVersion.
	 */
	public static int protocolVersion = 0;

	/**
	 * These names are public and mutable; setProtocolVersion rewrites them all together.
	 */
	public static String voiceFeature = "voice-v1";
	public static String wapClient = "nimbuzz-wap";
	public static String windowsClient = "nimbuzz-windows";
	public static String midpClient = "nimbuzz-midp";
	public static String groupChatFeature = "groupchat-v1";
	public static String voiceRpFeature = "voice-rp-v1";
	private static Contact saslAuthenticator = null;
	private static int authStage = 0;
	private Contact protocolSession;
	private String domain = "chat.example";
	private int mode;
	/** The transport the settings chose (setMode), which a retry (startConnecting) keeps. */
	private int chosenMode = 1;
	private String host = "o.chat.example";
	private boolean authenticating;
	private boolean digestSent;

	private String userId;
	private String userName;
	private String requestId;
	private String ownJid;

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

	public String getUserName() {
		return userName;
	}

	/**
	 * When not connected, the protocol level returns to 0 so the next stream features pick it
	 * again, and the retry count restarts. When already connected, the UI is told it is ready.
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
	 * Order matters here. clearSession sends through sendPacket, which needs the web session still
	 * in place in mode 1; otherwise the packet is only queued in pendingPackets. Clearing the
	 * listeners before teardown makes onConnectionLost and onTimeout return early, since both
	 * check uiListener for null.
	 */
	public void disconnect() {
		clearSession();
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		eventListener = null;
		uiListener = null;
		busy = false;
		if (mode == 1 && webSession != null) {
			webSession.bindController(null);
			webSession.suspend();
			webSession = null;
		} else if (protocolSession != null) {
			protocolSession.setController(null);
			protocolSession.sendTerminate();
			protocolSession = null;
		}
		// The next connect starts a new session; nothing queued for this one is sent there.
		connected = false;
		pendingPackets.removeAllElements();
		Contact.sessionOpen = false;
	}

	public void resume() {
		if (busy) {
			busy = false;
		}
		if (mode == 1) {
			if (webSession != null) {
				webSession.resumeSession();
			}
		} else {
			if (mode == 2 && protocolSession != null) {
				protocolSession.refreshSession();
			}
		}
	}

	/**
	 * Clearing pendingRetry here is the only reset in this class besides setPendingRetry.
	 */
	public void pause() {
		pendingRetry = false;
		if (mode == 1) {
			if (webSession != null) {
				webSession.suspend();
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
	 * In mode 1, a packet that cannot be sent is queued in pendingPackets and the controller is
	 * marked disconnected. The queue is flushed when a login result arrives. In any other mode
	 * protocolSession must be non-null.
	 */
	public void sendPacket(XmlElement packet) {
		if (mode == 1) {
			if (webSession == null) {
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
				switch (iq.getTypeCode()) {
					case 1:
						if (Contact.isVersionQuery(iq)) {
							String to = iq.getFrom();
							String id = iq.getId();
							sendPacket(Contact.buildVersionResult(to, id));
						} else if (Contact.isDiscoInfoQuery(iq)) {
							String to = iq.getFrom();
							String id = iq.getId();
							String jadVersion = Nimbuzz.getVersion();
							if (jadVersion == null || jadVersion.length() == 0) {
								jadVersion = "0.0.0";
							}
							sendPacket(Contact.buildDiscoInfoResult(to, id, jadVersion));
						}
						break;
					case 2:
						if (Contact.isRpSetRequest(iq) && !Contact.isLongDistance(iq) && takeCallRequest(iq)) {
							break;
						}
						if (Contact.isRosterIq(iq)) {
							RosterItem[] items = Contact.parseRosterItems(iq);
							if (uiListener != null) {
								uiListener.onRosterUpdated(items);
							}
						} else if (Contact.isLongDistance(iq)) {
							// The request's id is stored in both requestId and ownJid. ownJid
							// later filters out cancels carrying that same id. The request is
							// answered with a cancel right away, and sendCancelRequestTo clears
							// userId.
							loginRequest = iq;
							Contact.getRecipientType(loginRequest);
							requestId = loginRequest.getAttribute("id");
							userId = Contact.getInitiator(loginRequest);
							userName = Contact.getInitiatorType(loginRequest);
							Contact.getPhone(loginRequest);
							Contact.getInitiator(loginRequest);

							if (loginRequest != null) {
								ownJid = loginRequest.getAttribute("id");
							}
							String fromJid = protocol.getAccount().displayName + "@" + domain + "/" + clientIdentifier;
							String group = "nimbuzz";

							sendCancelRequestTo(userId, userName, requestId, fromJid, group);
						} else if (Contact.isRosterXIq(iq)) {
							String from = iq.getFrom();
							Vector items = Contact.getRosterX(iq);
							if (items != null) {
								applyRosterUpdate(null, from, items);
							}
						} else if (Contact.isRosterHashQuery(iq)) {
							if (eventListener != null) {
								eventListener.handleIq(iq, 4);
							}
						} else if (Contact.hasSessionInit(iq) || Contact.isOpen(iq) || Contact.hasData(iq) || Contact.isClose(iq)) {
							if (eventListener != null) {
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
									// equals the stored ownJid.
									if (from != null && !from.toLowerCase().equals(protocol.getFullJid().toLowerCase()) && iq.getId() != null && !iq.getId().equals(ownJid)) {
										protocol.stopRinging();
										userId = null;
										protocol.storeMissedCall(from, Contact.getInitiatorType(iq));
										CallRequests.cancelled(protocol);
									}
								}
							}
						} else if (Contact.isRoomIq(iq)) {
							protocol.dispatchPacket(iq, 3);
						} else if (Contact.isConnectCount(iq)) {
							protocol.handleStanza(packet, 3);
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
							// A login result restarts the ping timer. The old timer is cancelled
							// first so only one schedule runs. With keep-alive enabled it fires
							// after 160000 ms and then every 160000 ms.
							if (pingTimer != null) {
								pingTimer.cancel();
							}
							if (Contact.keepAliveEnabled) {
								int keepAlive = 1000 * (80 * 2);//160 seconds
								pingTimer = new Timer();
								pingTimer.schedule(new PingTask(this, null), keepAlive, keepAlive);
							}
							if (mode == 1 && webSession != null) {
								try {
									// Each packet is removed only after it has been sent. If a
									// send throws, the unsent packet stays at the head and queue
									// order is kept for the next flush.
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
						if (Contact.isConnectCount(iq)) {
							protocol.handleStanza(packet, 4);
						} else if (Contact.isRoomIq(iq)) {
							protocol.dispatchPacket(iq, 4);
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
				String to = message.getFrom();
				boolean contactItem = false;
				RosterItem item = null;
				String id = message.getMessageId();

				if (message.getType() == 3) {
					int nickIdx = to.indexOf("/");
					if (nickIdx != -1) {
						String nick = to.substring(nickIdx + 1);
						String occupantJid = nick + "@" + domain;
						item = protocol.findRosterItem(occupantJid);
						if (item == null) {
							item = new RosterItem(occupantJid, nick, null, null, 0, null);
						}
					} else {
						contactItem = true;
					}
				} else {
					item = protocol.findRosterItem(to);
					if (item == null) {
						item = new RosterItem(to, null, null, null, 0, null);
					}
				}
				if (Contact.hasNick(message)) {
					if (item != null) {
						String nick = Contact.getNick(message);
						if (nick != null) {
							item.setNickname(nick);
							protocol.onItemUpdated(item);
							protocol.getMainScreen().updateItem(item);
						}
					}
				} else if (Contact.isRosterXMessage(message)) {
					Contact.logContactsReceived();
					Vector items = Contact.getRosterXItems(message);

					if (items != null) {
						applyRosterUpdate(item, to, items);
					}
				} else if (Contact.isBuzzStatus(message)) {
					String buzzId = Contact.getBuzzId(message);
					if (buzzId != null) {
						Vector buzzList = Contact.getContactVector(3, false);
						if (buzzList != null) {
							for (int i = 0; i < buzzList.size(); i++) {
								Contact bc = (Contact) buzzList.elementAt(i);
								if (bc.jid.equals(buzzId)) {
									Contact.setActive(3, bc.actionCode, true);
									protocol.getMainScreen().reloadItems();
									protocol.setHasAlerts(false);
									break;
								}
							}
						}
					}
				} else if (Contact.isRosterInvite(message)) {
					String fullJid = Contact.getInviteFrom(message);
					RosterItem inviteItem = protocol.findRosterItem(fullJid);
					if (inviteItem != null && !Contact.isRoomOpen(Contact.extractSenderNode(message))) {
						String inviter = Contact.extractSenderNode(message);
						sendFlagged(inviter, protocol.getAccount().displayName, true, null);
						// fullJid must contain '@'. Otherwise substring throws, the outer catch
						// drops the message and no join is sent.
						String roomName = fullJid.substring(0, fullJid.indexOf("@"));
						ContactGroup newGroup = new ContactGroup(inviter);
						newGroup.sender = inviter;
						newGroup.jid = inviter + "@conference." + domain;
						protocol.showGroupInvite(newGroup, inviteItem);
					}
				} else if (Contact.isVoiceMessage(message)) {
					Contact.logMessageVoiceReceived();
					protocol.storeVoiceMessage(message);
				} else if (Contact.isFileTransfer(message)) {
					Contact.logMessageFileReceived();
					protocol.storeIncomingFile(message);
				} else if (Contact.isVoicemail(message)) {
					// nothing further to do for this kind of message
				} else {
					switch (message.getType()) {
						case 1:
							if (item != null) {
								int code = message.getMessageIndex();
								if (code != -1) {
									item.sessionActive = code != -1;
									protocol.applyChatMessage(item, null, null, code);
								} else {
									Contact.logMessageReceivedInbox();
									if (body != null && body.length() > 0) {
										Contact.showContactMessage(1, new Contact(0, item.jid, item.getDisplayName(), id, false), body);
										if (chatListener != null) {
											chatListener.notifyEvent(1);
											protocol.onStateChanged2(3);
										}
									}
								}
							}
							break;
						case 2:
							if (item != null) {
								String resource = RosterItem.getResource(to);
								if (resource != null) {
									item.setResource(resource);
								}
								int code = message.getMessageIndex();
								item.sessionActive = code != -1;

								protocol.applyChatMessage(item, body, id, code);
								if (body != null && body.length() > 0) {
									chatListener.notifyEvent(2);
									protocol.onStateChanged2(2);
								}
							}
							break;
						case 3:
							String sender = Contact.extractSenderNode(message);
							Object row = protocol.getChatHandler().findRoom(sender);
							if (row != null) {
								if (!contactItem) {
									if (item != null) {
										// Messages whose item JID is a case-insensitive prefix of
										// the own full JID are not appended. This keeps the user's
										// own room echo out of the chat.
										if (!protocol.getFullJid().toLowerCase().startsWith(item.jid.toLowerCase())) {
											protocol.appendMessageTo(row, item, body, id);
											if (body != null && body.length() > 0) {
												chatListener.notifyEvent(3);
												protocol.onStateChanged2(2);
											}
										}
									}
								} else {
									protocol.showRoomInfo(row, body);
								}
							}
							break;
						case 5:
							if (body != null && body.compareTo("") != 0) {
								if (Contact.isFromKnownDomain(message)) {
									protocol.showGatewayError(body);
								} else if (!(message.getErrorCode() == 406 && Contact.getErrorType(message) == 3 && Contact.getErrorCondition((XmlElement) message) == 5)) {
									protocol.showMessage(body, true, true);
								}
							}
							break;
						case 6:
							RosterItem rosterItem = protocol.findRosterItem(message.getFrom());
							if (rosterItem != null) {
								String subType = message.getNick();
								if (subType != null) {
									String threadId = message.getMessageId();
									String nickName = message.getSubject();
									String text = message.getBody();
									int type = protocol.typeToCode(subType);
									Contact contactRecord = new Contact(0, rosterItem.jid, rosterItem.getDisplayName(), threadId, nickName, false);
									contactRecord.lineHeight = type;
									// An empty body is replaced by a localized string chosen by
									// type 4, 5 or 6. Other types keep the empty text.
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
									Contact.showContactMessage(3, contactRecord, text);
									protocol.getMainScreen().notifyEvent(6);
								}
							}
							break;
						default:
							break;
					}
				}
			} else if (packet instanceof PresenceStanza) {
				PresenceStanza presence = (PresenceStanza) packet;
				// Only presence type 1 reaches eventListener; every presence reaches the UI.
				if (presence.getType() == 1 && eventListener != null) {
					eventListener.handlePresence(presence, presence.getType());
				}
				if (uiListener != null) {
					uiListener.onPresence(presence);
				}
			} else if (Contact.isStreamFeatures(packet)) {
				boolean handled = true;
				// authStage is static, so once DIGEST-MD5 is chosen (matched case-insensitively)
				// the choice holds for later connections and instances. finishConnect runs even
				// when the mechanism is not offered. Setting handled to false skips the
				// compression step below.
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
				} else if (authenticating) {
					protocol.errorShown = Contact.offersSession(packet);
					sendPacket(Contact.buildBindRequest(clientIdentifier));
					handled = false;
				}
				// Reached only when authStage is already non-zero and SASL has not yet succeeded.
				// It runs only while no protocol level has been chosen.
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
						setProtocolVersion(1);
						finishConnect();
					}
				}
			} else if (Contact.isSaslChallenge(packet)) {
				// Only the first challenge is parsed and answered with a digest response; later
				// challenges get an empty response. If parsing throws, nothing is sent and
				// digestSent stays false, so the next challenge is parsed again. saslAuthenticator
				// is only set once authStage is 1.
				boolean challengeOk = true;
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
					digestSent = true;
				}
			} else if (Contact.isSaslFailure(packet)) {
				// Not-authorized clears the digest state so a retry starts from scratch, then
				// returns to the account screen. Any other failure just sends a fresh stream
				// header.
				if (Contact.isNotAuthorized(packet)) {
					digestSent = false;
					saslAuthenticator.clearState();
					protocol.showAccountScreen(3, Contact.getString((short) 523), (short) 0);
					protocol.restoreScreen();
				} else {
					onDataUpdated();
				}
			} else if (Contact.isSaslSuccess(packet)) {
				// Success needs a new stream header. The features that follow take the
				// authenticating branch above.
				authenticating = true;
				onDataUpdated();
			} else if (Contact.isCompressNamespace(packet)) {
				// Accepted compression switches to level 2 short names. A refusal falls back to
				// level 1 and completes the connect.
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
		// If 80000 ms or more have passed since lastActivityTime, a keep-alive goes out.
		// lastActivityTime is static and only changes through setLastActivityTime.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastActivityTime >= 80000) {
			sendKeepAlive();
		}
	}

	public void respondToRequest(boolean accept) {
		String from = protocol.getAccount().displayName + "@" + domain + "/" + clientIdentifier;
		// The request is answered with accept or reject. userId is kept only after accepting.
		String response = (!accept) ? "reject" : "accept";
		XmlElement packet = Contact.buildRpResponse(new String[]{from}, userId, userName, requestId, response, new String[]{"nimbuzz"});
		sendPacket(packet);
		if (!accept) {
			userId = null;
		}
	}

	public void sendPresence(String target, int presenceType) {
		String partialJid = protocol.getAccount().displayName + "@" + domain;
		if (target == null) {
			target = partialJid;
		}
		// == compares references, so self is true only when target was null and defaulted above. A
		// caller passing an equal but separate string gets false.
		boolean self = target == partialJid;
		XmlElement packet = Contact.buildProfileQuery(target, self, presenceType);
		sendPacket(packet);
	}

	/**
	 * Only the first non-null list is handled, with precedence add, then modify, then delete. to
	 * must be non-null.
	 */
	private void applyRosterUpdate(RosterItem item, String to, Vector items) {
		RosterItem[] added = Contact.filterRosterItems(items, "add");
		RosterItem[] modifiedItems = Contact.filterRosterItems(items, "modify");
		RosterItem[] removedItems = Contact.filterRosterItems(items, "delete");
		if (added != null) {
			// Adds coming from a bare domain (no '@') that ends in "." plus the current status go
			// to the pending screen, and only for JIDs not already on the roster. Any other add
			// needs a known item.
			if (to.indexOf("@") == -1 && to.endsWith("." + Contact.currentStatus())) {
				for (int i = 0; i < added.length; i++) {
					RosterItem newItem = added[i];
					if (protocol.findRosterItem(newItem.jid) == null) {
						protocol.getPendingScreen().addRow(newItem.jid, newItem.getName(),
								0, (String[]) null);
						protocol.getPendingScreen().setRowValue(5, newItem.jid, "0", 0);
					}
				}
			} else {
				if (item != null) {
					protocol.showRosterGroupScreen(6, item, added);
				}
			}
		} else if (modifiedItems != null) {
			for (int i = 0; i < modifiedItems.length; i++) {
				protocol.getPendingScreen().addRow(modifiedItems[i].jid,
						modifiedItems[i].getName(), 0, modifiedItems[i].groups);
				protocol.getPendingScreen().setRowValue(5, modifiedItems[i].jid, "0", 0);
			}
		} else if (removedItems != null) {
			for (int i = 0; i < removedItems.length; i++) {
				protocol.getPendingScreen().addRow(removedItems[i].jid, (String) null,
						4, (String[]) null);
			}
		}
	}

	public void sendDirectMessage(RosterItem item, String text, int code, boolean chatWindow) {
		Contact.logChatMessageSent();
		MessageStanza chatMessage = new MessageStanza(item.getAddress(), RosterPanel.escapeXml(text));
		chatMessage.setType(2);
		// The code is attached when a session is active or the message comes from a chat window.
		if (item.sessionActive || chatWindow) {
			Contact.logChatNewSession();
			chatMessage.setNumber(code);
		}
		// && binds tighter than ||. The message is sent when the text is non-empty, or whenever a
		// session is active, even with empty text.
		if (text != null && text.length() > 0 || item.sessionActive) {
			sendPacket(chatMessage);
		}
	}

	public void sendGroupChatInvite(String jid, String message) {
		if (message != null && message.length() > 0) {
			MessageStanza invite = new MessageStanza(jid.toLowerCase() + "@conference." + domain, RosterPanel.escapeXml(message));
			invite.setType(3);
			sendPacket(invite);
		}
	}

	public void sendChat(String jid, String message) {
		MessageStanza chatMessage = new MessageStanza(jid, RosterPanel.escapeXml(message));
		chatMessage.setType(1);
		sendPacket(chatMessage);
	}

	public void sendToMany(String[] groups, String message) {
		MessageStanza mcm = new MessageStanza(groups, RosterPanel.escapeXml(message), domain);
		mcm.setType(1);
		sendPacket(mcm);
	}

	public void sendRosterUpdate(RosterItem[] items, RosterItem item) {
		XmlElement packet = Contact.createRosterExchange(items, item);
		sendPacket(packet);
	}

	public void sendQuery(String query, String value) {
		XmlElement p = Contact.buildAccountSettingsSet(query, value);
		sendPacket(p);
	}

	public void sendIqSet(String to, String id) {
		XmlElement p = Contact.buildIpLocationCorrection(to, id);
		sendPacket(p);
	}

	public void sendIqGet(String to, String id) {
		XmlElement p = Contact.buildUnbanUser(to, id);
		sendPacket(p);
	}

	public void acceptStreamInitiation(String name, String vote) {
		XmlElement p = Contact.buildStreamInitAccept(name, vote);
		sendPacket(p);
	}

	public void sendIqRemove(String option, String to) {
		XmlElement p = Contact.createRoomConfigSubmit(option, to);
		sendPacket(p);
	}

	public void sendIqModify(String time, String jid) {
		XmlElement p = Contact.buildBanUser(time, jid);
		sendPacket(p);
	}

	public void sendIqDelete(String caps, String to) {
		XmlElement p = Contact.buildKickUser(caps, to);
		sendPacket(p);
	}

	public void sendRosterItems(RosterItem[] items, String status) {
		XmlElement p = Contact.createFileForward(items, status);
		sendPacket(p);
	}

	public void sendStatus(ContactInfo info, int value) {
		XmlElement presenceUpdate = Contact.createProfileUpdate(info, value);
		sendPacket(presenceUpdate);
	}

	public void sendMultiTarget(String items, String[] name) {
		XmlElement p = Contact.createRoomInvite(name, items);
		sendPacket(p);
	}

	public void setVisibility(String name, boolean add) {
		XmlElement p = Contact.buildInvertedModeQuery(protocol.getFullJid(), name, add);
		sendPacket(p);
	}

	public void setSubscription(String name, boolean add) {
		XmlElement p = Contact.buildModeQueryAlt(protocol.getFullJid(), name, add);
		sendPacket(p);
	}

	public void setBlocked(String name, boolean add) {
		XmlElement p = Contact.buildModeQuery(protocol.getFullJid(), name, add);
		sendPacket(p);
	}

	public void sendIqResult(String id, String to) {
		XmlElement p = Contact.buildResult(protocol.getFullJid(), to, id);
		sendPacket(p);
	}

	public void sendInvitation(String status, String to) {
		XmlElement p = Contact.buildIbbClose(status, protocol.getFullJid(), to);
		sendPacket(p);
	}

	public void sendPrivacy(String to, String status) {
		XmlElement p = Contact.buildIbbOpen(to, protocol.getFullJid(), status);
		sendPacket(p);
	}

	public void sendPingTo(String request, String to) {
		int status = protocol.getAvatarHeight();
		XmlElement p = Contact.buildAvatarCheckUpdate(request, to, protocol.getFullJid(), status);
		sendPacket(p);
	}

	public void sendProfileQuery(String caps, String type) {
		String from = protocol.getFullJid();
		// The match is case-insensitive, so "GTalk" is also sent as "google".
		if (type.toLowerCase().equals("gtalk")) { //Convert 'gtalk' to 'google'
			type = "google";
		}
		XmlElement p = Contact.buildRpRequest(caps, type, from);
		sendPacket(p);
	}

	public void sendBatch(String[] nicks, String[] jids) {
		String from = protocol.getFullJid();
		for (int i = 0; i < jids.length; i++) {
			// This rewrites the caller's array in place. The match is case-insensitive.
			if (jids[i].toLowerCase().equals("gtalk")) {//Convert 'gtalk' to 'google'
				jids[i] = "google";
			}
		}
		XmlElement p = Contact.buildRpRequest(nicks, jids, from);
		sendPacket(p);
	}

	public void flushState() {
		String jadVersion = Nimbuzz.getVersion();
		if (jadVersion == null || jadVersion.length() == 0) {
			jadVersion = "0.0.0";
		}
		XmlElement p = Contact.buildVersionManagementRequest(jadVersion, "Beta", Nimbuzz.getPlatform(), Nimbuzz.getDeviceModel());
		sendPacket(p);
	}

	/**
	 * clearSession runs before pause because pause terminates the protocol session.
	 */
	public void stop() {
		clearSession();
		if (pingTimer != null) {
			pingTimer.cancel();
		}
		pause();
	}

	/**
	 * In mode 1, a short type-3 stanza goes to the domain before the per-attempt auth flags are
	 * reset.
	 */
	public void clearSession() {
		if (mode == 1) {
			sendRawShort(3, domain, "0", 0);
		}
		resetAuth();
	}

	/**
	 * A "from" attribute replaces the domain used in all built JIDs. The connect completes here
	 * only if a protocol level was already chosen.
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
	 * A loss is reported only once, on the connected-to-disconnected transition. The UI gets true
	 * when no exception was given.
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
	 * A timeout is reported only while not connected, not busy and with a UI listener.
	 */
	public void onTimeout() {
		if (connected || busy || uiListener == null) {
			return;
		}
		busy = false;
		uiListener.onDisconnected(false);
	}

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

	public void notifyProgress(int value) {
		if (uiListener != null) uiListener.addBytesSent(value);
	}

	/**
	 * Authentication starts only when DIGEST-MD5 was chosen and SASL has not already succeeded.
	 */
	public void handleSessionResult(Contact session) {
		if (authStage == 1 && !authenticating) {
			saslAuthenticator.attachContact(session);
			sendPacket(Contact.buildSaslAuth());
		}
	}

	/**
	 * Nothing is sent unless getAvatarHeight returns a positive count.
	 */
	public void sendAuthorize(String jid) {
		String fullJID = protocol.getFullJid();
		int itemCount = protocol.getAvatarHeight();
		if (itemCount > 0) {
			XmlElement requesPresence = Contact.buildAvatarRequest(fullJID, jid, itemCount);
			sendPacket(requesPresence);
		}
	}

	public void releaseRoom(String jid) {
		XmlElement authorized = Contact.createRoomCancel(jid, protocol.getAccount().displayName + "@" + domain + "/" + clientIdentifier);
		sendPacket(authorized);
	}

	public void onDataChanged(String data) {
		XmlElement query = Contact.createLeavePresence(data.toLowerCase(), protocol.getAccount().displayName);
		sendPacket(query);
	}

	public void onChanged(String domain) {
		XmlElement authRequest = Contact.buildRegisterEmailRequest(protocol.getAccount().displayName, domain);
		sendPacket(authRequest);
	}

	public void onContactRemoved(String countryCode) {
		XmlElement getServices = Contact.buildGeolocRequest(protocol.getFullJid(), countryCode);
		sendPacket(getServices);
	}

	public void sendHeartbeat(String name) {
		XmlElement query = Contact.buildPartnerIdSet(protocol.getFullJid(), name);
		sendPacket(query);
	}

	public void getAvatar() {
		String from = protocol.getFullJid();
		XmlElement modeQuery = Contact.buildAvatarRemoveRequest(from);
		sendPacket(modeQuery);
	}

	public void sendBlockList() {
		String from = protocol.getFullJid();
		XmlElement xml = Contact.buildAvatarDiscoveryRequest(from);
		sendPacket(xml);
	}

	public void show() {
		XmlElement p = Contact.buildClientConfRequest(protocol.getFullJid());
		sendPacket(p);
	}

	public void refresh() {
		XmlElement p = Contact.buildUnreadBuzzRequest();
		sendPacket(p);
	}

	public void onDataUpdated() {
		XmlElement p = Contact.buildStreamHeader();
		sendPacket(p);
	}

	public void sendWebAuth() {
		XmlElement authRequest = Contact.buildRosterGet();
		sendPacket(authRequest);
	}

	public void sendGroupList() {
		XmlElement p = Contact.buildServiceDiscoveryItems();
		sendPacket(p);
	}

	public void sendVoiceInit() {
		XmlElement p = Contact.buildSessionRequest();
		sendPacket(p);
	}

	public void sendSessionInit() {
		XmlElement p = Contact.createMaxConferenceQuery();
		sendPacket(p);
	}

	public void onSessionEnded() {
		XmlElement p = Contact.buildAccountSettingsGet();
		sendPacket(p);
	}

	public void sendHandshake() {
		XmlElement p = Contact.buildRestoreUsersRequest();
		sendPacket(p);
	}

	public void getInfo() {
		XmlElement p = Contact.buildRegisterGet();
		sendPacket(p);
	}

	public void sendRoomList() {
		XmlElement rosterReq = Contact.buildRosterRequest();
		sendPacket(rosterReq);
	}

	public void finishRoomCreation(String type) {
		XmlElement cv = Contact.createInstantRoomIq(type);
		sendPacket(cv);
	}

	public void requestFile(String jid) {
		XmlElement xml = Contact.buildFileGetRequest(jid);
		sendPacket(xml);
	}

	public void onGroupsReceived(String jid) {
		XmlElement p = Contact.buildCountryListRequest(jid);
		sendPacket(p);
	}

	public void getVcard(String jid) {
		XmlElement p = Contact.buildKickListQuery(jid);
		sendPacket(p);
	}

	public void reportContact(String type) {
		XmlElement p = Contact.buildNonModListQuery(type);
		sendPacket(p);
	}

	public void onAddContact(String jid) {
		XmlElement reporContact = Contact.buildBlockedUsersQuery(jid);
		sendPacket(reporContact);
	}

	public void requestServiceInfo(String jid) {
		XmlElement reportStatus = Contact.buildBanListQuery(jid);
		sendPacket(reportStatus);
	}

	public void requestAgentInfo(String jid) {
		XmlElement serviceDiscoRequest = Contact.buildFileGetIbbRequest(jid);
		sendPacket(serviceDiscoRequest);
	}

	public void getFeatures(String jid) {
		XmlElement getAgentInfo = Contact.buildFileDeleteRequest(jid);
		sendPacket(getAgentInfo);
	}

	public void removeGateway(String jid) {
		XmlElement getAgentFeatures = Contact.buildUnregisterRequest(jid);
		sendPacket(getAgentFeatures);
	}

	public void searchContact(String jid) {
		XmlElement searchReq = Contact.createSafQuery(jid);
		sendPacket(searchReq);
	}

	public void getUsers(String jid) {
		XmlElement getUsers = Contact.buildFileListQuery(jid);
		sendPacket(getUsers);
	}

	public void getBlockList(String jid) {
		XmlElement getBlockList = Contact.buildRegistrationQuery(jid);
		sendPacket(getBlockList);
	}

	public void getPrivacyList(String jid) {
		XmlElement getPrivacyList = Contact.createRoomItemsQuery(jid);
		sendPacket(getPrivacyList);
	}

	public void configureRoom(String jid) {
		XmlElement searchReq = Contact.createRoomConfigRequest(jid);
		sendPacket(searchReq);
	}

	public void acknowledgeBuzz(String jid) {
		XmlElement request = Contact.buildBuzzReadStatus(jid);
		sendPacket(request);
	}

	public void requestInviteCode(int mult) {
		XmlElement requesCodes = Contact.buildInviteLanguageRequest(mult);
		sendPacket(requesCodes);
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
	 * Returns its argument so callers can use it inside an expression.
	 */
	static long setLastActivityTime(long time) {
		lastActivityTime = time;
		return time;
	}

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
		protocol.resetStatusText();
	}

	/**
	 * protocol is static, so constructing a second controller replaces it for every instance. mode
	 * starts at 1.
	 */
	public ChatSessionController(Contact protocol, DisplayListener listener) {
		mode = 1;
		ChatSessionController.protocol = protocol;
		this.uiListener = listener;
		pendingPackets = new Vector();
	}

	/**
	 * Each call starts a new thread; nothing here stops an earlier one.
	 * The transport is the one the settings chose.
	 */
	public void startConnecting() {
		mode = chosenMode;
		busy = false;
		new Thread(new ReconnectTask(this, null)).start();
	}

	/**
	 * Only per-attempt flags are cleared. authStage and the chosen authenticator survive.
	 */
	public void resetAuth() {
		authenticating = false;
		digestSent = false;
		if (saslAuthenticator != null) {
			saslAuthenticator.clearState();
		}
	}

	/**
	 * locationCode needs at least two entries. Any exception, including a short array, drops the
	 * request silently.
	 */
	public void sendLocation(int[] locationCode) {
		try {
			XmlElement p = Contact.buildNccRequest(domain, locationCode[0], locationCode[1], protocol.getWidth(), protocol.getHeight());
			sendPacket(p);
		} catch (Exception e) {
		}
	}

	public void sendLocationUpdate(String to, String from, int index, String type) {
		XmlElement p = Contact.buildIbbDataPacket(to, protocol.getFullJid(), from, index, type);
		sendPacket(p);
	}

	public void sendSearchQuery(String value1, String value2, String value3, String value4) {
		XmlElement p = Contact.createPhoneValidation(protocol.getFullJid(), value1, value2, value3, value4);
		sendPacket(p);
	}

	public void sendRosterBatch(RosterItem[] rosterItems, String moreData, String moreData0, String moreData1, String moreData2, boolean alert, long alertTime) {
		XmlElement p = Contact.buildSafRequest(protocol.getFullJid(), rosterItems, moreData, moreData0, moreData1, moreData2, alert, alertTime);
		sendPacket(p);
	}

	public void sendServiceQuery(String messageText, String messageSubject, String buzzId) {
		XmlElement requestElement = Contact.createModeratorGrant(protocol.getFullJid(), messageText, messageSubject, buzzId);
		sendPacket(requestElement);
	}

	public void sendRegistration(String from, String messageText, String messageSubject) {
		XmlElement request = Contact.buildGatewayRegisterRequest(from, messageText, messageSubject);
		sendPacket(request);
	}

	public void sendPasswordChange(String messageText, String messageSubject, String subjectText) {
		XmlElement info = Contact.buildAvatarUploadOffer(messageText, messageSubject, subjectText);
		sendPacket(info);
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

	public void sendMatrix(String[] names, String[] numbers, String[][] groups) {
		XmlElement p = Contact.buildRosterUpdate(names, numbers, groups);
		sendPacket(p);
	}

	public void sendTypedMessage(String queryText, int queryValue, String from) {
		XmlElement p = Contact.createContactSearch(queryText, queryValue, from);
		sendPacket(p);
	}

	public void sendGroupMessage(String[] to, String message, String buzzId) {
		XmlElement p = Contact.createSmsInvite(message, to, buzzId);
		sendPacket(p);
	}

	public void sendNamedQuery(String to, String subject, String text) {
		XmlElement p = Contact.buildBuzzMessage(to, subject, text);
		sendPacket(p);
		Contact.logBuzzSent();
	}

	public void updateRoster(String status, String to, int timestamp, String howMany[]) {
		XmlElement buzzElement = Contact.buildRosterItem(status, to, timestamp, howMany);
		sendPacket(buzzElement);
	}

	public void sendRange(String status, int range, int gender, boolean age) {
		XmlElement p = Contact.createRoomSearch(status, range, gender, age);
		sendPacket(p);
	}

	public void sendFlagged(String groupName, String companyName, boolean alert, String alertText) {
		XmlElement p = Contact.createJoinPresence(groupName.toLowerCase(), companyName, alert, alertText);
		sendPacket(p);
	}

	public void sendRawStanza(int stanzaType, String messageSubject, String messageBody, int statusCode, String from, String text, String buzzId) {
		XmlElement p = Contact.buildPacket(stanzaType, messageSubject, messageBody, statusCode, from, text, buzzId);
		sendPacket(p);
	}

	public void sendRawStanzaDefault(int stanzaType, String messageSubject, String messageBody, int statusCode, String from, String text) {
		sendRawStanza(stanzaType, messageSubject, messageBody, statusCode, from, text, null);
	}

	public void sendRawShort(int stanzaType, String messageSubject, String messageBody, int statusCode) {
		sendRawStanza(stanzaType, messageSubject, messageBody, statusCode, null, null, null);
	}

	/**
	 * The stanza type, status code and buzz id are fixed; only the four strings vary.
	 */
	public void sendTagged(String subject, String subjectText, String status, String statusText) {
		sendRawStanza(2, subject, subjectText, 2, status, statusText, "65535");
	}

	static boolean setPendingRetry(boolean retry) {
		pendingRetry = retry;
		return retry;
	}

	static boolean setBusy(boolean value) {
		busy = value;
		return value;
	}

	static Contact getProtocol() {
		return protocol;
	}

	static boolean isBusy() {
		return busy;
	}

	static int getRetryCount() {
		return retryCount;
	}

	/**
	 * Returns the count from before the increment.
	 */
	static int incrementRetryCount() {
		return retryCount++;
	}

	/**
	 * Sending a cancel also forgets the pending request's initiator.
	 */
	public void sendCancelRequest(String value0, String value1, String accInfo, String[] texts, String[] to) {
		XmlElement p = Contact.buildRpResponse(texts, value0, value1, accInfo, "cancel", to);
		sendPacket(p);
		userId = null;
	}

	public void sendCancelRequestTo(String from, String counter, String id, String accInfo, String number) {
		XmlElement p = Contact.buildRpResponse(new String[]{accInfo}, from, counter, id, "cancel", new String[]{number});
		sendPacket(p);
		userId = null;
	}

	// ---- Added by the integration: the event-listener setter under the names the Contact
	// pieces call it by (C1:549/554 setHost, C3:924 setListItemHost, C17:445/449 setListener,
	// C20:475 attach). ----

	public void setHost(ListItemHost listener) {
		setEventListener(listener);
	}

	public void setListItemHost(ListItemHost listener) {
		setEventListener(listener);
	}

	public void setListener(ListItemHost listener) {
		setEventListener(listener);
	}

	public void attach(ListItemHost listener) {
		setEventListener(listener);
	}

	/** Presence of the given type (C20:289/293/349 call it rosterRequest). */
	public void rosterRequest(int stanzaType, String messageSubject, String messageBody, int statusCode) {
		sendRawShort(stanzaType, messageSubject, messageBody, statusCode);
	}

	// ---- The calls made through Contact.getPendingScreen() name these methods differently. ----

	/** A roster set for one item (ChatSessionController:717-735). */
	public void addRow(String jid, String name, int subscription, String[] groups) {
		updateRoster(jid, name, subscription, groups);
	}

	/** A presence of the given type to one contact. */
	public void setRowValue(int stanzaType, String to, String status, int statusCode) {
		sendRawShort(stanzaType, to, status, statusCode);
	}

	public void addListener(ListItemHost listener) {
		setEventListener(listener);
	}

	/** A named request to a service (the buzz of ChatMenuScreen). */
	public void sendRequest(String to, String subject, String text) {
		sendNamedQuery(to, subject, text);
	}

	/** Forgets the authentication state before the login screen comes back. */
	public void reset() {
		resetAuth();
	}

	// ---- issue 10: calls ----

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
		protocol.stopRinging();
		loginRequest = iq;
		requestId = iq.getAttribute("id");
		userId = caller;
		userName = Contact.getInitiatorType(iq);
		protocol.handleEvent(4);
		CallRequests.ringing(protocol, caller);
		return true;
	}
}
