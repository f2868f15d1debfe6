/*
 * Keeps the one Contact application object in step with the MIDP life cycle and answers static
 * questions about the build, the device and the JAD. The constructor stores the MIDlet in a static
 * field, and every static getter reads through it. startApp builds the app on its first call and
 * only unpauses it after that, while pauseApp saves the traffic counters. destroyApp and quit
 * share the exiting flag, so exitApplication runs at most once.
 */
package com.nimbuzz;

import javax.microedition.midlet.MIDlet;

import unnamed.Contact;

/**
 * The MIDlet. It creates the application object once and hands the MIDlet life cycle on to it;
 * its static members answer the application's questions about the build, the device and the
 * settings given in the JAD.
 */
public class Nimbuzz extends MIDlet
{
  /**
   * Set by the constructor; the static methods below read it, so none of them may run before the
   * MIDlet is constructed.
   */
  private static Nimbuzz instance;

  /**
   * Set by notifyConnected and never cleared here.
   */
  private static boolean connected;

  private Contact app;

  /**
   * Makes sure exitApplication runs at most once: destroyApp sets it before calling
   * exitApplication, and quit sets it before notifyDestroyed.
   */
  private boolean exiting;

  public Nimbuzz()
  {
    instance = this;
  }

  protected void startApp()
  {
    // The first start builds the app. A restart after pauseApp reuses it and only clears its
    // paused state; both paths then call startup.
    if (app == null)
    {
      app = new Contact(this);
    }
    else
    {
      app.setPaused(false);
    }
    app.startup();
  }

  /** The next startApp only sends a keep-alive instead of starting over (see Contact.startup). */
  protected void pauseApp()
  {
    if (app != null)
    {
      app.autoLogin2 = true;
      app.setPaused(true);
      // the traffic counters are kept, in case the MIDlet does not come back
      Contact.saveCounters(app.getCounters());
    }
  }

  protected void destroyApp(boolean unconditional)
  {
    if (app != null && !exiting)
    {
      // Set before the call, so a later destroyApp does not call exitApplication a second time.
      exiting = true;
      app.exitApplication();
    }
  }

  public static Nimbuzz getInstance()
  {
    return instance;
  }

  private static String property(String name)
  {
    String value = instance.getAppProperty(name);
    // A missing key gives null; a present value loses the white space around it in the JAD.
    return value == null ? null : value.trim();
  }

  public static String getVersion()
  {
    return property("MIDlet-Version");
  }

  /** The device maker: the platform name up to its first '-', '/' or ' '. */
  public static String getBrand()
  {
    String platform = getDeviceModel();
    int end = platform.length();
    // Example: for the platform "Abc-X1/2.0" the '-' at index 3 ends the scan, so the brand is
    // "Abc". With no separator the whole name is the brand.
    for (int i = 0; i < platform.length(); i++)
    {
      char c = platform.charAt(i);
      if (c == '-' || c == '/' || c == ' ')
      {
        end = i;
        break;
      }
    }
    return platform.substring(0, end);
  }

  /** The device model: the platform name after its maker. */
  public static String getModel()
  {
    String platform = getDeviceModel();
    String brand = getBrand();
    // The + 1 skips the separator after the brand, so "Abc-X1/2.0" gives "X1/2.0". When the brand
    // is the whole name, the full name is returned; an empty platform gives "" for both.
    return brand.length() < platform.length() ? platform.substring(brand.length() + 1) : platform;
  }

  public static String getProfiles()
  {
    String profiles = System.getProperty("microedition.profiles");
    // Falls back to "MIDP-2.0" when the device does not report its profiles.
    return profiles == null ? "MIDP-2.0" : profiles;
  }

  public static String getDeviceModel()
  {
    String platform = System.getProperty("microedition.platform");
    // Never null, so getBrand and getModel can scan it without a check.
    return platform == null ? "" : platform;
  }

  /** Partner platform id sent with a registration, from the JAD; may be null. */
  public static String getPlatformId()
  {
    return property("Platform-Id");
  }

  /** Client id sent with a registration, from the JAD; may be null. */
  public static String getClientId()
  {
    return property("Client-Id");
  }

  /** Base URL of the language service, from the JAD; the version path is appended to it. */
  public static String getLanguageServiceUrl()
  {
    return property("Language-Service-Url");
  }

  /**
   * The host of the chat server the client connects to, from the JAD ("Server-Host"); null when
   * absent, and the client then keeps its own host.
   */
  public static String getServerHost()
  {
    return property("Server-Host");
  }

  /**
   * The partner id a new account is marked with (NPartIDSet, set once its session is open), from
   * the JAD key Heartbeat-Host (whose name says otherwise); null sets none.
   */
  public static String getPartnerId()
  {
    return property("Heartbeat-Host");
  }

  public static void notifyConnected()
  {
    connected = true;
  }

  /**
   * The phone book section needs the PDA optional package (JSR-75). With it the contact list
   * starts with that section (a NoticeEntry at index 0); the list code counts its sections
   * from this.
   */
  public static boolean isPhoneBookSupported()
  {
    // Only whether the property exists counts, not its value.
    return System.getProperty("microedition.pim.version") != null;
  }

  public static boolean isPlatformRequestSupported()
  {
    return true;
  }

  public static boolean alwaysReloadSounds()
  {
    return false;
  }

  /** Shows the application's canvas again. */
  public static void resetApp()
  {
    // Requires that startApp has already run, because app is created there.
    instance.app.restoreScreen();
  }

  public static void quit()
  {
    // The exit is marked first so that a destroyApp arriving afterwards skips exitApplication.
    // Under MIDP, notifyDestroyed does not call destroyApp itself.
    instance.exiting = true;
    instance.notifyDestroyed();
  }
}
