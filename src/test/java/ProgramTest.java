/*
 * Follows the program from its first start to Exit on the one instance Host launched, with method
 * names fixing the order. Each test starts on the screen and selection the previous one left. t1
 * needs the empty record store of a fresh JVM, and t9 must come last because the program quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The program's flow from the first start to Exit, in order, on one running program.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramTest {
  @BeforeClass
  public static void start() throws Exception {
    Host.start();
  }

  /**
   * Steps down until the selected item starts with the name, then presses OK. The wait also ends
   * on quitting, because Exit quits before the press is taken.
   */
  static void select(String item) throws Exception {
    while (!BitmapFont.itemText(BitmapFont.items[BitmapFont.selection]).startsWith(item)) {
      Host.press(-2);
    }
    BitmapFont.mainCanvas.keyPressed(-5);
    Host.until(() -> !BitmapFont.pressWaiting || BitmapFont.quitting);
    BitmapFont.mainCanvas.keyReleased(-5);
  }

  @Test
  public void t1_firstStartLoadsScreensThenAsksForLanguage() {
    // No language has been chosen yet, so the first screen id is the one shown.
    assertEquals(BitmapFont.screenIds[0], BitmapFont.screen);
    assertEquals(-1, BitmapFont.languageIndex);
    assertNotNull(BitmapFont.moreGames);
  }

  @Test
  public void t2_chosenLanguageIsKeptForTheNextStart() throws Exception {
    // One step down and OK choose fr, the second language.
    Host.press(-2);
    Host.press(-5);
    assertEquals("fr", BitmapFont.mainCanvas.getLabel());
    assertEquals(BitmapFont.screenIds[1], BitmapFont.screen);
    // Loading again reads the record: the main menu comes first.
    BitmapFont.languageIndex = -1;
    BitmapFont.nextState = 0;
    Host.until(() -> BitmapFont.gameState == 1 && !BitmapFont.loading && BitmapFont.languageIndex != -1);
    assertEquals("fr", BitmapFont.mainCanvas.getLabel());
    assertEquals(BitmapFont.screenIds[1], BitmapFont.screen);
  }

  @Test
  public void t3_mainMenuRepeatsHeldKeys() throws Exception {
    String shown = "";
    for (int i = 0; i < BitmapFont.items.length; i++) {
      shown += BitmapFont.itemText(BitmapFont.items[i]) + ",";
    }
    // More games is listed only when the screen reports moreGamesEnabled.
    assertEquals(BitmapFont.moreGames.moreGamesEnabled ? "Play,Mode 0,Message,More games,Exit,"
        : "Play,Mode 0,Message,Exit,", shown);
    // A press followed by one repeat moves two steps, from 0 to 2; two presses up return to the
    // first item.
    BitmapFont.mainCanvas.keyPressed(-2);
    BitmapFont.mainCanvas.keyRepeated(-2);
    Host.until(() -> BitmapFont.selection == 2);
    Host.press(-1);
    Host.press(-1);
  }

  @Test
  public void t4_messageIsTypedWithMultiTapAndArrows() throws Exception {
    select("Message");
    // Key 2 twice types B, right closes that cell and key 3 starts the next; the held down arrow
    // changes that letter, leaving BE.
    Host.press(50);
    Host.press(50);
    Host.press(-4);
    Host.press(51);
    BitmapFont.mainCanvas.keyPressed(-2);
    Host.until(() -> BitmapFont.heldKey == -2);
    Thread.sleep(40L);
    assertEquals(2, BitmapFont.verticalArrows.getFrame());
    BitmapFont.mainCanvas.keyReleased(-2);
    Host.until(() -> BitmapFont.heldKey == 16777215);
    // Held keys do not repeat outside the main menu.
    BitmapFont.mainCanvas.keyRepeated(-2);
    Thread.sleep(60L);
    assertEquals("BE", BitmapFont.textField.getText());
    // Leaving the message screen keeps the typed text.
    Host.press(-7);
    assertEquals(BitmapFont.screenIds[1], BitmapFont.screen);
    assertEquals("BE", BitmapFont.textField.getText());
  }

  @Test
  public void t5_modeCyclesThroughItsThreeValues() throws Exception {
    // select's OK already moved mode from 0 to 1; two more OKs go to 2 and then wrap to 0.
    select("Mode");
    assertEquals(1, BitmapFont.mode);
    Host.press(-5);
    assertEquals("Mode 2", BitmapFont.itemText(1));
    Host.press(-5);
    assertEquals(0, BitmapFont.mode);
  }

  @Test
  public void t6_otherScreenSizesShowTheRotationHint() throws Exception {
    Host.resize(320, 240);
    Host.until(() -> BitmapFont.mainCanvas.rotationImage != null);
    // Centring a 96-pixel hint gives rotationX = (320 - 96) / 2 = 112.
    assertEquals((320 - 96) / 2, BitmapFont.mainCanvas.rotationX);
    Host.resize(240, 320);
    Host.until(() -> BitmapFont.mainCanvas.rotationImage == null);
    int selection = BitmapFont.selection;
    Host.press(-2);
    assertEquals(selection + 1, BitmapFont.selection);
  }

  // Presses wait in two slots, a third overwrites the second, and each frame takes one.
  @Test
  public void t8_keySlotsHandleOnePressAFrame() throws Exception {
    select("Message");
    // 50 fills the first slot and 35 the second; 52 and then 56 each overwrite the second, so the
    // two painted frames take 50 and 56.
    Host.paint(2, () -> {
      BitmapFont.mainCanvas.keyPressed(50);
      BitmapFont.mainCanvas.keyPressed(35);
      BitmapFont.mainCanvas.keyPressed(52);
      BitmapFont.mainCanvas.keyPressed(56);
    });
    // 2 then 8 in one cell: the dropped 35 and the overwritten 52 leave no trace.
    assertEquals("BT", BitmapFont.textField.getText());
    assertTrue(!BitmapFont.pressWaiting && !BitmapFont.nextPressWaiting);
    Host.press(-7);
  }

  @Test
  public void t9_exitQuits() throws Exception {
    select("Exit");
    Host.until(() -> BitmapFont.quitting);
  }
}
