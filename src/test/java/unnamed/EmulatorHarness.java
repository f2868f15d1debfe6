/*
 * Runs the MIDlet inside MicroEmulator's headless host in the test JVM, and gives tests ways to
 * start it, press keys and buttons, paste text, take screenshots and poll conditions. start writes
 * a temporary JAD from app.jad plus overrides, launches the host on a daemon thread once per JVM,
 * and waits until the first screen and its display exist. Keys reach the current Displayable
 * either through the display access or through the device's input method. startChatServer starts
 * the chat server and points the JVM's HTTP proxy at its web port.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;


import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;

import chatserver.ChatServer;

import com.nimbuzz.Nimbuzz;

/**
 * Boots the MIDlet in MicroEmulator's headless host, in this JVM, the way the README's headless
 * command does, and drives it through the emulator: keys go to the current Displayable through
 * the emulator's display access (pressKey) or, as a person presses them, through the device's
 * buttons (pressButton, typeText); screenshots come from the emulator's own painting. It also
 * starts the services the MIDlet talks to, in this JVM: the chat stand-in and a language
 * service. One MIDlet per JVM (the build runs each test class in a fresh JVM).
 */
public final class EmulatorHarness
{
  private EmulatorHarness()
  {
  }

  /** Starts the MIDlet with app.jad; extra attributes override or add JAD attributes. */
  public static Nimbuzz start(Properties extra) throws Exception
  {
    return start(extra, null);
  }

  /**
   * Same, and when seed is not null it runs once the emulator's record stores exist and before
   * the MIDlet starts, as a record left by an earlier start would be there: it writes records
   * through the application's own code (e.g. Contact.saveAccount, Contact.saveSettings). This
   * is Headless.main's set-up with the seeding step between its two halves.
   */
  public static Nimbuzz start(Properties extra, final Runnable seed) throws Exception
  {
    // A MIDlet already running in this JVM is reused: no host starts, extra and seed are ignored,
    // and only the wait below runs.
    if (Nimbuzz.getInstance() == null)
    {
      final String jad = writeJad(extra).getAbsolutePath();
      // "--rms memory" keeps record stores in memory, so each JVM starts with none unless seed
      // writes them.
      final String[] args = { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
          "com.nimbuzz.Nimbuzz" };
      Thread host = new Thread()
      {
        public void run()
        {
          // Without a seed, the stock headless entry point does the whole start.
          if (seed == null)
          {
            Headless.main(args);
            return;
          }
          try
          {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field, so reflection reads it in order to
            // run the two start steps separately.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            // initParams sets up the default device and the record stores. seed runs before
            // initMIDlet, so seeded records exist before the MIDlet first reads them.
            emulator.initParams(new ArrayList(Arrays.asList(args)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
            seed.run();
            emulator.initMIDlet(true);
          }
          catch (Exception e)
          {
            // This is thrown on the host thread, so the test sees it only as the 20-second wait
            // below timing out.
            throw new IllegalStateException("the emulator did not start: " + e);
          }
        }
      };
      // A daemon, so the emulator never keeps the JVM alive after the tests.
      host.setDaemon(true);
      host.start();
    }
    waitFor(new Condition()
    {
      public boolean holds()
      {
        // The display is asked for only once the application has shown its first screen: an
        // earlier Display.getDisplay, while the host still sets the MIDlet up, can give this
        // thread a display of its own that the MIDlet never uses.
        return Nimbuzz.getInstance() != null && (Contact.introCanvas != null || Contact.getActiveScreen() != null)
            && current() != null;
      }
    }, 20000);
    return Nimbuzz.getInstance();
  }

  private static File writeJad(Properties extra) throws IOException
  {
    Properties jad = new Properties();
    FileInputStream in = new FileInputStream("app.jad");
    try
    {
      // Properties.load also accepts ':' as the key separator, so "Name: value" lines of a JAD
      // read as attributes.
      jad.load(in);
    }
    finally
    {
      in.close();
    }
    if (extra != null)
    {
      // putAll replaces an app.jad attribute with an extra attribute of the same name.
      jad.putAll(extra);
    }
    File file = File.createTempFile("app", ".jad");
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    try
    {
      for (Enumeration e = jad.propertyNames(); e.hasMoreElements();)
      {
        String name = (String) e.nextElement();
        // Attributes come out in the order of the Properties enumeration, not in app.jad's order,
        // one "name: value" line each, in UTF-8.
        out.write((name + ": " + jad.getProperty(name) + "\n").getBytes("UTF-8"));
      }
    }
    finally
    {
      out.close();
    }
    return file;
  }

  public static Displayable current()
  {
    Nimbuzz midlet = Nimbuzz.getInstance();
    // Null until the MIDlet instance exists; after that, whatever Displayable its display shows
    // now.
    return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
  }

  /** Presses and releases a key on the current Displayable. */
  public static void pressKey(int keyCode)
  {
    // Press and release go straight to the display access, past the device's button mapping, so
    // keyCode arrives unchanged.
    DisplayAccess access = MIDletBridge.getMIDletAccess(Nimbuzz.getInstance()).getDisplayAccess();
    access.keyPressed(keyCode);
    access.keyReleased(keyCode);
  }

  /**
   * Presses and releases a device button, the way a person does on the emulator's keypad: the
   * button is found by its functional name (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT,
   * KEY_NUM0..KEY_NUM9, ...) and goes through the device's input method, which hands it to the
   * current Displayable (a canvas gets the key; a TextBox its command or its text).
   */
  public static void pressButton(String functionalName)
  {
    J2SEButton button = button(functionalName);
    J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    input.buttonPressed(button, '\0');
    input.buttonReleased(button, '\0');
  }

  private static J2SEButton button(String functionalName)
  {
    // Buttons are compared by identity with the ButtonName constant and the first match wins; a
    // name no button carries throws IllegalArgumentException.
    ButtonName name = ButtonName.getButtonName(functionalName);
    Vector buttons = DeviceFactory.getDevice().getButtons();
    for (int i = 0; i < buttons.size(); i++)
    {
      Object b = buttons.elementAt(i);
      if (b instanceof J2SEButton && ((J2SEButton) b).getFunctionalName() == name)
      {
        return (J2SEButton) b;
      }
    }
    throw new IllegalArgumentException("the device has no button " + functionalName);
  }

  /** Types text into the current TextBox, as the emulator's paste into the editor does. */
  public static void typeText(String text)
  {
    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).clipboardPaste(text);
  }

  /**
   * Starts the chat stand-in in this JVM on the client's port (5222) for the domain the client
   * expects, with the users of stubs/accounts.txt; the caller stops it. The MIDlet finds it with
   * the JAD attribute Server-Host = 127.0.0.1.
   */
  public static ChatServer startChatServer() throws IOException
  {
    return startChatServer(0);
  }

  /**
   * Same, with the HTTP services on this port (0 picks a free one); HTTP binding needs the port
   * the client addresses, ChatServer.DEFAULT_HTTP_PORT.
   */
  public static ChatServer startChatServer(int webPort) throws IOException
  {
    // Listens on the default port and domain, with the users read from stubs/accounts.txt.
    ChatServer server = ChatServer.start(ChatServer.DEFAULT_PORT, ChatServer.DEFAULT_DOMAIN, new File("stubs/accounts.txt"));
    int web = server.startWeb(webPort);
    // With the JVM-wide proxy properties set, HTTP requests made through the JDK's URL connections
    // go to the server's web port, whatever host they name.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(web));
    return server;
  }

  /**
   * True once the MIDlet has ended itself through its own exit path (Nimbuzz.quit, which
   * notifies the emulator that it is destroyed).
   */
  public static boolean midletDestroyed()
  {
    try
    {
      // Reads the MIDlet's private exiting flag. Any reflection failure becomes an
      // IllegalStateException, so a missing field fails the test instead of reading as false.
      Field exiting = Nimbuzz.class.getDeclaredField("exiting");
      exiting.setAccessible(true);
      return exiting.getBoolean(Nimbuzz.getInstance());
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  /** The screen as the emulator paints it now. */
  public static BufferedImage screenshot()
  {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    // Full display size, painted by the emulator's own paintDisplayable, so the image matches the
    // emulated screen at this moment.
    BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = image.getGraphics();
    display.paintDisplayable(g, 0, 0, display.getFullWidth(), display.getFullHeight());
    g.dispose();
    return image;
  }

  /**
   * Polled by waitFor on the test thread between sleeps of 50 ms, so holds should return quickly.
   */
  public interface Condition
  {
    boolean holds();
  }

  private static boolean holds(Condition condition)
  {
    try
    {
      return condition.holds();
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  /**
   * Waits until the condition holds; fails the test after the timeout. A condition that throws
   * (a list read while the client builds it again) does not hold yet.
   */
  public static void waitFor(Condition condition, long timeoutMillis) throws InterruptedException
  {
    // The deadline is checked only after a failed check, so a condition that comes true right at
    // the end still passes; 5000 ms allows about 100 checks.
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!holds(condition))
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("condition not met within " + timeoutMillis + " ms");
      }
      Thread.sleep(50);
    }
  }
}
