package chatserver;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * One client session, whatever carries it: stream headers and features, in-band registration
 * before login (jabber:iq:register, see Registration), SASL DIGEST-MD5 (the JDK's SaslServer),
 * the stream restart after it, resource binding, and then every stanza handed to the router.
 * Writes are serialized, so any thread may send to the session.
 * <p>
 * The transport is a subclass: SocketSession reads an XML stream from a TCP connection,
 * HttpBindSession takes the elements of HTTP-binding bodies. A transport reports what the client
 * sends through streamStarted (a stream header, the first or a restart), received (a complete
 * top-level element) and streamEndedByClient, and provides the output (write, writeStreamHeader,
 * writeStreamEnd) and the end of its connection (disconnect).
 */
abstract class ClientSession
{
  static final SecureRandom RANDOM = new SecureRandom();
  private static final int MAX_AUTH_FAILURES = 5;

  final ChatServer server;
  final int number;
  /** Serializes output; also guards closed. */
  private final Object outLock = new Object();
  private volatile boolean closed;
  private boolean headerSent;
  private boolean ended;

  // Login state, used by the thread that hands in the client's elements.
  private SaslServer sasl;
  private int authFailures;
  private volatile boolean authenticated;
  private volatile Account account;
  private volatile Jid jid;

  // Presence state (see Presences).
  private Element presence;
  private volatile boolean rosterRequested;

  ClientSession(ChatServer server, int number)
  {
    this.server = server;
    this.number = number;
  }

  // ---- transport ----

  /** Writes one element (or stream tag) as it is. */
  protected abstract void write(String xml) throws IOException;

  /**
   * Opens the server's stream with this id; returns the header written for the log, or null when
   * the transport has none to write.
   */
  protected abstract String writeStreamHeader(String id) throws IOException;

  /** Ends the server's stream. */
  protected abstract void writeStreamEnd() throws IOException;

  /** Ends the connection (after what was written so far, where the transport can). */
  protected abstract void disconnect();

  /** Drops the connection at once, as a broken network would: nothing more reaches the client. */
  abstract void drop();

  /** The full address bound to the session, or null before binding. */
  Jid jid()
  {
    return jid;
  }

  /** The logged-in account, or null before authentication. */
  Account account()
  {
    return account;
  }

  /** True once SASL succeeded. */
  boolean authenticated()
  {
    return authenticated;
  }

  /** The last available presence the user sent, or null while unavailable. */
  synchronized Element presence()
  {
    return presence;
  }

  /** Stores the session's presence (null for unavailable) and returns the one before. */
  synchronized Element setPresence(Element p)
  {
    Element previous = presence;
    presence = p;
    return previous;
  }

  /** The priority of the available presence (0 when none is given). */
  synchronized int priority()
  {
    String text = presence != null ? presence.childText("priority") : null;
    try {
      return text != null ? Integer.parseInt(text.trim()) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** True once the client asked for its roster: it then gets roster pushes. */
  boolean rosterRequested()
  {
    return rosterRequested;
  }

  void setRosterRequested()
  {
    rosterRequested = true;
  }

  /** Marks the session as gone; true only the first time. */
  synchronized boolean markEnded()
  {
    boolean first = !ended;
    ended = true;
    return first;
  }

  /** True once the connection is closed. */
  boolean isClosed()
  {
    return closed;
  }

  /** Who the session is, for the log: the address as far as it is known. */
  String who()
  {
    Jid j = jid;
    if (j != null) {
      return j.toString();
    }
    Account a = account;
    return a != null ? a.name + "@" + server.domain() : "-";
  }

  // ---- what the client sends ----

  /**
   * A stream header from the client (the first, or a restart; logged as given, unless null):
   * answers it and sends the features.
   */
  final void streamStarted(String clientHeader)
  {
    if (clientHeader != null) {
      server.log("IN ", this, clientHeader);
    }
    sendHeader();
    Element features = new Element("stream:features", Stanzas.STREAMS_NS);
    if (!authenticated) {
      Element mechanisms = features.add(new Element("mechanisms", Stanzas.SASL_NS));
      mechanisms.addText("mechanism", "DIGEST-MD5");
      features.add(new Element("register", Stanzas.REGISTER_FEATURE_NS));
    } else if (jid == null) {
      features.add(new Element("bind", Stanzas.BIND_NS));
      features.add(new Element("session", Stanzas.SESSION_NS));
    }
    send(features);
  }

  /** True once the server's stream is open (a stanza may be taken). */
  final boolean streamOpen()
  {
    return headerSent;
  }

  /** The client ended its stream: so does the server, and the connection closes. */
  final void streamEndedByClient()
  {
    server.log("IN ", this, "</stream:stream>");
    sendStreamEnd();
    close();
  }

  private void sendHeader()
  {
    String id = Long.toHexString(RANDOM.nextLong());
    synchronized (outLock) {
      if (closed) {
        return;
      }
      try {
        String header = writeStreamHeader(id);
        if (header != null) {
          server.log("OUT", this, header);
        }
      } catch (IOException e) {
        close();
      }
      headerSent = true;
    }
  }

  /** A complete top-level element from the client. */
  final void received(Element e)
  {
    server.log("IN ", this, e.toXml());
    if (!authenticated) {
      if (Stanzas.SASL_NS.equals(e.ns())) {
        sasl(e);
      } else if (e.name.equals("iq") && Stanzas.REGISTER_NS.equals(e.payloadNs())) {
        // in-band registration before login (XEP-0077): the stanza has no sender address yet
        if (!server.registration().handleIq(this, e)) {
          send(Stanzas.error(e, "service-unavailable"));
        }
      } else {
        closeWithError("not-authorized");
      }
      return;
    }
    boolean stanza = e.name.equals("iq") || e.name.equals("message") || e.name.equals("presence");
    if (!stanza) {
      closeWithError("unsupported-stanza-type");
      return;
    }
    boolean bindRequest = e.name.equals("iq") && e.child("bind", Stanzas.BIND_NS) != null;
    if (jid == null) {
      if (bindRequest) {
        bind(e);
      } else {
        closeWithError("not-authorized");
      }
    } else if (bindRequest) {
      e.set("from", jid.toString());
      send(Stanzas.error(e, "not-allowed"));
    } else {
      server.router().route(this, e);
    }
  }

  // ---- SASL ----

  private void sasl(Element e)
  {
    if (e.name.equals("auth")) {
      disposeSasl();
      if (!"DIGEST-MD5".equals(e.attr("mechanism"))) {
        saslFailure("invalid-mechanism");
        return;
      }
      Map<String, Object> props = new HashMap<String, Object>();
      props.put(Sasl.QOP, server.saslQop());
      try {
        sasl = Sasl.createSaslServer("DIGEST-MD5", "xmpp", server.domain(), props, new Credentials());
      } catch (SaslException ex) {
        saslFailure("temporary-auth-failure");
        return;
      }
      if (sasl == null) {
        saslFailure("invalid-mechanism");
        return;
      }
      step(e.text());
    } else if (e.name.equals("response")) {
      if (sasl == null) {
        saslFailure("malformed-request");
      } else if (sasl.isComplete()) {
        // the empty response that acknowledges the server's rspauth challenge
        succeed();
      } else {
        step(e.text());
      }
    } else if (e.name.equals("abort")) {
      disposeSasl();
      saslFailure("aborted");
    } else {
      disposeSasl();
      saslFailure("malformed-request");
    }
  }

  private void step(String base64)
  {
    byte[] response;
    try {
      String data = base64 == null ? "" : base64.trim();
      response = data.equals("=") ? new byte[0] : Base64.getMimeDecoder().decode(data);
    } catch (IllegalArgumentException ex) {
      disposeSasl();
      saslFailure("incorrect-encoding");
      return;
    }
    byte[] challenge;
    try {
      challenge = sasl.evaluateResponse(response);
    } catch (SaslException ex) {
      server.note(this, "authentication failed: " + ex.getMessage());
      disposeSasl();
      saslFailure("not-authorized");
      if (++authFailures >= MAX_AUTH_FAILURES) {
        sendStreamEnd();
        close();
      }
      return;
    }
    if (sasl.isComplete() && (challenge == null || challenge.length == 0)) {
      succeed();
    } else {
      Element c = new Element("challenge", Stanzas.SASL_NS);
      c.text(Base64.getEncoder().encodeToString(challenge != null ? challenge : new byte[0]));
      send(c);
    }
  }

  private void succeed()
  {
    Account user = server.users().get(sasl.getAuthorizationID());
    disposeSasl();
    if (user == null) {
      saslFailure("not-authorized");
      return;
    }
    account = user;
    authenticated = true;
    send(new Element("success", Stanzas.SASL_NS));
  }

  private void saslFailure(String condition)
  {
    Element failure = new Element("failure", Stanzas.SASL_NS);
    failure.add(new Element(condition, Stanzas.SASL_NS));
    send(failure);
  }

  private void disposeSasl()
  {
    if (sasl != null) {
      try {
        sasl.dispose();
      } catch (SaslException e) {
        // nothing held
      }
      sasl = null;
    }
  }

  /** Gives the JDK's DIGEST-MD5 server the stored password of the user it names. */
  private final class Credentials implements CallbackHandler
  {
    private Account user;

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
      for (Callback cb : callbacks) {
        if (cb instanceof NameCallback) {
          NameCallback name = (NameCallback) cb;
          user = server.users().get(name.getDefaultName());
          name.setName(name.getDefaultName());
        } else if (cb instanceof RealmCallback) {
          RealmCallback realm = (RealmCallback) cb;
          realm.setText(realm.getDefaultText());
        } else if (cb instanceof PasswordCallback) {
          // An unknown user gets a password no one knows, so the digest cannot match.
          String password = user != null ? user.password() : Long.toHexString(RANDOM.nextLong()) + RANDOM.nextLong();
          ((PasswordCallback) cb).setPassword(password.toCharArray());
        } else if (cb instanceof AuthorizeCallback) {
          AuthorizeCallback authorize = (AuthorizeCallback) cb;
          String authzid = authorize.getAuthorizationID();
          boolean ok = user != null && (authzid == null || authzid.equalsIgnoreCase(authorize.getAuthenticationID()));
          authorize.setAuthorized(ok);
          if (ok) {
            authorize.setAuthorizedID(user.name);
          }
        } else {
          throw new UnsupportedCallbackException(cb);
        }
      }
    }
  }

  // ---- resource binding ----

  private void bind(Element iq)
  {
    if (!"set".equals(iq.attr("type"))) {
      send(Stanzas.error(iq, "bad-request"));
      return;
    }
    String resource = iq.child("bind", Stanzas.BIND_NS).childText("resource");
    resource = resource != null ? resource.trim() : "";
    if (resource.length() == 0) {
      resource = "r" + Long.toHexString(RANDOM.nextLong());
    } else if (resource.length() > 1023) {
      send(Stanzas.error(iq, "bad-request"));
      return;
    }
    jid = new Jid(account.name, server.domain(), resource);
    ClientSession replaced = server.router().bind(this);
    if (replaced != null) {
      // The same resource logs in again: the older session gives way.
      server.sessionEnded(replaced);
      replaced.closeWithError("conflict");
    }
    Element result = Stanzas.result(iq);
    result.add(new Element("bind", Stanzas.BIND_NS)).addText("jid", jid.toString());
    send(result);
  }

  /**
   * Logs the session in as the user and binds the resource at once, with no stream, SASL or bind
   * request (a session the server itself runs, see TestPeer). Returns false when that
   * address is bound already.
   */
  final boolean logInDirectly(Account user, String resource)
  {
    account = user;
    authenticated = true;
    headerSent = true;
    jid = new Jid(user.name, server.domain(), resource);
    if (server.router().session(jid) != null) {
      jid = null;
      return false;
    }
    server.router().bind(this);
    return true;
  }

  // ---- output ----

  /** Sends a stanza or other top-level element and logs it. */
  void send(Element e)
  {
    String xml = e.toXml();
    synchronized (outLock) {
      if (closed) {
        return;
      }
      server.log("OUT", this, xml);
      try {
        write(xml);
      } catch (IOException ex) {
        close();
      }
    }
  }

  private void sendStreamEnd()
  {
    synchronized (outLock) {
      if (closed) {
        return;
      }
      server.log("OUT", this, "</stream:stream>");
      try {
        writeStreamEnd();
      } catch (IOException ex) {
        close();
      }
    }
  }

  /** Ends the stream with a stream error (an RFC 6120 condition) and closes the connection. */
  void closeWithError(String condition)
  {
    if (!headerSent) {
      sendHeader();
    }
    Element error = new Element("stream:error", Stanzas.STREAMS_NS);
    error.add(new Element(condition, Stanzas.STREAM_ERRORS_NS));
    send(error);
    sendStreamEnd();
    close();
  }

  /**
   * Closes the connection after what was sent; the transport then reports the session gone
   * (ChatServer.sessionEnded).
   */
  void close()
  {
    if (markClosed()) {
      disconnect();
    }
  }

  /** Marks the session closed, so nothing more is written; false when it already was. */
  final boolean markClosed()
  {
    synchronized (outLock) {
      if (closed) {
        return false;
      }
      closed = true;
      return true;
    }
  }
}
