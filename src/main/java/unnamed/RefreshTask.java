/*
 * Timer task that calls repaintScreen on the Contact it was built with on every run; it keeps no
 * other state.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Repaint task of the app object's poll timer (Contact.startRefreshTimer): each run repaints the
 * current screen while new items or pending entries are shown.
 */
public class RefreshTask extends TimerTask {

  private final Contact owner;

  public RefreshTask(Contact owner) {
    this.owner = owner;
  }

  public void run() {
    owner.repaintScreen();
  }
}
