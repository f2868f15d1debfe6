/*
 * Checks that custom content received at login is stored, and that the connecting card shows it
 * later. The server is seeded with set 3 before login, and the test polls the stored content until
 * the "Welcome" text appears. It then stops the server, waits for card 9999, and binds a socket on
 * the server port that accepts connections but never answers. Retry then leaves the client on card
 * 2 long enough for the stored text to be read there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Custom content (NCCnt to ncc.&lt;domain&gt;): after the login the client asks for the content
 * newer than what it holds (none yet: set 0, content 0); the stand-in's set 3 with a "Welcome"
 * text is kept on the phone (NCustomContent), and the client's connecting card (2) shows it the next
 * time it connects (here: Retry on the connection-lost card, towards a server that accepts the
 * connection and answers nothing yet).
 */
public class CustomContentTest
{
  private ServerSocket silent;

  @Test
  public void keepsAndShowsTheCustomContent() throws Exception
  {
    String[] user = LoginTest.firstUser();
    RosterHelper.logIn(new RosterHelper.Setup()
    {
      public void prepare(chatserver.ChatServer chat)
      {
        chat.setCustomContent(3, Collections.singletonList(new String[] { "1", "login", "Welcome" }));
      }
    });
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        Vector stored = Contact.loadCustomContent();
        return stored != null && stored.size() == 1 && "Welcome".equals(((CacheEntry) stored.elementAt(0)).text);
      }
    }, 5000);
    CacheEntry entry = (CacheEntry) Contact.loadCustomContent().elementAt(0);
    assertEquals(3, entry.setId);
    assertEquals("login", entry.name);
    // Exactly one request, with "0 0", shows the client asked only once.
    assertEquals(Collections.singletonList("0 0"), LoginTest.chat().customContentRequests());

    LoginTest.chat().dropUser(user[0]);
    LoginTest.chat().stop();
    LoginTest.useChat(null);
    LanguageFailureTest.waitForCard(9999);
    silent = new ServerSocket();
    // setReuseAddress before bind lets the port the stopped server just released be bound again at
    // once.
    silent.setReuseAddress(true);
    silent.bind(new InetSocketAddress(chatserver.ChatServer.DEFAULT_PORT));
    // A one-element array lets the anonymous thread hand out the accepted socket; the socket is
    // never written to, so the connection stays silent.
    final Socket[] accepted = new Socket[1];
    Thread acceptor = new Thread()
    {
      public void run()
      {
        try {
          accepted[0] = silent.accept();
        } catch (Exception e) {
          // closed
        }
      }
    };
    // A daemon, so a pending accept never keeps the JVM alive; closing silent ends the accept with
    // an exception that is ignored.
    acceptor.setDaemon(true);
    acceptor.start();
    // SOFT1 is Retry on the connection-lost card; it connects to the silent socket.
    EmulatorHarness.pressButton("SOFT1");
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        IntroCanvas card = Contact.introCanvas;
        return card != null && card.getScreenId() == 2 && "Welcome".equals(card.getMessage());
      }
    }, 10000);
  }

  @After
  public void stopServices() throws Exception
  {
    if (silent != null) {
      silent.close();
    }
    LoginTest.stopServicesNow();
  }
}
