/*
 * The session's children vector is a queue shared with the code that adds bodies; run takes from
 * it under its monitor in nextBody, and everything else happens outside the lock. Each body taken
 * stamps the last activity time and is posted before the next is taken, so this thread has one
 * request out at a time.
 */
package unnamed;

import java.util.Vector;

/**
 * Request thread of an HTTP-binding session (the Contact built by Contact(String, String,
 * ChatSessionController)). It starts itself. While the session is alive it posts the bodies
 * queued in the session's children, oldest first, through Contact.postXml, which also parses the
 * response. Once the session id is known and nothing is queued for the server's polling interval,
 * an empty poll body keeps the binding alive. It ends after posting a terminate body or when the
 * session is marked dead; a terminate posted while the session still has its controller is
 * reported to it as the end of the session.
 */
public class SessionThread extends Thread {

  private final Contact session;

  public SessionThread(Contact session) {
    this.session = session;
    start();
  }

  public void run() {
    // Checked before every wait, so marking the session dead ends the thread after the current
    // post.
    while (Contact.isActive2Of(session)) {
      Vector queue = Contact.getChildrenOf(session);
      // A session without a queue ends the thread.
      if (queue == null) {
        return;
      }
      String body;
      try {
        body = nextBody(queue);
      } catch (InterruptedException e) {
        return;
      }
      // Null means nothing to send yet, so the loop waits again.
      if (body != null) {
        ChatSessionController.setLastActivityTime(System.currentTimeMillis());
        Contact.postXml(session, body);
        if (Contact.isTerminateBody(session, body)) {
          // A session ended with its controller still set (the controller's pause, which keeps
          // its listeners) reports its end; after setController(null) nothing is reported.
          BodyHandler handler = Contact.getBodyHandlerOf(session);
          if (handler != null) {
            handler.onFailure(null);
          }
          return;
        }
      }
    }
  }

  /**
   * Waits for a queued body. Returns a poll body when the polling interval passes with nothing
   * queued, or null when there is nothing to send yet.
   */
  private String nextBody(Vector queue) throws InterruptedException {
    synchronized (queue) {
      if (queue.isEmpty()) {
        // index is the server's polling interval in ms; 0 until the session is created.
        queue.wait(session.index > 0 ? session.index : 0);
      }
      // Checked again after waiting, since the wait may end by timeout with the queue still empty.
      if (!queue.isEmpty()) {
        String body = (String) queue.elementAt(0);
        queue.removeElementAt(0);
        return body;
      }
      // The poll body takes the next request id, so it is built under the same lock as the
      // queued bodies.
      if (Contact.getJidOf(session) != null && Contact.isActive2Of(session)) {
        return Contact.buildPollText(session);
      }
      return null;
    }
  }
}
