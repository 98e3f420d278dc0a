/*
 * Holds the program's menus and shared state in statics. loadResources reads the saved language
 * and play time, then startAction starts a thread on mainCanvas for the screens while paintMenu
 * draws the loading bar, and enterScreen ends loading and picks a screen's items. handleMenuKey
 * moves the selection and acts on the chosen item, paintMenu draws the title and items, and
 * saveRecord keeps languageIndex and playedMs in the record store. countPlayTime, pauseGame and
 * resumeGame tie the game's frames and pauses to the trial time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * A font, drawn with the system font in one colour, and the holder of the program's statics: the
 * frame loop's fields, the key slots, the one-shot actions and the menu screens.
 */
public final class BitmapFont {
  public int height;
  public Font font;
  public int fontColor;

  /**
   * Two shared fonts: plain for items and titles, bold in a second colour for the selected item.
   */
  public static BitmapFont normalFont = new BitmapFont(Font.STYLE_PLAIN, 0xFFFFFF);
  public static BitmapFont selectedFont = new BitmapFont(Font.STYLE_BOLD, 0xFFCC00);

  public static Display display;
  public static MainCanvas mainCanvas;
  public static Thread loopThread;
  public static MoreGamesCanvas moreGamesCanvas = new MoreGamesCanvas();
  public static MoreGamesScreen moreGames;
  public static GameCanvas gameCanvas;
  public static TextInputField textField;
  public static Image backBuffer;
  public static Graphics backGraphics;
  public static Sprite verticalArrows;
  public static Sprite horizontalArrows;

  /**
   * gameState is the state being run and nextState the one asked for; the shown code uses 1 for
   * the menus and 3 for a running game.
   */
  public static int gameState;
  public static int nextState;
  public static boolean continuousRepaint;
  public static boolean isAnimating;
  public static boolean needsRepaint;
  public static boolean quitting;
  public static int paintPhase;
  public static int pendingAction;
  public static long nextBacklightFlash;
  // Key slots: presses in pressWaiting/pressedKey then nextPressWaiting/nextPressedKey, releases in
  // releaseWaiting/releasedKey then nextReleaseWaiting/nextReleasedKey.
  public static boolean pressWaiting;
  public static int pressedKey;
  public static boolean nextPressWaiting;
  public static int nextPressedKey;
  public static boolean releaseWaiting;
  public static int releasedKey;
  public static boolean nextReleaseWaiting;
  public static int nextReleasedKey;
  public static boolean keyRepeating;
  public static int heldKey;

  // The loading bar fills animStart + animStep of animStart + animRange parts.
  public static int animStart = 5;
  public static int animRange;
  public static int animStep;
  public static boolean loading;

  public static int mode;
  public static int startedMode;
  public static int viewSpeed;
  public static int charsetLastIndex = 36;
  public static String[] labels = {"en", "fr", "it", "de", "es", "pt", "nl", "pl"};
  // The index of the chosen language in labels; -1 until one is chosen.
  public static int languageIndex = -1;

  // Language, main menu, Message, trial over and pause.
  public static int[] screenIds = {0, 1, 2, 3, 4};
  public static int nextScreenId = 1;
  public static int screen;
  public static int selection;
  public static int[] items = new int[0];

  public static String trialHtmlKey = "Trial-Html";
  public static String trialTimeLimitKey = "Trial-Time-Limit";
  public static String trialHtmlValue;
  public static boolean hasDownloaded;
  /**
   * Trial length: 300000 ms is five minutes of counted play.
   */
  public static long trialDurationMs = 300000L;
  public static long playedMs;
  public static long lastFrameTime;
  public static boolean menuDirty;
  public static boolean buttonHeld;
  public static boolean hasFocus;

  /**
   * Medium system font in the given style; height is its line height, which sets the menu's row
   * spacing.
   */
  public BitmapFont(int style, int color) {
    this.font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    this.height = this.font.getHeight();
    this.fontColor = color;
  }

  /**
   * Width of the whole string s in this font, not of one character.
   */
  public final int getCharWidth(String s) {
    return this.font.stringWidth(s);
  }

  public final void drawString(Graphics g, String s, int x, int y, int anchor) {
    g.setFont(this.font);
    g.setColor(this.fontColor);
    g.drawString(s, x, y, anchor);
  }

  // State 0: loads the sprites and the record, then loads the screens behind the loading bar.
  public static void loadResources() throws Exception {
    loadArrows();
    try {
      // Opened with create true, so a first run gets an empty store and keeps the defaults.
      RecordStore rs = RecordStore.openRecordStore("program", true);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // readByte sign-extends, so a saved -1 comes back as -1.
        languageIndex = in.readByte();
        playedMs = in.readLong();
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
    // mainCanvas must already exist, since startAction synchronizes on it.
    startAction(0);
  }

  public static void saveRecord() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Nine bytes: the language index as one byte, then the played time as a long, the layout
      // loadResources reads back.
      out.writeByte(languageIndex);
      out.writeLong(playedMs);
      RecordStore rs = RecordStore.openRecordStore("program", true);
      // Record 1 is replaced once it exists; in a new store the first addRecord gets id 1, the one
      // loadResources reads.
      if (rs.getNumRecords() > 0) {
        rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
      } else {
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
      }
      rs.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // Action 0, on its own thread.
  public static void loadScreens() {
    textField = new TextInputField();
    textField.configure(16, 10, 0xFFFFFF);
    // Centred on x 120, the middle of the 240-wide area paintMenu fills: a field 100 wide starts
    // at x 70.
    textField.setOrigin(120 - (textField.getWidth() >> 1), 160);
    moreGames = new MoreGamesScreen();
  }

  // Runs MainCanvas.runStateAction(action) on a new thread while the menu paints the loading bar.
  public static void startAction(int action) {
    nextState = 1;
    loading = true;
    // wait releases the lock so the new thread can take it on mainCanvas; this caller stays
    // blocked until something notifies mainCanvas, and only then clears pendingAction to -1.
    synchronized (mainCanvas) {
      pendingAction = action;
      new Thread(mainCanvas).start();
      try {
        mainCanvas.wait();
      } catch (InterruptedException e) {
      }
      pendingAction = -1;
    }
  }

  // Flag 4 makes the screen the current one.
  public static void setFlag(int id, int flag) {
    // Any other flag is ignored.
    if (flag == 4) {
      enterScreen(id);
    }
  }

  public static void enterScreen(int id) {
    // A nonzero lastFrameTime means game frames were being counted: the time is saved and the
    // clock reset, so countPlayTime starts afresh instead of counting the time spent away from the
    // game.
    if (lastFrameTime != 0) {
      lastFrameTime = 0;
      saveRecord();
    }
    screen = id;
    selection = 0;
    // Main menu: Play, Mode, Message, More games only when enabled, and Exit; trial over: Buy and
    // Exit; every other screen: Continue. The language and Message screens draw their own content
    // instead.
    if (id == screenIds[1]) {
      items = moreGames.moreGamesEnabled ? new int[] {0, 1, 2, 3, 4} : new int[] {0, 1, 2, 4};
    } else if (id == screenIds[3]) {
      items = new int[] {5, 4};
    } else {
      items = new int[] {6};
    }
    // Clearing loading here is what ends the loading bar in paintMenu.
    loading = false;
    nextState = 1;
  }

  public static boolean isMainMenu() {
    return gameState == 1 && !loading && screen == screenIds[1];
  }

  public static void loadArrows() {
    try {
      verticalArrows = new Sprite(Image.createImage("/arrows_vertical.png"), 10, 6);
      horizontalArrows = new Sprite(Image.createImage("/arrows_horizontal.png"), 6, 10);
    } catch (Exception e) {
    }
  }

  public static void releaseArrows() {
    verticalArrows = null;
    horizontalArrows = null;
  }

  // Hidden or off-size: a running game is paused.
  public static void pauseGame() {
    // Only a running game with no other state asked for is paused, so a game already leaving is
    // not sent to the pause screen.
    if (gameState == 3 && nextState == 3) {
      enterScreen(screenIds[4]);
    }
  }

  // true goes back into the paused game; false returns to the menu, the trial-over screen once a
  // trial copy's time is spent.
  public static void resumeGame(boolean resume) {
    if (resume) {
      nextState = 3;
    } else {
      // Example: a downloaded copy with playedMs of 300000 or more goes to trial over; any other
      // copy goes to the main menu.
      enterScreen(hasDownloaded && playedMs >= trialDurationMs ? screenIds[3] : screenIds[1]);
    }
  }

  // Called by the game each frame: counts a trial copy's play time and ends the game when it is
  // spent.
  public static void countPlayTime() {
    long now = System.currentTimeMillis();
    // Time counts only while menuDirty is set, and the first frame after lastFrameTime was reset
    // to 0 only starts the clock. Example: frames at 1000 and 1040 add 40 ms.
    if (menuDirty) {
      if (lastFrameTime != 0) {
        playedMs += now - lastFrameTime;
      }
      // Once the trial is spent in a running game, state 4 is asked for a single time, because
      // nextState is no longer 3 afterwards.
      if (playedMs >= trialDurationMs && nextState == 3) {
        nextState = 4;
      }
    }
    lastFrameTime = now;
  }

  public static void quitGame() {
    quitting = true;
    // The record is saved before notifyDestroyed, which ends the MIDlet without calling
    // destroyApp.
    saveRecord();
    mainCanvas.midlet.notifyDestroyed();
  }

  public static void handleMenuKey(int keyCode, int action) {
    // Keys are dropped while the loading bar shows.
    if (loading) {
      return;
    }
    if (screen == screenIds[2]) {
      // && binds before ||, so digits and any key that is neither FIRE nor -7 go to the text
      // field, and FIRE or -7 returns to the main menu.
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || action != Canvas.FIRE && keyCode != -7) {
        textField.handleKey(keyCode, action);
      } else {
        enterScreen(screenIds[1]);
      }
      return;
    }
    // The language screen lists the 8 labels, every other screen its items.
    int count = screen == screenIds[0] ? labels.length : items.length;
    if (action == Canvas.UP) {
      // Selection wraps: UP from 0 goes to count - 1, and DOWN from the last goes to 0.
      selection = selection > 0 ? selection - 1 : count - 1;
    } else if (action == Canvas.DOWN) {
      selection = selection < count - 1 ? selection + 1 : 0;
    } else if (action == Canvas.FIRE) {
      if (screen == screenIds[0]) {
        // The selection indexes labels: 2 is "it".
        languageIndex = selection;
        saveRecord();
        enterScreen(screenIds[1]);
        return;
      }
      switch (items[selection]) {
        case 0:
          startAction(1);
          break;
        case 1:
          // Cycles 0, 1, 2, 0.
          mode = mode < 2 ? mode + 1 : 0;
          break;
        case 2:
          enterScreen(screenIds[2]);
          break;
        case 3:
          // The more-games canvas is shown only if the screen agrees to start.
          if (moreGames.start(null)) {
            moreGamesCanvas.screen = moreGames;
            moreGamesCanvas.showScreen(moreGamesCanvas);
          }
          break;
        case 4:
          quitGame();
          break;
        case 5:
          buttonHeld = true;
          nextState = 5;
          break;
        case 6:
          resumeGame(true);
      }
    }
  }

  public static void paintMenu(Graphics g) {
    g.setColor(0);
    // Fixed 240x320 layout, cleared whole on every paint.
    g.fillRect(0, 0, 240, 320);
    if (loading) {
      // Each paint adds one step until animRange, so the bar never passes full. Example: animStart
      // 5, animRange 15 and animStep 5 give 200 * 10 / 20 = 100 pixels, half the frame.
      if (animStep < animRange) {
        ++animStep;
      }
      g.setColor(0xFFFFFF);
      g.drawRect(19, 199, 201, 11);
      g.fillRect(20, 200, 200 * (animStart + animStep) / (animStart + animRange), 10);
      return;
    }
    if (screen == screenIds[2]) {
      normalFont.drawString(g, "Message", 120, 40, Graphics.TOP | Graphics.HCENTER);
      textField.paint(g);
      return;
    }
    String title = screen == screenIds[0] ? "Language" : screen == screenIds[3] ? "Trial over" : screen == screenIds[4] ? "Paused" : "Menu";
    normalFont.drawString(g, title, 120, 40, Graphics.TOP | Graphics.HCENTER);
    int count = screen == screenIds[0] ? labels.length : items.length;
    for (int i = 0; i < count; i++) {
      // Row i sits at y 90 + i * (font height + 6), and the selected row uses the bold font.
      String s = screen == screenIds[0] ? labels[i] : itemText(items[i]);
      (i == selection ? selectedFont : normalFont).drawString(g, s, 120, 90 + i * (normalFont.height + 6), Graphics.TOP | Graphics.HCENTER);
    }
  }

  public static String itemText(int item) {
    // Item 1 shows the current mode number; 6 and any unknown item read Continue.
    switch (item) {
      case 0:
        return "Play";
      case 1:
        return "Mode " + mode;
      case 2:
        return "Message";
      case 3:
        return "More games";
      case 4:
        return "Exit";
      case 5:
        return "Buy";
      default:
        return "Continue";
    }
  }
}
