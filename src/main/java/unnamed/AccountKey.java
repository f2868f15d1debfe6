package unnamed;

/** Marker type: its only use is to select a Contact constructor. */
public class AccountKey
{
}
