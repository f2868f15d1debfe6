/*
 * Owns both directions of a socket session. The constructor opens the output, starts a
 * StreamHandler that feeds a SessionState, and sends the stream header. Every write goes through
 * the synchronized write(), which refuses once this session or its reader has closed. close()
 * sends the stream end under the same lock, stops the reader only when no controller is bound, and
 * then closes the output and the socket stream. stop and disconnect unbind the controller first,
 * so that end goes unreported.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * XMPP session over a plain socket (controller mode 1). The socket is the Contact built by
 * Contact(String host, int port, String suffix). Stanzas are written to it as UTF-8 text; a
 * StreamHandler reads the server's stream and hands complete stanzas, through a SessionState, to
 * the controller.
 */
public class WebSession {

  private final Contact connection;
  private final SessionState handler;
  private final StreamHandler reader;
  private final OutputStream output;
  /**
   * Changed by bindController while writes may be running; send() copies it to a local before use.
   */
  private ChatSessionController controller;
  /**
   * Guarded by the instance lock; once set it stays set.
   */
  private boolean closed;

  /**
   * Starts reading and opens the stream by sending the stream header.
   */
  public WebSession(Contact connection, ChatSessionController controller) throws IOException {
    this.connection = connection;
    this.controller = controller;
    handler = new SessionState();
    handler.setContext(controller);
    output = connection.openOutput();
    reader = new StreamHandler(connection, handler);
    reader.start();
    try {
      sendPacket(Contact.buildStreamHeader());
    } catch (IOException e) {
      // A session whose header could not be sent is torn down silently before the exception goes
      // to the caller.
      stop();
      throw e;
    }
  }

  /**
   * Sets the controller that receives the session's events; null detaches it.
   */
  public void bindController(ChatSessionController controller) {
    this.controller = controller;
    handler.setContext(controller);
  }

  /**
   * Throws when the session is closed or the connection is lost.
   */
  public void sendPacket(XmlElement packet) throws IOException {
    write(packet.toString());
  }

  /**
   * Writes data as it is; a single space serves as keep-alive.
   */
  public void sendPing(String data) throws IOException {
    write(data);
  }

  /**
   * Ends the stream and closes the socket. The session cannot be used afterwards. Without a
   * controller (bindController(null)) nothing more is reported; with one (the controller's pause,
   * which keeps its listeners) the reader goes on until the connection is closed and reports its
   * end, as the end of any session is reported.
   */
  public void close() {
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
      // The stream's end goes out before the reader stops: stopping it closes the socket's input,
      // which closes the socket.
      try {
        // send() rather than write(), since closed is already true and write() would refuse.
        send("</stream:stream>");
      } catch (IOException e) {
      }
      // With a controller bound, the reader keeps running until the socket closes and reports that
      // end through the handler.
      if (controller == null) {
        reader.close();
      }
    }
    // Errors while closing are ignored; the session is over either way.
    try {
      output.close();
    } catch (IOException e) {
    }
    try {
      connection.closeStream();
    } catch (IOException e) {
    }
  }

  /**
   * Checks the connection with a keep-alive; a session that is closed or lost is reported to
   * the controller as a failure.
   */
  public void checkConnection() {
    try {
      sendPing(" ");
    } catch (IOException e) {
      // A refused or failed keep-alive goes to the SessionState directly, the same path a failing
      // reader takes.
      handler.onFailure(e);
    }
  }

  private synchronized void write(String data) throws IOException {
    // Once the reader has ended, through stream end, parse error or stream:error, every later
    // write fails even before close().
    if (closed || !reader.isOpen()) {
      throw new IOException("Session closed");
    }
    send(data);
  }

  /**
   * Every write counts as activity for the controller's keep-alive check, and its size is
   * reported as progress.
   */
  private void send(String data) throws IOException {
    byte[] bytes = data.getBytes("UTF-8");
    output.write(bytes);
    output.flush();
    ChatSessionController.setLastActivityTime(System.currentTimeMillis());
    ChatSessionController target = controller;
    if (target != null) {
      target.notifyProgress(bytes.length);
    }
  }

  // The login task (Contact.run) names these operations differently from the controller.

  /** Ends the session before a new one is built; its end is not reported. */
  public void stop() {
    bindController(null);
    close();
  }

  /** Ends the session after a failed login; its end is not reported. */
  public void disconnect() {
    bindController(null);
    close();
  }
}
