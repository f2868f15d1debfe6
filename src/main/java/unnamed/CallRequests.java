/*
 * Only one outgoing request is kept, in the static calledJids and calledTypes pair. call sets it,
 * and cancelling its calling dialog sends the cancel and clears it. The single listener instance
 * serves both dialog modes and tells them apart by the mode the dialog hands back. An incoming
 * request goes from ringing, which opens REQUEST_DIALOG, to respond, which stops the ring and
 * sends the answer. choose and call both set the application as the session's event listener
 * before sending, so the answers reach it.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Call requests ("rp", the server's call service at rp.&lt;domain&gt;), which place no call here:
 * the request to contacts (Settings, Call, with a contact selected on the list: first the
 * maximum of conference participants, NMaxC, while the tick list, CallRecipients, shows, then one
 * request, NRP, to the ticked contacts) and each answer (accepted: the ready-to-call sound,
 * event 5, and a message; rejected: a message); the calling message's right soft key withdraws
 * the request (a cancel to all its recipients, which they keep as a missed call); an incoming
 * request (ChatSessionController.takeCallRequest) rings (event 4) and shows a dialog whose select
 * or left soft key accepts and whose right soft key rejects it (respondToRequest). A request the
 * caller cancels before the answer is logged as a missed call (NMssdCll, Contact.storeMissedCall).
 */
final class CallRequests implements ConnectionListener2
{
  /** Texts: calling, accepted, rejected, incoming. No code that reads the string table fixes these ids. */
  static final short CALLING_TEXT = 980;
  static final short ACCEPTED_TEXT = 981;
  static final short REJECTED_TEXT = 982;
  static final short INCOMING_TEXT = 983;

  /** The mode of the incoming request's dialog. */
  static final int REQUEST_DIALOG = 70;

  /** The mode of the calling message, whose right soft key withdraws the request. */
  static final int CALLING_DIALOG = 71;

  /** The recipients of the request waiting for its answers and their types; null when none. */
  private static String[] calledJids;
  private static String[] calledTypes;

  private static final CallRequests listener = new CallRequests();

  private CallRequests()
  {
  }

  /** Call: asks for the maximum of participants (NMaxC) and opens the tick list, the contact ticked. */
  static void choose(RosterItem contact)
  {
    Contact controller = Contact.getApp();
    ChatSessionController session = Contact.getSessionController();
    session.setEventListener(controller);
    session.requestMaxConferenceParticipants();
    CallRecipients screen = new CallRecipients(contact);
    screen.prepare();
    controller.setCurrentScreen(screen);
    controller.setActiveContainer(screen);
  }

  /** Asks the contact for a call (a missed call's call back). */
  static void call(RosterItem contact)
  {
    call(new RosterItem[] { contact });
  }

  /** Asks the contacts for a call in one request; a message tells it went out. */
  static void call(RosterItem[] contacts)
  {
    Contact controller = Contact.getApp();
    ChatSessionController session = Contact.getSessionController();
    // Parallel arrays: index i of jids and types belongs to contacts[i], and every type is the
    // same fixed string.
    String[] jids = new String[contacts.length];
    String[] types = new String[contacts.length];
    StringBuffer names = new StringBuffer();
    for (int i = 0; i < contacts.length; i++) {
      jids[i] = contacts[i].jid;
      types[i] = "nimbuzz";
      // Joins the display names for the message, for example "A, B" for two contacts.
      names.append(i > 0 ? ", " : "").append(contacts[i].getDisplayName());
    }
    session.setEventListener(controller);
    session.sendCallRequest(jids, types);
    // Stored only after the request is sent; a later call overwrites them, so only the latest
    // request can be withdrawn.
    calledJids = jids;
    calledTypes = types;
    controller.openDialog(CALLING_DIALOG, null, Contact.localizedWith(CALLING_TEXT, names.toString()), listener);
  }

  /** The answer to the own request (an rp result with response accept or reject). */
  static void answered(Contact controller, IqStanza iq)
  {
    String response = Contact.getResponse(iq);
    // A result without an rp or recipient element gives an empty name.
    String who = nameOf(controller, recipientOf(iq));
    // Any response other than accept or reject shows nothing.
    if ("accept".equals(response)) {
      // The ready-to-call event comes before the message.
      controller.handleEvent(5);
      controller.showMessage(Contact.localizedWith(ACCEPTED_TEXT, who), false, false);
    } else if ("reject".equals(response)) {
      controller.showMessage(Contact.localizedWith(REJECTED_TEXT, who), false, false);
    }
  }

  /** An incoming request from the caller (full address): the dialog that answers it. */
  static void ringing(Contact controller, String caller)
  {
    // A null caller has no contact, and its name shows as empty.
    RosterItem item = caller == null ? null : controller.findRosterItem(caller);
    // the caller's address, which Contact.onPresence compares: the dialog closes with notice 295
    // when the caller goes offline
    controller.statusMessage = caller;
    controller.openDialog(REQUEST_DIALOG, item, Contact.localizedWith(INCOMING_TEXT, nameOf(controller, caller)),
        listener);
  }

  /** The caller cancelled the request before the answer: its dialog closes. */
  static void cancelled(Contact controller)
  {
    ItemContainer shown = Contact.getActiveScreen();
    // Closes only while the incoming request's dialog is in front; if the user already answered
    // it, nothing happens.
    if (shown instanceof ComposeScreen && ((ComposeScreen) shown).getMode() == REQUEST_DIALOG) {
      controller.showPrevious();
    }
  }

  private static String recipientOf(IqStanza iq)
  {
    // Each missing level gives null rather than an exception.
    XmlElement rp = iq.getChild("rp");
    XmlElement recipient = rp == null ? null : rp.getChild("recipient");
    return recipient == null ? null : recipient.getText();
  }

  /** The contact's name, or the address when it is not a contact. */
  private static String nameOf(Contact controller, String jid)
  {
    if (jid == null) {
      return "";
    }
    RosterItem item = controller.findRosterItem(jid);
    // An address not on the roster is shown without its resource part.
    return item != null ? item.getDisplayName() : RosterItem.getBareJid(jid);
  }

  private static void respond(boolean accept)
  {
    // The ringing stops before the answer is sent, whichever key answered.
    Contact.getApp().stopRinging();
    Contact.getSessionController().respondToRequest(accept);
  }

  public void onFireKey(int dialogMode)
  {
    // Select accepts; other dialog modes are ignored here.
    if (dialogMode == REQUEST_DIALOG) {
      respond(true);
    }
  }

  public void onDismissed(int dialogMode)
  {
    // The left soft key accepts as well; only the right soft key rejects.
    if (dialogMode == REQUEST_DIALOG) {
      respond(true);
    }
  }

  public void onCancelled(int dialogMode)
  {
    if (dialogMode == REQUEST_DIALOG) {
      respond(false);
    } else if (dialogMode == CALLING_DIALOG && calledJids != null) {
      Contact.getSessionController().sendCancelRequest(Contact.getApp().getFullJid(), "nimbuzz", "NRP",
          calledJids, calledTypes);
      calledJids = null;
    }
  }
}
