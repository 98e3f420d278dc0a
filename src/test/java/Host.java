/*
 * Launches the program once per JVM on MicroEmulator's headless device and drives it through
 * BitmapFont's static fields. The tests share those fields with the running program because its
 * classes load from the system class loader. Every wait polls a condition and fails after ten
 * seconds, and start must run before the other helpers, which reach the canvas and device it
 * creates.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Starts the program once per test JVM on MicroEmulator's headless device, which paints the
 * canvas as the emulator does, and presses keys on it as a player would.
 */
public final class Host {
  /**
   * Set before launching, so a start that throws is not tried again by a later test class.
   */
  private static boolean started;

  public static synchronized void start() throws Exception {
    if (!started) {
      started = true;
      // A 240 by 320 resizable screen and a record store kept in memory, so each JVM begins with
      // no saved records.
      Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "memory",
          "--appclassloader", "system", "App", "--propertiesjad", "App.jad"});
      until(() -> BitmapFont.gameState == 1 && !BitmapFont.loading);
    }
  }

  public static void until(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10000L;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(5L);
    }
  }

  // Turns or resizes the emulated screen, as the resizable device does.
  public static void resize(int width, int height) {
    DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
    display.setDisplayRectangle(new Rectangle(0, 0, width, height));
    display.setDisplayPaintable(new Rectangle(0, 0, width, height));
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
  }

  // One press and release, each given time for a frame to handle it.
  public static void press(int keyCode) throws Exception {
    // Once pressWaiting clears, the frame loop has taken the press, so the next press cannot
    // overwrite it in its slot.
    BitmapFont.mainCanvas.keyPressed(keyCode);
    until(() -> !BitmapFont.pressWaiting);
    Thread.sleep(40L);
    BitmapFont.mainCanvas.keyReleased(keyCode);
    until(() -> !BitmapFont.releaseWaiting);
    Thread.sleep(40L);
  }

  // Stops the frame loop, gives input, then paints frames as the loop would, and starts it again.
  public static Image paint(int frames, Runnable input) throws Exception {
    // The 50 ms sleep lets a frame that is already being painted finish before the input arrives.
    BitmapFont.continuousRepaint = false;
    Thread.sleep(50L);
    input.run();
    Image image = Image.createImage(240, 320);
    for (int i = 0; i < frames; i++) {
      // Reset before each call, so every paint starts from paintPhase 0 with animation on.
      BitmapFont.paintPhase = 0;
      BitmapFont.isAnimating = true;
      BitmapFont.mainCanvas.paint(image.getGraphics());
    }
    BitmapFont.continuousRepaint = true;
    BitmapFont.loopThread.interrupt();
    return image;
  }
}
