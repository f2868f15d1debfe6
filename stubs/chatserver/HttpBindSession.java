package chatserver;

import java.util.ArrayList;
import java.util.List;

/**
 * A session over HTTP binding (see HttpBinding): what the server sends waits in a queue until
 * the client's next request takes it; the client's elements come in the bodies it posts.
 */
final class HttpBindSession extends ClientSession
{
  final String sid;
  /** The stream id, sent as the binding's authid. */
  final String authid;
  private final List<String> queue = new ArrayList<String>();
  /** Serializes the client's requests (HttpBinding); not the session's own monitor, which Presences uses. */
  final Object requests = new Object();
  /** The rid of the last request taken, and the answer it got (sent again if it is repeated). */
  long lastRid;
  byte[] lastAnswer;
  private volatile long lastSeen = System.currentTimeMillis();
  /** True once the stream ended: the next answer is the last, of type terminate. */
  private boolean terminating;

  HttpBindSession(ChatServer server, int number, String sid, long rid)
  {
    super(server, number);
    this.sid = sid;
    this.authid = Long.toHexString(RANDOM.nextLong());
    this.lastRid = rid;
  }

  /** Notes a request now, for the inactivity limit. */
  void seen()
  {
    lastSeen = System.currentTimeMillis();
  }

  long lastSeen()
  {
    return lastSeen;
  }

  protected void write(String xml)
  {
    synchronized (queue) {
      queue.add(xml);
    }
  }

  /** Takes what waits for the client, in order. */
  List<String> take()
  {
    synchronized (queue) {
      List<String> out = new ArrayList<String>(queue);
      queue.clear();
      return out;
    }
  }

  /** True once the stream ended or the session was closed: the answer is of type terminate. */
  boolean terminating()
  {
    synchronized (queue) {
      return terminating || isClosed();
    }
  }

  /** The binding sends no stream header: the session's first answer carries the authid. */
  protected String writeStreamHeader(String id)
  {
    return null;
  }

  protected void writeStreamEnd()
  {
    synchronized (queue) {
      terminating = true;
    }
  }

  /** The session ends now; the client learns it from its next answer (terminate). */
  protected void disconnect()
  {
    server.sessionEnded(this);
  }

  /** Forgets the session at once: the client's next request gets 404, as for an unknown sid. */
  void drop()
  {
    markClosed();
    server.httpBinding().forget(this);
    server.sessionEnded(this);
  }
}
