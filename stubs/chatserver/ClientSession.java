package chatserver;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * One client connection: the XML stream read with StAX on its own thread, stream headers and
 * features, SASL DIGEST-MD5 (the JDK's SaslServer), the stream restart after it, resource
 * binding, and then every stanza handed to the router. Writes are serialized, so any thread may
 * send to the session.
 * <p>
 * A restart needs no new parser: the client's second stream header simply arrives as an element
 * inside the first stream, and one end tag closes the stream whatever the count of headers.
 */
final class ClientSession implements Runnable
{
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int MAX_AUTH_FAILURES = 5;

  private final ChatServer server;
  private final Socket socket;
  final int number;
  private final OutputStream out;
  private volatile boolean closed;
  private boolean headerSent;
  private boolean inputEnded;
  private boolean ended;

  // Login state, used by the reading thread only.
  private SaslServer sasl;
  private int authFailures;
  private boolean authenticated;
  private volatile Account account;
  private volatile Jid jid;

  // Presence state (see Presences).
  private Element presence;
  private volatile boolean rosterRequested;

  ClientSession(ChatServer server, Socket socket, int number) throws IOException
  {
    this.server = server;
    this.socket = socket;
    this.number = number;
    this.out = new BufferedOutputStream(socket.getOutputStream());
  }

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

  public void run()
  {
    try {
      readStream();
    } catch (XMLStreamException e) {
      if (!closed && !inputEnded) {
        server.note(this, "bad XML: " + e.getMessage());
        closeWithError("not-well-formed");
      }
    } catch (IOException e) {
      // the connection is gone
    } catch (RuntimeException e) {
      server.note(this, "failed: " + e);
      closeWithError("internal-server-error");
    } finally {
      close();
      server.sessionEnded(this);
    }
  }

  private void readStream() throws IOException, XMLStreamException
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
    InputStream in = new FilterInputStream(socket.getInputStream())
    {
      public int read() throws IOException
      {
        return ended(super.read());
      }

      public int read(byte[] b, int off, int len) throws IOException
      {
        return ended(super.read(b, off, len));
      }
    };
    XMLStreamReader r = factory.createXMLStreamReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    while (!closed) {
      int event = r.next();
      if (event == XMLStreamConstants.START_ELEMENT) {
        if ("stream".equals(r.getLocalName()) && Stanzas.STREAMS_NS.equals(r.getNamespaceURI())) {
          openStream(r);
        } else if (!headerSent) {
          closeWithError("invalid-namespace");
        } else {
          handle(Element.read(r));
        }
      } else if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
        server.log("IN ", this, "</stream:stream>");
        sendRaw("</stream:stream>", true);
        return;
      }
      // Text between stanzas is the client's whitespace keep-alive: nothing to do.
    }
  }

  private int ended(int n)
  {
    if (n < 0) {
      inputEnded = true;
    }
    return n;
  }

  /** A stream header from the client (the first, or a restart): answer it and send features. */
  private void openStream(XMLStreamReader r)
  {
    StringBuilder header = new StringBuilder("<stream:stream");
    for (int i = 0; i < r.getNamespaceCount(); i++) {
      String prefix = r.getNamespacePrefix(i);
      header.append(prefix == null || prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix).append("=\"");
      Element.escape(header, r.getNamespaceURI(i));
      header.append('"');
    }
    for (int i = 0; i < r.getAttributeCount(); i++) {
      header.append(' ').append(r.getAttributeLocalName(i)).append("=\"");
      Element.escape(header, r.getAttributeValue(i));
      header.append('"');
    }
    server.log("IN ", this, header.append('>').toString());
    sendHeader();
    Element features = new Element("stream:features", Stanzas.STREAMS_NS);
    if (!authenticated) {
      Element mechanisms = features.add(new Element("mechanisms", Stanzas.SASL_NS));
      mechanisms.addText("mechanism", "DIGEST-MD5");
    } else if (jid == null) {
      features.add(new Element("bind", Stanzas.BIND_NS));
      features.add(new Element("session", Stanzas.SESSION_NS));
    }
    send(features);
  }

  private void sendHeader()
  {
    String id = Long.toHexString(RANDOM.nextLong());
    sendRaw("<stream:stream xmlns=\"" + Element.CLIENT_NS + "\" xmlns:stream=\"" + Stanzas.STREAMS_NS + "\" id=\"" + id
        + "\" from=\"" + Element.escape(server.domain()) + "\" version=\"1.0\">", true);
    headerSent = true;
  }

  /** A complete top-level element from the client. */
  private void handle(Element e)
  {
    server.log("IN ", this, e.toXml());
    if (!authenticated) {
      if (Stanzas.SASL_NS.equals(e.ns())) {
        sasl(e);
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
      props.put(Sasl.QOP, "auth");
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
        sendRaw("</stream:stream>", true);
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

  // ---- output ----

  /** Sends a stanza or other top-level element and logs it. */
  void send(Element e)
  {
    sendRaw(e.toXml(), true);
  }

  private void sendRaw(String xml, boolean log)
  {
    synchronized (out) {
      if (closed) {
        return;
      }
      if (log) {
        server.log("OUT", this, xml);
      }
      try {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException e) {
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
    sendRaw("</stream:stream>", true);
    close();
  }

  /** Closes the connection; the reading thread then ends and reports the session gone. */
  void close()
  {
    synchronized (out) {
      if (closed) {
        return;
      }
      closed = true;
    }
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
