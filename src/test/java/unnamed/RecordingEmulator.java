/*
 * Wraps whatever MicroEmulator the bridge holds, so every platform request the MIDlet makes is
 * recorded and then passed on. While refuse is set, the request is turned into a
 * ConnectionNotFoundException instead. install puts the wrapper in place once and returns the
 * existing one on later calls, so the recorded addresses build up across calls. Every other method
 * goes straight to the wrapped emulator.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

/**
 * The emulator as the MIDlet reaches it (MIDletBridge), with its platform requests recorded:
 * MIDlet.platformRequest ends here. The emulator's own host only logs the address and never
 * refuses; with refuse set, this one refuses as a device without a handler does
 * (ConnectionNotFoundException).
 */
final class RecordingEmulator implements MicroEmulator
{
  private final MicroEmulator host;
  /**
   * Guarded by this: platformRequest adds to it and requests copies it under the same lock.
   */
  private final List<String> requests = new ArrayList<String>();
  /**
   * Volatile, so a value set from the test thread is seen by whichever thread calls
   * platformRequest.
   */
  private volatile boolean refuse;

  private RecordingEmulator(MicroEmulator host)
  {
    this.host = host;
  }

  /** Puts a recording emulator in front of the running one and returns it. */
  static RecordingEmulator install()
  {
    MicroEmulator current = MIDletBridge.getMicroEmulator();
    // If a recorder is already installed, it is returned as it is, because wrapping again would
    // nest recorders and split the list.
    if (current instanceof RecordingEmulator) {
      return (RecordingEmulator) current;
    }
    RecordingEmulator recording = new RecordingEmulator(current);
    MIDletBridge.setMicroEmulator(recording);
    return recording;
  }

  void setRefuse(boolean refuse)
  {
    this.refuse = refuse;
  }

  /** The addresses asked for so far. */
  synchronized List<String> requests()
  {
    // Returns a copy, so a caller can iterate over it while the MIDlet keeps adding.
    return new ArrayList<String>(requests);
  }

  public boolean platformRequest(String url)
  {
    synchronized (this) {
      // The address is recorded even when it is then refused.
      requests.add(url);
    }
    if (refuse) {
      // platformRequest declares no checked exception, so the checked exception is thrown through
      // sneakyThrow with T fixed to RuntimeException. The host is then never called.
      RecordingEmulator.<RuntimeException>sneakyThrow(new ConnectionNotFoundException("no handler for " + url));
    }
    return host.platformRequest(url);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void sneakyThrow(Throwable t) throws T
  {
    // The cast to T is unchecked and erased, so the original Throwable is thrown unchanged.
    throw (T) t;
  }

  public RecordStoreManager getRecordStoreManager()
  {
    return host.getRecordStoreManager();
  }

  public Launcher getLauncher()
  {
    return host.getLauncher();
  }

  public String getAppProperty(String key)
  {
    return host.getAppProperty(key);
  }

  public InputStream getResourceAsStream(String name)
  {
    return host.getResourceAsStream(name);
  }

  public void notifyDestroyed(MIDletContext context)
  {
    host.notifyDestroyed(context);
  }

  public void destroyMIDletContext(MIDletContext context)
  {
    host.destroyMIDletContext(context);
  }

  public int checkPermission(String permission)
  {
    return host.checkPermission(permission);
  }
}
