package unnamed;

/**
 * Callbacks for a change to an item, to its entries or to the panel state.
 */
public abstract interface ItemListener
{
  public abstract void onItemChanged(int reason);

  public abstract void onEntryChosen(Contact menuContact);

  public abstract void onPanelClosed(int screenState);
}
