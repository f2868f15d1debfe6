package chatserver;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A session over a TCP connection (port 5222): the client's XML stream is read with StAX on the
 * session's own thread and handed to ClientSession.
 * <p>
 * A restart needs no new parser: the client's second stream header simply arrives as an element
 * inside the first stream, and one end tag closes the stream whatever the count of headers.
 */
final class SocketSession extends ClientSession implements Runnable
{
  private final Socket socket;
  private final OutputStream out;
  private volatile boolean inputEnded;

  SocketSession(ChatServer server, Socket socket, int number) throws IOException
  {
    super(server, number);
    this.socket = socket;
    this.out = new BufferedOutputStream(socket.getOutputStream());
  }

  public void run()
  {
    try {
      readStream();
    } catch (XMLStreamException e) {
      if (!isClosed() && !inputEnded) {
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
    while (!isClosed()) {
      int event = r.next();
      if (event == XMLStreamConstants.START_ELEMENT) {
        if ("stream".equals(r.getLocalName()) && Stanzas.STREAMS_NS.equals(r.getNamespaceURI())) {
          streamStarted(header(r));
        } else if (!streamOpen()) {
          closeWithError("invalid-namespace");
        } else {
          received(Element.read(r));
        }
      } else if (event == XMLStreamConstants.END_ELEMENT || event == XMLStreamConstants.END_DOCUMENT) {
        streamEndedByClient();
        return;
      }
      // Text between stanzas is the client's whitespace keep-alive: nothing to do.
    }
  }

  /** The client's stream header as written, for the log. */
  private static String header(XMLStreamReader r)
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
    return header.append('>').toString();
  }

  private int ended(int n)
  {
    if (n < 0) {
      inputEnded = true;
    }
    return n;
  }

  protected void write(String xml) throws IOException
  {
    out.write(xml.getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  protected String writeStreamHeader(String id) throws IOException
  {
    String header = "<stream:stream xmlns=\"" + Element.CLIENT_NS + "\" xmlns:stream=\"" + Stanzas.STREAMS_NS + "\" id=\""
        + id + "\" from=\"" + Element.escape(server.domain()) + "\" version=\"1.0\">";
    write(header);
    return header;
  }

  protected void writeStreamEnd() throws IOException
  {
    write("</stream:stream>");
  }

  /** Closes the socket; the reading thread then ends and reports the session gone. */
  protected void disconnect()
  {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }

  /** Resets the connection: no stream end, no goodbye, as when the network breaks. */
  void drop()
  {
    markClosed();
    try {
      socket.setSoLinger(true, 0);
    } catch (IOException e) {
      // closed anyway below
    }
    disconnect();
  }
}
