package chatserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Where stanzas go. It knows the bound sessions by address and the handlers registered per
 * domain and namespace, and delivers each stanza a logged-in user sends:
 * <ul>
 * <li>to another user: to the session of a full address, or for a bare address to the user's
 * available sessions (a message to the highest priority ones);</li>
 * <li>to the server's domain, to no address, or an iq to the bare address of a user: to the iq
 * handler of the domain for the payload's namespace;</li>
 * <li>to a service domain (name.domain, or an address under it): to its iq handler or the
 * service registered for it;</li>
 * <li>presence: to Presences;</li>
 * <li>an iq result or error to the server's domain or to no address: to ChatServer.askClient,
 * when it answers one of its requests.</li>
 * </ul>
 * A request nobody takes gets an error back (service-unavailable, or remote-server-not-found for
 * a domain that is not this server's); errors and iq results are never answered.
 */
final class Router
{
  private final ChatServer server;
  private final String domain;
  /** Bound sessions by bare address, in the order they bound. */
  private final Map<String, List<ClientSession>> online = new HashMap<String, List<ClientSession>>();
  /** Iq handlers by domain + " " + namespace. */
  private final Map<String, IqHandler> iqHandlers = new HashMap<String, IqHandler>();
  private final Map<String, StanzaHandler> services = new HashMap<String, StanzaHandler>();

  Router(ChatServer server)
  {
    this.server = server;
    this.domain = server.domain();
  }

  // ---- registry ----

  synchronized void registerIq(String toDomain, String ns, IqHandler handler)
  {
    iqHandlers.put(toDomain.toLowerCase() + " " + ns, handler);
  }

  synchronized void registerService(String serviceDomain, StanzaHandler handler)
  {
    services.put(serviceDomain.toLowerCase(), handler);
  }

  private synchronized IqHandler iqHandler(String toDomain, String ns)
  {
    return iqHandlers.get(toDomain + " " + ns);
  }

  private synchronized StanzaHandler service(String serviceDomain)
  {
    return services.get(serviceDomain);
  }

  /** The namespaces with an iq handler on this domain, sorted. */
  synchronized Set<String> namespaces(String toDomain)
  {
    Set<String> result = new TreeSet<String>();
    String prefix = toDomain.toLowerCase() + " ";
    for (String key : iqHandlers.keySet()) {
      if (key.startsWith(prefix)) {
        result.add(key.substring(prefix.length()));
      }
    }
    return result;
  }

  // ---- sessions ----

  /**
   * Adds a session whose address was just bound. Returns the session it replaces, the one bound
   * to the same full address before, or null.
   */
  synchronized ClientSession bind(ClientSession session)
  {
    String bare = session.jid().bareString();
    List<ClientSession> list = online.get(bare);
    if (list == null) {
      list = new ArrayList<ClientSession>();
      online.put(bare, list);
    }
    ClientSession replaced = null;
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).jid().equals(session.jid())) {
        replaced = list.remove(i);
        break;
      }
    }
    list.add(session);
    return replaced;
  }

  synchronized void unbind(ClientSession session)
  {
    if (session.jid() == null) {
      return;
    }
    String bare = session.jid().bareString();
    List<ClientSession> list = online.get(bare);
    if (list != null && list.remove(session) && list.isEmpty()) {
      online.remove(bare);
    }
  }

  /** The session bound to this full address, or null. */
  synchronized ClientSession session(Jid full)
  {
    List<ClientSession> list = online.get(full.bareString());
    if (list != null) {
      for (ClientSession s : list) {
        if (s.jid().equals(full)) {
          return s;
        }
      }
    }
    return null;
  }

  /** All bound sessions of this bare address. */
  synchronized List<ClientSession> sessionsOf(String bare)
  {
    List<ClientSession> list = online.get(bare.toLowerCase());
    return list != null ? new ArrayList<ClientSession>(list) : new ArrayList<ClientSession>();
  }

  /** The sessions of this bare address that sent an available presence. */
  synchronized List<ClientSession> available(String bare)
  {
    List<ClientSession> result = new ArrayList<ClientSession>();
    List<ClientSession> list = online.get(bare.toLowerCase());
    if (list != null) {
      for (ClientSession s : list) {
        if (s.presence() != null) {
          result.add(s);
        }
      }
    }
    return result;
  }

  // ---- routing ----

  /** A stanza from a bound session: stamps the sender's address on it and delivers it. */
  void route(ClientSession from, Element stanza)
  {
    stanza.set("from", from.jid().toString());
    String to = stanza.attr("to");
    Jid target = null;
    if (to != null) {
      target = Jid.parse(to);
      if (target == null) {
        reject(from, stanza, "jid-malformed");
        return;
      }
    }
    if (stanza.name.equals("presence")) {
      server.presences().handle(from, stanza, target);
    } else if (target != null && !target.domain.equals(domain)) {
      toOtherDomain(from, stanza, target);
    } else if (stanza.name.equals("iq")) {
      routeIq(from, stanza, target);
    } else {
      routeMessage(from, stanza, target);
    }
  }

  /** Answers a stanza with an error, unless it is itself a reply. */
  void reject(ClientSession from, Element stanza, String condition)
  {
    if (!Stanzas.isReply(stanza)) {
      from.send(Stanzas.error(stanza, condition));
    }
  }

  /**
   * Answers a message that cannot be delivered with an error (service-unavailable) that also
   * carries a body with this text, which the client shows; an error is not answered.
   */
  private void bounce(ClientSession from, Element message, String text)
  {
    if (!Stanzas.isReply(message)) {
      Element reply = Stanzas.error(message, "service-unavailable");
      reply.addText("body", text);
      from.send(reply);
    }
  }

  /** A stanza for a service domain or a domain that is not this server's. */
  void toOtherDomain(ClientSession from, Element stanza, Jid target)
  {
    if (stanza.name.equals("iq") && target.local == null && target.resource == null && isRequest(stanza)) {
      IqHandler handler = iqHandler(target.domain, stanza.payloadNs());
      if (handler != null) {
        if (!handler.handleIq(from, stanza)) {
          reject(from, stanza, "service-unavailable");
        }
        return;
      }
    }
    StanzaHandler service = service(target.domain);
    if (service != null) {
      service.handle(from, stanza);
    } else if (!stanza.name.equals("presence")) {
      boolean ours = target.domain.endsWith("." + domain);
      reject(from, stanza, ours ? "service-unavailable" : "remote-server-not-found");
    }
  }

  private static boolean isRequest(Element iq)
  {
    String type = iq.attr("type");
    return "get".equals(type) || "set".equals(type);
  }

  /** An iq to this server's domain, to one of its users, or with no address. */
  private void routeIq(ClientSession from, Element iq, Jid target)
  {
    String type = iq.attr("type");
    if (!isRequest(iq) && !"result".equals(type) && !"error".equals(type)) {
      reject(from, iq, "bad-request");
      return;
    }
    if (target == null || target.resource == null) {
      // The server answers for itself and for its users' accounts.
      if (!isRequest(iq)) {
        if (target == null || target.local == null) {
          server.answerToServer(iq);
        }
        return;
      }
      if (iq.firstChild() == null) {
        reject(from, iq, "bad-request");
        return;
      }
      if (target != null && target.local != null && server.users().get(target.local) == null) {
        reject(from, iq, "service-unavailable");
        return;
      }
      IqHandler handler = iqHandler(domain, iq.payloadNs());
      if (handler == null || !handler.handleIq(from, iq)) {
        reject(from, iq, "service-unavailable");
      }
      return;
    }
    ClientSession to = target.local != null ? session(target) : null;
    if (to != null) {
      to.send(iq);
    } else {
      reject(from, iq, "service-unavailable");
    }
  }

  /** A message to this server's domain, to one of its users, or with no address (the sender's own). */
  private void routeMessage(ClientSession from, Element message, Jid target)
  {
    if (target == null) {
      target = from.jid().bare();
    }
    if (target.local == null) {
      StanzaHandler service = service(domain);
      if (service != null) {
        service.handle(from, message);
      } else {
        reject(from, message, "service-unavailable");
      }
      return;
    }
    if (server.users().get(target.local) == null) {
      bounce(from, message, target.bareString() + " does not exist. The message was not delivered.");
      return;
    }
    String type = message.attr("type");
    if (target.resource != null) {
      ClientSession to = session(target);
      if (to != null) {
        to.send(message);
        return;
      }
      if ("groupchat".equals(type)) {
        reject(from, message, "service-unavailable");
        return;
      }
    }
    List<ClientSession> receivers = "groupchat".equals(type) ? new ArrayList<ClientSession>()
        : messageReceivers(target.bareString(), "headline".equals(type));
    if (receivers.isEmpty()) {
      // Nobody to take it now (messages are not stored for later).
      bounce(from, message, target.local + " is offline. The message was not delivered.");
      return;
    }
    for (ClientSession to : receivers) {
      to.send(message);
    }
  }

  /**
   * The available sessions of a user that take a message to the bare address: those with a
   * priority of 0 or more, and of them only the highest unless all are wanted.
   */
  private List<ClientSession> messageReceivers(String bare, boolean all)
  {
    List<ClientSession> result = new ArrayList<ClientSession>();
    int best = 0;
    for (ClientSession s : available(bare)) {
      int priority = s.priority();
      if (priority < 0) {
        continue;
      }
      if (!all && priority > best) {
        result.clear();
        best = priority;
      }
      if (all || priority == best) {
        result.add(s);
      }
    }
    return result;
  }
}
