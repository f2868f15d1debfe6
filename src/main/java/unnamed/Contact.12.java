package unnamed;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds account, settings and contact fields. The static synchronized methods share the class
 * lock, so only one of them touches a record store at a time.
 */
public class Contact
implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable
{
    private static final char charTable[];
    public static final int LIGHT_PALETTE[];
    public static final int DARK_PALETTE[];
    private static Contact instance;
    private static boolean connected;
    private static boolean connecting;
    private static Contact defaultInstance;
    public String displayName;
    public String nickname;
    public boolean confirmExit;
    public boolean askBeforeQuit;
    public boolean audioSupported;
    public boolean amrSupported;
    public boolean active;
    public int level;
    public boolean conferenceEnabled;
    public int count2;
    public String jid2;
    public String resource;
    public boolean autoLogin2;
    public boolean autoReconnect2;
    public boolean autoLogin;
    public boolean autoAway;
    public boolean autoReconnect;
    public String version;
    public int index;
    public int blockIndex;
    public int maxWidth;
    public int itemHeight;
    public boolean authenticated;
    public boolean muted;
    public int digestWordD;
    public boolean deferred;
    public boolean active2;
    public String statusMessage;
    public boolean awaitingReply;
    public boolean errorShown;
    public String jid;
    public boolean blocked;
    public int contentWidth;
    public long timestamp2;
    public String groupNames[];
    /**
     * Parallel to groupNames. savePhoneList pairs entry i of each, so this must hold at least as
     * many entries as groupNames.
     */
    private int digestWords[];
    /**
     * saveTemplate treats -1 as not yet stored and adds a new record. Any other value is
     * overwritten in place. savePhoneList sets it to the id of the record it adds.
     */
    public int recordId;

    /**
     * Returns the sixth field of record j, a UTF string after four UTF strings and a boolean.
     * Returns null when the store is missing or the record cannot be read or parsed.
     */
    public static synchronized String readRecordValue(int i, int j)
    {
        String s;
        RecordStore rs = null;
        s = null;
        java.io.ByteArrayInputStream bais = null;
        java.io.DataInputStream dis = null;
        try
        {
            rs = openStore(i, false);
            byte abyte0[] = rs.getRecord(j);
            bais = new ByteArrayInputStream(abyte0);
            dis = new DataInputStream(bais);
            // skip the leading fields of the record
            dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            dis.readUTF();
            dis.readBoolean();
            s = dis.readUTF();
        }
        catch (RecordStoreNotFoundException recordstorenotfoundexception)
        {
            s = null;
        }
        catch (Exception exception)
        {
            s = null;
        }
        finally
        {
            // Each close is null-checked because an exception can occur before a stream or the
            // store was assigned. The store is closed separately so a failing stream close cannot
            // leave it open.
            try
            {
                if (dis != null)
                {
                    dis.close();
                    dis = null;
                }
                if (bais != null)
                {
                    bais.close();
                    bais = null;
                }
            }
            catch (Exception exception1) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return s;
    }

    /**
     * Replaces the whole account store with one record: displayName, nickname, conferenceEnabled,
     * recordId. A null displayName or nickname makes writeUTF throw, and the method returns false.
     */
    public static synchronized boolean saveAccount(Contact snContact)
    {
        RecordStore rs = null;
        boolean flag=false;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            // Clearing first keeps exactly one record in the store, so readers can assume a single
            // entry.
            clearRecordStore("N_Accnt");
            rs = RecordStore.openRecordStore("N_Accnt", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(snContact.displayName);
            dos.writeUTF(snContact.nickname);
            dos.writeBoolean(snContact.conferenceEnabled);
            dos.writeInt(snContact.recordId);
            dos.flush();
            byte abyte0[] = baos.toByteArray();
            rs.addRecord(abyte0, 0, abyte0.length);
            flag = true;
        }
        catch (IOException ioexception)
        {
            flag=true;
        }
        catch (RecordStoreFullException rsfullexception)
        {
            flag=false;
            logError("Account");
        }
        catch (Exception e)
        {
            flag=false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return flag;
    }

    /**
     * Replaces the language store with a single UTF record holding name. A null name returns
     * false.
     */
    public static synchronized boolean saveLanguage(String name)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        boolean flag=false;
        try
        {
            clearRecordStore("NLang");
            rs = RecordStore.openRecordStore("NLang", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(name);
            dos.flush();
            byte abyte0[] = baos.toByteArray();
            rs.addRecord(abyte0, 0, abyte0.length);
            flag=true;
        }
        catch (IOException ioexception)
        {
            flag=true;
        }
        catch (RecordStoreFullException rsfullexception)
        {
            flag=false;
            logError("Language Name");
        }
        catch (Exception e)
        {
            flag=false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }

        return flag;
    }

    /**
     * Replaces the counter store with one record: a long followed by two ints, 16 bytes in all.
     */
    public static synchronized boolean saveCounters(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            clearRecordStore("NBtCnt");
            rs = RecordStore.openRecordStore("NBtCnt", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeLong(snContact.timestamp2);
            dos.writeInt(snContact.recordId);
            dos.writeInt(snContact.blockIndex);
            byte abyte0[] = baos.toByteArray();
            rs.addRecord(abyte0, 0, abyte0.length);
        }
        catch (RecordStoreFullException rsfullexception)
        {
            logError("Settings");
            
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }

    /**
     * Replaces the settings store with one record. The write order below is the record layout, and
     * whatever reads it back must use the same order and types.
     */
    public static synchronized boolean saveSettings(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            clearRecordStore("NSttngs");
            rs = RecordStore.openRecordStore("NSttngs", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeBoolean(snContact.autoAway);
            dos.writeBoolean(snContact.autoReconnect2);
            dos.writeInt(snContact.count2);
            dos.writeInt(snContact.digestWordD);
            dos.writeInt(snContact.index);
            dos.writeInt(snContact.maxWidth);
            dos.writeInt(snContact.blockIndex);
            dos.writeInt(snContact.itemHeight);
            // jid, displayName, nickname, jid2, version, statusMessage and resource go through
            // writeUTF. If any of them is null, the save returns false and the cleared store stays
            // empty.
            dos.writeUTF(snContact.jid);
            dos.writeUTF(snContact.displayName);
            dos.writeBoolean(snContact.confirmExit);
            dos.writeBoolean(snContact.askBeforeQuit);
            dos.writeUTF(snContact.nickname);
            dos.writeBoolean(snContact.autoLogin);
            dos.writeBoolean(snContact.deferred);
            dos.writeUTF(snContact.jid2);
            dos.writeInt(snContact.contentWidth);
            dos.writeInt(snContact.level);
            dos.writeInt(snContact.recordId);
            dos.writeBoolean(snContact.authenticated);
            dos.writeBoolean(snContact.autoLogin2);
            dos.writeBoolean(snContact.active2);
            dos.writeUTF(snContact.version);
            dos.writeBoolean(snContact.muted);
            dos.writeBoolean(snContact.blocked);
            dos.writeBoolean(snContact.awaitingReply);
            dos.writeUTF(snContact.statusMessage);
            dos.writeBoolean(snContact.errorShown);
            dos.writeBoolean(snContact.audioSupported);
            dos.writeBoolean(snContact.autoReconnect);
            dos.writeBoolean(snContact.conferenceEnabled);
            dos.writeBoolean(snContact.amrSupported);
            dos.writeBoolean(snContact.active);
            dos.writeUTF(snContact.resource);
            dos.flush();
            byte abyte0[] = baos.toByteArray();
            rs.addRecord(abyte0, 0, abyte0.length);
        }
        catch (RecordStoreFullException rsfullexception)
        {
            logError("Settings");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }

    /**
     * Writes statusMessage and jid2 as one template record. The store is not cleared, so each add
     * grows it by one record.
     */
    public static synchronized boolean saveTemplate(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("NTmplts", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(snContact.statusMessage);
            dos.writeUTF(snContact.jid2);
            dos.flush();
            byte abyte0[] = baos.toByteArray();
            // The id from addRecord is not kept here, so saving the same object again with
            // recordId -1 adds another record.
            if (snContact.recordId == -1)
            {
                rs.addRecord(abyte0, 0, abyte0.length);
            } else
            {
                rs.setRecord(snContact.recordId, abyte0, 0, abyte0.length);
            }
        }
        catch (RecordStoreFullException rsfullexception)
        {
            logError("Template");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }

    /**
     * Always appends a new record and stores its id in snContact.recordId.
     */
    public static synchronized boolean savePhoneList(Contact snContact)
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            rs = RecordStore.openRecordStore("NPhnLst", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            String statusMsg = snContact.statusMessage;
            String jid = snContact.jid2;
            // Null text fields become empty strings because writeUTF would throw on null.
            if (statusMsg == null)
            {
                statusMsg = "";
            }
            if (jid == null)
            {
                jid = "";
            }
            dos.writeUTF(statusMsg);
            dos.writeUTF(jid);
            String sGroups[] = snContact.groupNames;
            int digestWords[] = snContact.digestWords;
            // A null groupNames throws here and the method returns false. An empty array writes a
            // count of 0 and no entries.
            dos.writeInt(sGroups.length);
            for (int i = 0; i < sGroups.length; i++)
            {
                String group = sGroups[i];
                int digestWord = digestWords[i];
                // Each entry is the group name and its digest word joined by "|". Group "Friends"
                // with digest 42 gives "Friends|42". A group name that contains "|" makes the
                // split ambiguous.
                String s1 = new StringBuffer().append(group).append("|").append(digestWord).toString();
                dos.writeUTF(s1);
            }

            dos.flush();
            byte abyte0[] = baos.toByteArray();
            snContact.recordId = rs.addRecord(abyte0, 0, abyte0.length);
        }
        catch (RecordStoreFullException rsfullexception)
        {
            logError("Talkwave Phone list");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }

    /**
     * Rewrites the contact store with one record per roster item: jid, name, subscription, ask,
     * group count, then each group.
     */
    public static synchronized boolean saveRoster(RosterItem rosterItem[])
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            // The clear runs before the null check, so a null array leaves the store empty and
            // still counts as success.
            clearRecordStore("NRstr");
            if (rosterItem == null)
            {
                return true;
            }
            rs = RecordStore.openRecordStore("NRstr", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < rosterItem.length; i++)
            {
                RosterItem ri = rosterItem[i];
                // One stream pair is reused. The reset drops the previous item's bytes so each
                // record holds only its own item.
                baos.reset();
                dos.writeUTF(ri.jid);
                dos.writeUTF(ri.getName());
                dos.writeUTF(RosterItem.subscriptionToString(ri.subscription, false));
                dos.writeUTF(RosterItem.askToString(ri.ask, false));
                // Null and empty group arrays both store a count of 0, so they read back the same.
                if (ri.groups == null || ri.groups.length == 0)
                {
                    dos.writeInt(0);
                } else
                {
                    dos.writeInt(ri.groups.length);
                    for (int j = 0; j < ri.groups.length; j++)
                    {
                        dos.writeUTF(ri.groups[j]);
                    }

                }
                dos.flush();
                byte abyte0[] = baos.toByteArray();
                // Records are added one by one. If a later item fails, the items written before it
                // stay in the store and the method returns false.
                rs.addRecord(abyte0, 0, abyte0.length);
            }

        }
        catch (RecordStoreFullException rsfullexception)
        {
            logError("Contact list");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }

    /**
     * Rewrites the visited-rooms store with one UTF record per room name. A null array clears the
     * store and returns true. A null name returns false, and the rooms written before it are kept.
     */
    public static synchronized boolean saveVisitedRooms(ChatRoom snChatRoom[])
    {
        RecordStore rs = null;
        java.io.ByteArrayOutputStream baos = null;
        java.io.DataOutputStream dos = null;
        try
        {
            clearRecordStore("NVisitCRooms");
            if (snChatRoom == null)
            {
                return true;
            }
            rs = RecordStore.openRecordStore("NVisitCRooms", true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < snChatRoom.length; i++)
            {
                ChatRoom ri = snChatRoom[i];
                baos.reset();
                dos.writeUTF(ri.name);
                dos.flush();
                byte abyte0[] = baos.toByteArray();
                rs.addRecord(abyte0, 0, abyte0.length);
            }

        }
        catch (RecordStoreFullException rsfullexception)
        {
            logError("Visited chat rooms");

            return false;
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            try
            {
                if (dos != null)
                {
                    dos.close();
                    dos = null;
                }
                if (baos != null)
                {
                    baos.close();
                    baos = null;
                }
            }
            catch (Exception exception) { }
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
            catch (RecordStoreException recordstoreexception) { }
        }
        return true;
    }
}
