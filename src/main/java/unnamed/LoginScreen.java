/*
 * Stores only the mode given at construction; getMode lets other code check which step this screen
 * shows.
 */
package unnamed;

/**
 * A login screen. Its mode tells which step it shows; while a mode 1 login screen is displayed
 * the application does not interrupt it with a contact's request to add the user.
 */
public class LoginScreen extends ItemContainer
{
  private final int mode;

  public LoginScreen(int mode)
  {
    this.mode = mode;
  }

  public int getMode()
  {
    return mode;
  }
}
