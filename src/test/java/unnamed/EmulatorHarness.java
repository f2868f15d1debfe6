package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.nimbuzz.Nimbuzz;

/**
 * Boots the MIDlet in MicroEmulator's headless host, in this JVM, the way the README's headless
 * command does, and drives it through the emulator: keys go to the current Displayable through
 * the emulator's display access, and screenshots come from the emulator's own painting. One
 * MIDlet per JVM (the build runs each test class in a fresh JVM).
 */
public final class EmulatorHarness
{
  private EmulatorHarness()
  {
  }

  /** Starts the MIDlet with app.jad; extra attributes override or add JAD attributes. */
  public static Nimbuzz start(Properties extra) throws Exception
  {
    if (Nimbuzz.getInstance() == null)
    {
      final String jad = writeJad(extra).getAbsolutePath();
      Thread host = new Thread()
      {
        public void run()
        {
          Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad,
              "com.nimbuzz.Nimbuzz" });
        }
      };
      host.setDaemon(true);
      host.start();
    }
    waitFor(new Condition()
    {
      public boolean holds()
      {
        return Nimbuzz.getInstance() != null && current() != null;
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
      jad.load(in);
    }
    finally
    {
      in.close();
    }
    if (extra != null)
    {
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
    return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
  }

  /** Presses and releases a key on the current Displayable. */
  public static void pressKey(int keyCode)
  {
    DisplayAccess access = MIDletBridge.getMIDletAccess(Nimbuzz.getInstance()).getDisplayAccess();
    access.keyPressed(keyCode);
    access.keyReleased(keyCode);
  }

  /** The screen as the emulator paints it now. */
  public static BufferedImage screenshot()
  {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    BufferedImage image = new BufferedImage(display.getFullWidth(), display.getFullHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = image.getGraphics();
    display.paintDisplayable(g, 0, 0, display.getFullWidth(), display.getFullHeight());
    g.dispose();
    return image;
  }

  public interface Condition
  {
    boolean holds();
  }

  /** Waits until the condition holds; fails the test after the timeout. */
  public static void waitFor(Condition condition, long timeoutMillis) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("condition not met within " + timeoutMillis + " ms");
      }
      Thread.sleep(50);
    }
  }
}
