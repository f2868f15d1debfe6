/*
 * Two callbacks, one per stanza kind; each gets the parsed packet and its numeric type.
 */
package unnamed;

/**
 * Event listener of ChatSessionController (setEventListener): receives the iq replies and
 * errors the controller does not handle itself, with the reply type as code (2 set, 3 result,
 * 4 error), and presences of type 1.
 */
public interface ListItemHost
{
  void handleIq(XmlElement packet, int resultCode);

  void handlePresence(PresenceStanza presence, int type);
}
