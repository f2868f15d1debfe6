/*
 * Checks that a contact's published location is shown. Bob sets a geoloc at his own bare address,
 * and the test waits for the server's reply so the location is stored before alice asks for it.
 * Choosing location on Bob makes the client query that address (NRLoc), and the screen lists the
 * latitude, the longitude and the accuracy prefixed by a plus-minus sign. The right soft key then
 * returns to the list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import chatserver.TestPeer;

/**
 * A contact's location by keys (select Bob, options, profile menu, location): Bob's client
 * published it (geoloc set at his own address); alice's client asks for it at his bare address
 * (NRLoc) and shows it.
 */
public class LocationTest
{
  @Test
  public void showsTheContactsLocation() throws Exception
  {
    RosterHelper.logIn(null);
    TestPeer bob = RosterHelper.peer("bob");
    bob.send("<iq type=\"set\" id=\"loc1\" to=\"bob@chat.example\"><geoloc xmlns=\"http://jabber.org/protocol/geoloc\">"
        + "<lat>52.37</lat><lon>4.89</lon><accuracy>1000</accuracy></geoloc></iq>");
    // The reply to loc1 shows the location was stored before alice's query goes out.
    RosterHelper.waitForReceived(bob, "<iq [^>]*id=\"loc1\".*");

    ProfileKeys.chooseOn("bob", ProfileMenu.CONTACT_LOCATION_TEXT);
    RosterHelper.waitForSent("alice", "<iq [^>]*to=\"bob@chat.example\" id=\"NRLoc\".*");
    GeoLocation where = (GeoLocation) ProfileKeys.waitForScreen(GeoLocation.class);
    // The rows are the latitude, the longitude and the accuracy, in that order.
    assertEquals("[52.37, 4.89, \u00B11000]", ProfileKeys.rows(where));
    EmulatorHarness.pressButton("SOFT2");
    RosterHelper.waitForList();
  }

  @After
  public void stopServices()
  {
    LoginTest.stopServicesNow();
  }
}
