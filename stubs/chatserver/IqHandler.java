package chatserver;

/**
 * Answers iq requests (get or set) of one namespace sent to one address of the server: the
 * domain itself, a service domain, or (for the domain's handlers) the bare address of a user,
 * or no address at all, which means the sender's own account. Registered with
 * ChatServer.registerIq.
 */
interface IqHandler
{
  /**
   * Handles the request, whose "from" is the sender's full address, and sends the answer through
   * the session (see Stanzas.result). Returns false to leave the request unhandled: the sender
   * then gets a service-unavailable error.
   */
  boolean handleIq(ClientSession session, Element iq);
}
