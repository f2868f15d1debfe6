package unnamed;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The static loaders below each read one record store and return null when the store is missing or
 * any record fails to parse. They never return a partial result.
 */
public class Contact implements ItemListener, ListItemHost,
        ConnectionListener2, DisplayListener, Callback, ConnectionListener,
        Runnable, Disposable {

    //  CONSTANTS
    public static final int[] LIGHT_PALETTE;

    private static Contact defaultInstance;
    public int recordId;
    
    /**
     * Each record holds two ints, two UTF strings, an int length and that many image bytes. The
     * result has one CacheEntry per record, in enumeration order, which the platform leaves
     * unspecified.
     */
    public static synchronized Vector getMessages() {
        RecordStore rms = null;
        Vector storedMessages = new Vector();
        try {
            rms = RecordStore.openRecordStore("NCustomContent", false);
            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);
            // One buffer and stream are reused for every record, so each record costs one
            // getRecord call instead of a fresh array.
            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();

                    int len = rms.getRecordSize(recId);
                    // The buffer only grows. A 73-byte record replaces the 50-byte buffer with an
                    // 83-byte one, and the stream must be rewrapped because it still points at the
                    // old array.
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);

                    // Without a mark, reset returns the stream to position 0. Bytes left past the
                    // record's end from an earlier, longer record are never reached, because
                    // reading stops after the last field.
                    inputStream.reset();
                    int color1 = inputStream.readInt();
                    int color2 = inputStream.readInt();
                    String message = inputStream.readUTF();
                    String mediaSource = inputStream.readUTF();

                    byte[] archiveImage = null;
                    // A length of zero or less stores no image, and the entry gets null.
                    int bytesToRead = inputStream.readInt();
                    if (bytesToRead > 0) {
                        archiveImage = new byte[bytesToRead];
                        inputStream.read(archiveImage, 0, archiveImage.length);
                    }

                    CacheEntry cacheEntry = new CacheEntry(color1, color2, message, mediaSource, archiveImage);
                    storedMessages.addElement(cacheEntry);
                }
            } finally {
                // Runs on every exit from the loop, so the enumeration is destroyed even when a
                // record throws.
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            // closed here once; the finally below only handles the failure paths
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return storedMessages;
        } catch (RecordStoreNotFoundException rsnfe) {
            storedMessages = null;
        } catch (Exception e) {
            storedMessages = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;
    }

    /**
     * Each record holds jid, alias, subscription and ask as UTF strings, then an int count and
     * that many group names.
     */
    public static synchronized RosterItem[] loadRosterItems() {
        RecordStore rms = null;
        RosterItem[] rosterItems;

        try {
            rms = RecordStore.openRecordStore("NRstr", false);
            System.currentTimeMillis();
            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);

            // The array is sized from the record count before reading. Each record fills the next
            // slot, and any exception discards the whole array.
            rosterItems = new RosterItem[recordEnumeration.numRecords()];

            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);
            int index = 0;

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();

                    int len = rms.getRecordSize(recId);
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);

                    inputStream.reset();
                    String jid = inputStream.readUTF();
                    String alias = inputStream.readUTF();
                    String subscription = inputStream.readUTF();
                    String ask = inputStream.readUTF();

                    String[] groups = null;
                    // A count of zero or less leaves groups null rather than an empty array.
                    int bytesToRead = inputStream.readInt();
                    if (bytesToRead > 0) {
                        groups = new String[bytesToRead];
                        for (int i = 0; i < groups.length; i++) {
                            groups[i] = inputStream.readUTF();
                        }
                    }

                        RosterItem rosteritem = new RosterItem(jid, alias, subscription, ask, 0 , groups);
                    rosterItems[index++] = rosteritem;
                }
            } finally {
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return rosterItems;
        } catch (RecordStoreNotFoundException rsnfe) {
            rosterItems = null;
        } catch (Exception e) {
            rosterItems = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;
    }

    /**
     * Each record holds name and display info as UTF strings, then an int count and that many
     * "phone|attribute" strings.
     */
    public static synchronized Contact[] loadStoredEntries() {

        RecordStore rms = null;
        Contact[] entries;
        try {
            rms = RecordStore.openRecordStore("NPhnLst", false);

            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);

            entries = new Contact[recordEnumeration.numRecords()];

            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);
            int index = 0;

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();

                    int len = rms.getRecordSize(recId);
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);

                    inputStream.reset();
                    String name = inputStream.readUTF();
                    String displayInfo = inputStream.readUTF();

                    String[] phones = null;
                    int[] attributes = null;
                    int bytesToRead = inputStream.readInt();
                    if (bytesToRead > 0) {
                        phones = new String[bytesToRead];
                        attributes = new int[bytesToRead];
                        for (int i = 0; i < phones.length; i++) {
                            // each entry is stored as "phone|attribute"
                            String phoneAttrPair = inputStream.readUTF();
                            // A pair without "|" or with a non-numeric attribute throws here. The
                            // outer catch then makes the whole load return null.
                            int pivot = phoneAttrPair.indexOf("|");
                            phones[i] = phoneAttrPair.substring(0, pivot);
                            attributes[i] = Integer.valueOf(phoneAttrPair.substring(pivot + 1)).intValue();
                        }
                    }
                    Contact entry = new Contact(name, displayInfo, phones, attributes);
                    // Keeps the store's own id on the entry, since enumeration order does not
                    // follow it.
                    entry.recordId = recId;
                    entries[index++] = entry;
                }
            } finally {
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return entries;
        } catch (RecordStoreNotFoundException rsnfe) {
            entries = null;
        } catch (Exception e) {
            entries = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;

    }

    /**
     * Each record holds a single UTF jid, and one ChatRoom is built per record.
     */
    public static synchronized ChatRoom[] loadVisitedRooms() {
        ChatRoom[] rooms;
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("NVisitCRooms", false);

            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);
            rooms = new ChatRoom[recordEnumeration.numRecords()];
            byte[] recData = new byte[50];
            ByteArrayInputStream bais = new ByteArrayInputStream(recData);
            DataInputStream inputStream = new DataInputStream(bais);
            int index = 0;

            try {
                while (recordEnumeration.hasNextElement()) {
                    int recId = recordEnumeration.nextRecordId();
                    int len = rms.getRecordSize(recId);
                    if (len > recData.length) {
                        recData = new byte[len + 10];
                        bais = new ByteArrayInputStream(recData);
                        inputStream = new DataInputStream(bais);
                    }
                    rms.getRecord(recId, recData, 0);
                    inputStream.reset();
                    String jid = inputStream.readUTF();
                    rooms[index++] = new ChatRoom(jid);
                }
            } finally {
                inputStream.close();
                bais.close();
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            rms = null;
            return rooms;
        } catch (RecordStoreNotFoundException rsnfe) {
            rooms = null;
        } catch (Exception e) {
            rooms = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return null;
    }

    /**
     * Returns "" when the store exists but holds no records, and null when it is missing or
     * unreadable.
     */
    public static synchronized String loadLanguage() {
        // read local copy
        String enteredLanguage = "";
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("NLang", false);
            RecordEnumeration recordEnumeration = rms.enumerateRecords(null, null, false);
            try {
                while (recordEnumeration.hasNextElement()) {
                    // nextRecord returns a fresh array, so no shared buffer is needed for this
                    // single read.
                    byte[] recInfo = recordEnumeration.nextRecord();
                    ByteArrayInputStream bais = new ByteArrayInputStream(recInfo);
                    DataInputStream inputStream = new DataInputStream(bais);
                    try {
                        enteredLanguage = inputStream.readUTF();
                    } finally {
                        inputStream.close();
                        bais.close();
                    }
                    // Only the first record enumerated is used. Any others are ignored.
                    break;
                }
            } finally {
                recordEnumeration.destroy();
            }
            try {
                rms.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            // Nulled so the finally block does not close the store a second time.
            rms = null;
        } catch (RecordStoreNotFoundException rsnfe) {
            enteredLanguage = null;
        } catch (Exception e) {
            enteredLanguage = null;
        } finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            } catch (RecordStoreException rse1) {
            }
        }
        return enteredLanguage;
    }
}
