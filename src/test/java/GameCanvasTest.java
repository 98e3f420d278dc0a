/*
 * Plays the game through the running program one key at a time, with Host driving the emulator and
 * waiting for states, and checks the game's settings and painted pixels. start types the Message
 * once for all the tests. Each test plays from the main menu and must leave back to it, because
 * the next test selects menu items from there. NAME_ASCENDING runs them from t1 to t9 in order
 * against one shared program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game as the program runs it from the main menu's Play, with the Message "HI".
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasTest {
  // The placeholder tile of frame i is grey 255 - 4 * i: H is frame 10, I frame 11.
  static final int H = 0xD7D7D7;
  /**
   * 255 - 4 * 11 = 211 = 0xD3, as H's 255 - 40 = 215 = 0xD7.
   */
  static final int I = 0xD3D3D3;

  @BeforeClass
  public static void start() throws Exception {
    Host.start();
    // A run that shows the language screen leaves it for the main menu first.
    if (BitmapFont.screen == BitmapFont.screenIds[0]) {
      Host.press(-5);
    }
    ProgramTest.select("Message");
    // 4 twice gives H; 4 three times in the next cell gives I.
    Host.press(52);
    Host.press(52);
    Host.press(-4);
    Host.press(52);
    Host.press(52);
    Host.press(52);
    // On the Message screen handleMenuKey sends -7 back to the main menu, and the text typed is
    // kept.
    Host.press(-7);
    assertEquals("HI", BitmapFont.textField.getText());
  }

  // Each test starts from the main menu with the values kept between plays cleared.
  @Before
  public void clear() {
    for (int i = 0; i < 5; i++) {
      // mainCanvas carries these values from one play to the next (see t8), so they are zeroed to
      // keep one test's settings out of the next.
      BitmapFont.mainCanvas.keptValues[i] = 0;
    }
  }

  // Plays in the given Mode until the first run of the sweep has brought the Message in.
  static GameCanvas play(int mode) throws Exception {
    // Mode cycles 0, 1, 2, so at most two selects reach any mode.
    while (BitmapFont.mode != mode) {
      ProgramTest.select("Mode");
    }
    ProgramTest.select("Play");
    // Returns once the game runs and its first sweep is done.
    Host.until(() -> BitmapFont.gameState == 3 && !BitmapFont.gameCanvas.sweeping);
    return BitmapFont.gameCanvas;
  }

  static void leave() throws Exception {
    Host.press(-7);
    Host.until(() -> BitmapFont.isMainMenu());
  }

  // One frame painted as the loop would.
  static int[] frame() throws Exception {
    Image image = Host.paint(1, () -> {});
    int[] rgb = new int[240 * 320];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
    for (int i = 0; i < rgb.length; i++) {
      // Alpha is masked off so that pixels compare as 0xRRGGBB.
      rgb[i] &= 0xFFFFFF;
    }
    return rgb;
  }

  static int at(int[] rgb, int x, int y) {
    // Row-major: pixel (x, y) of the 240-wide frame.
    return rgb[y * 240 + x];
  }

  @Test
  public void t1_mode0ShowsTheMessageAs16pxTiles() throws Exception {
    play(0);
    int[] rgb = frame();
    // Focus 0 puts the loop's start mid-screen; the middle row is 40 + 7 * 16 down.
    assertEquals(H, at(rgb, 128, 160));
    assertEquals(I, at(rgb, 144, 160));
    assertEquals(0, at(rgb, 160, 160));
    assertEquals(0, at(rgb, 128, 20));
    leave();
  }

  @Test
  public void t2_mode1TurnsItWith10pxTiles() throws Exception {
    play(1);
    int[] rgb = frame();
    // The middle row is a column 45 + 70 from the left, read downward from 15.
    assertEquals(H, at(rgb, 120, 20));
    assertEquals(I, at(rgb, 120, 30));
    assertEquals(0, at(rgb, 120, 40));
    assertEquals(0, at(rgb, 20, 20));
    // UP in the turned layout is LEFT: the focus moves, the hue stays.
    Host.press(-1);
    assertEquals(290 - 10, BitmapFont.gameCanvas.keptValues[1]);
    assertEquals(0, BitmapFont.gameCanvas.track.hue);
    leave();
  }

  @Test
  public void t3_mode2PlaysTheWideLayoutWithItsKeys() throws Exception {
    GameCanvas game = play(2);
    Host.press(-1);
    Host.press(-4);
    assertEquals(16, game.keptValues[1]);
    assertEquals(10, game.track.hue);
    int[] rgb = frame();
    // One tile to the right of the view puts the Message one tile further left.
    assertEquals(H, at(rgb, 112, 160));
    assertEquals(I, at(rgb, 128, 160));
    leave();
  }

  @Test
  public void t4_rightSoftKeyLeavesToTheMainMenu() throws Exception {
    GameCanvas game = play(0);
    leave();
    // Leaving drops the game, its track colours and the back buffer.
    assertNull(BitmapFont.gameCanvas);
    assertNull(game.track.colors);
    assertNull(BitmapFont.backBuffer);
    assertEquals(BitmapFont.screenIds[1], BitmapFont.screen);
  }

  @Test
  public void t5_backlightPauseAndTrialTime() throws Exception {
    GameCanvas game = play(0);
    long now = System.currentTimeMillis();
    long played = BitmapFont.playedMs;
    // 300 ms of play must add at least 200 ms, which leaves room for timing.
    Thread.sleep(300L);
    // The loop flashes the backlight every 100 ms, and game frames count towards the trial.
    assertTrue(BitmapFont.nextBacklightFlash >= now + 100L);
    assertTrue(BitmapFont.playedMs >= played + 200L);
    // A hidden screen pauses the game and its time; Continue goes on with the same game.
    BitmapFont.display.setCurrent(new Form("other"));
    Host.until(() -> BitmapFont.nextState == 1 && BitmapFont.screen == BitmapFont.screenIds[4]);
    played = BitmapFont.playedMs;
    Thread.sleep(300L);
    BitmapFont.display.setCurrent(BitmapFont.mainCanvas);
    Host.until(() -> BitmapFont.gameState == 1);
    // enterScreen reset lastFrameTime, so the hidden 300 ms are not counted; the 100 ms allows for
    // frames after the return.
    assertTrue(BitmapFont.playedMs < played + 100L);
    // The pause screen has only Continue, at selection 0.
    Host.press(-5);
    Host.until(() -> BitmapFont.gameState == 3);
    assertSame(game, BitmapFont.gameCanvas);
    leave();
  }

  @Test
  public void t6_keysTurnTheHueAndShowTheMarkers() throws Exception {
    GameCanvas game = play(0);
    Host.press(-1);
    Host.press(-1);
    // Two presses of 10 each take the hue from 0 to 20.
    assertEquals(20, game.track.hue);
    // setHue refuses values below 0, so DOWN stops there.
    for (int i = 0; i < 3; i++) {
      // 20, 10, 0, then refused.
      Host.press(-2);
    }
    assertEquals(0, game.track.hue);
    // 1 shows the markers: the bright hue behind the tiles, the left one dark over the first half.
    Host.press(49);
    int[] rgb = frame();
    // x 60 lies in the left half and x 200 in the right.
    assertEquals(game.track.colors[1][0], at(rgb, 60, 160));
    assertEquals(game.track.colors[0][0], at(rgb, 200, 160));
    assertEquals(H, at(rgb, 128, 160));
    leave();
  }

  @Test
  public void t7_aFinishedSweepLeavesTheMessageInTheHalfItCrossed() throws Exception {
    // Focus 240 puts the second half's first column (track 240) at x 120.
    BitmapFont.mainCanvas.keptValues[1] = 240;
    GameCanvas game = play(0);
    // Before the sweep, no part of the Message is shown at x 128.
    assertEquals(0, at(frame(), 128, 160));
    // * turns the next run up over the second half; FIRE starts it.
    Host.press(42);
    Host.press(-5);
    assertTrue(!game.track.isIdle());
    Host.until(() -> !game.sweeping);
    assertEquals(10, game.dataB[7 * 14]);
    assertEquals(H, at(frame(), 128, 160));
    leave();
  }

  @Test
  public void t8_theNextPlayKeepsTheHueFocusAndFade() throws Exception {
    play(0);
    Host.press(-1);
    Host.press(-4);
    Host.press(57);
    leave();
    GameCanvas game = play(0);
    assertEquals(10, game.track.hue);
    assertEquals(16, game.keptValues[1]);
    // Fade 1 is the copy with alpha 7 * 32, so H lets some of the black through.
    assertEquals(0xBDBDBD, at(frame(), 112, 160));
    leave();
  }

  @Test
  public void t9_aRunDownEndsAtASpeedThatDoesNotDivide120() throws Exception {
    // 120 / 16 is 7.5, so no run of steps lands on 120 exactly.
    BitmapFont.mainCanvas.sweepSpeed = 16;
    try {
      GameCanvas game = play(0);
      assertEquals(10, game.dataA[7 * 15]);
    } finally {
      // mainCanvas is shared by every test, so the speed goes back to 5 even when the assertion
      // fails.
      BitmapFont.mainCanvas.sweepSpeed = 5;
    }
    leave();
  }
}
