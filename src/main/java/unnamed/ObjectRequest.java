/*
 * A screen of a given kind that holds one data object; it sets only the right soft key label and
 * returns to the main screen on that key.
 */
package unnamed;

/**
 * A request screen of the given kind about any object. It keeps its data; the right soft key
 * returns to the main screen.
 */
public class ObjectRequest extends ItemContainer
{
  private final int kind;
  private final Object data;

  public ObjectRequest(int kind, Object data)
  {
    this.kind = kind;
    this.data = data;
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
