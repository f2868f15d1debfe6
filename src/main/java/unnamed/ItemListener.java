package unnamed;

/**
 * Callbacks for a change to an item, to its menu or to the screen state.
 */
public abstract interface ItemListener
{
  public abstract void onItemChanged(int reason);

  public abstract void onMenuChanged(Contact menuContact);

  public abstract void onStateChanged(int screenState);
}
