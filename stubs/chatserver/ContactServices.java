package chatserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The services of the profile, search, location and invite requests, written from what the client
 * sends and reads:
 * <ul>
 * <li>contact search on search.domain (jabber:iq:search, a data form with "search"/"username"
 * text and an RSM set): users whose name or profile nickname holds the text, in name order, at
 * most max a page; the markers of after/before (and first/last) are the users' addresses;
 * <li>phone-number validation on validate.domain: a get answers the user's number, a set stores
 * the number it carries (with its country code) as the user's and answers it;
 * <li>the location of a user (geoloc, asked at the user's bare address): what the user published
 * (a set to the own address) or a test gave (ChatServer.setLocation); an empty geoloc when none;
 * <li>the country list and the number correction on iplocation.domain;
 * <li>the invite service on invite.domain: the languages of its SMS text and the SMS invites,
 * which are recorded and never sent;
 * <li>the user properties on userproperties.domain (the partner id).
 * </ul>
 */
final class ContactServices
{
  static final String SEARCH_NS = "jabber:iq:search";
  static final String RSM_NS = "http://jabber.org/protocol/rsm";
  static final String VALIDATE_NS = "http://messenger.example/protocol/validate";
  static final String GEOLOC_NS = "http://jabber.org/protocol/geoloc";
  static final String COUNTRY_LIST_NS = "http://nimbuzz.com/protocol/countrylist";
  static final String CORRECT_NS = "http://nimbuzz.com/protocol/correct";
  /** The client asks for the languages in one namespace and sends the invite in the other. */
  static final String INVITE_NS = "http://nimbuzz.com/protocol/inviteafriend";
  static final String INVITE_SMS_NS = "http://messenger.example/protocol/inviteafriend";
  static final String USER_PROPERTIES_NS = "http://nimbuzz.com/protocol/userproperties";

  /** The countries: code, name, continent, calling code. */
  static final String[][] COUNTRIES = {
    {"AU", "Australia", "OC", "61"}, {"BR", "Brazil", "SA", "55"}, {"DE", "Germany", "EU", "49"},
    {"IN", "India", "AS", "91"}, {"NL", "Netherlands", "EU", "31"}, {"ZA", "South Africa", "AF", "27"},
    {"GB", "United Kingdom", "EU", "44"}, {"US", "United States", "NA", "1"},
  };

  /** The languages of the invite SMS: ISO 639-3 code and name. */
  static final String[][] INVITE_LANGUAGES = {{"eng", "English"}, {"nld", "Nederlands"}, {"deu", "Deutsch"}};

  private final ChatServer server;
  /** Locations by lower-case user name: latitude, longitude, accuracy. */
  private final Map<String, String[]> locations = new HashMap<String, String[]>();
  /** Partner ids by lower-case user name. */
  private final Map<String, String> partnerIds = new HashMap<String, String>();
  /** The SMS invites: sender, language, fromName, then the numbers. */
  private final List<String[]> invites = new ArrayList<String[]>();
  /** The validation sets: user, number, country code. */
  private final List<String[]> validations = new ArrayList<String[]>();

  ContactServices(ChatServer server)
  {
    this.server = server;
  }

  void register()
  {
    String domain = server.domain();
    server.registerIq("search." + domain, SEARCH_NS, this::search);
    server.registerIq("validate." + domain, VALIDATE_NS, this::validate);
    server.registerIq(domain, GEOLOC_NS, this::geoloc);
    server.registerIq("iplocation." + domain, COUNTRY_LIST_NS, this::countryList);
    server.registerIq("iplocation." + domain, CORRECT_NS, this::correct);
    server.registerIq("invite." + domain, INVITE_NS, this::invite);
    server.registerIq("invite." + domain, INVITE_SMS_NS, this::invite);
    server.registerIq("userproperties." + domain, USER_PROPERTIES_NS, this::userProperties);
  }

  /** An error reply whose text the client shows. */
  static Element error(Element iq, String condition, String text)
  {
    Element reply = Stanzas.error(iq, condition);
    reply.child("error").add(new Element("text", Stanzas.STANZA_ERRORS_NS)).text(text);
    return reply;
  }

  // ---- search ----

  private boolean search(ClientSession session, Element iq)
  {
    Element query = iq.firstChild();
    String text = null;
    Element form = query.child("x");
    if (form != null) {
      for (Element field : form.children()) {
        String var = field.attr("var");
        String value = field.childText("value");
        if (("search".equals(var) || "username".equals(var)) && value != null && value.trim().length() > 0) {
          text = value.trim().toLowerCase();
        }
      }
    }
    List<String> hits = new ArrayList<String>();
    for (String name : server.users().names()) {
      Account account = server.users().get(name);
      String nickname = account == null ? null : account.profile().get("nickname");
      if (text != null && !name.equalsIgnoreCase(session.account().name) && (name.toLowerCase().indexOf(text) >= 0
          || (nickname != null && nickname.toLowerCase().indexOf(text) >= 0))) {
        hits.add(name.toLowerCase());
      }
    }
    Collections.sort(hits);
    Element set = query.child("set");
    int max = 20;
    int from = 0;
    if (set != null) {
      try {
        max = Math.max(1, Integer.parseInt(set.childText("max").trim()));
      } catch (RuntimeException e) {
        max = 20;
      }
      String after = set.childText("after");
      String before = set.childText("before");
      if (after != null) {
        from = indexOf(hits, after) + 1;
      } else if (before != null) {
        from = Math.max(0, indexOf(hits, before) - max);
      }
    }
    int to = Math.min(hits.size(), from + max);
    Element result = Stanzas.result(iq);
    Element answer = result.add(new Element("query", SEARCH_NS));
    Element items = answer.add(new Element("x", Stanzas.DATA_FORMS_NS)).set("type", "result");
    for (int i = from; i < to; i++) {
      String name = hits.get(i);
      Account account = server.users().get(name);
      String nickname = account.profile().get("nickname");
      Element item = items.add(new Element("item"));
      item.add(new Element("field")).set("var", "jid").addText("value", jid(name));
      item.add(new Element("field")).set("var", "username").addText("value", name);
      item.add(new Element("field")).set("var", "name").addText("value", nickname != null ? nickname : name);
    }
    Element page = answer.add(new Element("set", RSM_NS));
    if (from < to) {
      page.add(new Element("first")).set("index", String.valueOf(from)).text(jid(hits.get(from)));
      page.addText("last", jid(hits.get(to - 1)));
    }
    page.addText("count", String.valueOf(hits.size()));
    session.send(result);
    return true;
  }

  private int indexOf(List<String> hits, String marker)
  {
    String name = marker.trim().toLowerCase();
    if (name.indexOf('@') > 0) {
      name = name.substring(0, name.indexOf('@'));
    }
    int at = hits.indexOf(name);
    return at >= 0 ? at : hits.size();
  }

  private String jid(String name)
  {
    return name + "@" + server.domain();
  }

  // ---- phone-number validation ----

  private boolean validate(ClientSession session, Element iq)
  {
    Account account = session.account();
    Element result = Stanzas.result(iq);
    Element answer = result.add(new Element("validate", VALIDATE_NS));
    if ("set".equals(iq.attr("type"))) {
      Element p = iq.firstChild().child("p");
      String number = p == null || p.text() == null ? "" : p.text().trim();
      if (number.length() == 0) {
        session.send(error(iq, "bad-request", "No phone number was given."));
        return true;
      }
      synchronized (validations) {
        validations.add(new String[] {account.name, number, p.attr("cc")});
      }
      account.setPhone(number);
      answer.add(new Element("p")).set("cc", p.attr("cc")).text(number);
    } else if (account.phone() != null) {
      answer.addText("p", account.phone());
    }
    session.send(result);
    return true;
  }

  // ---- location ----

  /** A get at a user's bare address answers the user's location; a set at the own one stores it. */
  private boolean geoloc(ClientSession session, Element iq)
  {
    Jid to = Jid.parse(iq.attr("to"));
    String owner = to != null && to.local != null ? to.local.toLowerCase() : session.account().name.toLowerCase();
    Element result = Stanzas.result(iq);
    if (to == null || to.local == null) {
      result.set("from", session.jid().bareString());
    }
    if ("set".equals(iq.attr("type"))) {
      if (!owner.equalsIgnoreCase(session.account().name)) {
        session.send(error(iq, "forbidden", "Only the user sets the own location."));
        return true;
      }
      Element geoloc = iq.firstChild();
      setLocation(owner, geoloc.childText("lat"), geoloc.childText("lon"), geoloc.childText("accuracy"));
      session.send(result);
      return true;
    }
    Element geoloc = result.add(new Element("geoloc", GEOLOC_NS));
    String[] location;
    synchronized (locations) {
      location = locations.get(owner);
    }
    if (location != null) {
      geoloc.addText("lat", location[0]).addText("lon", location[1]);
      if (location[2] != null) {
        geoloc.addText("accuracy", location[2]);
      }
    }
    session.send(result);
    return true;
  }

  void setLocation(String user, String latitude, String longitude, String accuracy)
  {
    synchronized (locations) {
      if (latitude == null || longitude == null) {
        locations.remove(user.toLowerCase());
      } else {
        locations.put(user.toLowerCase(), new String[] {latitude, longitude, accuracy});
      }
    }
  }

  /** The countries of a continent (all without one), by name, each with its code. */
  private boolean countryList(ClientSession session, Element iq)
  {
    String continent = iq.firstChild().attr("continent");
    Element result = Stanzas.result(iq);
    Element list = result.add(new Element("countrylist", COUNTRY_LIST_NS));
    for (String[] country : COUNTRIES) {
      if (continent == null || continent.length() == 0 || continent.equalsIgnoreCase(country[2])) {
        list.add(new Element("country")).set("cc", country[0]).text(country[1]);
      }
    }
    session.send(result);
    return true;
  }

  /**
   * The number in international form for the country: separators go; a number with + or 00
   * keeps its calling code, any other loses its leading zeros and gets the country's.
   */
  private boolean correct(ClientSession session, Element iq)
  {
    Element n = iq.firstChild().child("n");
    String cc = n == null ? null : n.attr("cc");
    String[] country = null;
    for (String[] c : COUNTRIES) {
      if (c[0].equalsIgnoreCase(cc)) {
        country = c;
      }
    }
    String raw = n == null || n.text() == null ? "" : n.text().trim();
    StringBuilder digits = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      if (Character.isDigit(raw.charAt(i))) {
        digits.append(raw.charAt(i));
      }
    }
    if (country == null || digits.length() == 0) {
      session.send(error(iq, "bad-request", country == null ? "Unknown country." : "No phone number was given."));
      return true;
    }
    String number;
    if (raw.startsWith("+")) {
      number = "+" + digits;
    } else if (digits.toString().startsWith("00")) {
      number = "+" + digits.substring(2);
    } else {
      String local = digits.toString().replaceFirst("^0+", "");
      number = "+" + country[3] + local;
    }
    Element result = Stanzas.result(iq);
    result.add(new Element("correct", CORRECT_NS)).add(new Element("n")).set("cc", country[0]).text(number);
    session.send(result);
    return true;
  }

  // ---- invites ----

  /** A get lists the languages of the SMS text; a set of type sms records the invite. */
  private boolean invite(ClientSession session, Element iq)
  {
    Element query = iq.firstChild();
    Element result = Stanzas.result(iq);
    if (!"set".equals(iq.attr("type"))) {
      Element template = result.add(new Element("query", query.ns())).add(new Element("template")).set("type", "sms");
      for (String[] language : INVITE_LANGUAGES) {
        template.add(new Element("language")).set("iso_639_3_code", language[0]).set("iso_639_3_name", language[1]);
      }
      session.send(result);
      return true;
    }
    List<String> record = new ArrayList<String>();
    record.add(session.account().name);
    record.add(query.attr("iso_639_3_code"));
    record.add(query.attr("fromName"));
    for (Element number : query.children()) {
      if (number.name.equals("phoneNumber") && number.text() != null && number.text().trim().length() > 0) {
        record.add(number.text().trim());
      }
    }
    if (record.size() == 3) {
      session.send(error(iq, "bad-request", "No phone number was given."));
      return true;
    }
    synchronized (invites) {
      invites.add(record.toArray(new String[record.size()]));
    }
    server.note(session, "invite by SMS recorded (not sent): " + record);
    session.send(result);
    return true;
  }

  List<String[]> invites()
  {
    synchronized (invites) {
      return new ArrayList<String[]>(invites);
    }
  }

  List<String[]> validations()
  {
    synchronized (validations) {
      return new ArrayList<String[]>(validations);
    }
  }

  // ---- user properties ----

  private boolean userProperties(ClientSession session, Element iq)
  {
    String user = session.account().name.toLowerCase();
    Element result = Stanzas.result(iq);
    if ("set".equals(iq.attr("type"))) {
      String partnerId = iq.firstChild().childText("partner-id");
      synchronized (partnerIds) {
        partnerIds.put(user, partnerId == null ? "" : partnerId.trim());
      }
    } else {
      Element properties = result.add(new Element("user-properties", USER_PROPERTIES_NS));
      String partnerId = partnerId(user);
      if (partnerId != null) {
        properties.addText("partner-id", partnerId);
      }
    }
    session.send(result);
    return true;
  }

  String partnerId(String user)
  {
    synchronized (partnerIds) {
      return partnerIds.get(user.toLowerCase());
    }
  }
}
