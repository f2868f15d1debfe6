package unnamed;

/**
 * Marker type of Contact; nothing is called through it.
 */
public interface Disposable
{
}
