package chatserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the chat service the client talks to, which cannot be had here. It is a small
 * XMPP server written from what the client sends: the stream on TCP port 5222, SASL DIGEST-MD5
 * (the JDK's SaslServer), the stream restart, resource binding, session, the roster with its
 * pushes and its hash, presence to and from contacts, subscriptions, the profile service,
 * version, service discovery and ping, and routing of messages, iqs and presence between the
 * users online. It serves the domain given at start ("chat.example" by
 * default) and the users of an accounts file (format: see UserDirectory). Every stanza in and
 * out is logged to standard output, one line each: time, direction, connection, user, XML.
 * <p>
 * Layout: ChatServer listens and holds the parts; ClientSession does one session's stream and
 * login, over a TCP connection (SocketSession) or HTTP binding (HttpBindSession, HttpBinding);
 * Router delivers stanzas and keeps the registry of handlers by domain and namespace
 * (registerIq, registerService), where further services plug in; Presences does presence;
 * Subscriptions the subscription requests and answers and the roster pushes;
 * CoreHandlers answers the server's own iq requests; Registration does in-band registration;
 * UserDirectory keeps the users.
 * <p>
 * The HTTP services (WebServices: language files, sign-up, password by SMS, HTTP binding) run
 * beside it on the HTTP port; the client reaches most of them through its HTTP proxy setting.
 * <p>
 * Hooks for tests: dropUser (cut a user's connections as a broken network would), askClient (an
 * iq get to a connected client, returning its answer), onlineJids, received (what a user's
 * sessions sent), lastSignupCode, passwordSmsRequests, localSession (play a second user's client),
 * deliver (hand a user a stanza from anyone, e.g. a gateway), peer (a user the test drives, see
 * TestPeer) and buzzes (what the buzz service holds for a user). users() gives the accounts with
 * their rosters, pending requests and profiles.
 * <p>
 * Command line: {@code java chatserver.ChatServer [--port N] [--http-port N] [--domain D]
 * [--accounts FILE] [--client-version V]}.
 * In a program or test: {@code ChatServer s = ChatServer.start(0, "chat.example", file);
 * s.getPort(); ... s.stop();}
 */
public final class ChatServer
{
  public static final int DEFAULT_PORT = 5222;
  public static final int DEFAULT_HTTP_PORT = 8080;
  public static final String DEFAULT_DOMAIN = "chat.example";

  /** The service sub-domains the client addresses (name.domain), listed by disco#items. */
  static final String[] SERVICE_NAMES = {
    "conference", "search", "validate", "invite", "saf", "iplocation", "avatar", "clientconf", "buzz", "rp",
    "userproperties", "update", "uprofile",
  };

  private final String domain;
  private final UserDirectory users;
  private final Router router;
  private final Presences presences;
  private final Subscriptions subscriptions;
  private final List<String> serviceDomains = new ArrayList<String>();
  private final ServerSocket listener;
  private final Set<ClientSession> sessions = new HashSet<ClientSession>();
  private final Thread acceptor;
  private volatile boolean stopped;
  private int connections;
  private WebServices web;
  private final Registration registration = new Registration(this);
  private final SignUp signUp = new SignUp(this);
  private final HttpBinding httpBinding = new HttpBinding(this);
  private final List<String> passwordSms = new ArrayList<String>();
  private final Buzz buzz = new Buzz(this);
  private final ContactServices contactServices = new ContactServices(this);
  private final FileStore files = new FileStore(this);
  private final Avatars avatars = new Avatars(this);
  private final Muc muc = new Muc(this);
  private final Gateways gateways = new Gateways(this);
  private final Calls calls = new Calls(this);
  private final Updates updates = new Updates(this);
  private final AccountSettings accountSettings = new AccountSettings(this);
  private final CustomContent customContent = new CustomContent(this);
  /** Iq requests of askClient waiting for their answer, by id. */
  private final Map<String, Element[]> questions = new HashMap<String, Element[]>();
  private int questionCount;
  private volatile String saslQop = "auth";
  /** What each user's sessions sent, by lower-case user name (see received). */
  private final Map<String, List<String>> received = new HashMap<String, List<String>>();
  static final int MAX_RECEIVED = 200;

  private ChatServer(ServerSocket listener, String domain, UserDirectory users)
  {
    this.listener = listener;
    this.domain = domain.toLowerCase();
    this.users = users;
    this.router = new Router(this);
    this.presences = new Presences(this, router);
    this.subscriptions = new Subscriptions(this, router);
    for (String name : SERVICE_NAMES) {
      serviceDomains.add(name + "." + this.domain);
    }
    CoreHandlers.register(this);
    registerIq(this.domain, Stanzas.REGISTER_NS, registration);
    buzz.register();
    contactServices.register();
    files.register("saf");
    avatars.register("avatar");
    muc.register();
    gateways.register();
    calls.register();
    updates.register();
    accountSettings.register();
    customContent.register();
    registerService(this.domain, new Multicast(router));
    acceptor = new Thread("chatserver-accept")
    {
      public void run()
      {
        acceptLoop();
      }
    };
  }

  /**
   * Starts a server for the domain on the port (0 picks a free one), with the users of the
   * accounts file (null for none). The port is bound when this returns.
   */
  public static ChatServer start(int port, String domain, File accountsFile) throws IOException
  {
    UserDirectory users = accountsFile != null ? UserDirectory.load(accountsFile, domain) : new UserDirectory(domain);
    return start(port, domain, users);
  }

  /** Same, with the path of the accounts file. */
  public static ChatServer start(int port, String domain, String accountsFile) throws IOException
  {
    return start(port, domain, accountsFile != null ? new File(accountsFile) : null);
  }

  /** Same, with users already in memory. */
  public static ChatServer start(int port, String domain, UserDirectory users) throws IOException
  {
    ServerSocket listener = new ServerSocket();
    listener.setReuseAddress(true);
    listener.bind(new InetSocketAddress(port));
    ChatServer server = new ChatServer(listener, domain, users);
    server.acceptor.start();
    return server;
  }

  /**
   * Starts the HTTP services (see WebServices) on the port (0 picks a free one); the client's
   * JVM reaches them as its HTTP proxy. Returns the port.
   */
  public synchronized int startWeb(int port) throws IOException
  {
    if (web == null) {
      web = WebServices.start(this, port);
    }
    return web.port();
  }

  /** The port the server listens on. */
  public int getPort()
  {
    return listener.getLocalPort();
  }

  public String domain()
  {
    return domain;
  }

  /** The users; addUser on it takes effect at once. */
  public UserDirectory users()
  {
    return users;
  }

  Router router()
  {
    return router;
  }

  Presences presences()
  {
    return presences;
  }

  Subscriptions subscriptions()
  {
    return subscriptions;
  }

  Registration registration()
  {
    return registration;
  }

  SignUp signUp()
  {
    return signUp;
  }

  HttpBinding httpBinding()
  {
    return httpBinding;
  }

  /** The service domains listed to disco#items on the server's domain. */
  synchronized List<String> serviceDomains()
  {
    return new ArrayList<String>(serviceDomains);
  }

  /**
   * Registers the handler of iq requests of this namespace addressed to this domain (the
   * server's own, or a service domain).
   */
  void registerIq(String toDomain, String ns, IqHandler handler)
  {
    router.registerIq(toDomain, ns, handler);
  }

  /**
   * Registers a service that takes every stanza addressed to its domain or an address under it,
   * and lists the domain to disco#items.
   */
  void registerService(String serviceDomain, StanzaHandler handler)
  {
    router.registerService(serviceDomain, handler);
    synchronized (this) {
      if (!serviceDomain.equalsIgnoreCase(domain) && !serviceDomains.contains(serviceDomain.toLowerCase())) {
        serviceDomains.add(serviceDomain.toLowerCase());
      }
    }
  }

  /** Stops listening and closes every connection. */
  public void stop()
  {
    stopped = true;
    synchronized (this) {
      if (web != null) {
        web.stop();
      }
    }
    try {
      listener.close();
    } catch (IOException e) {
      // closed anyway
    }
    httpBinding.stop();
    List<ClientSession> open;
    synchronized (sessions) {
      open = new ArrayList<ClientSession>(sessions);
    }
    for (ClientSession s : open) {
      s.close();
    }
    try {
      acceptor.join(5000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void acceptLoop()
  {
    while (!stopped) {
      Socket socket;
      try {
        socket = listener.accept();
      } catch (IOException e) {
        if (!stopped) {
          System.out.println("chatserver: accept failed: " + e);
        }
        return;
      }
      try {
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        SocketSession session = new SocketSession(this, socket, nextConnectionNumber());
        addSession(session);
        if (stopped) {
          session.close(); // accepted while stop() closed the others
          return;
        }
        note(session, "connected from " + socket.getRemoteSocketAddress());
        Thread reader = new Thread(session, "chatserver-" + session.number);
        reader.setDaemon(true);
        reader.start();
      } catch (IOException e) {
        try {
          socket.close();
        } catch (IOException ignored) {
          // nothing more to do
        }
      }
    }
  }

  /** The number of the next connection (or HTTP-binding session), for the log. */
  int nextConnectionNumber()
  {
    synchronized (sessions) {
      return ++connections;
    }
  }

  /** Adds a session that has just started. */
  void addSession(ClientSession session)
  {
    synchronized (sessions) {
      sessions.add(session);
    }
  }

  /** The open sessions logged in as this user, bound or not. */
  List<ClientSession> sessionsOfUser(String name)
  {
    List<ClientSession> result = new ArrayList<ClientSession>();
    synchronized (sessions) {
      for (ClientSession s : sessions) {
        Account a = s.account();
        if (a != null && a.name.equalsIgnoreCase(name)) {
          result.add(s);
        }
      }
    }
    return result;
  }

  // ---- test hooks ----

  /**
   * Drops every connection of the user at once, as a broken network would: sockets are reset
   * with no stream end, HTTP-binding sessions are forgotten (the next request gets 404). Their
   * contacts see the user go offline. Returns the number of connections dropped.
   */
  public int dropUser(String name)
  {
    List<ClientSession> victims = sessionsOfUser(name);
    for (ClientSession s : victims) {
      note(s, "dropped (test hook)");
      s.drop();
    }
    return victims.size();
  }

  /** The full addresses the user is bound to now, in the order they bound. */
  public List<String> onlineJids(String name)
  {
    List<String> jids = new ArrayList<String>();
    for (ClientSession s : router.sessionsOf(name + "@" + domain)) {
      jids.add(s.jid().toString());
    }
    return jids;
  }

  /**
   * Sends an iq get from the server's domain, with an empty query of the namespace (such as
   * jabber:iq:version or http://jabber.org/protocol/disco#info), to the session bound to the
   * full address, and waits for the client's answer. Returns the answer (an iq result or error)
   * as XML, or null when no session has that address or no answer came in time.
   */
  public String askClient(String fullJid, String namespace, long timeoutMillis) throws InterruptedException
  {
    Jid to = Jid.parse(fullJid);
    ClientSession session = to != null && !to.isBare() ? router.session(to) : null;
    if (session == null) {
      return null;
    }
    Element[] slot = new Element[1];
    String id;
    synchronized (questions) {
      id = "srv" + (++questionCount);
      questions.put(id, slot);
    }
    Element iq = new Element("iq").set("type", "get").set("id", id).set("from", domain).set("to", to.toString());
    iq.add(new Element("query", namespace));
    session.send(iq);
    long deadline = System.currentTimeMillis() + timeoutMillis;
    synchronized (questions) {
      try {
        while (slot[0] == null) {
          long left = deadline - System.currentTimeMillis();
          if (left <= 0) {
            return null;
          }
          questions.wait(left);
        }
        return slot[0].toXml();
      } finally {
        questions.remove(id);
      }
    }
  }

  /**
   * An iq result or error addressed to the server (its domain, or no address): the answer to an
   * askClient request, if its id is one. Returns true when it was.
   */
  boolean answerToServer(Element iq)
  {
    synchronized (questions) {
      Element[] slot = questions.get(iq.attr("id"));
      if (slot == null) {
        return false;
      }
      slot[0] = iq;
      questions.notifyAll();
      return true;
    }
  }

  /**
   * Logs the user in on a session the server runs itself (no connection), bound to
   * user@domain/resource, for a test to act as that user's client: it sends stanzas as the
   * client would (TestPeer.send) and reads what the server sent it (TestPeer.stanzas). The
   * session is not available until it sends its presence. Returns null for an unknown user or an
   * address already bound.
   */
  public TestPeer localSession(String name, String resource)
  {
    Account user = users.get(name);
    if (user == null) {
      return null;
    }
    TestPeer session = new TestPeer(this, nextConnectionNumber());
    addSession(session);
    if (!session.logInDirectly(user, resource)) {
      sessionEnded(session);
      return null;
    }
    note(session, "local session (test hook)");
    return session;
  }

  /**
   * Sends the stanza (XML, written as inside the client stream, with its from and to) to the
   * user's available sessions as it is, as if another server or a service had sent it. Returns the
   * number of sessions it went to.
   */
  public int deliver(String name, String xml)
  {
    Element stanza = TestPeer.parse(xml);
    List<ClientSession> to = router.available(name + "@" + domain);
    for (ClientSession s : to) {
      s.send(stanza.copy());
    }
    return to.size();
  }

  /**
   * Logs the user in as a peer that the test drives (see TestPeer), bound to
   * name@domain/peer and available: the user's contacts see it come online.
   */
  public TestPeer peer(String name)
  {
    TestPeer peer = localSession(name, "peer");
    if (peer == null) {
      throw new IllegalArgumentException("no user " + name + ", or its peer is there already");
    }
    peer.send("<presence/>");
    return peer;
  }

  /**
   * The buzzes sent to the user so far, oldest first, each as {id, sender's bare address, kind
   * (chat, message or call), text, "read" or "unread"}.
   */
  public List<String[]> buzzes(String name)
  {
    return buzz.itemsFor(name + "@" + domain);
  }

  /** The code of the last sign-up picture handed out (tests cannot read the picture), or null. */
  public String lastSignupCode()
  {
    return signUp.lastCode();
  }

  /** The phone numbers of the password-by-SMS requests so far, as received, oldest first. */
  public List<String> passwordSmsRequests()
  {
    synchronized (passwordSms) {
      return new ArrayList<String>(passwordSms);
    }
  }

  void recordPasswordSms(String number)
  {
    synchronized (passwordSms) {
      passwordSms.add(number);
    }
  }

  /** Called once the connection of a session ends (or it is replaced). */
  void sessionEnded(ClientSession session)
  {
    if (session.markEnded()) {
      presences.sessionGone(session);
      muc.sessionGone(session);
      router.unbind(session);
      synchronized (sessions) {
        sessions.remove(session);
      }
      note(session, "closed");
    }
  }

  /** Logs one stanza (or stream tag) as one line: time, direction, connection, user, XML. */
  void log(String direction, ClientSession session, String xml)
  {
    line(direction, session, xml);
    Account account = session.account();
    if (direction.startsWith("IN") && account != null) {
      synchronized (received) {
        List<String> list = received.get(account.name.toLowerCase());
        if (list == null) {
          list = new ArrayList<String>();
          received.put(account.name.toLowerCase(), list);
        }
        if (list.size() >= MAX_RECEIVED) {
          list.remove(0);
        }
        list.add(xml);
      }
    }
  }

  /**
   * What the user's sessions sent once logged in (stanzas and stream tags, as XML), oldest
   * first; at most the last MAX_RECEIVED.
   */
  public List<String> received(String name)
  {
    synchronized (received) {
      List<String> list = received.get(name.toLowerCase());
      return list != null ? new ArrayList<String>(list) : new ArrayList<String>();
    }
  }

  /** Logs an HTTP request as one line. */
  static void logHttp(String request)
  {
    System.out.println(time() + " HTTP " + request);
  }

  /** Logs something that is not a stanza, such as a connection opening. */
  void note(ClientSession session, String text)
  {
    line("---", session, text);
  }

  private static void line(String direction, ClientSession session, String text)
  {
    String oneLine = text.replace("\r", "&#13;").replace("\n", "&#10;");
    System.out.println(time() + " " + direction + " #" + session.number + " " + session.who() + " " + oneLine);
  }

  private static String time()
  {
    return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
  }

  public static void main(String[] args) throws IOException
  {
    int port = DEFAULT_PORT;
    int httpPort = DEFAULT_HTTP_PORT;
    String domain = DEFAULT_DOMAIN;
    String accounts = null;
    String clientVersion = null;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      String value = i + 1 < args.length ? args[i + 1] : null;
      if (arg.equals("--port") && value != null) {
        port = Integer.parseInt(value);
        i++;
      } else if (arg.equals("--http-port") && value != null) {
        httpPort = Integer.parseInt(value);
        i++;
      } else if (arg.equals("--domain") && value != null) {
        domain = value;
        i++;
      } else if (arg.equals("--accounts") && value != null) {
        accounts = value;
        i++;
      } else if (arg.equals("--client-version") && value != null) {
        clientVersion = value;
        i++;
      } else {
        System.err.println("usage: java chatserver.ChatServer [--port N] [--http-port N] [--domain D] [--accounts FILE] [--client-version V]");
        System.exit(arg.equals("--help") ? 0 : 2);
      }
    }
    ChatServer server = start(port, domain, accounts);
    server.setLatestClientVersion(clientVersion);
    List<String> names = server.users().names();
    Collections.sort(names);
    int web = server.startWeb(httpPort);
    System.out.println("chatserver: " + server.domain() + " on port " + server.getPort() + ", HTTP on port " + web
        + ", users: " + names);
  }

  // ---- hooks of the profile, search, location and invite services (ContactServices) ----

  /** Gives the user a location (latitude, longitude, accuracy or null); a null latitude removes it. */
  public void setLocation(String name, String latitude, String longitude, String accuracy)
  {
    contactServices.setLocation(name, latitude, longitude, accuracy);
  }

  /** The SMS invites so far, oldest first: sender, language code, fromName, then the numbers. */
  public List<String[]> inviteRequests()
  {
    return contactServices.invites();
  }

  /** The phone numbers the users' clients validated so far (sets), oldest first: user, number, country code. */
  public List<String[]> validatedNumbers()
  {
    return contactServices.validations();
  }

  /** The partner id the user's client set (userproperties), or null. */
  public String partnerId(String name)
  {
    return contactServices.partnerId(name);
  }

  // ---- files and avatars (FileStore, Avatars) ----

  /** The names of the files kept for the user at saf.<domain>, oldest first. */
  public List<String> storedFiles(String name)
  {
    List<String> names = new ArrayList<String>();
    for (FileStore.StoredFile f : files.filesOf(name + "@" + domain)) {
      names.add(f.name);
    }
    return names;
  }

  /** The bytes of the user's stored file of this name (the last one kept), or null. */
  public byte[] storedFile(String name, String fileName)
  {
    byte[] bytes = null;
    for (FileStore.StoredFile f : files.filesOf(name + "@" + domain)) {
      if (f.name.equals(fileName)) {
        bytes = f.bytes;
      }
    }
    return bytes;
  }

  /** The user's avatar as uploaded, or null. */
  public byte[] avatar(String name)
  {
    return avatars.pictureOf(name + "@" + domain);
  }

  // ---- the chat room service (Muc.java) ----

  /**
   * Makes an open, persistent room on conference.&lt;domain&gt; with this owner (user name), a password
   * (null for none) and the most users.
   */
  public void makeRoom(String name, String owner, String password, int maxUsers)
  {
    muc.makeRoom(name, owner + "@" + domain, password, maxUsers);
  }

  /** The names of the rooms, sorted. */
  public List<String> rooms()
  {
    return muc.roomNames();
  }

  /** The occupants of the room by nick, each as "role affiliation". */
  public Map<String, String> occupants(String room)
  {
    return muc.occupants(room);
  }

  /** The room's settings ("locked maxusers public persistent secret"), or null for no room. */
  public String roomConfig(String room)
  {
    return muc.config(room);
  }

  /** The user's affiliation with the room (owner, admin, member, outcast, none), or null for no room. */
  public String affiliation(String room, String user)
  {
    return muc.affiliation(room, user + "@" + domain);
  }

  // ---- gateways, calls, version check, account settings, client config, custom content ----

  Gateways gateways()
  {
    return gateways;
  }

  /** The gateway domains the user has an account on (registered through jabber:iq:register), sorted. */
  public List<String> gatewayAccounts(String name)
  {
    return gateways.accounts(name + "@" + domain);
  }

  /** The call answers routed by the call service, oldest first, as "caller recipient response" (bare addresses). */
  public List<String> callAnswers()
  {
    return calls.answers();
  }

  /** The qop options the DIGEST-MD5 challenge offers, e.g. "auth,auth-int" ("auth" by default). */
  public void setSaslQop(String qop)
  {
    saslQop = qop;
  }

  String saslQop()
  {
    return saslQop;
  }

  /** The maximum of conference participants the call service answers (4 by default). */
  public void setCallMaximum(int most)
  {
    calls.maxParticipants = most;
  }

  /** The caller (user name) cancels the open call request to the recipient; false when there is none. */
  public boolean cancelCall(String caller, String recipient)
  {
    return calls.cancel(caller, recipient);
  }

  /**
   * The latest client version (major.minor.build) the version service (update.domain) offers;
   * null (the default) offers none.
   */
  public void setLatestClientVersion(String version)
  {
    updates.setLatest(version);
  }

  /** The client versions asked about at the version service so far, oldest first. */
  public List<String> versionChecks()
  {
    return updates.asked();
  }

  /** The account settings the user keeps on the server (private storage), name to text, in order. */
  public Map<String, String> accountSettings(String name)
  {
    return accountSettings.settings(name + "@" + domain);
  }

  /** Turns the rooms of the user's client configuration (clientconf, muc.rooms.enable) on or off. */
  public void setRoomsEnabled(String name, boolean enabled)
  {
    accountSettings.setRoomsEnabled(name + "@" + domain, enabled);
  }

  /** The custom content set the service at ncc.domain serves: its id and contents {id, screen, text}. */
  public void setCustomContent(int setId, List<String[]> contents)
  {
    customContent.setContent(setId, contents);
  }

  /** The custom content requests so far, as "lastset lastcont", oldest first. */
  public List<String> customContentRequests()
  {
    return customContent.requests();
  }
}
