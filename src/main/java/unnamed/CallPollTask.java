/*
 * Each run lowers the owner's countdown through Contact.postDecrementCountdown and checks whether
 * the number it returns is still positive. If it is, the sound is replayed, and once it is not,
 * the ringing stops.
 */
package unnamed;

import java.util.TimerTask;

/**
 * Ring task of an incoming call, run every 4 s by the owner's refresh timer. While the owner's
 * countdown is positive each run counts it down and replays the loaded call sound; then the
 * owner's refresh (the call alert) is stopped.
 */
public class CallPollTask extends TimerTask {

  private final Contact owner;

  /**
   * The second argument is not used; callers pass null.
   */
  public CallPollTask(Contact owner, Object unused) {
    this.owner = owner;
  }

  public void run() {
    if (Contact.postDecrementCountdown(owner) > 0) {
      FontFactory platform = Contact.getPlatformInfo();
      // The replay happens only while the loaded sound is "call"; with another sound loaded the
      // run stays silent, but the countdown still goes down.
      if (platform != null && "call".equals(platform.getLoadedSound())) {
        platform.play();
      }
    } else {
      owner.stopRinging();
    }
  }
}
