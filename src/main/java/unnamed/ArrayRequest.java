package unnamed;

/**
 * A request screen about several entries (Contact records), of a given kind or with a flag. It
 * keeps its data; the right soft key returns to the main screen.
 */
public class ArrayRequest extends ItemContainer
{
  private int kind = 0;
  private final Contact[] entries;
  private boolean flag = false;

  public ArrayRequest(int kind, Contact[] entries)
  {
    this.kind = kind;
    this.entries = entries;
  }

  public ArrayRequest(Contact[] entries, boolean flag)
  {
    this.entries = entries;
    this.flag = flag;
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
