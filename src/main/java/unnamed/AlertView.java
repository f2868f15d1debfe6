/*
 * A minimal screen that keeps an alert kind and its AlertInfo and offers only one action, the
 * right soft key back to the main screen.
 */
package unnamed;

/**
 * Screen for an alert of a given kind. It keeps the kind and its AlertInfo and offers to go back
 * to the main screen with the right soft key.
 */
public class AlertView extends ItemContainer
{
  private final int kind;
  private final AlertInfo info;

  public AlertView(int kind, AlertInfo info)
  {
    this.kind = kind;
    this.info = info;
  }

  public void buildMenu()
  {
    setRightLabel(Contact.getString((short) 6));
  }

  public void onRightKey()
  {
    controller.showMainScreen();
  }
}
