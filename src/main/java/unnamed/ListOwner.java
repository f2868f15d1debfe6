package unnamed;

/**
 * Owner of a list passed to the Contact(ListOwner, String, String[], Image) constructor; nothing is
 * called through it.
 */
public interface ListOwner
{
}
