/*
 * Equality and hash combine the position inherited from ListEntry with the id, and two null ids
 * count as equal. This lets a line be found in searched or hashed collections by value.
 */
package unnamed;

/**
 * The colour given to one sender of a group chat: the sender's index and id, and the colour
 * slot (see Contact.lookupColor). Two lines with the same index and id are equal.
 */
public class ChatLine extends ListEntry
{
  private final String id;

  /** owner is the list the line belongs to; it is not kept. */
  public ChatLine(Contact owner, int position, String id)
  {
    this.position = position;
    this.id = id;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof ChatLine)) {
      return false;
    }
    ChatLine line = (ChatLine) other;
    // A null id matches only another null id.
    return position == line.position && (id == null ? line.id == null : id.equals(line.id));
  }

  public int hashCode()
  {
    // A null id hashes as 0, so position 2 with no id gives 62.
    return position * 31 + (id == null ? 0 : id.hashCode());
  }
}
