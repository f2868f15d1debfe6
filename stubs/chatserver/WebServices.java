package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * The stand-in's HTTP services. The client builds their addresses from host names of the chat
 * domain; it reaches them here because its JVM uses this server as its HTTP proxy, so each
 * request line carries the whole URL and the path picks the service.
 * <p>
 * Language service: {@code GET <base><version>/} lists the languages held, one code a line;
 * {@code GET <base><version>/<code>} sends that language's string table: a 4-byte big-endian
 * length and then the table. The user interface text is not shipped with this project, so the
 * only language held, "en", has a table of no strings (a 2-byte count of 0).
 */
final class WebServices
{
  static final String[] LANGUAGES = { "en" };

  private final HttpServer http;

  private WebServices(HttpServer http)
  {
    this.http = http;
  }

  static WebServices start(int port) throws IOException
  {
    HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
    final WebServices services = new WebServices(http);
    http.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws IOException
      {
        services.handle(exchange);
      }
    });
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
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    ChatServer.logHttp(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    byte[] body = null;
    if ("GET".equals(exchange.getRequestMethod())) {
      body = language(path);
    }
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    }
    exchange.close();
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
