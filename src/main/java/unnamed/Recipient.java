package unnamed;

/** The recipient handed to the composer form; passed through to AlertForm. */
public class Recipient
{
}
