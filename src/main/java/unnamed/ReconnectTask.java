/*
 * Wraps one ChatSessionController so that its connect call can run as a thread body; run does
 * nothing else, and the controller is fixed at construction.
 */
package unnamed;

/**
 * Connect job started by ChatSessionController.startConnecting on its own thread: it logs the
 * controller in, which resets the protocol level and opens a new session unless one is already
 * connected.
 */
public class ReconnectTask implements Runnable {

  private final ChatSessionController controller;

  /**
   * The second argument is not used; callers pass null.
   */
  public ReconnectTask(ChatSessionController controller, Object unused) {
    this.controller = controller;
  }

  public void run() {
    controller.connect();
  }
}
