/*
 * A one-shot timer task. schedule starts its own Timer only on the first call. run cancels that
 * Timer, then checks whether the owner's pendingAction is still set; if so, it clears the flag and
 * sets pendingCommand to -1 before passing the command it took to handleCancelCommand, so a later
 * run finds nothing pending.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the owner's pending command once, after a delay. The command is the one in
 * owner.pendingCommand, and it runs only if owner.pendingAction is still set.
 */
public class DelayedAction extends TimerTask {

  private final Contact owner;
  private Timer timer;

  public DelayedAction(Contact owner) {
    this.owner = owner;
  }

  /**
   * Only the first call schedules; delay is in ms.
   */
  public void schedule(int delay) {
    if (timer == null) {
      timer = new Timer();
      timer.schedule(this, delay);
    }
  }

  public void run() {
    timer.cancel();
    if (owner.pendingAction) {
      owner.pendingAction = false;
      int command = owner.pendingCommand;
      owner.pendingCommand = -1;
      owner.handleCancelCommand(command);
    }
  }
}
