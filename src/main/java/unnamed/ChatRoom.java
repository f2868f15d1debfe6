/*
 * Plain holder. Callers set the public fields directly, while the user count, the maximum and the
 * removed flag go through setters. Nothing here checks the values or links them to each other.
 */
package unnamed;

/**
 * A group chat room of the conference service, known by its name (the node of its address;
 * the stanza builders add "@conference." and the domain).
 */
public class ChatRoom
{
  /** The room name. */
  public String name;

  /** Whether the own user is in the room. */
  public boolean joined;

  /** Own role in the room ("moderator", "participant", ...), or null. */
  public String role;

  /** Own affiliation with the room ("owner", "member", ...), or null. */
  public String affiliation;

  /** Whether entering needs a password. */
  public boolean passwordProtected;

  /** Display state of the room in the visited-rooms list. */
  public int state;

  private int maxUsers;

  /**
   * Not checked against maxUsers; a room list may give any number.
   */
  private int userCount;

  private boolean removed;

  /** A room whose fields are filled in afterwards, as from a room list. */
  public ChatRoom()
  {
  }

  /**
   * Only the name is set; joined and passwordProtected start false, and role and affiliation start
   * null.
   */
  public ChatRoom(String name)
  {
    this.name = name;
  }

  public void setMaxUsers(int maxUsers)
  {
    this.maxUsers = maxUsers;
  }

  public void setUserCount(int userCount)
  {
    this.userCount = userCount;
  }

  /** Marks the room as removed from the chat list. */
  public void setRemoved(boolean removed)
  {
    this.removed = removed;
  }

  /** Most users the room takes, as a room list gave it (0 when not known). */
  public int getMaxUsers()
  {
    return maxUsers;
  }

  /** Users in the room, as a room list gave it. */
  public int getUserCount()
  {
    return userCount;
  }
}
