package unnamed;

/** An entry of a numbered list that holds one of the six colour slots. */
public class ListEntry
{
  /** Place of the entry in its list. */
  public int position;

  /** The colour slot, 0 to 5. */
  public int colorIndex;
}
