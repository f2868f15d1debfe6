/*
 * Keeps a kind, a contact entry and either a flag or a count, depending on the constructor used;
 * its menu sets only the right soft-key label, from string 14, and that key always returns to the
 * main screen.
 */
package unnamed;

/**
 * A request screen about one entry (a Contact record) of the given kind, with a flag or a
 * count. It keeps its data; the right soft key returns to the main screen.
 */
public class ItemRequest extends ItemContainer
{
  private final int kind;
  private final Contact entry;
  private boolean flag = false;
  private int count = 0;

  public ItemRequest(int kind, Contact entry, boolean flag)
  {
    this.kind = kind;
    this.entry = entry;
    this.flag = flag;
  }

  public ItemRequest(int kind, Contact entry, int count)
  {
    this.kind = kind;
    this.entry = entry;
    this.count = count;
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString((short) 14));
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
