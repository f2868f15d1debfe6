package unnamed;
import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
   private static final char[] charTable, charTableB;
   public static final int[] LIGHT_PALETTE;

   private ChatSessionController controller;
   private static Screen settings;
   private static byte[] buffer;

   private static ChatRoom accountItem;
   private static Nimbuzz midlet;
   private static FontFactory platformInfo;
  private static Callback callback;
   private static ContactFilter contactFilter;
   private static RoomEventSender chatHandler;
   private static MainScreen mainScreen;
  private static ItemContainer currentScreen;
   private static Hashtable cache;
   private static Hashtable contactMap;
   private static Contact contactRoster;
   private static Vector groupList;

   private static Contact defaultInstance;
   private static boolean exiting2;

   private static int stateCode;
   private static int errorCount;
   public static IntroCanvas chatState;
   public static boolean settingsChanged;

  protected ItemContainer container;
   private Account2 dispatcher;
  private ChatSessionController parentController;

   private BodyHandler bodyHandler;
   private RosterItem currentRosterItem;

   private ConnectionListener contactSource;
   public int maxWidth;
   public boolean autoLogin;
   public String version;
   public int contentWidth;
   public long timestamp2;
   public String displayName;
   public boolean deferred;
   public String jid2;
   public String resource;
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
   public boolean active2;
   public String jid;
   public int recordId;
   public String nickname;
   public boolean audioSupported;
   public String statusMessage;
   public boolean conferenceEnabled;
   public int index;
   public int level;
   public boolean askBeforeQuit;

   /**
    * Opening with createIfNecessary false never creates N_Accnt. Returns null when the store is
    * missing or has no record. Otherwise returns a Contact filled from the first enumerated
    * record.
    */
   public static synchronized Contact loadAccount() {
        RecordStore rs = null;
        Contact temp = null;

        try {
            rs = RecordStore.openRecordStore("N_Accnt", false);
            // With no filter and no comparator the enumeration order is not defined, so only the
            // first element returned is read. Results are predictable only while the store holds a
            // single record.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;

            try {
                if (re.hasNextElement()) {
                    byte[] record = re.nextRecord();
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);

                    // Stored order is displayName, nickname, conferenceEnabled, then an optional
                    // recordId.
                    temp = new Contact(false, false, false, false, false, false);
                    temp.displayName = dis.readUTF();
                    temp.nickname = dis.readUTF();
                    temp.conferenceEnabled = dis.readBoolean();
                    // recordId is optional. A record stored without the trailing int still loads
                    // and keeps recordId at its constructed value.
                    try {
                        temp.recordId = dis.readInt();

                    } catch (Exception e) {
                    }
                }//if ends
            } finally {
                dis.close();
                bais.close();
                re.destroy();

            }
        } catch (RecordStoreNotFoundException rsnfe) {
            return null;

        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
        }
      return temp;
   }

  /**
   * Returns null only when NBtCnt is missing. An empty store, or any other failure, still returns
   * a Contact with counters at their constructed values.
   */
  public static synchronized Contact loadCounters() {
        RecordStore rs = null;
        Contact temp = new Contact(false, false, false, false, false, false, false, false);
        try {
            rs = RecordStore.openRecordStore("NBtCnt", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;

            try {
                if (re.hasNextElement()) {
                    byte[] record = re.nextRecord();
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);
 // Partial reads are kept. A record that stops after the long keeps timestamp2 and leaves recordId
 // and blockIndex as constructed.
 try {
   temp.timestamp2 = dis.readLong();
   temp.recordId = dis.readInt();
   temp.blockIndex = dis.readInt();
   } catch (Exception e) {
                    }
                }//if ends
                     } finally {
                    if (dis != null) {
                        dis.close();
                        bais.close();
                    }
                    re.destroy();
                }
                } catch (RecordStoreNotFoundException rsfe) {
            return null;
            }catch (Exception e) {
            } finally {
            try {
              if (rs != null) {
                  rs.closeRecordStore();
              }
          } catch (RecordStoreException rse) {
            }
        }
        return temp;
   }

   /**
    * Returns null only when NSttngs is missing. An empty store, or any other exception, returns
    * the new Contact with unread fields left as constructed.
    */
   public static synchronized Contact loadSettings() {
        RecordStore rs = null;
        Contact temp = new Contact(false, false, false, false);
        try {
            rs = RecordStore.openRecordStore("NSttngs", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            DataInputStream dis = null;
            ByteArrayInputStream bais = null;
            try {
                if (re.hasNextElement()) {
                    byte[] record = re.nextRecord();
                    bais = new ByteArrayInputStream(record);
                    dis = new DataInputStream(bais);
                    // Fields are read in exactly the order they were stored, so adding, dropping
                    // or reordering any read shifts every later field. A record that ends early
                    // keeps whatever was read so far, leaves the rest as constructed, and the
                    // error is only printed.
                    try {
                        temp.awaitingReply = dis.readBoolean();
                        temp.autoAway = dis.readBoolean();
                        temp.count2 = dis.readInt();
                        temp.digestWordD = dis.readInt();
                        temp.index = dis.readInt();
                        temp.maxWidth = dis.readInt();
                        temp.blockIndex = dis.readInt();
                        temp.itemHeight = dis.readInt();
                        temp.jid = dis.readUTF();
                        temp.displayName = dis.readUTF();
                        temp.confirmExit = dis.readBoolean();
                        temp.askBeforeQuit = dis.readBoolean();
                        temp.nickname = dis.readUTF();
                        temp.autoLogin = dis.readBoolean();
                        temp.deferred = dis.readBoolean();
                        temp.jid2 = dis.readUTF();
                        temp.contentWidth = dis.readInt();
                        temp.level = dis.readInt();
                        temp.recordId = dis.readInt();
                        temp.autoReconnect2 = dis.readBoolean();
                        temp.autoLogin2 = dis.readBoolean();
                        temp.active2 = dis.readBoolean();
                        temp.version =  dis.readUTF();
                        temp.muted = dis.readBoolean();
                        temp.authenticated = dis.readBoolean();
                        temp.blocked = dis.readBoolean();
                        temp.statusMessage = dis.readUTF();
                        temp.errorShown = dis.readBoolean();
                        temp.audioSupported = dis.readBoolean();
                        temp.autoReconnect = dis.readBoolean();
                        temp.conferenceEnabled = dis.readBoolean();
                        temp.amrSupported = dis.readBoolean();
                        temp.active = dis.readBoolean();
                        temp.resource = dis.readUTF();
                    } catch (Exception e) {
                        System.out.println("Database.readSettings() -> " + e.toString());
                    }
                }//if ends
            } finally {
                if (dis != null) {
                    dis.close();
                    bais.close();
                }
                re.destroy();
            }
        } catch (RecordStoreNotFoundException rsfe) {
            return null;
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
            }
        }
        return temp;
   }

   /**
    * Marks the controller busy and disconnected before any session work. Mode 1 goes through a web
    * session; any other mode builds a protocol session.
    */
   public void run() {
        ChatSessionController.setBusy(true);
        try {
            ChatSessionController.setConnectedOf(controller, false);
            // With conferenceEnabled set, the existing web session is kept so reconnect() can
            // reuse it. Otherwise it is stopped and cleared before a new one is built.
            if (ChatSessionController.getWebSessionOf(controller) != null) {
                if (!conferenceEnabled) {
                    ChatSessionController.getWebSessionOf(controller).stop();
                    ChatSessionController.setWebSessionOf(controller, null);
                }
            }
         String jid = ChatSessionController.getHostOf(controller);
         String host = "http://" + jid + ":" + 8080 + "/http-bind/" + "" + "";
            if (ChatSessionController.getModeOf(controller) == 1) {
                try {
                    if (conferenceEnabled) {
                        ChatSessionController.getWebSessionOf(controller).reconnect();
                    } else {
                        ChatSessionController.setWebSessionOf(controller, new WebSession(new Contact(jid, 5222, ""), parentController));
                    }
                } catch (Exception e) {
                    // On failure, wait 500 ms, then tear down in this order: cancel the ping
                    // timer, clear the event listener and busy flag, detach and close whichever
                    // session exists, reset auth, and report the failed login.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                    }
                    if (ChatSessionController.getPingTimerOf(controller) != null) {
                        ChatSessionController.getPingTimerOf(controller).cancel();
                    }
                    ChatSessionController.setEventListenerOf(controller, null);
                    ChatSessionController.setBusy(false);
                    if (ChatSessionController.getModeOf(controller) == 1 && ChatSessionController.getWebSessionOf(controller) != null) {
                        ChatSessionController.getWebSessionOf(controller).setController((ChatSessionController) null);
                        ChatSessionController.getWebSessionOf(controller).disconnect();
                        ChatSessionController.setWebSessionOf(controller, null);
                    } else if (ChatSessionController.getProtocolSessionOf(controller) != null) {
                        ChatSessionController.getProtocolSessionOf(controller).setController((ChatSessionController) null);
                        ChatSessionController.getProtocolSessionOf(controller).closeSession();
                        ChatSessionController.setProtocolSessionOf(controller, null);
                    }
                    controller.resetAuth();
                    ChatSessionController.getUiListenerOf(controller).onLoginFailed();
                }
            } else {
                // Only the first attempt builds a protocol session. While getRetryCount() is
                // non-zero this pass changes nothing beyond the busy and connected flags.
                if (ChatSessionController.getRetryCount() == 0) {
                    ChatSessionController.beginRetry();
                    ChatSessionController.setProtocolSessionOf(controller, new Contact(jid, host, parentController));
                }
            }

        } catch (SecurityException s) {
            ChatSessionController.getProtocol().showAlert(33, null, getString((short) 765), getString((short) 383), ChatSessionController.getProtocol(), null);
        } catch (OutOfMemoryError e) {
            // Out of memory only triggers collection. The UI listener is not told of a failed
            // login here.
            collectGarbage();
        } catch (Throwable e) {
            // Any other error clears busy and reports a failed login, but only if a UI listener is
            // set.
            ChatSessionController.setBusy(false);
            if (ChatSessionController.getUiListenerOf(controller) != null) {
                ChatSessionController.getUiListenerOf(controller).onLoginFailed();
            }
        }
   }

  /**
   * Posts body to the URL held in nickname and blocks the calling thread until the response is
   * handled.
   */
  static void postXml(Contact baseXmppProtocol, String body) {
      Account2 dispatcher = baseXmppProtocol.dispatcher;
            HttpConnection conn = null;
            InputStream is = null;
            InputStreamReader isr = null;
            try {
                 conn = (HttpConnection) Connector.open(baseXmppProtocol.nickname);
                 try {
                 conn.setRequestMethod(HttpConnection.POST);
                 conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                 conn.setRequestProperty("Connection", "close");
                 OutputStream os = conn.openOutputStream();
                 os.write(body.getBytes());
                 os.flush();
                 os.close();
                 if(baseXmppProtocol.parentController != null)
                   baseXmppProtocol.parentController.notifyProgress(body.getBytes().length);
                 int statusCode = conn.getResponseCode();
                 // 403, 404 and 400 clear active2 and call onFailure with a null exception. Every
                 // other status, including redirects and server errors, goes to the parser.
                 switch(statusCode)
                  {
                       case HttpConnection.HTTP_FORBIDDEN:
                       case HttpConnection.HTTP_NOT_FOUND:
                       case HttpConnection.HTTP_BAD_REQUEST:
                              baseXmppProtocol.active2 = false;
                              baseXmppProtocol.bodyHandler.onFailure((Exception) null);
                              break;

                       default:
                            is = conn.openInputStream();
                            isr = new InputStreamReader(is);
                            Contact reader = new Contact(baseXmppProtocol.contactSource);
                            reader.parse(isr);
                 }// Switch
                 } finally {
                // Reader, then stream, then connection are closed even when parsing throws.
                if (isr != null) {
                    isr.close();
                   }
                if (is != null) {
                    is.close();
                }
                conn.close();
                 }
         } catch (SecurityException se) {
                // Without a chatState the error is shown as an alert on contactRoster, and active2
                // and the handler are left untouched.
                if(Contact.chatState == null)
                     contactRoster.showAlert(33, null, getString((short)765), getString((short)383), contactRoster, null);
                    else {
                      baseXmppProtocol.active2 = false;
                      // autoLogin turns the first error into onFailure and is then cleared, so
                      // later errors on this Contact go to onError.
                      if(baseXmppProtocol.autoLogin) {
                            baseXmppProtocol.autoLogin = false;
                            baseXmppProtocol.bodyHandler.onFailure(se);
                          }
                          else baseXmppProtocol.bodyHandler.onError(se);
            }
         } catch(IOException ioe) {
            // Same rule as for SecurityException: active2 is cleared, and autoLogin decides
            // between onFailure and onError.
            baseXmppProtocol.active2 = false;
            if(!baseXmppProtocol.autoLogin)
                baseXmppProtocol.bodyHandler.onError(ioe);
                else {
                   baseXmppProtocol.autoLogin = false;
                   baseXmppProtocol.bodyHandler.onFailure(ioe);
                }
        }
   }

   /**
    * Only tick type 1 is handled. Other types are ignored.
    */
   public void onTick(int type_1, int param_2) {
        switch (type_1) {
            case 1: {
                // Drops the head of groupList under its lock. An empty list is left alone.
                synchronized (groupList) {
                    if (groupList.size() > 0) {
                        groupList.removeElementAt(0);
                    }
                }

            // A pending roster item takes priority: its flag screen is shown and the saved
            // container is kept for a later tick.
            RosterItem rosterItem = nextRosterItem();
            if(rosterItem != null) {
                this.showRosterItemFlagScreen(1, rosterItem, false);
                return;
            }
 

                if (container != null) {
                    if (container instanceof MainScreen) {
                        mainScreen.refresh();
                    }
                    ItemContainer containerTemp = container;
                    // A stateful screen in state 2 is not shown again. The active chat screen is
                    // shown instead and currentScreen is not updated.
                    if ((container instanceof StatefulScreen) && ((StatefulScreen) container).getState() == 2) {
                        goTo(chatHandler.getActiveScreen());
                    } else {
                        currentScreen = container;
                        showContainer(container);
                    }
                    // Cleared so a saved container is shown only once.
                    container = null;
                } else {
                    // With no saved container, a screen is opened and the main screen is
                    // refreshed.
                    openScreen(false);
                    mainScreen.refresh();
                }
                break;
            }
        }
    }

    /**
     * Matches by identity (==), not equals, and marks only the first match as removed. Removal
     * from the roster list still happens when chatHandler is null or no match is found.
     */
    private void unregisterItem(Object object) {
        if (chatHandler != null) {
            Vector vector = chatHandler.getItems();
            if (vector == null || vector.size() <= 0) {
            } else {
                for (int i = 0; i < vector.size(); i++) {
                    Object temp = vector.elementAt(i);
                    if (temp == object) {
                        if (temp instanceof RosterItem) {
                            ((RosterItem) temp).setRemoved(true);
                        } else if (temp instanceof RosterEntry) {
                            ((RosterEntry) temp).setRemoved(true);
                        } else if (temp instanceof ChatRoom) {
                            ((ChatRoom) temp).setRemoved(true);
                        }
                        break;
                    }
                }
            }
        }
        if (object instanceof ChatRoom) {
            ChatRoom gRConferenceTimerTask = (ChatRoom) object;
            mainScreen.rosterList.removeRoom(gRConferenceTimerTask, null, null);
        }
        if (object instanceof RosterItem) {
            RosterItem RosterItem = (RosterItem) object;
            mainScreen.rosterList.removeItem(RosterItem);
        }

    }

   /**
    * With userInfo false, any unlisted profileType gets id NOthrPrfl. With userInfo true, a type
    * outside 5 to 9 sets no id at all.
    */
   public static IqStanza buildProfileQuery(String jid, boolean userInfo, int profileType) {
      IqStanza iqRequest = new IqStanza();
      if (!userInfo) {
         switch (profileType) {
            case 2: iqRequest.setAttribute("id", "NOthrPrflFS"); break;
            case 3: iqRequest.setAttribute("id", "NOthrPrflFR"); break;
            case 4: iqRequest.setAttribute("id", "NOthrPrflFCR"); break;
            default: iqRequest.setAttribute("id", "NOthrPrfl"); break;
         }

      } else {
         switch (profileType) {
            case 5: iqRequest.setAttribute("id", "NPrflG"); break;
            case 6: iqRequest.setAttribute("id", "NPrflSG"); break;
            case 7: iqRequest.setAttribute("id", "NPrflWG"); break;
            case 8: iqRequest.setAttribute("id", "NPrflLG"); break;
            case 9: iqRequest.setAttribute("id", "NPrflGdn"); break;
          }
       }

      iqRequest.setAttribute("type", "get");
      iqRequest.setAttribute("to", jid);
      XmlElement profile = new XmlElement("profile", null, null);
      profile.setAttribute("xmlns", "http://jabber.org/protocol/profile");
      iqRequest.addChild(profile);
      return iqRequest;
   }

   /**
    * A null username or password leaves that element out. Values are escaped before being set as
    * text.
    */
   public static IqStanza buildRegisterRequest(String userName, String password, String email) {
      IqStanza iqRequest = new IqStanza();
      iqRequest.setAttribute("type", "set");
      iqRequest.setAttribute("id", "NReg");
      XmlElement query = new XmlElement("query", null, null);
      query.setAttribute("xmlns", "jabber:iq:register");
      iqRequest.addChild(query);
      XmlElement element;
      if (userName != null) {
         element = new XmlElement("username", null, null);
         element.setText(RosterPanel.escapeXml(userName));
         query.addChild(element);
      }

      if (password != null) {
         element = new XmlElement("password", null, null);
         element.setText(RosterPanel.escapeXml(password));
         query.addChild(element);
      }

      // Email is also left out when it is empty, not only when it is null.
      if (email != null && !email.equals("")) {
         element = new XmlElement("email", null, null);
         element.setText(RosterPanel.escapeXml(email));
         query.addChild(element);
      }

      return iqRequest;
   }
}
