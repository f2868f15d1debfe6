package unnamed;

/**
 * A settings screen: a page (first argument) with an optional starting entry. The application
 * copies its settings before opening it (copyTemplate), so a change can be compared with the
 * copy. It keeps its data; the right soft key returns to the main screen.
 */
public class RangeRequest extends ItemContainer
{
  private final int page;
  private int start = -1;

  public RangeRequest(int page, int start)
  {
    this.page = page;
    this.start = start;
  }

  public RangeRequest(int page)
  {
    this.page = page;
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
