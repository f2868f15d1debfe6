package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

public class Contact implements ItemListener, CommandListener, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {

   private static final char[] PLAIN_CHARS;
   private static final char[] MAPPED_CHARS;
   public static final int[] DARK_PALETTE;
   public static final int[] LIGHT_PALETTE;
   private ChatSessionController controller;
   protected static ComposeScreen display;
   private static Display display2;
   private static Screen settings;
   private static byte[] buffer2;
   private static ChatRoom accountItem;
   private static FormScreen currentForm;
   private static AlertScreen alertScreen;
   private static ItemList currentScreen;
   private static Contact instance;
   private static boolean connected;
   private static boolean active3;
   private static String activeNamespace;
   private static String lastStatus;
   private static Contact activeContact;
   private static boolean alertsEnabled;
   private static boolean allowAll;
   private static int counter;
   private static ChatSessionController accountManager;
   private static Hashtable contactMap;
   private static Vector emoticons;
   private static String[] occupantNames;
   private static Contact defaultInstance;
   private static String lastKey;
   private static boolean flurryEnabled;
   private static boolean busy;
   private static Contact emptyInstance;
   private static String lastError2;
   private static boolean exiting;
   private static boolean loggedIn;
   private static boolean awayMode;
   private static boolean exiting2;
   private static int stateCode;
   private static int errorCount;
   private static int selectedIndex = -1;
   public static IntroCanvas chatState;
   public static String statusText;
   public static boolean autoConnect;
   public static int pageSize;
   public static int idCounter;
   private Hashtable challengeParams;
   private ObjectTable pendingQueue;
   private StreamConnection connection;
   private Contact linkedContact;
   private Vector requestedJids;
   private String token;
   public Vector children;
   public String version;
   public String displayName;
   public boolean deferred;
   public String jid2;
   public int kind;
   public boolean autoLogin2;
   public boolean errorShown;
   public boolean autoReconnect;
   public boolean amrSupported;
   public boolean active;
   public boolean muted;
   public boolean awaitingReply;
   public boolean autoAway;
   public String jid;
   public int recordId;
   public String statusMessage;
   public boolean conferenceEnabled;
   public int lineHeight;
   public int badgeX;
   public int level;
   public boolean askBeforeQuit;

   /**
    * Only IQ stanzas are handled, and only while autoAway is off. Avatar messages are routed
    * before the type is looked at. Type 4 marks an error reply and goes to the last branch.
    */
   public void handleStanza(XmlElement element, int type) {
      if(!autoAway && element instanceof IqStanza) {
         IqStanza iq = (IqStanza)element;
         if(isAvatarMessage(iq)) {
            handleStanzaType(iq, type);
            return;
         }

         if(type != 4) {
            boolean isBind;
            // An IQ without an id is never treated as a bind reply. The same null check guards
            // every later id comparison.
            if(iq.getAttribute("id") != null) {
               isBind = iq.getAttribute("id").equals("Nbind");
            } else {
               isBind = false;
            }

            // After a bind reply, errorShown makes the handler send voice init instead of checking
            // the roster.
            if(isBind) {
               if(errorShown) {
                  accountManager.sendVoiceInit();
                  return;
               }

               checkRosterChanged();
               return;
            }

            boolean isSession;
            if(iq.getAttribute("id") != null) {
               isSession = iq.getAttribute("id").equals("Nsession");
            } else {
               isSession = false;
            }

            // The order matters: the account is saved, default groups are added if no account is
            // connected, groups are requested, presence 8 is sent, and the roster is refreshed.
            // Only then is the roster state checked.
            if(isSession) {
               checkRosterChanged();
               autoConnect = true;
               busy = false;
               saveAccount(activeContact);
               if(getConnectedAccount() == null) {
                  addDefaultGroups();
               }

               accountManager.setEventListener((CommandListener)this);
               accountManager.sendGroupList();
               Vector messages = getMessages();
               if(messages != null && messages.size() <= 0) {
               }

               accountManager.setEventListener((CommandListener)this);
               accountManager.sendPresence((String)null, 8);
               refreshRoster();
               // A non-empty roster, while not exiting, marks every item with state 3 and sends
               // the status. Otherwise the room list is requested.
               if(contactMap.size() != 0 && !exiting) {
                  RosterItem[] items = getRosterItems();

                  for(int index = 0; index < items.length; ++index) {
                     if(items[index].state != 3) {
                        items[index].state = 3;
                     }
                  }

                  if(emptyInstance.conferenceEnabled) {
                     short style = FontFactory.style;
                     if(0 != 0) {
                        statusText = RosterPanel.appendWithSeparator(" ", statusText, ChatSessionController.voiceFeature);
                     }
                  }

                  if(activeContact.recordId != 5) {
                     accountManager.sendRawStanzaDefault(2, null, "10", activeContact.recordId, activeContact.statusMessage, activeContact.jid2);
                     return;
                  }

                  accountManager.sendTagged(null, "10", activeContact.statusMessage, activeContact.jid2);
                  return;
               }

               if(alertsEnabled) {
                  showScreenMessage(5, true, (short)2);
               }

               accountManager.sendRoomList();
               return;
            }

            if(isClientConfig(iq)) {
               updateMucSupport(iq, false);
               return;
            }

            if(!isAuthResult(iq)) {
               String id = iq.getAttribute("id");
               boolean isRosterSave;
               if(id != null && id.startsWith("NRstHU")) {
                  isRosterSave = true;
               } else {
                  isRosterSave = false;
               }

               // The hash is recorded only after the roster itself was saved, so the stored hash
               // and the stored roster stay in step. Settings are written right after, and a write
               // failure is reported.
               if(isRosterSave) {
                  String hash = getHash(iq);
                  if(hash != null && saveRoster(getRosterItems())) {
                     defaultInstance.jid2 = hash;
                     defaultInstance.deferred = true;
                     if(!saveSettings(defaultInstance)) {
                        openChat(3, null, "Failed to write settings.", this);
                        return;
                     }
                  }
               } else if(isRosterVersionResult(iq)) {
                  boolean requestRoster = true;
                  activeNamespace = getHash(iq);
                  if(activeNamespace != null && activeNamespace.equals(defaultInstance.jid2)) {
                     if(alertsEnabled && display != null) {
                        display.setText(getString((short)769));
                        display.refresh();
                     }

                     RosterItem[] items = loadRosterItems();
                     if(items != null) {
                        requestRoster = false;
                        applyRoster(items, true);
                     }
                  }

                  if(requestRoster) {
                     accountManager.sendWebAuth();
                     return;
                  }
               } else if(isServiceInfoResult(iq)) {
                  String serviceJid = getServiceJid(iq);
                  Contact conferenceInfo = emptyInstance;
                  boolean hasService;
                  if(serviceJid != null && serviceJid.length() > 0) {
                     hasService = true;
                  } else {
                     hasService = false;
                  }

                  conferenceInfo.conferenceEnabled = hasService;
                  emptyInstance.jid2 = serviceJid;
                  if(emptyInstance.conferenceEnabled) {
                     short style = FontFactory.style;
                     if(0 != 0) {
                        statusText = RosterPanel.appendWithSeparator(" ", statusText, ChatSessionController.voiceFeature);
                     }
                  }

                  // A recordId of 5 selects the tagged form of the status stanza. Every other
                  // value goes through sendRawStanzaDefault with recordId passed along. The same
                  // choice is made at every place status is sent.
                  if(activeContact.recordId != 5) {
                     accountManager.sendRawStanzaDefault(2, null, "10", activeContact.recordId, activeContact.statusMessage, activeContact.jid2);
                  } else {
                     accountManager.sendTagged(null, "10", activeContact.statusMessage, activeContact.jid2);
                  }

                  if(!awayMode) {
                     Nimbuzz.notifyConnected();
                     String defaultVersion = defaultInstance.version;
                     openScreen(false);
                     restoreScreen();
                  } else {
                     deferred = true;
                     if(emptyInstance.conferenceEnabled) {
                        leaveChat();
                        repaintScreen();
                     } else {
                        throwError(23);
                     }
                  }

                  // Session init for voice follows only when the status text carries the voice
                  // feature marker.
                  if(statusText.indexOf(ChatSessionController.voiceFeature) != -1) {
                     accountManager.setEventListener((CommandListener)this);
                     accountManager.sendSessionInit();
                     return;
                  }
               } else {
                  String maxId = iq.getAttribute("id");
                  boolean isMaxConference;
                  if(maxId != null) {
                     isMaxConference = maxId.equals("NMaxC");
                  } else {
                     isMaxConference = false;
                  }

                  // Any missing element or unparsable number yields -1, which leaves the stored
                  // maximum unchanged.
                  if(isMaxConference) {
                     int maxParticipants;
                     try {
                        XmlElement properties = iq.getChild("rp");
                        if(properties != null) {
                           XmlElement maxElement = properties.getChild("maxConferenceParticipants");
                           if(maxElement != null) {
                              maxParticipants = Integer.parseInt(maxElement.getText());
                           } else {
                              maxParticipants = -1;
                           }
                        } else {
                           maxParticipants = -1;
                        }
                     } catch (Exception e) {
                        maxParticipants = -1;
                     }

                     if(maxParticipants != -1) {
                        // The conference participant limit is kept in emptyInstance.recordId.
                        emptyInstance.recordId = maxParticipants;
                        return;
                     }
                  } else if(isTokenResult(iq)) {
                     String receivedToken = getToken(iq);
                     if(receivedToken != null) {
                        handleToken(iq, receivedToken);
                        return;
                     }

                     // A reply without a token clears the stored one.
                     token = "";
                     return;
                  } else if(iq.getAttribute("id").equals("NUBUZZ")) {
                     if(flurryEnabled) {
                        FlurryAgent.a_5("onBuzzReceived");
                     }

                     Vector openBuzzes = findSessions(3, false);
                     Contact[] existing = null;
                     if(openBuzzes != null && openBuzzes.size() > 0) {
                        existing = new Contact[openBuzzes.size()];
                        openBuzzes.copyInto(existing);
                     }

                     Contact[] buzzes = null;
                     XmlElement buzz = iq.getChild("buzz");
                     if(buzz != null) {
                        Vector buzzItems = buzz.getChildren();
                        if(buzzItems != null) {
                           int size = buzzItems.size();
                           buzzes = new Contact[size];
                           for(int index = 0; index < size; ++index) {
                              XmlElement buzzItem = (XmlElement)buzzItems.elementAt(index);
                              if(buzzItem != null) {
                                 String from = buzzItem.getAttribute("from");
                                 XmlElement extension = buzzItem.getChild("x");
                                 String stamp = extension.getAttribute("stamp");
                                 String buzzId = extension.getAttribute("id");
                                 buzzes[index] = new Contact(0, from, from, stamp, buzzId, false);
                              }
                           }
                        }
                     }

                     if(buzzes != null) {
                        for(int index = 0; index < buzzes.length; ++index) {
                           // A buzz whose sender is not in the roster is skipped entirely, with no
                           // entry, no chat and no acknowledgement.
                           RosterItem item = findRosterItem(buzzes[index].statusMessage);
                           if(item != null) {
                              buzzes[index].displayName = item.getDisplayName();
                              XmlElement buzzElement = iq.getChild("buzz");
                              // The buzz type and body are read again by position from the same
                              // "buzz" children. This relies on buzzes[index] having been built
                              // from child number index.
                              String buzzType = null;
                              if(buzzElement != null) {
                                 Vector buzzItems = buzzElement.getChildren();
                                 if(buzzItems != null && buzzItems.size() > index) {
                                    XmlElement buzzItem = (XmlElement)buzzItems.elementAt(index);
                                    if(buzzItem != null) {
                                       XmlElement extension = buzzItem.getChild("x");
                                       if(extension != null) {
                                          buzzType = extension.getAttribute("type");
                                       }
                                    }
                                 }
                              }

                              if(buzzType != null) {
                                 String text = null;
                                 XmlElement bodyParent = iq.getChild("buzz");
                                 if(bodyParent != null) {
                                    Vector buzzItems = bodyParent.getChildren();
                                    if(buzzItems != null && buzzItems.size() > index) {
                                       XmlElement buzzItem = (XmlElement)buzzItems.elementAt(index);
                                       if(buzzItem != null) {
                                          XmlElement body = buzzItem.getChild("body");
                                          if(body != null) {
                                             text = body.getText();
                                          }
                                       }
                                    }
                                 }

                                 int kindOfBuzz = parseBuzzType(buzzType);
                                 // A missing or empty body falls back to a stored text for buzz
                                 // kinds 4, 5 and 6. Other kinds keep a null text.
                                 if(text == null || text.compareTo("") == 0) {
                                    switch(kindOfBuzz) {
                                       case 4:
                                          text = getString((short)158);
                                          break;
                                       case 5:
                                          text = getString((short)157);
                                          break;
                                       case 6:
                                          text = getString((short)163);
                                          break;
                                       default:
                                          break;
                                    }
                                 }

                                 // Only buzzes not already shown are added. The chat opens and the
                                 // server is acknowledged just once, for the last buzz in the
                                 // stanza, so several buzzes raise a single prompt.
                                 boolean isNew = true;
                                 if(existing != null) {
                                    // An already shown buzz with the same id is dismissed instead of added again
                                    int found = -1;
                                    String buzzJid = buzzes[index].jid;
                                    for(int position = 0; position < existing.length; ++position) {
                                       if(existing[position].jid != null && existing[position].jid.equals(buzzJid)) {
                                          found = position;
                                          break;
                                       }
                                    }

                                    if(found != -1) {
                                       isNew = false;
                                       removeEntry(3, existing[found].badgeX, false);
                                    }
                                 }

                                 if(isNew) {
                                    buzzes[index].lineHeight = kindOfBuzz;
                                    addEntry(3, buzzes[index], text);
                                    if(index == buzzes.length - 1) {
                                       openChat(kindOfBuzz, item, text, this);
                                       accountManager.acknowledgeBuzz(buzzes[index].jid);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  } else if(isContentResult(iq)) {
                     try {
                        XmlElement ncc = iq.getChild("ncc");
                        Vector entries = null;
                        int setId;
                        if(ncc != null) {
                           XmlElement set = ncc.getChild("set");

                           // A set id that is not a number discards the whole set: setId becomes
                           // -1 and no content is read. An empty entries vector is still passed
                           // on.
                           try {
                              setId = Integer.parseInt(set.getAttribute("id"));
                           } catch (NumberFormatException e) {
                              setId = -1;
                              set = null;
                           }

                           entries = new Vector();
                           if(set != null) {
                              Vector contents = set.getChildrenNamed("content");
                              if(contents != null) {
                                 String text = null;
                                 Enumeration enumeration = contents.elements();

                                 while(enumeration.hasMoreElements()) {
                                    XmlElement content = (XmlElement)enumeration.nextElement();

                                    // A content element with a non-numeric id is skipped, as is
                                    // one without a "screen" attribute. Duplicates, as judged by
                                    // CacheEntry equality, are added only once.
                                    try {
                                       int contentId = Integer.parseInt(content.getAttribute("id"));
                                       String screen = content.getAttribute("screen");
                                       if(screen != null) {
                                          // Without a text of its own, an entry reuses the previous entry's text
                                          Vector texts = content.getChildrenNamed("text");
                                          if(texts != null && texts.size() > 0) {
                                             XmlElement first = (XmlElement)texts.elementAt(0);
                                             if(first != null) {
                                                text = first.getText();
                                             }
                                          }

                                          if(text == null) {
                                             text = "";
                                          }

                                          CacheEntry entry = new CacheEntry(setId, contentId, screen, text, null);
                                          if(!entries.contains(entry)) {
                                             entries.addElement(entry);
                                          }
                                       }
                                    } catch (NumberFormatException e) {
                                    }
                                 }
                              }
                           }
                        } else {
                           setId = -1;
                        }

                        // Only the children vector of this temporary Contact is used, and the
                        // instance itself is dropped.
                        Vector sets = new Contact(setId, entries).children;
                        boolean useAll = true;
                        if(sets != null && sets.size() > 0) {
                           Vector sorted = CacheEntry.sortEntries(sets);
                           if(sorted != null) {
                              int count = sorted.size();
                              if(count > 0) {
                                 // If sorting kept every set, each set's custom content is deleted
                                 // and only the one that isBetter ranks highest is cached. If
                                 // sorting dropped some, the rest are merged in and the whole list
                                 // is cached.
                                 if(count == sets.size()) {
                                    CacheEntry best = null;
                                    int bestKey = -1;
                                    int bestValue = -1;

                                    for(int index = 0; index < count; ++index) {
                                       CacheEntry entry = (CacheEntry)sorted.elementAt(index);
                                       deleteCustomContent(-1, entry.name);
                                       if(CacheEntry.isBetter(entry.key, entry.value, bestKey, bestValue)) {
                                          bestKey = entry.key;
                                          bestValue = entry.value;
                                          best = entry;
                                       }
                                    }

                                    useAll = false;
                                    Vector single = new Vector();
                                    single.addElement(best);
                                    updateCache(single);
                                 } else {
                                    CacheEntry.mergeEntries(sets, sorted, count);
                                 }
                              }
                           }
                        } else {
                           useAll = false;
                        }

                        // With nothing cached as a whole list, the id to delete comes from the
                        // grouped view's first chat state. Only a positive id leads to a deletion.
                        int contentId;
                        if(!useAll) {
                           contentId = getGroupedView().getChatStates()[0];
                        } else {
                           contentId = updateCache(sets);
                        }

                        if(contentId > 0) {
                           deleteCustomContent(contentId, null);
                        }
                     } catch (Exception e) {
                        return;
                     } finally {
                        getGroupedView();
                     }
                  } else if(isJidListResult(iq)) {
                     Vector jids = null;
                     // Items with a missing or empty jid are left out. When the reply has no
                     // items, setJids receives null rather than an empty vector.
                     XmlElement[] items = getItems(iq, false);
                     if(items != null) {
                        jids = new Vector(items.length);
                        for(int index = 0; index < items.length; ++index) {
                           String itemJid = items[index].getAttribute("jid");
                           if(itemJid != null && itemJid.length() > 0) {
                              jids.addElement(itemJid);
                           }
                        }
                     }

                     FontFactory.setJids(jids);
                     return;
                  } else if(isRosterResult(iq)) {
                     // Replies to roster, status and contact requests are passed on with 3 here
                     // and with 4 from the error branch.
                     handleRosterReply(iq, 3);
                     return;
                  } else if(isStatusResult(iq)) {
                     // After a status reply, the current status is sent again with the raw stanza
                     // form whatever recordId is.
                     handleStatusReply(iq, 3);
                     accountManager.sendRawStanzaDefault(2, null, "10", activeContact.recordId, activeContact.statusMessage, activeContact.jid2);
                     return;
                  } else if(isContactResult(iq)) {
                     handleContactReply(iq, 3);
                     return;
                  } else {
                     // The loop stops at the first template whose type is "sms" in any letter
                     // case. If none matches, the last template is used, so [voice, sms, fax]
                     // picks sms and [voice, fax] picks fax.
                     String languageId = iq.getAttribute("id");
                     boolean isLanguageList;
                     if(languageId != null && (languageId.equals("NILang") || languageId.equals("NILangPL"))) {
                        isLanguageList = true;
                     } else {
                        isLanguageList = false;
                     }

                     if(isLanguageList) {
                        XmlElement payload = iq.getPayload();
                        Vector languages = new Vector();
                        if(payload != null) {
                           Vector templates = payload.getChildrenNamed("template");
                           if(templates != null) {
                              XmlElement template = null;
                              for(int index = 0; index < templates.size(); ++index) {
                                 template = (XmlElement)templates.elementAt(index);
                                 if(template.getAttribute("type").toLowerCase().equals("sms")) {
                                    break;
                                 }
                              }

                              if(template != null) {
                                 Vector languageElements = template.getChildrenNamed("language");
                                 if(languageElements != null) {
                                    for(int index = 0; index < languageElements.size(); ++index) {
                                       // Each language becomes a two-element array holding the ISO
                                       // 639-3 code first and its name second, in the order the
                                       // server listed them.
                                       String[] language = new String[2];
                                       XmlElement languageElement = (XmlElement)languageElements.elementAt(index);
                                       language[0] = languageElement.getAttribute("iso_639_3_code");
                                       language[1] = languageElement.getAttribute("iso_639_3_name");
                                       languages.addElement(language);
                                    }
                                 }
                              }
                           }
                        }

                        if(languages.size() > 0) {
                           currentForm.setItems(languages);
                           // The id picks the form mode: "NILang" gives 13 and "NILangPL" gives
                           // 15. When no language was found, the form is not shown and message 382
                           // appears instead.
                           if(!iq.getId().equals("NILang")) {
                              if(iq.getId().equals("NILangPL")) {
                                 currentForm.setMode(15);
                              }
                           } else {
                              currentForm.setMode(13);
                           }

                           currentForm.show();
                           hideProgress();
                           return;
                        }

                        showMessage(getString((short)382), false, false);
                        return;
                     }

                     if(!isUpdateResult(iq)) {
                        // The occupant list answers a pending lookup when the room name equals
                        // lastKey, ignoring case. That lookup is then cleared.
                        if(isOccupantsResult(iq)) {
                           String roomName = getRoomName(iq);
                           occupantNames = getOccupantNames(iq);
                           boolean handled = false;
                           if(lastKey != null && occupantNames != null && roomName.toLowerCase().equals(lastKey.toLowerCase())) {
                              openChat(3, null, formatString((short)200, lastKey), this);
                              lastKey = null;
                              handled = true;
                           }

                           // Otherwise the room is joined. Its jid is remembered in lower case at
                           // most once, and lastStatus is used once and then cleared.
                           if(!handled) {
                              String roomJid = accountItem.jid;
                              if(requestedJids.indexOf(roomJid.toLowerCase()) == -1) {
                                 requestedJids.addElement(roomJid.toLowerCase());
                              }

                              accountManager.joinRoom(accountItem.jid, activeContact.displayName, false, lastStatus);
                              lastStatus = null;
                              return;
                           }
                        }
                     } else {
                        hideProgress();
                        // An update result with type 3 shows message 253. Progress is hidden for
                        // either type.
                        if(type == 3) {
                           showMessage(getString((short)253), false, false);
                           return;
                        }
                     }
                  }
               }
            } else {
               // This branch handles an authentication result. An alert left in state 2 switches
               // on away mode before the session result is passed on. A heartbeat is sent only
               // when a host is known.
               busy = false;
               if(alertScreen != null) {
                  AlertScreen.setShown(false);
                  if(alertScreen.getState() == 2) {
                     awayMode = true;
                  }
               }

               accountManager.handleSessionResult(activeContact);
               String host = Nimbuzz.getHost();
               if(host != null) {
                  accountManager.sendHeartbeat(host);
                  return;
               }
            }
         } else {
            // An error reply is matched by request kind. Only update results and unrecognised
            // requests produce a text for the user, with update results falling back to string
            // 296. Errors to content requests are ignored.
            int condition = getErrorCondition((XmlElement)iq);
            String errorText = null;
            // Condition 7 on a login packet and condition 8 on an auth result each send the user
            // back to the account screen with their own message.
            if(isLoginPacket(iq) && condition == 7) {
               showAccountScreen(3, getString((short)523), (short)0);
               restoreScreen();
               return;
            }

            if(!isTokenResult(iq)) {
               if(isAuthResult(iq) && condition == 8) {
                  showAccountScreen(2, getString((short)517), (short)0);
                  return;
               }

               if(isRosterVersionResult(iq)) {
                  accountManager.sendWebAuth();
               } else if(isRosterResult(iq)) {
                  handleRosterReply(iq, 4);
               } else if(isStatusResult(iq)) {
                  handleStatusReply(iq, 4);
               } else if(isContactResult(iq)) {
                  handleContactReply(iq, 4);
               } else if(!isContentResult(iq)) {
                  if(isUpdateResult(iq)) {
                     errorText = getErrorText(iq);
                     if(errorText == null) {
                        errorText = getString((short)296);
                     }
                  } else if(isServiceInfoResult(iq)) {
                     if(activeContact.recordId != 5) {
                        accountManager.sendRawStanzaDefault(2, null, "10", activeContact.recordId, activeContact.statusMessage, activeContact.jid2);
                     } else {
                        accountManager.sendTagged(null, "10", activeContact.statusMessage, activeContact.jid2);
                     }

                     if(!awayMode) {
                        openScreen(false);
                        restoreScreen();
                     } else {
                        deferred = true;
                        leaveChat();
                        repaintScreen();
                     }
                  } else if(isClientConfig(iq)) {
                     updateMucSupport(iq, true);
                  } else {
                     errorText = getErrorText(iq);
                  }
               }
            } else {
               // A failed token request clears the stored token, the same as a reply that carries
               // no token.
               token = "";
            }

            if(errorText != null) {
               showMessage(errorText, true, false);
               restoreScreen();
               return;
            }
         }
      }
   }

}
