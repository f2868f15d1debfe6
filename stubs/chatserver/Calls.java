package chatserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The call service at rp.&lt;domain&gt;, written from what the client sends and reads. It routes
 * call requests between the users online and places no phone call.
 * <ul>
 * <li>the maximum of conference participants (get, NMaxC, namespace MAX_NS):
 * &lt;rp xmlns=MAX_NS&gt;&lt;maxConferenceParticipants&gt;N&lt;/...&gt;;</li>
 * <li>a request (set, NRP, namespace NS) from the caller with its &lt;recipient&gt;s: each
 * recipient of this server that is online gets an rp set (its own id, the caller's full address
 * as &lt;initiator&gt;); a recipient offline or unknown answers reject at once;</li>
 * <li>the recipient's answer (a result with the request's id, response accept or reject) goes
 * to the caller as a result with the caller's id (NRP), initiator and recipient;</li>
 * <li>a cancel by the caller (a result with response="cancel" naming the request's recipients,
 * or the test hook cancel): each recipient still asked gets a result with response="cancel" and
 * a new id, and the request is over.</li>
 * </ul>
 */
final class Calls
{
  static final String NS = "http://nimbuzz.com/protocol/rp";
  static final String MAX_NS = "http://messenger.example/protocol/rp";
  /** The maximum of conference participants answered to NMaxC (a test may set it). */
  volatile int maxParticipants = 4;

  /** One request waiting for its answer. */
  private static final class Call
  {
    final ClientSession caller;
    final String callerId;
    final String callee;
    final String id;

    Call(ClientSession caller, String callerId, String callee, String id)
    {
      this.caller = caller;
      this.callerId = callerId;
      this.callee = callee;
      this.id = id;
    }
  }

  private final ChatServer server;
  private String service;
  /** Open requests by the id sent to the recipient. */
  private final Map<String, Call> open = new HashMap<String, Call>();
  /** Every answer routed so far, as "caller recipient response" (bare addresses). */
  private final List<String> answers = new ArrayList<String>();
  private int count;

  Calls(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    service = "rp." + server.domain();
    server.registerService(service, new StanzaHandler()
    {
      public void handle(ClientSession session, Element stanza)
      {
        rp(session, stanza);
      }
    });
  }

  private void rp(ClientSession session, Element stanza)
  {
    if (!stanza.name.equals("iq")) {
      return;
    }
    String type = stanza.attr("type");
    Element max = stanza.child("rp", MAX_NS);
    if (max != null && "get".equals(type)) {
      Element result = Stanzas.result(stanza);
      result.add(new Element("rp", MAX_NS)).addText("maxConferenceParticipants", String.valueOf(maxParticipants));
      session.send(result);
      return;
    }
    Element rp = stanza.child("rp", NS);
    if (rp == null) {
      server.router().reject(session, stanza, "bad-request");
      return;
    }
    if ("set".equals(type)) {
      request(session, stanza, rp);
    } else if ("result".equals(type)) {
      answer(session, stanza, rp);
    }
  }

  private void request(ClientSession caller, Element iq, Element rp)
  {
    for (Element recipient : rp.children()) {
      if (!recipient.name.equals("recipient")) {
        continue;
      }
      Jid to = Jid.parse(recipient.text());
      List<ClientSession> sessions = to == null || to.local == null || !to.domain.equals(server.domain())
          ? new ArrayList<ClientSession>() : server.router().available(to.bareString());
      if (sessions.isEmpty()) {
        caller.send(response(iq.attr("id"), caller, recipient.text(), "reject"));
        record(caller.jid().bareString(), recipient.text(), "reject");
        continue;
      }
      String id;
      synchronized (open) {
        id = "rp" + (++count);
        open.put(id, new Call(caller, iq.attr("id"), to.bareString(), id));
      }
      for (ClientSession callee : sessions) {
        Element set = new Element("iq").set("type", "set").set("id", id).set("from", service).set("to", callee.jid().toString());
        Element request = set.add(new Element("rp", NS));
        request.add(new Element("initiator")).set("type", "nimbuzz").text(caller.jid().toString());
        request.add(new Element("recipient")).set("type", "nimbuzz").text(to.bareString());
        callee.send(set);
      }
    }
  }

  private void answer(ClientSession from, Element iq, Element rp)
  {
    String response = rp.attr("response");
    Call call;
    synchronized (open) {
      call = open.remove(iq.attr("id"));
    }
    if ("cancel".equals(response)) {
      // a cancel names the request by the callee's id, or by the caller's address and its recipients
      List<Call> cancelled = call != null ? Collections.singletonList(call) : openCallsOf(from.jid().bareString(), rp);
      for (Call c : cancelled) {
        cancel(c);
      }
      return;
    }
    if (call == null || response == null) {
      return;
    }
    call.caller.send(response(call.callerId, call.caller, from.jid().toString(), response));
    record(call.caller.jid().bareString(), call.callee, response);
  }

  /** Takes the caller's open requests to the recipients of the rp element out of the open ones. */
  private List<Call> openCallsOf(String callerBare, Element rp)
  {
    List<String> recipients = new ArrayList<String>();
    for (Element recipient : rp.children()) {
      Jid to = recipient.name.equals("recipient") ? Jid.parse(recipient.text()) : null;
      if (to != null) {
        recipients.add(to.bareString().toLowerCase());
      }
    }
    List<Call> calls = new ArrayList<Call>();
    synchronized (open) {
      for (Iterator<Call> i = open.values().iterator(); i.hasNext();) {
        Call c = i.next();
        if (c.caller.jid().bareString().equalsIgnoreCase(callerBare) && recipients.contains(c.callee.toLowerCase())) {
          i.remove();
          calls.add(c);
        }
      }
    }
    return calls;
  }

  private void cancel(Call call)
  {
    String id;
    synchronized (open) {
      id = "rpc" + (++count);
    }
    for (ClientSession callee : server.router().available(call.callee)) {
      Element result = new Element("iq").set("type", "result").set("id", id).set("from", service).set("to", callee.jid().toString());
      Element rp = result.add(new Element("rp", NS)).set("response", "cancel");
      rp.add(new Element("initiator")).set("type", "nimbuzz").text(call.caller.jid().toString());
      callee.send(result);
    }
    record(call.caller.jid().bareString(), call.callee, "cancel");
  }

  private Element response(String id, ClientSession caller, String recipient, String response)
  {
    Element result = new Element("iq").set("type", "result").set("id", id).set("from", service).set("to", caller.jid().toString());
    Element rp = result.add(new Element("rp", NS)).set("response", response);
    rp.add(new Element("initiator")).set("type", "nimbuzz").text(caller.jid().toString());
    rp.add(new Element("recipient")).set("type", "nimbuzz").text(recipient);
    return result;
  }

  private void record(String caller, String recipient, String response)
  {
    Jid to = Jid.parse(recipient);
    synchronized (answers) {
      answers.add(caller + " " + (to != null ? to.bareString() : recipient) + " " + response);
    }
  }

  /** The answers routed so far, oldest first, as "caller recipient response" (bare addresses). */
  List<String> answers()
  {
    synchronized (answers) {
      return new ArrayList<String>(answers);
    }
  }

  /** The caller (user name) cancels the open request to the recipient; false when there is none. */
  boolean cancel(String caller, String recipient)
  {
    String callerBare = caller + "@" + server.domain();
    String calleeBare = recipient + "@" + server.domain();
    Call call = null;
    synchronized (open) {
      for (Call c : open.values()) {
        if (c.caller.jid().bareString().equalsIgnoreCase(callerBare) && c.callee.equalsIgnoreCase(calleeBare)) {
          call = c;
        }
      }
      if (call != null) {
        open.remove(call.id);
      }
    }
    if (call == null) {
      return false;
    }
    cancel(call);
    return true;
  }
}
