package unnamed;

/**
 * A request screen about one entry (a Contact record) of the given kind, with a flag. It keeps
 * its data; the right soft key returns to the main screen.
 */
public class SessionRequest extends ItemContainer
{
  private final int kind;
  private final Contact entry;
  private final boolean flag;

  public SessionRequest(int kind, Contact entry, boolean flag)
  {
    this.kind = kind;
    this.entry = entry;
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
