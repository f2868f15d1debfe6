package chatserver;

/**
 * Extended stanza addressing (XEP-0033) on the server's domain: a message sent to the domain
 * with an &lt;addresses&gt; list goes to each "to", "cc" and "bcc" address as if the sender had
 * sent it there (each recipient gets its own copy, without the list; a recipient that cannot
 * take it bounces to the sender as a direct message would).
 */
final class Multicast implements StanzaHandler
{
  static final String NS = "http://jabber.org/protocol/address";

  private final Router router;

  Multicast(Router router)
  {
    this.router = router;
  }

  public void handle(ClientSession session, Element stanza)
  {
    Element addresses = stanza.child("addresses", NS);
    if (!stanza.name.equals("message") || addresses == null) {
      router.reject(session, stanza, "service-unavailable");
      return;
    }
    Element plain = stanza.copy();
    // Each copy leaves without the addresses element. XEP-0033 keeps it in the copies, with bcc
    // addresses removed and the element marked delivered.
    plain.children().remove(plain.child("addresses", NS));
    for (Element address : addresses.children()) {
      String type = address.attr("type");
      String jid = address.attr("jid");
      if (address.name.equals("address") && jid != null
          && ("to".equals(type) || "cc".equals(type) || "bcc".equals(type))) {
        Element copy = plain.copy();
        copy.set("to", jid);
        router.route(session, copy);
      }
    }
  }
}
