package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The stand-in's HTTP services. The client builds their addresses from host names of the chat
 * domain; it reaches them here because its JVM uses this server as its HTTP proxy, so each
 * request line carries the whole URL, and the host and path pick the service. Every request is
 * logged as one line.
 * <p>
 * Language service (any host): {@code GET <base><version>/} lists the languages held, one code a
 * line; {@code GET <base><version>/<code>} sends that language's string table: a 4-byte
 * big-endian length and then the table. The user interface text is not shipped with this
 * project, so the only language held, "en", has a table of no strings (a 2-byte count of 0).
 * <p>
 * Sign-up, host register.DOMAIN: {@code GET /init?w=W&h=H&f=png} and {@code POST /register}
 * (formats: SignUp).
 * <p>
 * Password by SMS, host services.DOMAIN: {@code GET /dbrequests/retrievePasswordSMS.php?phonenumber=N}.
 * The stand-in sends no SMS: it records the request (ChatServer.passwordSmsRequests) and logs the
 * message it would send to the account with that phone number (accounts file: "phone"). The
 * answer is 200 with {@code key=value} lines: {@code result=ok}, or {@code result=error} and
 * {@code error=bad-number} (no number with at least 3 digits) or {@code error=unknown-number}.
 * <p>
 * HTTP binding (any host, reached directly at SERVER-HOST:8080): {@code POST /http-bind/}, see
 * HttpBinding.
 */
final class WebServices
{
  static final String[] LANGUAGES = { "en" };

  private final ChatServer server;
  private final HttpServer http;
  private final ExecutorService threads;

  private WebServices(ChatServer server, HttpServer http, ExecutorService threads)
  {
    this.server = server;
    this.http = http;
    this.threads = threads;
  }

  static WebServices start(ChatServer server, int port) throws IOException
  {
    HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
    ExecutorService threads = Executors.newCachedThreadPool(new ThreadFactory()
    {
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r, "chatserver-http");
        t.setDaemon(true);
        return t;
      }
    });
    final WebServices services = new WebServices(server, http, threads);
    http.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        try {
          services.handle(exchange);
        } finally {
          exchange.close();
        }
      }
    });
    http.setExecutor(threads);
    http.start();
    return services;
  }

  int port()
  {
    return http.getAddress().getPort();
  }

  void stop()
  {
    http.stop(0);
    threads.shutdown();
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    URI uri = exchange.getRequestURI();
    String path = uri.getPath();
    String method = exchange.getRequestMethod();
    if (path.equals("/http-bind/") || path.equals("/http-bind")) {
      server.httpBinding().handle(exchange);
      return;
    }
    ChatServer.logHttp(method + " " + uri);
    String host = host(exchange);
    if (host.startsWith("register.") && path.equals("/init") && method.equals("GET")) {
      SignUp.Picture picture = server.signUp().init(query(uri));
      if (picture == null) {
        send(exchange, 400, null);
      } else {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.getResponseHeaders().set(SignUp.SESSION_HEADER, picture.session);
        send(exchange, 200, picture.png);
      }
    } else if (host.startsWith("register.") && path.equals("/register") && method.equals("POST")) {
      String answer = server.signUp().register(new String(readAll(exchange), StandardCharsets.UTF_8));
      sendText(exchange, answer);
    } else if (host.startsWith("services.") && path.equals("/dbrequests/retrievePasswordSMS.php") && method.equals("GET")) {
      sendText(exchange, passwordSms(query(uri).get("phonenumber")));
    } else if (method.equals("GET")) {
      send(exchange, 200, language(path));
    } else {
      send(exchange, 404, null);
    }
  }

  /** The answer to a password request by SMS for this number (see the class comment). */
  private String passwordSms(String number)
  {
    server.recordPasswordSms(number);
    if (number == null || UserDirectory.digits(number).length() < 3) {
      return SignUp.error("bad-number");
    }
    Account account = server.users().byPhone(number);
    if (account == null) {
      return SignUp.error("unknown-number");
    }
    ChatServer.logHttp("SMS not sent to " + number + " (" + account.name + "): your password is " + account.password());
    return "result=ok\n";
  }

  /** The host the request names (the URL's under a proxy, else the Host header's), lower case. */
  private static String host(HttpExchange exchange)
  {
    String host = exchange.getRequestURI().getHost();
    if (host == null) {
      host = exchange.getRequestHeaders().getFirst("Host");
      if (host != null && host.indexOf(':') >= 0) {
        host = host.substring(0, host.indexOf(':'));
      }
    }
    return host != null ? host.toLowerCase() : "";
  }

  /** The query parameters, decoded ('+' is a space); a later one wins. */
  static Map<String, String> query(URI uri)
  {
    Map<String, String> params = new HashMap<String, String>();
    String raw = uri.getRawQuery();
    if (raw == null) {
      return params;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = eq >= 0 ? pair.substring(0, eq) : pair;
      String value = eq >= 0 ? pair.substring(eq + 1) : "";
      try {
        params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
      } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
        // a broken escape: the parameter is left out
      }
    }
    return params;
  }

  static byte[] readAll(HttpExchange exchange) throws IOException
  {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      data.write(buffer, 0, n);
    }
    return data.toByteArray();
  }

  private static void sendText(HttpExchange exchange, String text) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
  }

  /** Sends the answer; a null body with status 200 becomes 404. */
  static void send(HttpExchange exchange, int status, byte[] body) throws IOException
  {
    if (body == null) {
      exchange.sendResponseHeaders(status == 200 ? 404 : status, -1);
      return;
    }
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** The language list or a language file for a path ".../<version>/[code]", else null. */
  private static byte[] language(String path) throws IOException
  {
    int slash = path.lastIndexOf('/');
    int versionStart = path.lastIndexOf('/', slash - 1) + 1;
    if (slash <= 0 || !isVersion(path.substring(versionStart, slash))) {
      return null;
    }
    String code = path.substring(slash + 1);
    if (code.length() == 0) {
      StringBuilder list = new StringBuilder();
      for (String language : LANGUAGES) {
        list.append(language).append('\n');
      }
      return list.toString().getBytes("UTF-8");
    }
    for (String language : LANGUAGES) {
      if (language.equals(code)) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(2);
        data.writeShort(0);
        data.flush();
        return bytes.toByteArray();
      }
    }
    return null;
  }

  private static boolean isVersion(String s)
  {
    if (s.length() == 0) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '.' && (c < '0' || c > '9')) {
        return false;
      }
    }
    return true;
  }
}
