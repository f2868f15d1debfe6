/*
 * At most one Request runs per instance: start ends the previous one through dismiss and records
 * the new one, both under the instance lock, then starts it on a new thread. The Request opens the
 * connection and stores it so that cancel can close it from another thread. It then writes the
 * POST body if there is one, reads the whole answer into memory and hands it to deliver, which
 * picks the Callback method by kind. Cancellation is a flag checked before the connection is
 * stored and before delivery, and fail checks it too. The zone fields serve only the touch-zone
 * use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Web requests of the application outside the chat session, run one at a time on their own
 * thread. The answer goes to the receiver registered with Contact.setCallback, chosen by the
 * request kind: 1 an image (onImageLoaded), 2 and 3 a text (onTextReceived), 6 a list of lines
 * (onListLoaded), 7 raw data (onDataReceived). A request that fails gets onRequestFailed
 * instead; one that dismiss ended gets nothing.
 * <p>
 * The application also adds room information lines through it (addMessage), which go to the
 * chat screen.
 * <p>
 * Built with ChatView(boolean, boolean) an instance is instead a touch zone of the intro screen:
 * a rectangle (x, y, width, height) whose soft key a pointer press inside it triggers.
 */
public class ChatView
{
  /** The running request, or null. */
  private Request current;

  private int zoneX;

  private int zoneY;

  private int zoneWidth;

  private int zoneHeight;

  public ChatView()
  {
  }

  /** A touch zone, placed with the setters below. */
  public ChatView(boolean flag, boolean flag1)
  {
  }

  public void setZoneX(int x)
  {
    zoneX = x;
  }

  public void setHitY(int y)
  {
    zoneY = y;
  }

  public void setZoneWidth(int width)
  {
    zoneWidth = width;
  }

  public void setHitHeight(int height)
  {
    zoneHeight = height;
  }

  /** The left edge of the zone. */
  public int getZoneX()
  {
    return zoneX;
  }

  /** The first x to the right of the zone. */
  public int getTouchRight()
  {
    return zoneX + zoneWidth;
  }

  public int getHitWidth()
  {
    return zoneWidth;
  }

  public boolean isInActionArea(int x, int y)
  {
    // Half-open on both axes: a zone at x 10 with width 20 covers x 10 to 29, and x 30, which
    // getTouchRight returns, is outside.
    return x >= zoneX && x < zoneX + zoneWidth && y >= zoneY && y < zoneY + zoneHeight;
  }

  /** owner is the object asking for the helper; the answers still go to Contact.getCallback(). */
  public ChatView(Contact owner)
  {
  }

  /** Starts a GET request of the given kind; a running request is ended first. */
  public void startGetRequest(String url, int kind)
  {
    start(new Request(url, kind, null));
  }

  /** Starts a POST request of the given kind with body; a running request is ended first. */
  public void startPostRequest(String url, int kind, byte[] body)
  {
    start(new Request(url, kind, body));
  }

  private synchronized void start(Request request)
  {
    // dismiss sets the old request's flag and closes its connection, so that request stays silent
    // from its next flag check on.
    dismiss();
    current = request;
    // Every request gets a new thread of its own.
    new Thread(request).start();
  }

  /** Ends the running request; it gives no answer. */
  public synchronized void dismiss()
  {
    if (current != null) {
      current.cancel();
      // A finished request stays recorded until the next start or dismiss; cancelling it then only
      // sets its flag.
      current = null;
    }
  }

  /** Adds an information line of the given kind for the room to the chat screen. */
  public void addMessage(ChatRoom room, String kind, String text)
  {
    Contact app = Contact.getApp();
    app.registerItem(room);
    app.getChatHandler().addInfoLine(room, kind, text);
  }

  /** One request on its own thread. */
  private static class Request implements Runnable
  {
    private final String url;
    private final int kind;

    /** Body of a POST request; null for GET. */
    private final byte[] body;

    private HttpConnection connection;
    private boolean cancelled;

    Request(String url, int kind, byte[] body)
    {
      this.url = url;
      this.kind = kind;
      this.body = body;
    }

    synchronized void cancel()
    {
      // The flag is set before closing, so the failure the closed connection causes in run goes
      // through fail and is not reported.
      cancelled = true;
      close();
    }

    private synchronized void close()
    {
      if (connection != null) {
        try {
          connection.close();
        } catch (IOException e) {
        }
        // Cleared so a second close, from cancel and then from the finally block, does nothing.
        connection = null;
      }
    }

    private void fail()
    {
      // An ended request reports no failure.
      if (!cancelled) {
        failed(kind);
      }
    }

    public void run()
    {
      InputStream in = null;
      try {
        HttpConnection http = (HttpConnection) Connector.open(url);
        // The check and the store share cancel's lock: a cancel before this point closes the new
        // connection here, and a cancel after it finds the connection to close.
        synchronized (this) {
          if (cancelled) {
            http.close();
            return;
          }
          connection = http;
        }
        if (body != null) {
          http.setRequestMethod(HttpConnection.POST);
          // An empty body still goes out as a POST with length 0.
          http.setRequestProperty("Content-Length", String.valueOf(body.length));
          OutputStream out = http.openOutputStream();
          out.write(body);
          out.close();
        } else {
          http.setRequestMethod(HttpConnection.GET);
        }
        // Any code other than 200 counts as a failure, redirects included; the finally block still
        // closes the connection.
        if (http.getResponseCode() != HttpConnection.HTTP_OK) {
          fail();
          return;
        }
        in = http.openInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The answer is read in 512-byte chunks and kept whole in memory before delivery.
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) != -1) {
          data.write(buffer, 0, n);
        }
        // Checked again after reading, so a request ended during the download delivers nothing.
        if (!cancelled) {
          // deliver runs inside the try, so an image that cannot be decoded ends in the
          // IllegalArgumentException branch as a failure.
          deliver(kind, data.toByteArray());
        }
      } catch (IOException e) {
        fail();
      } catch (SecurityException e) {
        // the user refused the connection
        fail();
      } catch (IllegalArgumentException e) {
        // the image could not be decoded
        fail();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
          }
        }
        // Runs on every exit, including the early returns above.
        close();
      }
    }
  }

  /** Tells the registered receiver that the request failed, unless it was ended. */
  private static void failed(int kind)
  {
    Callback receiver = Contact.getCallback();
    if (receiver != null) {
      receiver.onRequestFailed(kind);
    }
  }

  /** Hands the answer to the registered receiver as the kind wants it. */
  private static void deliver(int kind, byte[] data)
  {
    Callback receiver = Contact.getCallback();
    // With no receiver registered, the answer is dropped.
    if (receiver == null) {
      return;
    }
    switch (kind) {
    case 1:
      receiver.onImageLoaded(Image.createImage(data, 0, data.length));
      break;
    case 2:
    case 3:
      receiver.onTextReceived(text(data));
      break;
    case 6:
      receiver.onListLoaded(lines(text(data)));
      break;
    // Covers kind 7 and any kind not listed above.
    default:
      receiver.onDataReceived(data);
    }
  }

  private static String text(byte[] data)
  {
    try {
      return new String(data, "UTF-8");
    } catch (IOException e) {
      // Without UTF-8 support, the platform's default encoding is used.
      return new String(data);
    }
  }

  /** The non-empty lines of text, without the line ends. */
  private static Vector lines(String text)
  {
    Vector lines = new Vector();
    int start = 0;
    // The <= lets the piece after the last newline be read: "a\n\nb\n" gives "a" and "b", the
    // empty pieces are skipped, and the loop stops once start passes the length; trim also removes
    // a carriage return.
    while (start <= text.length()) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      String line = text.substring(start, end).trim();
      if (line.length() > 0) {
        lines.addElement(line);
      }
      start = end + 1;
    }
    return lines;
  }
}
