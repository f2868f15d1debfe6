/*
 * Runs on its own thread and parses the socket's XML through a Contact built with this object as
 * the listener, so the start, text, end and error callbacks all arrive on this thread. The
 * callbacks build an element tree by linking each new element to the open one and popping on end
 * tags. Each complete top-level element goes to the fixed handler, or else to the connection's
 * body handler. The closed flag, guarded by the instance lock, is shared by run, close, parse
 * errors and the stream end. finish() returns true only to the first of these, so the stream's end
 * is reported at most once. close() may come before run() has opened the input; run then closes
 * the new input and returns without reporting anything.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reader thread of a socket session. It feeds the socket input to the XML reader
 * (Contact.parseResponse), builds stanzas from the element callbacks and hands each complete
 * top-level element to the session's BodyHandler. The server's stream header goes to
 * BodyHandler.handleBody. When the stream ends without close() having been called, the handler
 * gets onFailure.
 */
public class StreamHandler extends Thread implements ConnectionListener {

  private final Contact connection;
  /** Fixed handler; when null the connection's own body handler is used. */
  private final BodyHandler handler;
  /**
   * Set under the instance lock only after the stream is open, so a concurrent finish() either
   * finds it and closes it or has already set closed for run to see.
   */
  private InputStream input;
  /** The innermost open element; null between top-level elements. */
  private XmlElement current;
  private boolean closed;

  /**
   * Reads the socket of session; stanzas go to the session's own body handler.
   */
  public StreamHandler(Contact session) {
    this(session, null);
  }

  /**
   * Reads the socket of connection; stanzas go to handler.
   */
  StreamHandler(Contact connection, BodyHandler handler) {
    this.connection = connection;
    this.handler = handler;
  }

  public void run() {
    Exception failure = null;
    try {
      InputStream in = connection.openInput();
      // Checking closed and publishing input under one lock means the input is closed on every
      // path. Either finish() sees it, or run sees closed and closes it here.
      synchronized (this) {
        if (closed) {
          in.close();
          return;
        }
        input = in;
      }
      // Returns once the input ends or reading throws; all stanza handling happens inside this
      // call through the listener callbacks.
      new Contact(this).parseResponse(new InputStreamReader(in, "UTF-8"));
    } catch (Exception e) {
      failure = e;
    }
    // A return or exception after close() or after an error callback reports nothing. Otherwise a
    // plain return is reported as an IOException "Stream ended".
    if (finish()) {
      reportFailure(failure != null ? failure : new IOException("Stream ended"));
    }
  }

  /**
   * Stops reading. No failure is reported afterwards.
   */
  public void close() {
    finish();
  }

  /**
   * False once the stream has ended or close() was called.
   */
  synchronized boolean isOpen() {
    return !closed;
  }

  public void onElementStart(String name, Hashtable attributes) {
    if (name.equals("stream:stream")) {
      // A new stream (also after a restart) starts with no open element.
      current = null;
      BodyHandler target = target();
      if (target != null) {
        target.handleBody(attributes != null ? attributes : new Hashtable());
      }
      return;
    }
    // The three stanza kinds get their own subclasses so deliver() can tell them from other
    // top-level elements. Each new element takes the current one as its parent, so the parent
    // links form the stack of open elements.
    if (name.equals("message")) {
      current = new MessageStanza(current, attributes);
    } else if (name.equals("iq")) {
      current = new IqStanza(current, attributes);
    } else if (name.equals("presence")) {
      current = new PresenceStanza(current, attributes);
    } else {
      current = new XmlElement(name, current, attributes);
    }
  }

  /**
   * A finished element goes to its parent; a finished top-level element goes to the handler.
   * The end of the stream itself counts as a failure with no exception.
   */
  public void onElementEnd(String name) {
    if (name.equals("stream:stream")) {
      if (finish()) {
        reportFailure(null);
      }
      return;
    }
    // An end tag with no open element is ignored.
    if (current == null) {
      return;
    }
    // Pops one level. For message > body, the end of body adds body to message and makes message
    // current; the end of message finds no parent, and message is delivered.
    XmlElement element = current;
    XmlElement parent = element.getParent();
    current = parent;
    if (parent != null) {
      parent.addChild(element);
    } else {
      deliver(element);
    }
  }

  public void onText(String text) {
    // Text split over several callbacks is concatenated; text outside any element is dropped.
    if (current != null) {
      String old = current.getText();
      current.setText(old != null ? old + text : text);
    }
  }

  public void onParseError() {
    // A parse error ends the stream with handleError rather than onFailure, and only if nothing
    // ended it before.
    if (finish()) {
      BodyHandler target = target();
      if (target != null) {
        target.handleError(new Exception("Malformed XML received."));
      }
    }
  }

  private void deliver(XmlElement element) {
    BodyHandler target = target();
    if (target == null) {
      return;
    }
    boolean stanza = element instanceof IqStanza || element instanceof MessageStanza
        || element instanceof PresenceStanza;
    // Only a non-stanza top-level stream:error ends the stream, and its error is reported once;
    // every other top-level element, known or not, goes to handleStanza.
    if (!stanza && "stream:error".equals(element.getName())) {
      if (finish()) {
        target.handleError(new Exception("Stream error received."));
      }
    } else {
      target.handleStanza(element);
    }
  }

  private BodyHandler target() {
    // Looked up again on every use rather than stored.
    return handler != null ? handler : Contact.getBodyHandlerOf(connection);
  }

  private void reportFailure(Exception e) {
    BodyHandler target = target();
    if (target != null) {
      target.onFailure(e);
    }
  }

  /**
   * Marks the stream closed and closes the input. Returns false if it was already closed.
   */
  private synchronized boolean finish() {
    if (closed) {
      return false;
    }
    closed = true;
    // input is still null when close() runs before run() opened the stream; a failure to close is
    // ignored because the stream is ending anyway.
    if (input != null) {
      try {
        input.close();
      } catch (IOException e) {
      }
    }
    return true;
  }
}
