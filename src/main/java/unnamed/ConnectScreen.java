package unnamed;

/**
 * The account screen shown when the application is not logged in, in one of its states (the
 * screen id: e.g. 3 after leaving a login attempt, 20 after logging out, 27 at start). The left
 * soft key starts the stored account's login (or the registration when there is none), the
 * right soft key quits.
 */
public class ConnectScreen extends ItemContainer
{
  private final int screenId;

  public ConnectScreen(int screenId)
  {
    this.screenId = screenId;
  }

  /** Builds the screen before it is shown. */
  public void build()
  {
    prepare();
  }

  public void buildMenu()
  {
    setLeftLabel(Contact.getString((short) 10));
    setRightLabel(Contact.getString((short) 6));
  }

  public void onLeftKey()
  {
    controller.connectAccount();
  }

  public void onRightKey()
  {
    controller.exitApplication();
  }
}
