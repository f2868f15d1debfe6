/*
 * Runs call requests in both directions against the test server's call service, one ordered
 * scenario per block. Outgoing calls go through openCall, which selects Bob and waits for the
 * conference maximum (NMaxC). requestId then finds the iq set each peer received after a stanza
 * count taken before the keys. Incoming requests are sent by Bob's peer, and the test checks the
 * dialog, the requested sound, the reply, and the server's last recorded answer. waitForMessage
 * compares dialog identity, so each step waits for a new ComposeScreen rather than the one already
 * showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * Call requests through the stand-in's call service, which places no call. Alice (the MIDlet)
 * calls Bob by keys (Bob selected on the list; options, Settings, Call, then the left soft key on
 * the tick list, Bob ticked): the client asks for the conference maximum (NMaxC) and sends the
 * request; Bob accepts, and Alice hears the ready-to-call sound and reads that Bob accepted; a
 * second request Bob rejects. With a maximum of one, Carol cannot be ticked; with four, one
 * request asks both, each answer reaches Alice, and the calling message's right soft key
 * withdraws a request from both. Then Bob calls Alice: her
 * phone rings (the call sound) and the dialog's select key accepts; the next request she rejects
 * with the right soft key; one Bob cancels before she answers is logged as a missed call
 * (NMssdCll) and its dialog closes; when Bob goes offline while she is asked, the dialog closes
 * with the notice that he is gone.
 */
public class CallTest
{
  /**
   * The namespace that marks call request stanzas, used both to recognise requests and to build
   * answers.
   */
  private static final String RP = "http://nimbuzz.com/protocol/rp";

  @Test
  public void callsAnswersRejectsAndLogsMissedCalls() throws Exception
  {
    LoginTest.logInByKeys();
    TestPeer bob = LoginTest.chat().peer("bob");

    // Alice calls Bob, who accepts
    String id = callBob(bob);
    // Any dialog counts here; its identity is kept so the answer's dialog can be told apart from
    // it.
    ItemContainer calling = waitForMessage(null);
    answer(bob, id, "accept");
    ItemContainer accepted = waitForMessage(calling);
    assertEquals(Contact.localizedWith(CallRequests.ACCEPTED_TEXT, "Bob"), ((ComposeScreen) accepted).getText());
    // An accepted call asks the platform for the readytocall sound.
    assertEquals("readytocall", Contact.getPlatformInfo().getRequestedSound());
    RosterHelper.dismissMessage();

    // a second request, rejected
    id = callBob(bob);
    calling = waitForMessage(null);
    answer(bob, id, "reject");
    ItemContainer rejected = waitForMessage(calling);
    assertEquals(Contact.localizedWith(CallRequests.REJECTED_TEXT, "Bob"), ((ComposeScreen) rejected).getText());
    RosterHelper.dismissMessage();
    // The server records answers as initiator, recipient and response separated by spaces; only
    // the newest one is compared.
    waitForAnswer("alice@chat.example bob@chat.example reject");

    // at most one participant: Carol's tick is refused
    TestPeer carol = LoginTest.chat().peer("carol");
    // The maximum is set on the server before openCall, which then waits until the client's
    // service info reports 1.
    LoginTest.chat().setCallMaximum(1);
    CallRecipients list = openCall(1);
    EmulatorHarness.pressButton("DOWN");
    EmulatorHarness.pressButton("SELECT");
    // With a maximum of 1, moving to Carol and pressing SELECT still leaves one ticked contact.
    assertEquals(1, RecipientsScreen.ticked(list.menu, list.getContacts()).length);
    // The right soft key leaves the tick list without calling.
    EmulatorHarness.pressButton("SOFT2");

    // Bob and Carol in one request, each answers
    LoginTest.chat().setCallMaximum(4);
    String[] ids = callBoth(bob, carol);
    calling = waitForMessage(null);
    answer(bob, ids[0], "accept");
    accepted = waitForMessage(calling);
    answer(carol, ids[1], "reject");
    // Carol's answer must produce a dialog other than the one Bob's accept left.
    rejected = waitForMessage(accepted);
    assertEquals(Contact.localizedWith(CallRequests.REJECTED_TEXT, "Carol"), ((ComposeScreen) rejected).getText());
    RosterHelper.dismissMessage();

    // withdrawn from both
    ids = callBoth(bob, carol);
    waitForMessage(null);
    // On the calling message, the right soft key sends a cancel to each recipient.
    EmulatorHarness.pressButton("SOFT2");
    assertNotNull(bob.waitFor(5000, "response=\"cancel\"", ">alice@chat.example/"));
    assertNotNull(carol.waitFor(5000, "response=\"cancel\"", ">alice@chat.example/"));

    // Bob calls Alice: it rings, and she accepts with the select key
    request(bob, "c1");
    waitForRequestDialog();
    // An incoming request asks the platform for the call sound.
    assertEquals("call", Contact.getPlatformInfo().getRequestedSound());
    EmulatorHarness.pressButton("SELECT");
    assertNotNull(bob.waitFor(5000, "id=\"c1\"", "response=\"accept\""));
    waitForAnswer("bob@chat.example alice@chat.example accept");

    // the next one she rejects with the right soft key
    LoginTest.waitForScreen(MainScreen.class);
    request(bob, "c2");
    waitForRequestDialog();
    EmulatorHarness.pressButton("SOFT2");
    assertNotNull(bob.waitFor(5000, "id=\"c2\"", "response=\"reject\""));
    waitForAnswer("bob@chat.example alice@chat.example reject");

    // Bob cancels the third before she answers: a missed call
    LoginTest.waitForScreen(MainScreen.class);
    request(bob, "c3");
    waitForRequestDialog();
    // The server's cancelCall returns true when a pending request from bob to alice was found and
    // withdrawn.
    assertTrue(LoginTest.chat().cancelCall("bob", "alice"));
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Vector missed = Contact.loadEntries(4, false);
        // Missed calls are logged under entries 4, and the wait also needs the request dialog to
        // be gone.
        return missed != null && missed.size() == 1 && !(Contact.getActiveScreen() instanceof ComposeScreen);
      }
    }, 5000);
    // The missed call keeps the caller's full address with its resource.
    assertEquals("bob@chat.example/peer", ((Contact) Contact.loadEntries(4, false).elementAt(0)).statusMessage);
    // Row 0 of the list then reads text 548 with the missed-call count in brackets.
    assertEquals(Contact.getString((short) 548) + " (1)", RosterHelper.label((MainScreen) LoginTest.waitForScreen(MainScreen.class), 0));

    // a caller who goes offline: the dialog closes with the code's notice
    request(bob, "c4");
    waitForRequestDialog();
    ItemContainer dialog = Contact.getActiveScreen();
    bob.send("<presence type=\"unavailable\"/>");
    ItemContainer notice = waitForMessage(dialog);
    // The notice is filled with the bare name bob, as the code builds it.
    assertEquals(Contact.localizedWith((short) 295, "bob"), ((ComposeScreen) notice).getText());
  }

  /** Selects Bob on the list, chooses Settings, Call and calls him; returns the id of the request Bob gets. */
  private static String callBob(TestPeer bob) throws Exception
  {
    // Counting Bob's stanzas first lets requestId ignore requests from earlier calls.
    int before = bob.stanzas().size();
    openCall(4);
    EmulatorHarness.pressButton("SOFT1");
    // The left soft key sends with only Bob ticked, as selected on the list.
    return requestId(bob, before);
  }

  /** Calls Bob and, ticked with the keys, Carol; returns the ids of the requests they get. */
  private static String[] callBoth(TestPeer bob, TestPeer carol) throws Exception
  {
    int bobBefore = bob.stanzas().size();
    int carolBefore = carol.stanzas().size();
    openCall(4);
    EmulatorHarness.pressButton("DOWN");
    // DOWN then SELECT ticks Carol next to the already ticked Bob.
    EmulatorHarness.pressButton("SELECT");
    EmulatorHarness.pressButton("SOFT1");
    // The ids are returned in bob, carol order, which callers index as 0 and 1.
    return new String[] { requestId(bob, bobBefore), requestId(carol, carolBefore) };
  }

  /** Selects Bob on the list and chooses Settings, Call; the tick list once the maximum came. */
  private static CallRecipients openCall(final int most) throws Exception
  {
    MainScreen main = (MainScreen) LoginTest.waitForScreen(MainScreen.class);
    RosterHelper.select(main, RosterHelper.contact("bob"));
    SettingsKeys.open(SettingsMenu.CALL_TEXT);
    // Opening Call must make the client ask for the maximum first.
    RosterHelper.waitForSent("alice", ".*id=\"NMaxC\".*");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        // The maximum arrives in the service info's recordId, so the wait ends only once the
        // client holds the value the server was given.
        return Contact.getApp().getServiceInfo().recordId == most;
      }
    }, 5000);
    return (CallRecipients) LoginTest.waitForScreen(CallRecipients.class);
  }

  /** The id of the call request the peer got after its first stanzas (before). */
  private static String requestId(TestPeer peer, int before) throws Exception
  {
    String set = null;
    // Polls every 50 ms for up to 5 s; the inner loop keeps the last matching stanza after before,
    // and the outer loop stops as soon as one is found.
    for (long end = System.currentTimeMillis() + 5000; set == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (int i = before; i < peer.stanzas().size(); i++) {
        String s = peer.stanzas().get(i);
        if (s.startsWith("<iq") && s.contains("type=\"set\"") && s.contains(RP)) {
          set = s;
        }
      }
    }
    assertNotNull("the peer got the request", set);
    // The request must name alice with a resource, shown by the slash after her address.
    assertTrue(set.contains(">alice@chat.example/"));
    // With (?s) the pattern spans line breaks, and the lazy prefix takes the first id attribute;
    // for example <iq type="set" id="r7" to="x"> gives r7.
    return set.replaceFirst("(?s).*? id=\"([^\"]*)\".*", "$1");
  }

  private static void answer(TestPeer peer, String id, String response)
  {
    // The answer goes to the call service with the original id, so the client can match it to its
    // request.
    peer.send("<iq type=\"result\" id=\"" + id + "\" to=\"rp.chat.example\"><rp xmlns=\"" + RP + "\" response=\"" + response
        + "\"><initiator type=\"nimbuzz\">alice@chat.example</initiator><recipient type=\"nimbuzz\">bob@chat.example/peer</recipient></rp></iq>");
  }

  private static void request(TestPeer bob, String id)
  {
    // Bob starts the call with his full address as initiator and alice's bare address as
    // recipient.
    bob.send("<iq type=\"set\" id=\"" + id + "\" to=\"rp.chat.example\"><rp xmlns=\"" + RP
        + "\"><initiator type=\"nimbuzz\">bob@chat.example/peer</initiator><recipient type=\"nimbuzz\">alice@chat.example</recipient></rp></iq>");
  }

  private static void waitForRequestDialog() throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        // Only the mode CallRequests.REQUEST_DIALOG counts, so other message dialogs do not end
        // the wait.
        return shown instanceof ComposeScreen && ((ComposeScreen) shown).getMode() == CallRequests.REQUEST_DIALOG;
      }
    }, 5000);
  }

  /** Waits for a message dialog other than before (null for any) and returns it. */
  private static ItemContainer waitForMessage(final ItemContainer before) throws InterruptedException
  {
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        ItemContainer shown = Contact.getActiveScreen();
        // Comparison is by identity, so a new dialog with the same text as before still counts.
        return shown instanceof ComposeScreen && shown != before;
      }
    }, 5000);
    return Contact.getActiveScreen();
  }

  /** Waits until the stand-in has recorded this as its last call answer. */
  private static void waitForAnswer(final String answer) throws InterruptedException
  {
    RosterHelper.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        java.util.List<String> answers = LoginTest.chat().callAnswers();
        // Only the newest answer is compared, so answers from earlier steps do not satisfy the
        // wait.
        return !answers.isEmpty() && answer.equals(answers.get(answers.size() - 1));
      }
    });
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
