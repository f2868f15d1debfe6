/*
 * Counts down the owner's secondsLeft once per period using a java.util.Timer, repaints on each
 * cycle, and cancels the timer at zero. The busy flag stops a timer tick and a direct runNow from
 * running a cycle at the same time. start and cancel are synchronized, so the timer reference is
 * swapped in one piece.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodic helper of the app object. start(period) runs a cycle every period ms, runNow() runs
 * one at once. Each cycle counts down the owner's secondsLeft and repaints its screen; the helper
 * stops itself when the countdown reaches 0.
 */
public class Account2 {

  private final Contact owner;
  private Timer timer;
  private boolean busy;

  public Account2(Contact owner) {
    this.owner = owner;
  }

  /**
   * Replaces any running schedule; the first cycle runs after one period.
   */
  public synchronized void start(int period) {
    // Cancelling first means two timers never count down the same field.
    cancel();
    timer = new Timer();
    timer.schedule(new TimerTask() {
      public void run() {
        runNow();
      }
    }, period, period);
  }

  public void runNow() {
    synchronized (this) {
      // If a cycle is already running, this call returns at once instead of waiting, so that tick
      // is lost.
      if (busy) {
        return;
      }
      busy = true;
    }
    try {
      if (owner.secondsLeft > 0) {
        owner.secondsLeft--;
      }
      // The countdown stops at 0 but still repaints once, so the last value is shown. A countdown
      // already at 0 stops on its first cycle.
      if (owner.secondsLeft <= 0) {
        cancel();
      }
      owner.repaintScreen();
    } finally {
      // Runs in finally so that busy is cleared even if the repaint throws.
      synchronized (this) {
        busy = false;
      }
    }
  }

  /**
   * True while a cycle runs.
   */
  public synchronized boolean isBusy() {
    return busy;
  }

  /**
   * Cancels the schedule; a running cycle finishes.
   */
  public synchronized void cancel() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}
