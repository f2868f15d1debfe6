package unnamed;

/**
 * A screen about a chat room. The application only tests for it: command 81 issued while one
 * is the current screen opens view 19 instead of the contact list.
 */
public class ChatRoomScreen extends ItemContainer
{
}
