/*
 * Forwards transport callbacks to whichever ChatSessionController setContext installed last. Each
 * method reads the field once into a local, so a setContext(null) between the check and the call
 * does not reach a null controller. Transport errors go through onFailure, which picks lost
 * connection or failed login from the controller's connected state.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The BodyHandler used by the HTTP-binding session and by WebSession: it hands what the transport
 * reports to the ChatSessionController set by setContext. Without a controller everything is
 * dropped.
 */
public class SessionState implements BodyHandler {

  private ChatSessionController context;

  public void setContext(ChatSessionController context) {
    this.context = context;
  }

  /**
   * The opening attributes carry the server domain in "from".
   */
  public void handleBody(Hashtable attributes) {
    ChatSessionController controller = context;
    if (controller != null) {
      controller.updateDomain(attributes);
    }
  }

  public void handleStanza(XmlElement stanza) {
    ChatSessionController controller = context;
    // FileTransfers sees each stanza first; one it takes never reaches the controller.
    if (controller != null && !FileTransfers.take(stanza)) {
      controller.handleIncoming(stanza);
    }
  }

  /**
   * A transport error is treated as a failure, so its report depends on the connected state.
   */
  public void handleError(Exception e) {
    onFailure(e);
  }

  /**
   * A connected controller is told the connection is lost; one still logging in is told the
   * login failed.
   */
  public void onFailure(Exception e) {
    ChatSessionController controller = context;
    if (controller != null) {
      if (controller.isConnected()) {
        controller.onConnectionLost(e);
      } else {
        controller.onError(e);
      }
    }
  }

  /**
   * Unlike onFailure, always reported as an error, whatever the connected state.
   */
  public void onError(Exception e) {
    ChatSessionController controller = context;
    if (controller != null) {
      controller.onError(e);
    }
  }
}
