package unnamed;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The static methods each open and close their RMS store within the call, so no store stays open
 * between calls; their record store errors are swallowed and reported only through return values.
 */
public class Contact implements ItemListener, ListItemHost, ConnectionListener2, DisplayListener, Callback, ConnectionListener, Runnable, Disposable {
    private static final char[] charTable;
    private static final char[] charTableB;
    public static final int[] LIGHT_PALETTE;
    protected static ComposeScreen display;
    private static boolean connecting;
    private static ChatSessionController accountManager;
    private static Hashtable contactMap;
    private static Vector emoticons;
    private static Contact defaultInstance;
    private static int recordCount;
    public static boolean showSeparators;
    public static boolean autoConnect;
    private Account2 dispatcher;
    private Contact customContent;
    public int maxWidth;
    public Vector children;
    public String version;
    public String jid2;
    public int itemHeight;
    public int blockIndex;
    public int recordId;
    public String nickname;

    /**
     * Returns roster items ordered by name ignoring case, optionally only the online ones. An
     * empty map gives null, not an empty vector.
     */
    public Vector getSortedRosterItems(boolean onlineOnly){
        Vector sortedList = null;
        int count = contactMap.size();
        if ((contactMap != null) && (count > 0)){
                    sortedList = (new Vector(count));
            Enumeration elements = contactMap.elements();
            for (int i = 0; i < count; i++){
                                RosterItem rosterEntry = (RosterItem)elements.nextElement();
                                boolean include = true;
                                if (onlineOnly && (!(rosterEntry.isOnline()))){include = false;}
                if (include){if (sortedList.size() != 0){
                                        // binary search for the case-insensitive insertion point
                                        int searchLow = 0;
                                        int searchHigh = sortedList.size() - 1;
                                        while (searchLow <= searchHigh)
                                        {
                                                            int searchMid = ((searchLow + searchHigh) / 2);
                                                            RosterItem compareItem = (RosterItem)sortedList.elementAt(searchMid);
                                                            String thisName = rosterEntry.getName();
                            if (thisName.toLowerCase().compareTo(compareItem.getName().toLowerCase()) > 0){
                                                            searchLow = searchMid+1;
                                                        }
                            else if (thisName.toLowerCase().compareTo(compareItem.getName().toLowerCase()) < 0){
                                                            searchHigh = searchMid-1;
                                                        }
                            else{
                                                            // On an equal name the search keeps moving left, so
                                                            // a new item lands before existing items with the
                                                            // same name.
                                                            searchHigh = searchMid-1;
                                                        }
                                        }
                                        // searchLow is now the insertion point, between 0 and the
                                        // current size.
                                        sortedList.insertElementAt(rosterEntry, searchLow);
                                    }
                    else{
                                        sortedList.addElement(rosterEntry);
                                    }}
                                }}
        return sortedList;
    }

    // keeps the list in descending order of the parsed date and time
    public static Vector sortByPosition(Vector contactList){
        // Returns null for a null or empty list. This insertion sort parses both dates again on
        // every comparison, so cost grows with the square of the list size.
        Vector sortedContacts = null;
        int total = 0;
        if (contactList != null){total = contactList.size();}
        if ((contactList != null) && (total > 0)){
                    sortedContacts = (new Vector(total));
            Enumeration pageElements = contactList.elements();
            for (int i = 0; i < total; i++){
                                Contact currentChild = (Contact)pageElements.nextElement();
                                if (sortedContacts.size() != 0){
                                        boolean placed = false;
                                        int index = sortedContacts.size();
                                        for (int childIndex = 0; childIndex < index; childIndex++)
                                        {
                                                            Contact reply = (Contact)sortedContacts.elementAt(childIndex);
                                                            int result = -99;
                            int[] dateA = RosterPanel.parseDateTime(currentChild.nickname, currentChild.version);
                            int[] dateB = RosterPanel.parseDateTime(reply.nickname, reply.version);
                            // Fields are compared in the order of index 2, then 1, 0, 3 and 4, so
                            // index 2 is the most significant.
                            if ((dateA != null) && (dateB != null))
                                                            {if (dateA[2] < dateB[2])
                                result = -1;
                                                            else if (dateA[2] > dateB[2])
                                                            result = 1;
                                else if (dateA[1] < dateB[1])
                                                            result = -1;
                                else if (dateA[1] > dateB[1])
                                                            result = 1;
                                else if (dateA[0] < dateB[0])
                                                            result = -1;
                                else if (dateA[0] > dateB[0])
                                                            result = 1;
                                else if (dateA[3] < dateB[3])
                                                            result = -1;
                                else if (dateA[3] > dateB[3])
                                                            result = 1;
                                else if (dateA[4] < dateB[4])
                                                            result = -1;
                                else if (dateA[4] > dateB[4])
                                                            result = 1;
                                else
                                                            result = 0;}
                            else{
                                                            // If either date does not parse, the pair counts as
                                                            // equal. An item whose date does not parse therefore
                                                            // goes to the front.
                                                            result = 0;}
                            if (result < 0)
                                                            {}
                            else{
                                                            // Inserted before the first item that compares lower
                                                            // or equal, which keeps the order descending and
                                                            // puts a new item ahead of equal ones.
                                                            placed = true;
                                                            sortedContacts.insertElementAt(currentChild, childIndex);
                                                            break;}
                                                        }
                                        if (!(placed))
                                                        {
                                                            sortedContacts.addElement(currentChild);
                                                        }
                                    }
                    else{
                                        sortedContacts.addElement(currentChild);
                                    }
                            }
        }
        return sortedContacts;
    }

    /**
     * Built once and cached in customContent, so later changes to getMessages() are not seen while
     * it is set. It carries the newest (major, minor) pair and the messages that have text or
     * content.
     */
    public Contact getGroupedView(){
        if (customContent == null){
                    Vector pageElements = getMessages();
            // Stays {0, 0} when there are no messages.
            int[] indexRange = {0, 0};
            if (pageElements != null){
                        int identifier = 0;
                int childrenCount = 0;
                for (int i = 0; i < pageElements.size(); i++)
                            {
                                        CacheEntry entry = (CacheEntry)pageElements.elementAt(i);
                                        // Starts from (0, 0), so a pair replaces it only when
                                        // CacheEntry.isNewer ranks it above the current one.
                                        if (CacheEntry.isNewer(entry.major, entry.minor, identifier, childrenCount)){
                                                        identifier = entry.major;
                                        childrenCount = entry.minor;
                        }
                        }
                indexRange[0] = identifier;
                indexRange[1] = childrenCount;
            }
            Vector groupedChildren = (((Vector)(null)));
            if (pageElements != null)
                        {
                            groupedChildren = (new Vector());
                            int totalChildren = pageElements.size();
                            for (int childIndex = 0; childIndex < totalChildren; childIndex++)
                            {
                                            CacheEntry currentItem = (CacheEntry)pageElements.elementAt(childIndex);
                                            // Null entries, and entries with empty text and no
                                            // content, are dropped.
                                            if ((!(currentItem == null)) && ((!(currentItem.text.equals(""))) || (!(currentItem.content == null))))
                                {
                                                            groupedChildren.addElement(currentItem);
                                                        }
                                        }
                        }
            customContent = new Contact(groupedChildren, indexRange[0], indexRange[1]);
        }
        return customContent;
    }

    /**
     * Packs children into lines no wider than lineWidth and returns one Contact per line. It
     * consumes children: each item is removed once placed, so children is empty afterwards.
     * Returns null when children is null.
     */
    public Contact[] wrapLines(Font font, int lineWidth){
        Vector line = new Vector();
        // Running pixel width of the open line, starting with a margin of 2; this local hides the
        // maxWidth field.
        int maxWidth = 2;
        int width = 0;
        if (children != null){
                    Vector line2 = (new Vector());
            int currentIndex = 0;
            while (children.isEmpty() == false){
                                currentIndex = 0;
                                Contact item = (Contact)children.elementAt(currentIndex);
                                                    // Type 2 items are measured by getSeparatorWidth(),
                                                    // all others by the width of their text.
                                                    if (item.recordId != 2)
                                {
                                                        width = font.stringWidth(item.jid2);
                                                        // An exact fit counts as overflow because of >=. The
                                                        // first piece gets only the width left on the open
                                                        // line.
                                                        if ((width + maxWidth) >= lineWidth){
                                    String[] splitLines = RosterPanel.wrapLines(item.jid2, font, lineWidth - maxWidth, lineWidth, true);
                                    if (splitLines.length > 0)
                                                                {
                                        for (int resultIndex = 0; resultIndex < splitLines.length; resultIndex++)
                                                                        {
                                                                            // Every piece but the last closes a line; the last
                                                                            // piece starts the line that stays open.
                                                                            if (resultIndex != (splitLines.length - 1)){
                                                    line2.addElement((new Contact(1, splitLines[resultIndex], -1, -1)));
                                                                    line.addElement(new Contact(line2));
                                                                    line2 = (new Vector());}
                                            else{
                                                    line2.addElement((new Contact(1, splitLines[resultIndex], -1, -1)));
                                                                    maxWidth += font.stringWidth(splitLines[resultIndex]);}
                                                                            }
                                                                    }}
                        else{
                                                                    line2.addElement(item);
                                                                    maxWidth += font.stringWidth(item.jid2);}
                                                    }
                    else if ((maxWidth + (width = getSeparatorWidth())) >= lineWidth){
                                                        line.addElement(new Contact(line2));
                                                        line2 = (new Vector());
                                                        line2.addElement(item);
                                                        width = getSeparatorWidth();
                                                        maxWidth = 2 + width;
                                                    }
                                    else{
                                                        line2.addElement(item);
                                                        maxWidth += width;
                                                    }
                                children.removeElementAt(currentIndex);
                        }
            // The open line is flushed only when it holds something, so no empty trailing line is
            // returned.
            int segmentLen = line2.size();
            if (segmentLen > 0){
                        Contact wrappedContact = new Contact(line2);
                line.addElement(wrappedContact);
            }
            Contact[] result = new Contact[line.size()];
            line.copyInto(result);
            return result;
        }
        return null;
    }

    /**
     * Splits text into plain pieces and type 2 smiley items in text order and wraps them in one
     * Contact. emoticons is loaded on first use and kept for later calls.
     */
    public static Contact parseSmileys(String text){
        // With a line height of 0 no parsing is done and the text comes back as one plain item.
        if (getLineHeight() != 0){
                    Vector htmlList = (new Vector());
            Vector parsedContacts = (new Vector());
            String searchToken = text;
            if (emoticons == null){emoticons = getSmileyList(true);}
            for (int smileyIndex = 0; smileyIndex < emoticons.size(); smileyIndex++)
                        {
                                        int position = 0;
                                        String smileyCode = (String)emoticons.elementAt(smileyIndex);
                            int emoticonHeight = smileyCode.length();
                while (true){
                                            int startPos = searchToken.indexOf(smileyCode, position);
                                            if (startPos == -1){break;}
                                                boolean skip = false;
                // Only one character on each side is checked, so only a smiley exactly one
                // character longer can claim this occurrence.
                if (startPos > 0){skip = isSmiley(searchToken.substring(startPos - 1, startPos) + smileyCode);}
                int endPos = startPos + emoticonHeight;
                                if ((endPos < searchToken.length()) && (!(skip))){skip = isSmiley(smileyCode + searchToken.substring(endPos, endPos + 1));}
                                // a match that is part of a longer smiley is not taken
                                if (!(skip)){
                            // Each match is kept with its smiley index and start offset; the
                            // offset is read back as blockIndex below.
                            Contact entry = (new Contact(2, searchToken.substring(startPos, startPos + smileyCode.length()), smileyIndex, startPos));
                                                parsedContacts.addElement(entry);
                        }
                                                        // The search resumes after the match, so occurrences
                                                        // of one code never overlap each other.
                                                        position = startPos + smileyCode.length();
                                }
                        }
            int parsedCount = parsedContacts.size();
            // Overlapping matches from different codes make a substring end fall before its start.
            // That exception, like any other here, falls back to the whole text as one plain item.
            try
                        {
                                            if (parsedCount > 0){
                                                Contact[] sortedContacts = new Contact[parsedContacts.size()];
                    parsedContacts.copyInto(sortedContacts);
                    // selection sort by position in the text
                    for (int outerIndex = 0; outerIndex < parsedContacts.size() - 1; outerIndex++)
                                                {
                                                                    int minIndex = outerIndex;
                                                                    Contact minimum = sortedContacts[outerIndex];
                                                                    for (int i=outerIndex+1; i<sortedContacts.length; i++)
                    {
                                                                                    Contact current = sortedContacts[i];
                                                                                    Account2 dispatcher = minimum.dispatcher;
                                                                                    // Ties also count as smaller, so among equal offsets
                                                                                    // the later entry takes the slot.
                                                                                    boolean smaller = !(current.blockIndex > minimum.blockIndex);
                                                                                    if (smaller)
                                                                                    {
                                                                                        minimum = sortedContacts[i];
                                                                                        minIndex = i;
                                                                                    }
                                                                                }
                                                                    Contact temp = sortedContacts[outerIndex];
                                                                    sortedContacts[outerIndex] = sortedContacts[minIndex];
                                                                    sortedContacts[minIndex] = temp;
                                                                }
                                                parsedContacts.removeAllElements();
                                                for (int copyIndex = 0; copyIndex < sortedContacts.length; copyIndex++)
                                                {
                                                                    parsedContacts.addElement(sortedContacts[copyIndex]);
                                                                }
                                                int finalOffset = 0;
                        // Splits the text around the sorted matches. For example, "hi :) yo" with
                        // ":)" at offset 3 gives "hi ", the smiley, then " yo".
                        for (int position2 = 0; position2 < parsedCount; position2++)
                                                {
                                                                    Contact emoticonContact = (Contact)parsedContacts.elementAt(position2);
                                                                    finalOffset = emoticonContact.blockIndex;
                            if (position2 == 0){appendText(htmlList, searchToken.substring(0, finalOffset));}
                                if (position2 == (parsedCount - 1))
                                {
                                                                   htmlList.addElement(emoticonContact);
                                                                    appendText(htmlList, searchToken.substring(finalOffset + (emoticonContact.jid2.length())));
                                }
                                else{
                                    htmlList.addElement(emoticonContact);
                                                                    appendText(htmlList, searchToken.substring(finalOffset + (emoticonContact.jid2.length()), ((Contact)parsedContacts.elementAt(position2 + 1)).blockIndex));}
                                emoticonContact.jid2.length();
                        }
                                        }
            else
                                            {
                return new Contact(searchToken);}
                        }
                        catch (Exception ex2)
                        {
                            return new Contact(searchToken);
                        }
            return new Contact(htmlList);
        }
        return new Contact(text);
    }

    /**
     * Keeps the language file as the only record of NLangFile, so loadLanguageFile can take the
     * first record it enumerates. Returns true only when the record was added.
     */
    public static synchronized boolean saveLanguageFile(byte[] data){
        boolean success = false;
        RecordStore store = null;
        try
        {
            // The store is cleared before writing, so if the add then fails the previous file is
            // already gone.
            clearRecordStore("NLangFile");
            store = RecordStore.openRecordStore("NLangFile", true);
            store.addRecord(data, 0, data.length);
            success = true;
        }
        catch (RecordStoreFullException recordStoreFullException1)
        {
            // Only a full store is logged; other failures return false without a log.
            logError("Language File");
        }
        catch (Exception exception1){
}
  finally
  {
            try
            {
                if (store != null){
        store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex) {}
        }
        return success;
    }

    /**
     * index is an RMS record ID, not a list position. A missing store or record is ignored.
     */
    public static synchronized void deletePhoneListRecord(int index){
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("NPhnLst", false);
            store.deleteRecord(index);
        }
        catch (Exception e){
}
  finally
  {
            try
            {
                if (store != null){store.closeRecordStore();}
            }catch (Exception e){
}
          }
    }

    /**
     * Removes the record whose ID is item.recordId; a missing store or record is ignored.
     */
    public static synchronized void deleteTemplate(Contact item){
        RecordStore store = null;
        try
        {
                        store = RecordStore.openRecordStore("NTmplts", false);
            store.deleteRecord(item.recordId);
        }
        catch (Exception e){
}
  finally
  {
            try
            {
                if (store != null){store.closeRecordStore();}
            }catch (Exception e){
}
          }
    }

    /**
     * Empties the named store, first by deleting the whole store and, if that fails, one record at
     * a time. Does nothing when the store does not exist.
     */
    public static void clearRecordStore(String name){
        boolean deleteByName = true;
        RecordStore store = null;
            try
            {
                                        // MIDP refuses to delete a store that is still open, which
                                        // sends control to the record-by-record path.
                                        RecordStore.deleteRecordStore(name);
                deleteByName = false;
            }
            catch (RecordStoreException ex)
            {
                deleteByName = true;
            }
            // after a successful delete the store must no longer open; if it still does, clear it record by record
                        if (!(deleteByName)){
            try
                            {
                                                store = RecordStore.openRecordStore(name, false);
                                                store.closeRecordStore();
                                                deleteByName = true;
                            }
                catch (RecordStoreException rse)
                            {
                            }
            }
            if (!(deleteByName)){return;}
            try
            {
                                        store = RecordStore.openRecordStore(name, false);
                // The enumeration is a non-updating snapshot, so deleting records while walking it
                // leaves the remaining IDs intact.
                RecordEnumeration rebuilDescriptorsRecordEnum = store.enumerateRecords(null, null, false);
                try
                                        {
                                            while (rebuilDescriptorsRecordEnum.hasNextElement()){store.deleteRecord(rebuilDescriptorsRecordEnum.nextRecordId());}
                }
                finally
                                        {
                // destroy runs even when a delete throws, so the enumeration is always released.
                rebuilDescriptorsRecordEnum.destroy();
                                        }
                }
                catch (RecordStoreNotFoundException dde)
                                    {
                }
                catch (Exception exception1)
                                    {
                }
                                finally
                                    {
                try
                                        {
                                            if (store != null){store.closeRecordStore();}
                }
                                        catch (RecordStoreException ex) {}
                                    }
    }

    /**
     * Returns the first record of NLangFile, or null when the store is missing, empty or cannot be
     * read. The store is never created here.
     */
    public static synchronized byte[] loadLanguageFile(){
        byte[] dataArray = null;
        RecordStore store = null;
        try
        {
                        store = RecordStore.openRecordStore("NLangFile", false);
            RecordEnumeration rebuilDescriptorsRecordEnum = store.enumerateRecords(null, null, false);
            try
                        {
                if (rebuilDescriptorsRecordEnum.hasNextElement() == false){dataArray = null;}
                else{
                            try
                                    {
                                        dataArray = rebuilDescriptorsRecordEnum.nextRecord();
                                    }
                        catch (Exception exception1){
}
              }
            }
                        finally
                        {
                rebuilDescriptorsRecordEnum.destroy();
                        }
            }
            catch (RecordStoreNotFoundException dde3){
}
            catch (Exception exception2){
}
      finally
      {
                try
                {
                    if (store != null){
        store.closeRecordStore();
                    }
                }
                        catch (RecordStoreException ex2){
}
              }
        return dataArray;
    }

    /**
     * Deletes NCustomContent records whose stored id is below id (id -1 turns that test off) or
     * whose name equals targetUsername ignoring case. Returns false when both filters are off,
     * when the store is missing or when any step throws; true only after the whole enumeration is
     * walked.
     */
    public static synchronized boolean deleteCustomContent(int id, String targetUsername){
        RecordStore store = null;
        boolean complete = false;
        boolean hasName = false;
        if (id != -1){hasName = true;}
        boolean exactName = false;
        if (targetUsername != null){exactName = true;}
        if (!(hasName) && (!(exactName))){return complete;}
        try
        {
                        store = RecordStore.openRecordStore("NCustomContent", false);
            RecordEnumeration rebuilDescriptorsRecordEnum = store.enumerateRecords(null, null, false);
            try
                        {
                byte[] recordData = new byte[50];
                ByteArrayInputStream bais1 = new ByteArrayInputStream(recordData);
                DataInputStream dis1 = new DataInputStream(bais1);
                while (rebuilDescriptorsRecordEnum.hasNextElement()){
                    boolean deleteRecord = false;
                    int recordId = rebuilDescriptorsRecordEnum.nextRecordId();
                                        int recordSize = store.getRecordSize(recordId);
                                        // grow the shared buffer when a record does not fit
                                        if (recordSize > recordData.length){
                        // Ten spare bytes let a slightly larger later record fit without another
                        // allocation.
                        recordData = new byte[recordSize + 10];
                        bais1 = new ByteArrayInputStream(recordData);
                        dis1 = new DataInputStream(bais1);
                                        }
                    store.getRecord(recordId, recordData, 0);
                                        // Rewinds to offset 0, the initial mark, so every record
                                        // is parsed from its first byte; bytes past recordSize
                                        // left by a longer earlier record are never reached by the
                                        // reads below.
                                        dis1.reset();
                    try
                                        {
                                            // Record layout read here: an int id, an int that is
                                            // skipped, then a UTF name, which is read only when a
                                            // name must be compared.
                                            int storedId = dis1.readInt();
                dis1.readInt();
                String storedName = null;
                if (exactName){storedName = dis1.readUTF();}
                if (hasName && (storedId < id)){deleteRecord = true;}
                if (exactName){
                    targetUsername = RosterPanel.toLowerCaseSafe(targetUsername);
                    storedName = RosterPanel.toLowerCaseSafe(storedName);
                    // When a name is given, this assignment alone decides and overwrites the
                    // result of the id test above, so the id test only counts when targetUsername
                    // is null.
                    deleteRecord = (targetUsername.toLowerCase().equals(storedName.toLowerCase()));
                }
                if (deleteRecord){store.deleteRecord(recordId);}
                }
                finally
                                        {
                dis1.close();
                // Closing a ByteArrayInputStream has no effect, so the same streams can be rewound
                // and reused for the next record.
                bais1.close();
                }
                }
            }
            finally
                        {
                rebuilDescriptorsRecordEnum.destroy();
                }
            complete = true;
            }
            catch (RecordStoreNotFoundException ex2){
}
          catch (Exception exception1){
}
              finally
              {
            try
            {
                                if (store != null){store.closeRecordStore();}
            }
                        catch (RecordStoreException ex2){
}
                   }
        return complete;
    }

}
