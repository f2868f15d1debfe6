/*
 * Waits EXIT_DELAY milliseconds on its own thread, then calls the owner's exitApplication; an
 * interrupt only cuts the wait short.
 */
package unnamed;

/**
 * Started once the platform has accepted the request to open the WAP client: after a short pause
 * it exits the application, so the WAP client takes over.
 */
public class WapLaunchThread extends Thread {

  private static final int EXIT_DELAY = 1000;

  private final Contact owner;

  public WapLaunchThread(Contact owner) {
    this.owner = owner;
  }

  public void run() {
    try {
      sleep(EXIT_DELAY);
    } catch (InterruptedException e) {
    }
    owner.exitApplication();
  }
}
