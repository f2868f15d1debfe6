package chatserver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A session of a user that the server runs itself, with no connection: a test plays a second
 * user's client through it (ChatServer.localSession). What the test sends goes through the
 * server as if the user's client had sent it (the router stamps the sender's address); what the
 * server sends to the session is kept, as XML, to be read with received.
 */
public final class LocalSession extends ClientSession
{
  private final List<String> received = new ArrayList<String>();

  LocalSession(ChatServer server, int number)
  {
    super(server, number);
  }

  /** The full address of the session. */
  public String address()
  {
    return jid().toString();
  }

  /**
   * Sends one stanza, written as XML with no namespace declaration (the stream's is assumed),
   * e.g. {@code <presence><show>away</show></presence>}.
   */
  public void send(String xml)
  {
    received(parse(xml));
  }

  /** Everything the server sent to the session so far, oldest first. */
  public List<String> received()
  {
    synchronized (received) {
      return new ArrayList<String>(received);
    }
  }

  /** Ends the session as a dropped connection would: its contacts see it go unavailable. */
  public void close()
  {
    super.close();
  }

  protected void write(String xml)
  {
    synchronized (received) {
      received.add(xml);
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
}
