package unnamed;

import java.util.Hashtable;

/**
 * Receiver of what a session transport reports: the session's opening attributes, each complete
 * top-level stanza, and errors. Implemented by SessionState, which passes everything on to the
 * ChatSessionController set by setContext.
 */
public interface BodyHandler {

  /**
   * Sets the controller that receives the session's events; null detaches the handler.
   */
  void setContext(ChatSessionController context);

  /**
   * The attributes opening the session: the first HTTP-binding body carrying an authid, or the
   * server's stream header on a socket.
   */
  void handleBody(Hashtable attributes);

  /**
   * A complete top-level element (iq, message, presence, stream features, SASL or compression
   * element).
   */
  void handleStanza(XmlElement stanza);

  /**
   * Data that cannot belong to the session was received; the session is no longer usable.
   */
  void handleError(Exception e);

  /**
   * The transport failed or was closed by the server. e is null when no exception caused it.
   */
  void onFailure(Exception e);

  /**
   * The transport failed before the session was established.
   */
  void onError(Exception e);
}
