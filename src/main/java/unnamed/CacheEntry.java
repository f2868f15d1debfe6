/*
 * Holds one content entry and the static helpers that turn a received batch into deletions.
 * sortedRemovals picks the entries with neither text nor image and orders them by (setId,
 * contentId) with an insertion sort. applyRemovals then deletes their screens' stored content and
 * takes them out of the batch, leaving only entries to store. Equality and hash use only the two
 * ids, which is what lets removeElement find a removal in the batch.
 */
package unnamed;

import java.util.Vector;

/**
 * One piece of custom content sent by the server for a screen, as stored in "NCustomContent":
 * the id of the content set it came in, its own id within the set, the screen it is meant for,
 * its text and an optional image.
 * <p>
 * An entry without text and image removes the content of its screen.
 */
public class CacheEntry
{
  /** Id of the content set. */
  public int setId;

  /** Id of the content within its set. */
  public int contentId;

  /** The screen the content is for. */
  public String name;

  /** The text, "" for none. */
  public String text;

  /** Image bytes, or null. */
  public byte[] data;

  public CacheEntry(int setId, int contentId, String name, String text, byte[] data)
  {
    this.setId = setId;
    this.contentId = contentId;
    this.name = name;
    this.text = text;
    this.data = data;
  }

  /** Whether the pair (major, minor) comes after (otherMajor, otherMinor). */
  public static boolean isNewer(int major, int minor, int otherMajor, int otherMinor)
  {
    // Compares like a two-part key: (2, 1) is newer than (1, 9) because the first parts differ,
    // and equal pairs such as (2, 3) and (2, 3) give false.
    return major > otherMajor || (major == otherMajor && minor > otherMinor);
  }

  private boolean isRemoval()
  {
    // A null or empty text counts as no text, so an entry with only an image is still content to
    // store.
    return (text == null || text.length() == 0) && data == null;
  }

  /**
   * The entries of the vector that remove content (no text, no image), oldest (setId, contentId)
   * first. Empty when there are none.
   */
  public static Vector sortedRemovals(Vector entries)
  {
    Vector sorted = new Vector();
    for (int i = 0; i < entries.size(); i++) {
      CacheEntry entry = (CacheEntry) entries.elementAt(i);
      // Null elements of the vector are skipped.
      if (entry != null && entry.isRemoval()) {
        // Insertion step: walks back from the end while the previous entry is newer, so equal keys
        // keep arrival order; sorted (1,2),(3,1) and entry (2,5) stop at index 1, giving
        // (1,2),(2,5),(3,1).
        int at = sorted.size();
        while (at > 0) {
          CacheEntry before = (CacheEntry) sorted.elementAt(at - 1);
          if (!isNewer(before.setId, before.contentId, entry.setId, entry.contentId)) {
            break;
          }
          at--;
        }
        sorted.insertElementAt(entry, at);
      }
    }
    return sorted;
  }

  /**
   * Applies the first count removal entries of sorted (see sortedRemovals): the stored content of
   * their screens is deleted and they leave entries, which then holds only content to store.
   */
  public static void applyRemovals(Vector entries, Vector sorted, int count)
  {
    // A count above the number of removals is capped at it; zero or a negative count removes
    // nothing.
    for (int i = 0; i < count && i < sorted.size(); i++) {
      CacheEntry removal = (CacheEntry) sorted.elementAt(i);
      // The deletion goes by the entry's screen name; its ids play no part in it.
      Contact.deleteCustomContent(-1, removal.name);
      // removeElement goes through equals, so it drops the first entry of the batch with the same
      // two ids, whichever object that is.
      entries.removeElement(removal);
    }
  }

  /** Entries are equal when they have the same set and content ids. */
  public boolean equals(Object other)
  {
    if (!(other instanceof CacheEntry)) {
      return false;
    }
    CacheEntry entry = (CacheEntry) other;
    return setId == entry.setId && contentId == entry.contentId;
  }

  public int hashCode()
  {
    // Agrees with equals: entries with equal ids get equal hashes.
    return setId * 31 + contentId;
  }
}
