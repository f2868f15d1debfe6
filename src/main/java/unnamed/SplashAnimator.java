/*
 * Drives the splash screen by asking the canvas for a repaint every FRAME_DELAY milliseconds on
 * its own thread. halt clears a flag that run reads under the same lock, so the loop stops at its
 * next check; an interrupt stops it at once.
 */
package unnamed;

/**
 * Animation thread of the splash screen: repaints the canvas at a fixed frame rate until halted.
 */
public class SplashAnimator extends Thread {

  /**
   * 200 ms between repaints, about five frames a second.
   */
  private static final int FRAME_DELAY = 200;

  private final IntroCanvas canvas;
  private boolean running = true;

  public SplashAnimator(IntroCanvas canvas) {
    this.canvas = canvas;
  }

  public void run() {
    while (isRunning()) {
      canvas.repaint();
      try {
        sleep(FRAME_DELAY);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * Stops the animation after the current frame.
   */
  public synchronized void halt() {
    running = false;
  }

  private synchronized boolean isRunning() {
    return running;
  }
}
