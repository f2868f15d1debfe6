/*
 * Callbacks by which the session controller reports to its UI side: the connection getting ready,
 * being lost or failing, each presence stanza, the roster from a get and from a push, and the
 * bytes sent. Every method is a one-way notification that returns nothing.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * UI listener of ChatSessionController (setUiListener): connection state changes, the roster,
 * every presence and the count of bytes sent. Implemented by Contact.
 */
public interface DisplayListener
{
  /** The stream is ready: log in, or report the connected session. */
  void onReady();

  /** The connection was lost (true when no exception was given) or timed out (false). */
  void onDisconnected(boolean endedWithoutError);

  /** The session reported an error. */
  void onFailure();

  /** No session could be built for the login. */
  void onLoginFailed();

  void onPresence(PresenceStanza presence);

  /** The roster of a roster get. */
  void onRosterReceived(RosterItem[] items);

  /** The items of a roster push. */
  void onRosterUpdated(RosterItem[] items);

  /** Bytes sent by the web session. */
  void addBytesSent(int bytes);
}
