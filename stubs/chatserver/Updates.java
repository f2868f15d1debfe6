package chatserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The version service at update.&lt;domain&gt; (namespace NS), written from what the client sends
 * (NVM: &lt;vm&gt; with its &lt;variant&gt; and &lt;version&gt; major, minor, build) and reads
 * (vm/version major, minor, build and descriptive_url). The latest version is given at start
 * (--client-version) or by a test; while it is newer than the version asked about, the answer
 * names it with the address of its download (descriptive_url, under the HTTP services); otherwise
 * (or with none given) the answer repeats the version asked about, without an address.
 */
final class Updates
{
  static final String NS = "http://nimbuzz.com/protocol/versionmanagement";

  private final ChatServer server;
  private volatile String latest;
  private final List<String> asked = new ArrayList<String>();

  Updates(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    server.registerIq("update." + server.domain(), NS, new IqHandler()
    {
      public boolean handleIq(ClientSession session, Element iq)
      {
        return version(session, iq);
      }
    });
  }

  void setLatest(String version)
  {
    latest = version;
  }

  private boolean version(ClientSession session, Element iq)
  {
    Element version = iq.firstChild().child("version");
    if (!"get".equals(iq.attr("type")) || version == null) {
      return false;
    }
    int[] mine = { number(version.childText("major")), number(version.childText("minor")), number(version.childText("build")) };
    synchronized (asked) {
      asked.add(mine[0] + "." + mine[1] + "." + mine[2]);
    }
    int[] offered = mine;
    String url = null;
    int[] newest = parse(latest);
    if (newest != null && compare(newest, mine) > 0) {
      offered = newest;
      url = "http://update." + server.domain() + "/midp/" + latest;
    }
    Element result = Stanzas.result(iq);
    Element answer = result.add(new Element("vm", NS));
    Element v = answer.add(new Element("version"));
    v.addText("major", String.valueOf(offered[0]));
    v.addText("minor", String.valueOf(offered[1]));
    v.addText("build", String.valueOf(offered[2]));
    if (url != null) {
      v.addText("descriptive_url", url);
    }
    session.send(result);
    return true;
  }

  private static int number(String s)
  {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return 0;
    }
  }

  private static int[] parse(String version)
  {
    if (version == null) {
      return null;
    }
    String[] parts = version.split("\\.");
    int[] n = new int[3];
    for (int i = 0; i < 3; i++) {
      n[i] = i < parts.length ? number(parts[i]) : 0;
    }
    return n;
  }

  private static int compare(int[] a, int[] b)
  {
    for (int i = 0; i < 3; i++) {
      if (a[i] != b[i]) {
        return a[i] < b[i] ? -1 : 1;
      }
    }
    return 0;
  }

  /** The versions asked about so far (major.minor.build), oldest first. */
  List<String> asked()
  {
    synchronized (asked) {
      return new ArrayList<String>(asked);
    }
  }
}
