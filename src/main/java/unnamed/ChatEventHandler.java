package unnamed;

/**
 * Told by ChatSessionController when a message with text arrives, so it can alert the user.
 */
public interface ChatEventHandler {

  /**
   * event: 1 normal message, 2 chat message, 3 group chat message.
   */
  void notifyEvent(int event);
}
