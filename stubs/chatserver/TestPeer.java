package chatserver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A user of the server that a test drives instead of a client program (ChatServer.peer): a
 * session with no connection, logged in and bound, which sends stanzas as XML text through the
 * same path as a client's (logged, routed) and keeps what the server delivers to it.
 */
public final class TestPeer extends ClientSession
{
  private final List<String> delivered = new ArrayList<String>();

  TestPeer(ChatServer server, int number)
  {
    super(server, number);
  }

  /** The full address the peer is bound to. */
  public String address()
  {
    return jid().toString();
  }

  /** Sends one stanza (message, iq or presence) given as XML, as the peer's client would. */
  public void send(String xml)
  {
    received(parse(xml));
  }

  /** What the server delivered to the peer so far, as XML, oldest first. */
  public List<String> stanzas()
  {
    synchronized (delivered) {
      return new ArrayList<String>(delivered);
    }
  }

  /**
   * Waits until a stanza containing every one of the parts was delivered to the peer and returns
   * the first such stanza; null when none came within the time.
   */
  public String waitFor(long timeoutMillis, String... parts) throws InterruptedException
  {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    synchronized (delivered) {
      while (true) {
        for (String xml : delivered) {
          boolean all = true;
          for (String part : parts) {
            all &= xml.indexOf(part) != -1;
          }
          if (all) {
            return xml;
          }
        }
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        delivered.wait(left);
      }
    }
  }

  /** Goes offline: the peer's contacts see it leave. */
  public void leave()
  {
    close();
  }

  /** Reads one element written as inside the client stream. */
  static Element parse(String xml)
  {
    try {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      XMLStreamReader r = factory.createXMLStreamReader(new StringReader("<w xmlns=\"" + Element.CLIENT_NS + "\">" + xml + "</w>"));
      r.nextTag();
      r.nextTag();
      return Element.read(r);
    } catch (XMLStreamException e) {
      throw new IllegalArgumentException("not one XML element: " + xml, e);
    }
  }

  protected void write(String xml)
  {
    synchronized (delivered) {
      delivered.add(xml);
      delivered.notifyAll();
    }
  }

  protected String writeStreamHeader(String id)
  {
    return null;
  }

  protected void writeStreamEnd()
  {
  }

  protected void disconnect()
  {
    server.sessionEnded(this);
  }

  void drop()
  {
    markClosed();
    server.sessionEnded(this);
  }
}
