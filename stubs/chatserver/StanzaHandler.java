package chatserver;

/**
 * A service with its own domain (such as a chat room service): it gets every stanza addressed
 * to that domain or to an address under it (room@service/nick). Registered with
 * ChatServer.registerService; an iq handler registered for the same domain and namespace is
 * asked first.
 */
interface StanzaHandler
{
  /** Handles a stanza whose "from" is the sender's full address. */
  void handle(ClientSession session, Element stanza);
}
