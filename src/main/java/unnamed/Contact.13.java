package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The static methods store contact lists and templates in RMS record stores; an instance carries
 * the fields of one stored record.
 */
public class Contact implements ItemListener,
                                ListItemHost,
                                ConnectionListener2,
                                DisplayListener,
                                Callback,
                                ConnectionListener,
                                Runnable,
                                Disposable {

    private static final char[] charTable;

    public static final int[] LIGHT_PALETTE;

    private ChatSessionController controller;
    private static boolean connecting;
    private static Contact defaultInstance;
    private static boolean busy;

    /**
     * Appends one record per non-null entry to "NCustomContent" without removing existing records,
     * so saving the same entries twice stores duplicates. Returns the highest id written, or -1
     * for a null vector or no entries. Errors are swallowed, so the result covers only records
     * stored before the failure.
     */
    public synchronized static int saveContacts(Vector v2) {
        int max = -1;
        try {
            if (v2 == null)
                return -1;
            RecordStore store = RecordStore.openRecordStore("NCustomContent", true);
            try {
                for (int i = 0; i < v2.size(); i++) {
                    CacheEntry src = (CacheEntry)v2.elementAt(i);
                    if (src != null) {
                        int id = src.id;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        dos.writeInt(id);
                        dos.writeInt(src.sequence);
                        dos.writeUTF(src.name);
                        if (src.value == null) {
                            dos.writeUTF("");
                        } else {
                            dos.writeUTF(src.value);
                        }
                        // A null data array is stored as length 0, so it reads back the same as an
                        // empty array.
                        if (src.data != null) {
                            dos.writeInt(src.data.length);
                            dos.write(src.data);
                        } else {
                            dos.writeInt(0);
                        }
                        byte[] data = baos.toByteArray();
                        store.addRecord(data, 0, data.length);
                        if (max < id) {
                            max = id;
                        }
                    }
                }
            } finally {
                try {
                    if (store != null)
                        store.closeRecordStore();
                } catch (RecordStoreException rsEx) {

                }
            }
        } catch (Exception ioEx) {

        }
        return max;
    }

    /**
     * This record layout is shared with updateContact and loadContactList, and all three must
     * change together. whichList selects the list-specific tail: an int for lists 4 and 3, a
     * string plus a long for lists 6 and 7, and nothing for other lists.
     */
    public synchronized static boolean appendContact(int whichList, Contact newContact, String content) {
        try {
            RecordStore store;
            // Entries whose trailing flag is set are not loaded here, so they are never counted
            // toward the limit or deleted.
            Vector contacts = loadContactList(whichList, false);
            // only the 24 newest entries are kept, the older ones are deleted
            if (contacts != null) {
                int contactsCount = contacts.size();
                // The trim leaves 24 entries and the new record is added after it, so up to 25
                // enabled entries can exist afterwards. For example, with 27 entries, extra is 3
                // and indexes 26, 25 and 24 are deleted.
                if (contactsCount > 24) {
                    int extra = contactsCount - 24;
                    store = openStore(whichList, false);
                    try {
                        for (int n = 0; n < extra; n++) {
                            // The list is ordered newest first, so indexes counted from the tail
                            // hold the lowest record ids. actionCode is passed to deleteRecord, so
                            // it must hold the record id.
                            Contact contact = (Contact)contacts.elementAt(contacts.size() - 1 - n);
                            store.deleteRecord(contact.actionCode);
                        }
                    } finally {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException rsEx) {

                        }
                    }
                }
            }
            // The deletions above are already committed, so a failed add below still leaves the
            // list trimmed.
            store = openStore(whichList, true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(buffer);
                try {
                    // A null string in any field makes writeUTF throw; that is caught below and
                    // false is returned with no record added.
                    dos.writeUTF(newContact.statusMessage);
                    dos.writeUTF(newContact.displayName);
                    // A null or empty jid2 is replaced by the current time in compact form.
                    if (newContact.jid2 != null && newContact.jid2.length() > 0) {
                        dos.writeUTF(newContact.jid2);
                    } else {
                        dos.writeUTF(RosterPanel.formatDateTimeCompact(System.currentTimeMillis()));
                    }
                    dos.writeUTF(newContact.jid);
                    dos.writeBoolean(newContact.autoLogin);
                    dos.writeUTF(content);
                    if (whichList == 4) {
                        // On list 4 the counter of a new entry always starts at 1.
                        dos.writeInt(1);
                    } else if (whichList == 3) {
                        dos.writeInt(newContact.lineHeight);
                    } else if (whichList == 6 || whichList == 7) {
                        dos.writeUTF(newContact.resource);
                        dos.writeLong(newContact.timestamp);
                    }
                    dos.writeBoolean(newContact.conferenceEnabled);
                    dos.flush();
                    byte[] data = buffer.toByteArray();
                    store.addRecord(data, 0, data.length);
                } finally {
                    dos.close();
                    buffer.close();
                }
            } finally {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException rsEx) {

                }
            }
            return true;
        } catch (RecordStoreFullException fullEx) {
            logError("Message");
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Rewrites one record in place. The strings and list-specific values are kept, and the two
     * booleans are replaced by conferenceFlag and flag. whichList must match the list the record
     * was written for, or the fields are misread.
     */
    public synchronized static boolean updateContact(int whichList, int recordId, boolean conferenceFlag, int mode,
            boolean flag) {
        try {
            RecordStore recordStore = openStore(whichList, false);
            try {
                DataOutputStream dos;
                String email2 = "";
                String email = "";
                int iconIndex = -1;

                // An unknown recordId throws, and the method returns false.
                byte[] data = recordStore.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                String name = "";
                String status = "";

                String email3 = "";
                long timestamp = 0L;
                String resource = "";
                int count = 1;
                DataInputStream dis = new DataInputStream(bais);
                // a damaged record keeps the fields read before the failure
                try {
                    name = dis.readUTF();
                    status = dis.readUTF();
                    email2 = dis.readUTF();
                    email = dis.readUTF();
                    dis.readBoolean();
                    email3 = dis.readUTF();
                    if (whichList == 4) {
                        count = dis.readInt();
                    } else if (whichList == 3) {
                        iconIndex = dis.readInt();
                    } else if (whichList == 6 || whichList == 7) {
                        resource = dis.readUTF();
                        timestamp = dis.readLong();
                    }
                    dis.readBoolean();
                } catch (Exception readEx) {
                } finally {
                    dis.close();
                    bais.close();
                }
                // conferenceFlag resets the count whatever mode is, though the count is only
                // stored for list 4. Modes other than -1 and 1 leave the count unchanged, and
                // there is no floor, so repeated -1 steps can go below zero.
                if (conferenceFlag) {
                    count = 0;
                } else if (whichList == 4) {
                    if (mode == -1) {
                        count--;
                    } else if (mode == 1) {
                        count++;
                        // An increment also restamps the third field with the current time.
                        email2 = RosterPanel.formatDateTimeCompact(System.currentTimeMillis());
                    }
                }

                // Fields after a read failure keep the defaults set above (empty strings, count 1,
                // iconIndex -1, timestamp 0), so a damaged record is rewritten in the full layout.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                try {
                    dos.writeUTF(name);
                    dos.writeUTF(status);
                    dos.writeUTF(email2);
                    dos.writeUTF(email);
                    dos.writeBoolean(conferenceFlag);
                    dos.writeUTF(email3);
                    if (whichList == 4) {
                        dos.writeInt(count);
                    } else if (whichList == 3) {
                        dos.writeInt(iconIndex);
                    } else if (whichList == 6 || whichList == 7) {
                        dos.writeUTF(resource);
                        dos.writeLong(timestamp);
                    }
                    dos.writeBoolean(flag);
                    dos.flush();

                    data = baos.toByteArray();
                    recordStore.setRecord(recordId, data, 0, data.length);
                } finally {
                    dos.close();
                    baos.close();
                }
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException rsEx) {
                }
            }
            return true;
        } catch (RecordStoreFullException fullEx) {
            logError("Message");
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns null, not an empty vector, when the store is missing, holds no records, or any
     * record fails to parse, so one bad record loses the whole list. Returns an empty vector when
     * every record is disabled and includeDisabled is false.
     */
    public synchronized static Vector loadContactList(int whichList, boolean includeDisabled) {
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try {
            Vector contacts = new Vector();
            RecordStore recordstore =  openStore(whichList, false);
            if (recordstore.getNumRecords() <= 0) {
                return null;
            }
            try {
                RecordEnumeration e = recordstore.enumerateRecords(null, null, false);
                try {
                    // One buffer is reused for all records and grows to the record size plus 10
                    // when a record does not fit. For example, a 120-byte record grows it to 130.
                    // Stale bytes past the end of a shorter record are never read, because every
                    // field is fixed-size or length-prefixed.
                    int size = 50;
                    byte[] data = new byte[size];
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    while (e.hasNextElement()) {
                        int recordId = e.nextRecordId();
                        int recordSize = recordstore.getRecordSize(recordId);
                        if (recordSize > size) {
                            size = recordSize + 10;
                            data = new byte[size];
                            for (int n = 0; n < size; n++) {
                                data[n] = 0;
                            }
                            bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                        }
                        recordstore.getRecord(recordId, data, 0);
                        // Rewinds to the start of the buffer, which is the stream's initial mark,
                        // so each record is read from byte 0.
                        dis.reset();
                        String jid = "";
                        String jid2 = "";
                        String displayName = "";
                        String email = "";
                        boolean bool2 = true;
                        String resource = "";
                        long timestamp = 0L;
                        int skinIndex = -1;
                        int flag = 1;
                        jid = dis.readUTF();
                        jid2 = dis.readUTF();
                        displayName = dis.readUTF();
                        email = dis.readUTF();
                        bool2 = dis.readBoolean();
                        dis.readUTF();
                        if (whichList == 4) {
                            flag = dis.readInt();
                        } else if (whichList == 3) {
                            skinIndex = dis.readInt();
                        } else if (whichList == 6 || whichList == 7) {
                            resource = dis.readUTF();
                            timestamp = dis.readLong();
                        }
                        boolean hidePending = dis.readBoolean();
                        Contact contact = new Contact(recordId, jid, jid2, displayName, email, bool2, flag);
                        if (whichList == 3) {
                            contact.lineHeight = skinIndex;
                        } else if (whichList == 6 || whichList == 7) {
                            contact.resource = resource;
                            contact.timestamp = timestamp;
                        }
                        // retryCount carries the list number the entry was loaded from.
                        contact.retryCount = whichList;
                        contact.conferenceEnabled = hidePending;
                        if ((hidePending) && (!includeDisabled))
                            continue;
                        // the list stays ordered by record id, newest first
                        if (contacts.size() == 0) {
                            contacts.addElement(contact);
                        } else {
                            boolean added = false;
                            int size2 = contacts.size();
                            for (int index = 0; index < size2; index++) {
                                Contact c = (Contact)contacts.elementAt(index);
                                // A record with an equal id goes after the existing one; otherwise
                                // the order is strictly descending.
                                if (contact.actionCode <= c.actionCode)
                                    continue;
                                contacts.insertElementAt(contact, index);
                                added = true;
                                break;
                            }
                            if (!added) {
                                contacts.addElement(contact);
                            }
                        }
                    }
                } finally {
                    if (dis != null)
                        dis.close();
                    if (bais != null)
                        bais.close();
                    e.destroy();
                }
            } finally {
                try {
                    recordstore.closeRecordStore();
                } catch (RecordStoreException ex) {

                }
            }
            return contacts;
        } catch (RecordStoreNotFoundException rsnfEx) {

        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Each "NTmplts" record holds two strings, shortcut then content. Returns null when the store
     * is missing or a read fails, and an empty vector when the store has no records.
     */
    public synchronized static Vector loadTemplates() {
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try {
            RecordStore recordstore = RecordStore.openRecordStore("NTmplts",
                    false);
            try {
                RecordEnumeration e = recordstore.enumerateRecords(null, null,
                        false);
                try {
                    int size = 50;
                    byte[] data = new byte[size];
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);

                    Vector contacts = new Vector(recordstore.getNumRecords());

                    // With no comparator, the order comes from the enumeration itself; this loop
                    // walks it from the end.
                    while (e.hasPreviousElement()) {
                        int recordId = e.previousRecordId();
                        int recordSize = recordstore.getRecordSize(recordId);
                        if (recordSize > size) {
                            size = recordSize + 10;
                            data = new byte[size];
                            bais = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bais);
                        }
                        recordstore.getRecord(recordId, data, 0);
                        dis.reset();

                        String tmplShortcut = dis.readUTF();
                        String tmplContent = dis.readUTF();
                        Contact contact = new Contact(tmplShortcut, tmplContent,
                                recordId);
                        contacts.addElement(contact);
                    }
                    return contacts;
                } finally {
                    if (dis != null)
                        dis.close();
                    if (bais != null)
                        bais.close();
                    e.destroy();
                }
            } finally {
                try {
                    if (recordstore != null)
                        recordstore.closeRecordStore();
                } catch (RecordStoreException ex) {

                }
            }
        } catch (RecordStoreNotFoundException rsnfEx) {

        } catch (Exception ex) {
        }
        return null;
    }

    public long timestamp;
    public String statusMessage;
    public String displayName;
    public String jid;
    public String jid2;
    public int retryCount;
    public int actionCode;
    public boolean conferenceEnabled;
    public String resource;
    public boolean autoLogin;
    public int lineHeight;


    }
