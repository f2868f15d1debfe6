/*
 * A contact-list section that, besides its group behaviour, keeps its own list of chat rooms in
 * which no two share a name ignoring case; lookups compare room names in lower case.
 */
package unnamed;

import java.util.Vector;

/**
 * A contact-list section that is also a group: the contacts section, and the section of the
 * visited chat rooms.
 */
public class ContactEntry extends ContactGroup
{
  private Vector rooms = new Vector();

  public ContactEntry(String name)
  {
    super(name);
  }

  /** Same as setOptions. */
  public void setFlags(boolean onlineOnly, boolean secondOption)
  {
    setOptions(onlineOnly, secondOption);
  }

  /** Replaces the rooms. */
  public void setItems(ChatRoom[] items)
  {
    rooms.removeAllElements();
    for (int i = 0; i < items.length; i++) {
      rooms.addElement(items[i]);
    }
  }

  /** The rooms (the vector itself). */
  public Vector getRooms()
  {
    // The live vector is returned, so changes to it change this section.
    return rooms;
  }

  /** The rooms as an array. */
  public ChatRoom[] getRoomTable()
  {
    ChatRoom[] table = new ChatRoom[rooms.size()];
    rooms.copyInto(table);
    return table;
  }

  /** Adds a room (a ChatRoom) unless one of the same name is there. */
  public void addRoom(Object room)
  {
    // The cast requires a ChatRoom; a room whose name matches one already present, ignoring case,
    // is dropped.
    if (indexOf((ChatRoom) room) == -1) {
      rooms.addElement(room);
    }
  }

  /** Position of the room with the same name as room (ignoring case), or -1. */
  public int indexOf(ChatRoom room)
  {
    for (int i = 0; i < rooms.size(); i++) {
      String name = ((ChatRoom) rooms.elementAt(i)).name;
      // A null name on either side never matches, so rooms without a name can be added more than
      // once.
      if (name != null && room.name != null && name.toLowerCase().equals(room.name.toLowerCase())) {
        return i;
      }
    }
    return -1;
  }

  /** The room of this section with the given name (ignoring case), or null. */
  public ChatRoom find(String roomName)
  {
    // A probe room built from the name serves only for the comparison.
    int i = indexOf(new ChatRoom(roomName));
    return i == -1 ? null : (ChatRoom) rooms.elementAt(i);
  }
}
