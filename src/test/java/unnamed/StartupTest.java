/*
 * Starts the client with no arguments, checks that the first displayable is a Screen, and waits up
 * to 10 seconds for the intro canvas to exist. It then takes a screenshot and requires more than
 * one colour in it.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The MIDlet starts headless in MicroEmulator and paints its first screen, the intro canvas.
 */
public class StartupTest
{
  @Test
  public void startsAndPaintsTheIntroScreen() throws Exception
  {
    assertNotNull(EmulatorHarness.start(null));
    assertTrue(EmulatorHarness.current() instanceof Screen);
    EmulatorHarness.waitFor(new EmulatorHarness.Condition()
    {
      public boolean holds()
      {
        return Contact.introCanvas != null;
      }
    }, 10000);

    BufferedImage shot = EmulatorHarness.screenshot();
    // Every pixel is compared with the top-left one, and both loops stop at the first difference,
    // so a frame of a single colour fails the assert.
    int first = shot.getRGB(0, 0);
    boolean painted = false;
    for (int y = 0; y < shot.getHeight() && !painted; y++)
    {
      for (int x = 0; x < shot.getWidth() && !painted; x++)
      {
        painted = shot.getRGB(x, y) != first;
      }
    }
    assertTrue("the intro screen paints more than one colour", painted);
  }
}
