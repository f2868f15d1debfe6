/*
 * Pairs a Hashtable for lookups with a Vector of keys in insertion order, and the two are kept
 * holding the same keys. add and remove update both, and eviction takes the vector's first key out
 * of both.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A table of values by key that holds at most a fixed number of entries. Adding a new key to
 * a full table drops the entry added first.
 */
public class ObjectTable
{
  private final int capacity;

  private final Hashtable table;

  /** Keys in the order they were added, the oldest first. */
  private final Vector order;

  public ObjectTable(int capacity)
  {
    this.capacity = capacity;
    table = new Hashtable(capacity);
    order = new Vector(capacity);
  }

  /**
   * Stores value under key. A key not in the table yet becomes the newest entry, dropping the
   * oldest one when the table is full; a known key just gets the new value.
   */
  public void add(String key, Object value)
  {
    if (!table.containsKey(key)) {
      // With capacity 2, adding "a", "b" and then "c" drops "a". Because of the size check, a
      // capacity of 0 acts as 1: the first key is kept and the next new key replaces it.
      if (order.size() >= capacity && order.size() > 0) {
        table.remove(order.elementAt(0));
        order.removeElementAt(0);
      }
      order.addElement(key);
    }
    table.put(key, value);
  }

  /** Stores value under key as the newest entry, whether or not the key was known. */
  public void put(String key, Object value)
  {
    // Removing the key from both first makes add treat it as new, so it moves to the end of the
    // order. For example, put("a") after a, b, c leaves b, c, a.
    order.removeElement(key);
    table.remove(key);
    add(key, value);
  }

  /** The value stored under key, or null. */
  public Object get(Object key)
  {
    return table.get(key);
  }

  public boolean containsKey(Object key)
  {
    return table.containsKey(key);
  }

  /** The keys, in no particular order. */
  public Enumeration keys()
  {
    return table.keys();
  }

  /** Removes key and its value; an unknown key is ignored. */
  public void remove(Object key)
  {
    // A Hashtable holds no null values, so a non-null result means the key was present and its
    // place in the order must go too.
    if (table.remove(key) != null) {
      order.removeElement(key);
    }
  }
}
