/*
 * Holds the data of one request task, set through the constructor that fits its kind and through
 * setMediaData and setDuration, and turns it into rows: an error text, the recipients' names, then
 * the entries. handle ends the task on a result or error reply and rebuilds the rows, while
 * onRightKey ends it when the user leaves. The left soft key is offered only when contentType
 * finds playable audio in the data; it starts a Player over the data, and the player listener and
 * stopPlaying release it again. The application reads the end of the task through isFinished.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A task screen: a request the application runs for the user (its kind, e.g. 30 or 32 for a
 * media message to roster contacts), shown while it runs. The application makes it current
 * (startCurrentTask) and forwards the replies to it (handle); the task is finished when the
 * reply came or the user left it.
 * <p>
 * A task may carry media data (setMediaData) with its duration (setDuration); audio data is
 * played with the left soft key through the platform's media Manager. Recording needs the
 * JSR-135 RecordControl, which this build's API does not have, so a task never records.
 */
public class RequestTask extends ItemContainer
{
  private final int kind;
  private Contact contact = null;
  private Contact target = null;
  private int index = -1;
  private Vector entries = null;
  private boolean flag = false;
  private RosterItem[] recipients = null;

  /** Media data of the task and its duration. */
  private byte[] data = null;
  private long duration = 0;

  /**
   * Set by a result or error reply and by leaving with the right key; nothing in this class clears
   * it again.
   */
  private boolean finished = false;

  /** Text of an error reply; null while none came. */
  private String errorText = null;

  /** Plays the media data; null when nothing plays. */
  private Player player = null;

  public RequestTask(int kind, Contact contact)
  {
    this.kind = kind;
    this.contact = contact;
  }

  public RequestTask(int kind, Contact contact, Contact target, int index)
  {
    this.kind = kind;
    this.contact = contact;
    this.target = target;
    this.index = index;
  }

  public RequestTask(int kind, Vector entries, boolean flag)
  {
    this.kind = kind;
    this.entries = entries;
    this.flag = flag;
  }

  public RequestTask(int kind, Vector entries, boolean flag, RosterItem[] recipients)
  {
    this(kind, entries, flag);
    this.recipients = recipients;
  }

  public RequestTask(int kind, Vector entries, boolean flag, RosterItem[] recipients, int index)
  {
    this(kind, entries, flag, recipients);
    this.index = index;
  }

  /** The media data the task sends. */
  public void setMediaData(byte[] data)
  {
    this.data = data;
  }

  /** Duration of the media data. */
  public void setDuration(long duration)
  {
    this.duration = duration;
  }

  /** True once the reply came or the user left the task. */
  public boolean isFinished()
  {
    return finished;
  }

  /**
   * A reply for the task: code 3 is a result, 4 an error (its text is shown); other codes are
   * progress and change nothing.
   */
  public void handle(IqStanza iq, int code)
  {
    // Code 4 keeps the error text, or string 296 when the reply carries none; code 3 keeps no
    // text. Both then finish the task and rebuild the rows.
    if (code == 4) {
      errorText = Contact.getErrorText(iq);
      if (errorText == null) {
        errorText = Contact.getString((short) 296);
      }
    } else if (code != 3) {
      return;
    }
    finished = true;
    buildMenu();
    refresh();
  }

  /** Rows: the recipients, then the entries; an error reply first. */
  public void buildMenu()
  {
    // Rows are rebuilt from scratch each time, so an error that arrived later still shows as the
    // first row.
    items.removeAllElements();
    if (errorText != null) {
      items.addElement(errorText);
    }
    if (recipients != null) {
      for (int i = 0; i < recipients.length; i++) {
        items.addElement(recipients[i].getDisplayName());
      }
    }
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        items.addElement(entries.elementAt(i));
      }
    }
    // The left key gets a label only when contentType finds playable audio; onLeftKey checks again
    // and does nothing otherwise.
    setLeftLabel(contentType() != null ? Contact.getString((short) 10) : null);
    setRightLabel(Contact.getString((short) 14));
  }

  // ---- media ----

  /** Always false: this build cannot record (no RecordControl). */
  public boolean isRecording()
  {
    return false;
  }

  /** Nothing records in this build, so there is nothing to stop. */
  public void stopRecording()
  {
  }

  public boolean isPlaying()
  {
    // Only STARTED counts as playing; a player in any other state is not.
    return player != null && player.getState() == Player.STARTED;
  }

  public void stopPlaying()
  {
    Player p = player;
    // player is cleared before stopping, so a later END_OF_MEDIA or ERROR event from this player
    // fails the listener's source check and does not stop it twice.
    player = null;
    if (p != null) {
      try {
        // A failing stop is ignored so the player is still closed.
        p.stop();
      } catch (MediaException e) {
      }
      p.close();
    }
    repaint();
  }

  /** Plays the media data, or stops it while it plays. */
  public void onLeftKey()
  {
    if (isPlaying()) {
      stopPlaying();
      return;
    }
    String type = contentType();
    if (type == null) {
      return;
    }
    try {
      // The stream reads the whole media data, with the type taken from its header.
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
      p.addPlayerListener(new PlayerListener() {
        /** The data played to its end or failed: release the player. */
        public void playerUpdate(Player source, String event, Object eventData)
        {
          // Events from a player that was already replaced or released fail the source check and
          // are ignored.
          if (source == player && (END_OF_MEDIA.equals(event) || ERROR.equals(event))) {
            stopPlaying();
          }
        }
      });
      // player is set before start, so the listener's source check matches from the first event
      // on.
      player = p;
      p.start();
    } catch (Exception e) {
      // The platform cannot play the data (MediaException or an I/O error).
      stopPlaying();
      errorText = Contact.getString((short) 296);
      buildMenu();
      refresh();
    }
  }

  /** Leaves the task: stops the media and returns to the main screen. */
  public void onRightKey()
  {
    // Playback stops before leaving, so no sound goes on after the main screen shows.
    stopPlaying();
    finished = true;
    controller.showMainScreen();
  }

  /**
   * The audio type of the media data from its header ("#!AMR" or a RIFF wave), when the platform
   * plays that type; null otherwise.
   */
  private String contentType()
  {
    // Fewer than five bytes can hold neither header, so nothing is played.
    if (data == null || data.length < 5) {
      return null;
    }
    String type = null;
    if (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M' && data[4] == 'R') {
      type = "audio/amr";
    } else if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
      type = "audio/x-wav";
    }
    // A type the platform does not play gives null just like an unknown header, which also hides
    // the left key's label.
    return type != null && FontFactory.supportsContentType(type) ? type : null;
  }
}
