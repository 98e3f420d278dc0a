/*
 * Cuts the trial read from App.jad to 300 ms, so Play ends the game on screenIds[3] with
 * gameCanvas dropped. The time played is read back after a reload, so Play then ends at once, and
 * Buy quits with gameState 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// App.jad's two keys make the shipped program a trial copy.
public class TrialTest {
  @Test
  public void spentTrialEndsTheGameKeepsTheTimeAndOffersBuy() throws Exception {
    Host.start();
    assertTrue(BitmapFont.hasDownloaded);
    assertEquals(120000L, BitmapFont.trialDurationMs);
    BitmapFont.trialDurationMs = 300L;
    Host.press(-5);
    ProgramTest.select("Play");
    Host.until(() -> BitmapFont.gameState == 1 && BitmapFont.screen == BitmapFont.screenIds[3]);
    assertTrue(BitmapFont.playedMs >= 300L);
    assertNull(BitmapFont.gameCanvas);
    // The spent time is read back by the next start, and Play ends at once.
    BitmapFont.playedMs = 0L;
    BitmapFont.nextState = 0;
    Host.until(() -> BitmapFont.gameState == 1 && !BitmapFont.loading && BitmapFont.isMainMenu());
    assertTrue(BitmapFont.playedMs >= 300L);
    ProgramTest.select("Play");
    Host.until(() -> BitmapFont.gameState == 1 && BitmapFont.screen == BitmapFont.screenIds[3]);
    ProgramTest.select("Buy");
    Host.until(() -> BitmapFont.quitting);
    assertEquals(5, BitmapFont.gameState);
  }
}
