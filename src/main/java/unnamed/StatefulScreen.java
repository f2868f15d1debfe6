/*
 * Exposes an int state, 0 at start, that subclasses set and outside code reads through getState.
 */
package unnamed;

/**
 * A screen with a numbered state that the application reads from outside (getState), e.g. to
 * tell whether the user has already answered it.
 */
public abstract class StatefulScreen extends ItemContainer
{
  /** The screen's state; its meaning belongs to the subclass (0 at start). */
  protected int state = 0;

  public int getState()
  {
    return state;
  }
}
