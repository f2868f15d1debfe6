/*
 * Holds the key and flags in static fields and appends each event to a shared list as an event and
 * value pair, which b later clears.
 */
package com.flurry.javame;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the analytics library the client links against, which cannot be had here. It keeps
 * the member names the client calls, records the session state and the events in memory, and sends
 * nothing anywhere.
 */
public final class FlurryAgent
{
  private static final Vector events = new Vector();

  private static String apiKey;

  private static boolean reportLocation = true;

  private static boolean sessionOpen;

  private FlurryAgent()
  {
  }

  /** Starts a session for the given application key. */
  public static void a(MIDlet midlet, String key)
  {
    apiKey = key;
    sessionOpen = true;
  }

  /** Ends the session. */
  public static void a()
  {
    sessionOpen = false;
  }

  /** Flushes the recorded events; with no server there is nothing to send, so they are dropped. */
  public static void b()
  {
    events.removeAllElements();
  }

  /** Switches location reporting on or off. */
  public static void a(boolean enabled)
  {
    reportLocation = enabled;
  }

  /** Records a user id value. */
  public static void b(String value)
  {
    record("userId", value);
  }

  /** Records a named event. */
  public static void a_5(String event)
  {
    record(event, null);
  }

  public static void onEvent(String event)
  {
    record(event, null);
  }

  public static void onEvent(String event, Hashtable parameters)
  {
    record(event, parameters);
  }

  private static void record(String event, Object value)
  {
    synchronized (events)
    {
      events.addElement(new Object[] { event, value });
    }
  }
}
