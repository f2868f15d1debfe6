/*
 * Holds a section's title and expanded flag, which other code reads and sets directly; the removed
 * flag is only written here, through setRemoved.
 */
package unnamed;

/**
 * A titled section of the contact list (notices, visited rooms, a contact group); a group
 * also serves as a group chat.
 */
public class RosterEntry
{
  /** The title. */
  public String name;

  /** Whether the section shows its items. */
  public boolean expanded;

  private boolean removed;

  public RosterEntry(String name)
  {
    this.name = name;
  }

  /** Marks the entry as removed from the chat list. */
  public void setRemoved(boolean removed)
  {
    this.removed = removed;
  }
}
