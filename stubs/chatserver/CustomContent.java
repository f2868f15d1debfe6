package chatserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The custom content service at ncc.&lt;domain&gt; (namespace NS, NCCnt), written from what the
 * client sends (&lt;request lastset lastcont .../&gt;: the newest set and content it holds) and
 * reads (&lt;set id&gt; with &lt;content id screen&gt;&lt;text&gt;..&lt;/text&gt;&lt;/content&gt;
 * elements). It serves one set, which a test gives (setContent); a client that holds that set
 * already, or a newer one, gets the set with no content. With none given the set is 0, empty.
 */
final class CustomContent
{
  static final String NS = "http://nimbuzz.com/protocol/ncc";

  private final ChatServer server;
  private int setId;
  /** The contents of the set: {id, screen, text}. */
  private List<String[]> contents = new ArrayList<String[]>();
  private final List<String> requests = new ArrayList<String>();

  CustomContent(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    server.registerIq("ncc." + server.domain(), NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return content(session, iq);
      }
    });
  }

  synchronized void setContent(int setId, List<String[]> contents)
  {
    this.setId = setId;
    this.contents = new ArrayList<String[]>(contents);
  }

  private boolean content(ClientSession session, Element iq)
  {
    Element request = iq.firstChild().child("request");
    if (!"get".equals(iq.attr("type")) || request == null) {
      return false;
    }
    int lastSet;
    try {
      lastSet = Integer.parseInt(request.attr("lastset"));
    } catch (RuntimeException e) {
      lastSet = 0;
    }
    Element result = Stanzas.result(iq);
    Element set = result.add(new Element("ncc", NS)).add(new Element("set"));
    synchronized (this) {
      requests.add(request.attr("lastset") + " " + request.attr("lastcont"));
      set.set("id", String.valueOf(setId));
      if (lastSet < setId) {
        for (String[] c : contents) {
          set.add(new Element("content")).set("id", c[0]).set("screen", c[1]).addText("text", c[2]);
        }
      }
    }
    session.send(result);
    return true;
  }

  /** The requests so far, as "lastset lastcont", oldest first. */
  synchronized List<String> requests()
  {
    return new ArrayList<String>(requests);
  }
}
