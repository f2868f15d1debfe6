package chatserver;

import java.util.List;

/**
 * In-band registration (jabber:iq:register, XEP-0077), as the client sends it: "NGetReg" (a get)
 * and "NReg" (a set with username, password and maybe email), both without a "to", so for the
 * server itself. The client sends NReg on the stream before SASL, and logs in with the new
 * account once the result comes; a taken name gets the error "conflict" (code 409), which the
 * client shows as its own error. Every refusal carries a readable text, which the client shows
 * for the others. Registered on the server's domain too, for requests after login.
 * <ul>
 * <li>get before login: the form (instructions, empty username, password and email); after
 * login: registered, with the user's username and email;</li>
 * <li>set before login: creates the account (error not-acceptable when the name cannot be an
 * address or the password is empty, conflict when the name is taken);</li>
 * <li>set after login: with the user's own name (or none), changes the password and email; with
 * another name, conflict when it is taken, else not-allowed; with "remove", deletes the account
 * and ends the user's sessions (stream error not-authorized) after the result.</li>
 * </ul>
 */
final class Registration implements IqHandler
{
  private final ChatServer server;

  Registration(ChatServer server)
  {
    this.server = server;
  }

  public boolean handleIq(ClientSession session, Element iq)
  {
    Jid to = Jid.parse(iq.attr("to"));
    if (iq.attr("to") != null && (to == null || to.local != null || !to.domain.equals(server.domain()))) {
      return false;
    }
    Element query = iq.child("query", Stanzas.REGISTER_NS);
    if (query == null) {
      return false;
    }
    if ("get".equals(iq.attr("type"))) {
      session.send(form(session, iq));
    } else if ("set".equals(iq.attr("type"))) {
      set(session, iq, query);
    } else {
      return false;
    }
    return true;
  }

  private Element form(ClientSession session, Element iq)
  {
    Element result = Stanzas.result(iq);
    Element query = result.add(new Element("query", Stanzas.REGISTER_NS));
    Account account = session.authenticated() ? session.account() : null;
    if (account != null) {
      query.add(new Element("registered"));
      query.addText("username", account.name);
      if (account.email() != null) {
        query.addText("email", account.email());
      }
    } else {
      query.addText("instructions", "Choose a user name and a password.");
      query.add(new Element("username"));
      query.add(new Element("password"));
      query.add(new Element("email"));
    }
    return result;
  }

  private void set(ClientSession session, Element iq, Element query)
  {
    String name = trimmed(query.childText("username"));
    String password = query.childText("password");
    String email = trimmed(query.childText("email"));
    Account own = session.authenticated() ? session.account() : null;
    if (query.child("remove") != null) {
      if (own == null) {
        session.send(ContactServices.error(iq, "not-authorized", "Log in to remove an account."));
        return;
      }
      remove(session, iq, own);
      return;
    }
    if (own != null && (name == null || name.equalsIgnoreCase(own.name))) {
      if (password != null && password.length() > 0) {
        own.setPassword(password);
      }
      if (email != null) {
        own.setEmail(email);
      }
      server.note(session, "registration of " + own.name + " changed");
      session.send(Stanzas.result(iq));
      return;
    }
    if (name == null || !UserDirectory.validName(name) || password == null || password.length() == 0) {
      session.send(ContactServices.error(iq, "not-acceptable",
          "Choose a user name without spaces or \" & ' / : < > @, and a password."));
      return;
    }
    if (own != null) {
      session.send(server.users().get(name) != null ? ContactServices.error(iq, "conflict", "This user name is taken.")
          : ContactServices.error(iq, "not-allowed", "Only your own registration can be changed."));
      return;
    }
    Account account = server.users().addUser(name, password);
    if (account == null) {
      session.send(ContactServices.error(iq, "conflict", "This user name is taken."));
      return;
    }
    account.setEmail(email);
    server.note(session, "registered " + account.name + " in-band");
    session.send(Stanzas.result(iq));
  }

  private void remove(ClientSession session, Element iq, Account own)
  {
    server.users().removeUser(own.name);
    server.note(session, "registration of " + own.name + " removed");
    session.send(Stanzas.result(iq));
    List<ClientSession> sessions = server.sessionsOfUser(own.name);
    for (ClientSession s : sessions) {
      s.closeWithError("not-authorized");
    }
  }

  private static String trimmed(String s)
  {
    if (s == null) {
      return null;
    }
    s = s.trim();
    return s.length() == 0 ? null : s;
  }
}
