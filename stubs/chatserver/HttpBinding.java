package chatserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * HTTP binding (path /http-bind/ of the HTTP port; the client posts to
 * http://SERVER-HOST:8080/http-bind/ directly, not through its proxy): a BOSH-like protocol of
 * {@code <body xmlns="http://jabber.org/protocol/httpbind">} requests and answers over the same
 * session logic as the socket (ClientSession: SASL, bind, session, roster, presence, routing).
 * <p>
 * A body without sid opens a session: it needs a numeric rid; "to" (the client sends its server
 * host) is not checked. The answer carries sid, authid (the stream id; the client waits for a
 * body with one), from (the domain, which the client takes as its own), polling (seconds between
 * the client's empty polls), inactivity, requests, wait and hold (the client's own), and the
 * stream features. Every later body carries the sid and the next rid (last + 1; the last rid
 * again gets the last answer again; any other rid ends the session with 404). Its content is
 * taken element by element as on the socket: stanzas, SASL elements, and a stream header
 * {@code <stream:stream ...>}, which the client sends unclosed inside a body after SASL success,
 * as a stream restart (so is xmpp:restart="true"). type="terminate" ends the session after its
 * content (the client sends an unavailable presence in it). Each request is answered at once
 * (the client asks wait="0" hold="0") with everything queued for the client, as one body
 * (xmlns:stream declared on it); once the session ended the answer has type="terminate" and the
 * sid is forgotten. A session with no request for INACTIVITY_SECONDS ends as a dropped
 * connection would. Statuses: 404 for an unknown sid or a bad rid, 400 for a body that cannot be
 * read, 405 for anything but POST; the client treats 400, 403 and 404 as the loss of the session.
 * Each request is logged as one line (sid, rid, type); stanzas as on the socket, those for the
 * client (OUT) when they are queued.
 */
final class HttpBinding
{
  static final String NS = "http://jabber.org/protocol/httpbind";
  static final int POLLING_SECONDS = 2;
  static final int INACTIVITY_SECONDS = 60;

  private static final Pattern STREAM_TAG = Pattern.compile(
      "<stream:stream(?:\\s(?:[^>\"']|\"[^\"]*\"|'[^']*')*)?>|</stream:stream\\s*>");

  private final ChatServer server;
  private final Map<String, HttpBindSession> sessions = new HashMap<String, HttpBindSession>();
  private Timer reaper;

  HttpBinding(ChatServer server)
  {
    this.server = server;
  }

  /** Forgets a session: its sid is unknown from now on. */
  synchronized void forget(HttpBindSession session)
  {
    sessions.remove(session.sid);
  }

  private synchronized HttpBindSession session(String sid)
  {
    return sessions.get(sid);
  }

  /** Ends every session (the server stops). */
  void stop()
  {
    List<HttpBindSession> open;
    synchronized (this) {
      open = new ArrayList<HttpBindSession>(sessions.values());
      sessions.clear();
      if (reaper != null) {
        reaper.cancel();
        reaper = null;
      }
    }
    for (HttpBindSession s : open) {
      s.close();
    }
  }

  /** One request to /http-bind/. */
  void handle(HttpExchange exchange) throws IOException
  {
    if (!"POST".equals(exchange.getRequestMethod())) {
      ChatServer.logHttp(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> 405");
      reply(exchange, 405, null);
      return;
    }
    String text = new String(WebServices.readAll(exchange), StandardCharsets.UTF_8);
    Body body;
    try {
      body = Body.parse(text);
    } catch (XMLStreamException | RuntimeException e) {
      ChatServer.logHttp("POST " + exchange.getRequestURI() + " -> 400 (" + e.getMessage() + "): " + oneLine(text));
      reply(exchange, 400, null);
      return;
    }
    String sid = body.attrs.get("sid");
    long rid = rid(body.attrs.get("rid"));
    String request = "POST " + exchange.getRequestURI() + " sid=" + sid + " rid=" + body.attrs.get("rid")
        + (body.attrs.containsKey("type") ? " type=" + body.attrs.get("type") : "");
    if (sid == null) {
      if (rid < 0) {
        ChatServer.logHttp(request + " -> 400 (no rid)");
        reply(exchange, 400, null);
        return;
      }
      ChatServer.logHttp(request + " (new session, to=" + body.attrs.get("to") + ")");
      reply(exchange, 200, open(body, rid));
      return;
    }
    HttpBindSession session = session(sid);
    if (session == null) {
      ChatServer.logHttp(request + " -> 404 (unknown sid)");
      reply(exchange, 404, null);
      return;
    }
    byte[] answer;
    synchronized (session.requests) {
      if (rid == session.lastRid && session.lastAnswer != null) {
        ChatServer.logHttp(request + " (repeated: last answer again)");
        answer = session.lastAnswer;
      } else if (rid != session.lastRid + 1) {
        ChatServer.logHttp(request + " -> 404 (expected rid " + (session.lastRid + 1) + ")");
        session.drop();
        answer = null;
      } else {
        ChatServer.logHttp(request);
        session.seen();
        session.lastRid = rid;
        take(session, body);
        answer = answer(session, null);
        session.lastAnswer = answer;
      }
    }
    reply(exchange, answer != null ? 200 : 404, answer);
  }

  /** A new session for a body without sid: its answer, with the features. */
  private byte[] open(Body body, long rid)
  {
    String sid = Long.toHexString(ClientSession.RANDOM.nextLong()) + Long.toHexString(ClientSession.RANDOM.nextLong());
    HttpBindSession session = new HttpBindSession(server, server.nextConnectionNumber(), sid, rid);
    synchronized (this) {
      sessions.put(sid, session);
      if (reaper == null) {
        reaper = new Timer("chatserver-http-bind", true);
        reaper.schedule(new TimerTask()
        {
          public void run()
          {
            reap();
          }
        }, 1000, 1000);
      }
    }
    server.addSession(session);
    server.note(session, "HTTP binding session " + sid);
    synchronized (session.requests) {
      session.streamStarted(null);
      take(session, body);
      Map<String, String> attrs = new LinkedHashMap<String, String>();
      attrs.put("sid", sid);
      attrs.put("authid", session.authid);
      attrs.put("from", server.domain());
      attrs.put("polling", String.valueOf(POLLING_SECONDS));
      attrs.put("inactivity", String.valueOf(INACTIVITY_SECONDS));
      attrs.put("requests", "2");
      attrs.put("wait", number(body.attrs.get("wait"), "0"));
      attrs.put("hold", number(body.attrs.get("hold"), "0"));
      byte[] answer = answer(session, attrs);
      session.lastAnswer = answer;
      return answer;
    }
  }

  /** Hands the body's content to the session, in order, and ends it on type="terminate". */
  private static void take(HttpBindSession session, Body body)
  {
    if ("true".equals(body.attrs.get("xmpp:restart"))) {
      session.streamStarted("<body xmpp:restart=\"true\"/>");
    }
    for (Object item : body.items) {
      if (session.isClosed()) {
        return;
      }
      if (item instanceof Element) {
        session.received((Element) item);
      } else if (((String) item).startsWith("</")) {
        session.streamEndedByClient();
      } else {
        session.streamStarted((String) item);
      }
    }
    if ("terminate".equals(body.attrs.get("type")) && !session.isClosed()) {
      session.streamEndedByClient();
    }
  }

  /** The answer body: what waits for the client; type="terminate" (and the sid forgotten) once the session ended. */
  private byte[] answer(HttpBindSession session, Map<String, String> attrs)
  {
    StringBuilder sb = new StringBuilder("<body xmlns=\"").append(NS).append("\" xmlns:stream=\"").append(Stanzas.STREAMS_NS)
        .append('"');
    boolean terminate = session.terminating();
    if (terminate) {
      sb.append(" type=\"terminate\"");
      forget(session);
    }
    if (attrs != null) {
      for (Map.Entry<String, String> a : attrs.entrySet()) {
        sb.append(' ').append(a.getKey()).append("=\"");
        Element.escape(sb, a.getValue());
        sb.append('"');
      }
    }
    List<String> out = session.take();
    if (out.isEmpty()) {
      sb.append("/>");
    } else {
      sb.append('>');
      for (String xml : out) {
        sb.append(xml);
      }
      sb.append("</body>");
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** Ends the sessions that made no request for INACTIVITY_SECONDS. */
  private void reap()
  {
    List<HttpBindSession> idle = new ArrayList<HttpBindSession>();
    long limit = System.currentTimeMillis() - INACTIVITY_SECONDS * 1000L;
    synchronized (this) {
      for (HttpBindSession s : sessions.values()) {
        if (s.lastSeen() < limit) {
          idle.add(s);
        }
      }
    }
    for (HttpBindSession s : idle) {
      server.note(s, "HTTP binding session " + s.sid + " inactive for " + INACTIVITY_SECONDS + " s");
      s.drop();
    }
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    WebServices.send(exchange, status, body);
  }

  private static long rid(String s)
  {
    try {
      return s != null ? Long.parseLong(s.trim()) : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  private static String number(String s, String otherwise)
  {
    return s != null && s.trim().matches("\\d{1,6}") ? s.trim() : otherwise;
  }

  private static String oneLine(String s)
  {
    return s.replace("\r", "&#13;").replace("\n", "&#10;");
  }

  /** A request body: its attributes and content (Elements, and stream tags as written). */
  static final class Body
  {
    final Map<String, String> attrs = new LinkedHashMap<String, String>();
    final List<Object> items = new ArrayList<Object>();

    static Body parse(String text) throws XMLStreamException
    {
      String s = text.trim();
      if (s.startsWith("<?")) {
        s = s.substring(s.indexOf("?>") + 2).trim();
      }
      if (!s.startsWith("<body")) {
        throw new XMLStreamException("not a body");
      }
      int end = tagEnd(s);
      boolean empty = s.charAt(end - 1) == '/';
      Body body = new Body();
      String start = empty ? s.substring(0, end + 1) : s.substring(0, end) + "/>";
      XMLStreamReader r = factory(false).createXMLStreamReader(new StringReader(start));
      r.nextTag();
      for (int i = 0; i < r.getAttributeCount(); i++) {
        String prefix = r.getAttributePrefix(i);
        String name = prefix == null || prefix.length() == 0 ? r.getAttributeLocalName(i)
            : prefix + ":" + r.getAttributeLocalName(i);
        body.attrs.put(name, r.getAttributeValue(i));
      }
      if (empty) {
        if (end + 1 != s.length()) {
          throw new XMLStreamException("data after the body");
        }
        return body;
      }
      if (!s.endsWith("</body>")) {
        throw new XMLStreamException("no end tag");
      }
      String content = s.substring(end + 1, s.length() - "</body>".length());
      Matcher m = STREAM_TAG.matcher(content);
      int from = 0;
      while (m.find()) {
        body.elements(content.substring(from, m.start()));
        body.items.add(m.group());
        from = m.end();
      }
      body.elements(content.substring(from));
      return body;
    }

    /** The index of the '>' that ends the start tag at the beginning of s. */
    private static int tagEnd(String s) throws XMLStreamException
    {
      char quote = 0;
      for (int i = 1; i < s.length(); i++) {
        char c = s.charAt(i);
        if (quote != 0) {
          if (c == quote) {
            quote = 0;
          }
        } else if (c == '"' || c == '\'') {
          quote = c;
        } else if (c == '>') {
          return i;
        }
      }
      throw new XMLStreamException("unterminated start tag");
    }

    /** Adds the top-level elements of a piece of content, read as inside a client stream. */
    private void elements(String xml) throws XMLStreamException
    {
      if (xml.trim().length() == 0) {
        return;
      }
      String wrapped = "<w xmlns=\"" + Element.CLIENT_NS + "\" xmlns:stream=\"" + Stanzas.STREAMS_NS + "\">" + xml + "</w>";
      XMLStreamReader r = factory(true).createXMLStreamReader(new StringReader(wrapped));
      r.nextTag();
      while (true) {
        int event = r.next();
        if (event == XMLStreamConstants.START_ELEMENT) {
          items.add(Element.read(r));
        } else if (event == XMLStreamConstants.END_ELEMENT) {
          return;
        } else if (event == XMLStreamConstants.CHARACTERS && !r.isWhiteSpace()) {
          throw new XMLStreamException("text in a body");
        }
      }
    }

    private static XMLInputFactory factory(boolean namespaces)
    {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, namespaces);
      return factory;
    }
  }
}
