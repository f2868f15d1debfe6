package unnamed;

/**
 * Whoever a composer form (AlertForm) hands its text to: the form calls it when the user
 * confirms the text with the OK command.
 */
public interface Recipient
{
  /** The user confirmed the form with this text. */
  void onTextEntered(String text);
}
