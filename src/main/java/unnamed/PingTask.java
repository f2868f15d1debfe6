/*
 * Runs on a timer and, on each run, asks its session controller to send a keep-alive; it holds no
 * state besides that controller.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Keep-alive task of a ChatSessionController, scheduled on each login result: every run sends a
 * keep-alive.
 */
public class PingTask extends TimerTask {

  private final ChatSessionController controller;

  /**
   * The second argument is not used; callers pass null.
   */
  public PingTask(ChatSessionController controller, Object unused) {
    this.controller = controller;
  }

  public void run() {
    controller.sendKeepAlive();
  }
}
