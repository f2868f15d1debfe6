package unnamed;

/** A message handed to the composer form; passed through to AlertForm. */
public class ChatMessage
{
}
