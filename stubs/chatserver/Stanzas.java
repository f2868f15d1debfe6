package chatserver;

/**
 * Namespaces and builders of the replies the server sends: iq results and stanza errors.
 */
final class Stanzas
{
  static final String STREAMS_NS = "http://etherx.jabber.org/streams";
  static final String STREAM_ERRORS_NS = "urn:ietf:params:xml:ns:xmpp-streams";
  static final String STANZA_ERRORS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
  static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
  static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
  static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
  static final String ROSTER_NS = "jabber:iq:roster";
  static final String ROSTER_HASH_NS = "http://nimbuzz.com/protocols/rosterhash";
  static final String PROFILE_NS = "http://jabber.org/protocol/profile";
  static final String DATA_FORMS_NS = "jabber:x:data";
  static final String VERSION_NS = "jabber:iq:version";
  static final String DISCO_INFO_NS = "http://jabber.org/protocol/disco#info";
  static final String DISCO_ITEMS_NS = "http://jabber.org/protocol/disco#items";
  static final String PING_NS = "urn:xmpp:ping";
  static final String REGISTER_NS = "jabber:iq:register";
  static final String REGISTER_FEATURE_NS = "http://jabber.org/features/iq-register";

  private Stanzas()
  {
  }

  /** The empty result of an iq request: same id, back to the sender, from the address asked. */
  static Element result(Element iq)
  {
    Element result = new Element("iq");
    result.set("type", "result");
    result.set("id", iq.attr("id"));
    result.set("from", iq.attr("to"));
    result.set("to", iq.attr("from"));
    return result;
  }

  /**
   * The error reply to a stanza: same name and id, back to the sender, with the condition (an
   * RFC 6120 stanza error such as "service-unavailable") and the old numeric code the client
   * also reads.
   */
  static Element error(Element stanza, String condition)
  {
    Element reply = new Element(stanza.name);
    reply.set("type", "error");
    reply.set("id", stanza.attr("id"));
    reply.set("from", stanza.attr("to"));
    reply.set("to", stanza.attr("from"));
    Element error = reply.add(new Element("error"));
    error.set("type", errorType(condition));
    error.set("code", errorCode(condition));
    error.add(new Element(condition, STANZA_ERRORS_NS));
    return reply;
  }

  /** True for a stanza that must not be answered with an error (an error or an iq result). */
  static boolean isReply(Element stanza)
  {
    String type = stanza.attr("type");
    return "error".equals(type) || ("iq".equals(stanza.name) && "result".equals(type));
  }

  private static String errorType(String condition)
  {
    if (condition.equals("bad-request") || condition.equals("jid-malformed") || condition.equals("not-acceptable")) {
      return "modify";
    }
    if (condition.equals("forbidden") || condition.equals("not-authorized") || condition.equals("registration-required")) {
      return "auth";
    }
    if (condition.equals("internal-server-error") || condition.equals("recipient-unavailable")
        || condition.equals("resource-constraint")) {
      return "wait";
    }
    return "cancel";
  }

  private static String errorCode(String condition)
  {
    String[] codes = {
      "bad-request", "400", "jid-malformed", "400", "not-authorized", "401", "forbidden", "403",
      "item-not-found", "404", "recipient-unavailable", "404", "remote-server-not-found", "404",
      "not-allowed", "405", "not-acceptable", "406", "registration-required", "407", "conflict", "409",
      "internal-server-error", "500", "feature-not-implemented", "501", "service-unavailable", "503",
      "resource-constraint", "500", "remote-server-timeout", "504",
    };
    for (int i = 0; i < codes.length; i += 2) {
      if (codes[i].equals(condition)) {
        return codes[i + 1];
      }
    }
    return "500";
  }
}
