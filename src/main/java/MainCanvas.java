/*
 * Drives a full-screen MIDP game on one canvas and keeps its shared state in static fields of
 * BitmapFont. The constructor starts a thread on run. That thread either performs one state
 * action, when pendingAction is zero or more, or loops to request repaints. Each paint pass
 * applies pending state changes, delivers one queued key press, draws the current state and then
 * delivers one queued release, so game logic runs inside the paint callback. Key callbacks only
 * fill two-slot press and release queues. The loop and paint coordinate through paintPhase,
 * isAnimating and needsRepaint under a lock on loopThread.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
  /**
   * Supplies application properties and platform requests; getProperty and openUrl both go through
   * it.
   */
  public App midlet;
  /**
   * Settings from here to keptValues are handed to each GameCanvas that action 1 creates.
   * viewSpeed goes to BitmapFont instead, and keptValues is passed as the same array reference, so
   * both canvases share its contents.
   */
  public boolean sweepOnStart = true;
  public boolean sweepUp = false;
  public short halfLoopEnd = 231;
  public byte sweepSpeed = 5;

  public int viewSpeed = 0;
  public int[] keptValues = new int[5];
  /**
   * Loaded on the first paint at an unsupported screen size, centred at rotationX and rotationY,
   * and dropped again once the screen is 240x320.
   */
  public Image rotationImage = null;
  public int rotationX = 0;
  public int rotationY = 0;

  public MainCanvas(boolean continuousRepaint, App app) {
    this.setFullScreenMode(true);
    // -1 matches no case in the state switches, so paint draws and handles nothing for the game
    // until applyPendingState copies nextState in.
    BitmapFont.gameState = -1;
    BitmapFont.continuousRepaint = continuousRepaint;
    BitmapFont.pendingAction = -1;
    // Must be set before the thread starts, because run synchronizes on mainCanvas straight away.
    BitmapFont.mainCanvas = this;
    // pendingAction is -1 before the thread starts, so this thread runs the frame loop.
    BitmapFont.loopThread = new Thread(this);
    BitmapFont.loopThread.start();
    BitmapFont.moreGamesCanvas.canvas = this;
    this.midlet = app;
    BitmapFont.trialHtmlValue = this.getProperty(BitmapFont.trialHtmlKey);
    // hasDownloaded is true exactly when the trial URL property exists. The same value is later
    // opened by openUrl from the keys in states 4 and 5 and from action 2.
    BitmapFont.hasDownloaded = BitmapFont.trialHtmlValue != null;
    // The property is read in seconds and stored in milliseconds, e.g. "30" gives 30000. Without
    // the property the existing default stays, and a non-numeric value makes Integer.parseInt
    // throw out of the constructor.
    BitmapFont.trialDurationMs = this.getProperty(BitmapFont.trialTimeLimitKey) == null ? BitmapFont.trialDurationMs : Integer.parseInt(this.getProperty(BitmapFont.trialTimeLimitKey)) * 1000;
  }

  /**
   * Serves both the frame-loop thread and one-shot action threads; pendingAction at the moment the
   * thread begins fixes which role it takes.
   */
  public final void run() {
    // Copied before waiters on mainCanvas are woken, so later changes to pendingAction do not
    // affect this thread.
    int action = BitmapFont.pendingAction;
    synchronized (BitmapFont.mainCanvas) {
      // Wakes any threads waiting on mainCanvas, telling them pendingAction has been read.
      BitmapFont.mainCanvas.notifyAll();
    }

    if (action >= 0) {
      try {
        // Runs on this thread, off the paint callback; any Throwable, not only exceptions, ends
        // the game.
        this.runStateAction(action);
      } catch (Throwable e) {
        BitmapFont.quitGame();
      }

    } else {
      while (!BitmapFont.quitting) {
        // In state 3 nextBacklightFlash is a deadline, so the backlight flashes at most every 100 ms.
        if (BitmapFont.gameState == 3 && BitmapFont.nextBacklightFlash <= System.currentTimeMillis()) {
          // Each flash lasts 200 ms, and the next one is allowed 100 ms later.
          BitmapFont.display.flashBacklight(200);
          BitmapFont.nextBacklightFlash = System.currentTimeMillis() + 100L;
        }

        if (!this.isShown()) {
          // Pauses whenever the canvas is not on screen; this check runs on every loop pass, in
          // addition to hideNotify.
          BitmapFont.pauseGame();
        }

        synchronized (BitmapFont.loopThread) {
          try {
            // With continuous repaint the loop polls every millisecond; otherwise it blocks until
            // paint notifies it.
            if (!BitmapFont.isAnimating) {
              if (BitmapFont.continuousRepaint) {
                BitmapFont.loopThread.wait(1L);
              } else {
                BitmapFont.loopThread.wait();
              }
            }
          } catch (Exception e) {
          }
        }

        if (BitmapFont.continuousRepaint || BitmapFont.isAnimating) {
          // Skip the repaint while a paint pass is still in progress
          BitmapFont.needsRepaint = BitmapFont.paintPhase == 1;
          if (!BitmapFont.needsRepaint) {
            BitmapFont.paintPhase = 0;
            // paintPhase is 0 after this reset, 1 while paint runs and 2 once paint has finished.
            if (this.getWidth() == 240 && this.getHeight() == 320) {
              this.repaint(0, 0, 240, 320);
            } else {
              this.repaint(0, 0, this.getWidth(), this.getHeight());
            }

            try {
              // Pause after each repaint request, on top of the wait above, so with continuous
              // repaint a loop pass takes at least 15 ms.
              Thread.sleep(15L);
            } catch (Exception e) {
            }
          }
        }
      }

    }
  }

  public final void paint(Graphics g) {
    // Only 240x320 is supported; any other size shows a rotation hint
    if (this.getWidth() != 240 || this.getHeight() != 320) {
      // Pauses the game on every paint for as long as the screen size is wrong.
      BitmapFont.pauseGame();
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.rotationImage != null) {
        g.drawImage(this.rotationImage, this.rotationX, this.rotationY, 0);
      } else {
        try {
          // The image is only loaded here, not drawn, so it first appears on the next paint. If
          // loading fails it stays null and is retried on each paint.
          this.rotationImage = Image.createImage("/rotation.png");
          // Subtraction binds before the shift, so this centres the image: a 320-wide screen and a
          // 200-wide image give (320 - 200) >> 1 = 60.
          this.rotationX = this.getWidth() - this.rotationImage.getWidth() >> 1;
          this.rotationY = this.getHeight() - this.rotationImage.getHeight() >> 1;
        } catch (Exception e) {
        }
      }

    } else {
      if (this.rotationImage != null) {
        // Releases the image, so it is reloaded only if the screen is rotated again.
        this.rotationImage = null;
      }

      // System-requested repaints draw nothing; only a pass the loop asked for, with paintPhase
      // at 0, proceeds.
      if (!BitmapFont.continuousRepaint && !BitmapFont.isAnimating || BitmapFont.paintPhase != 0) {
        return;
      }

      try {
        synchronized (BitmapFont.loopThread) {
          // Set under the loopThread lock so the loop's check of paintPhase sees this pass as in
          // progress and skips its next repaint request.
          BitmapFont.paintPhase = 1;
        }

        // State changes are applied before keys, and applyPendingState clears both key queues on
        // each change, so a key pressed just before a transition is dropped.
        this.applyPendingState();
        // Moves the second queued press into the first slot only once the first has been handled,
        // so at most one press is handled per frame.
        if (!BitmapFont.pressWaiting && BitmapFont.nextPressWaiting) {
          BitmapFont.pressWaiting = true;
          BitmapFont.nextPressWaiting = false;
          BitmapFont.pressedKey = BitmapFont.nextPressedKey;
        }

        if (BitmapFont.pressWaiting) {
          // The press is handled before the game is drawn and the release after it, so a press and
          // a release queued in the same frame straddle one draw.
          this.handleKey(BitmapFont.pressedKey, this.mapKey(BitmapFont.pressedKey));
          BitmapFont.pressWaiting = false;
        }

        this.paintGame(g);
        if (!BitmapFont.releaseWaiting && BitmapFont.nextReleaseWaiting) {
          BitmapFont.releaseWaiting = true;
          BitmapFont.nextReleaseWaiting = false;
          BitmapFont.releasedKey = BitmapFont.nextReleasedKey;
        }

        if (BitmapFont.releaseWaiting) {
          this.handleRelease(BitmapFont.releasedKey, this.mapKey(BitmapFont.releasedKey));
          BitmapFont.releaseWaiting = false;
        }
      } catch (Throwable e) {
        // Any failure during state changes, key handling or drawing ends the game.
        BitmapFont.quitGame();
      } finally {
        synchronized (BitmapFont.loopThread) {
          // Clearing isAnimating means that, without continuous repaint, the loop waits again
          // until isAnimating is set for another frame.
          BitmapFont.isAnimating = false;
          BitmapFont.paintPhase = 2;
          // isAnimating was just cleared, so this notifies exactly when the loop skipped a frame
          // during this pass.
          if (BitmapFont.needsRepaint && !BitmapFont.isAnimating) {
            BitmapFont.loopThread.notify();
          }
        }
      }

    }
  }

  public final void hideNotify() {
    BitmapFont.pauseGame();
  }

  public final void showNotify() {
  }

  /**
   * Repeats act as fresh presses only on the main menu; elsewhere a held key produces one press.
   */
  public final void keyRepeated(int keyCode) {
    if (BitmapFont.isMainMenu()) {
      BitmapFont.keyRepeating = true;
      this.keyPressed(keyCode);
    }

  }

  public final void keyPressed(int keyCode) {
    // The pound key is ignored for both presses and releases, so mapKey's pound case is never
    // reached from these callbacks.
    if (keyCode != KEY_POUND) {
      if (!BitmapFont.pressWaiting) {
        BitmapFont.pressWaiting = true;
        BitmapFont.pressedKey = keyCode;
      } else {
        // A second press waits in this slot, and further presses overwrite it before paint catches
        // up. If 4, 6 and 8 are pressed between frames, 4 and 8 are handled and 6 is lost.
        BitmapFont.nextPressWaiting = true;
        BitmapFont.nextPressedKey = keyCode;
      }
    }
  }

  public final void keyReleased(int keyCode) {
    BitmapFont.keyRepeating = false;
    if (keyCode != KEY_POUND) {
      if (!BitmapFont.releaseWaiting) {
        BitmapFont.releaseWaiting = true;
        BitmapFont.releasedKey = keyCode;
      } else {
        BitmapFont.nextReleaseWaiting = true;
        BitmapFont.nextReleasedKey = keyCode;
      }
    }
  }

  // Maps raw key codes to the action codes used by the game screens
  private int mapKey(int keyCode) {
    int action = 0;
    // The default branch sits mid-switch but applies only to codes that no other case lists, and a
    // failing getGameAction leaves 0. The soft key code -7 passes through unchanged.
    switch (keyCode) {
      case -7:
        action = -7;
        break;
      case KEY_POUND:
      case KEY_STAR:
      case KEY_NUM7:
      case KEY_NUM9:
        action = 0;
        break;
      default:
        try {
          action = this.getGameAction(keyCode);
        } catch (Exception e) {
        }
        break;
      case KEY_NUM2:
        action = UP;
        break;
      case KEY_NUM4:
        action = LEFT;
        break;
      case KEY_NUM5:
        action = FIRE;
        break;
      case KEY_NUM6:
        action = RIGHT;
        break;
      case KEY_NUM8:
        action = DOWN;
    }

    return action;
  }

  public final void applyPendingState() throws Exception {
    // gameState takes nextState before acting, so the loop repeats only if an action changed
    // nextState again.
    while (BitmapFont.gameState != BitmapFont.nextState) {
      BitmapFont.gameState = BitmapFont.nextState;
      switch (BitmapFont.gameState) {
        case 0:
          // State 0 loads resources; states 1 to 3 need no set-up here.
          BitmapFont.loadResources();
          break;
        case 1:
        case 2:
        case 3:
        default:
          break;
        case 4:
        case 5:
          // On leaving states 4 and 5, a held button with a trial URL opens the URL, which also
          // quits; otherwise the game resumes. Either way the game canvas is then released.
          if (BitmapFont.buttonHeld) {
            if (BitmapFont.trialHtmlValue == null) {
              BitmapFont.resumeGame(false);
            } else {
              this.openUrl(BitmapFont.trialHtmlValue);
            }
          } else {
            BitmapFont.resumeGame(false);
          }

          if (BitmapFont.gameCanvas != null) {
            BitmapFont.gameCanvas.releaseResources();
            BitmapFont.gameCanvas = null;
          }
      }

      // Every transition discards queued presses and releases in both slots.
      BitmapFont.releaseWaiting = false;
      BitmapFont.nextReleaseWaiting = false;
      BitmapFont.pressWaiting = false;
      BitmapFont.nextPressWaiting = false;
    }

  }

  /**
   * Runs on a separate thread started through run. Each action restarts the animation counters,
   * with animStart 5 and its own animRange, before its loading work.
   */
  private void runStateAction(int action) throws Exception {
    switch (action) {
      case 0:
        BitmapFont.animStart = 5;
        BitmapFont.animRange = 14;
        BitmapFont.animStep = 0;
        BitmapFont.loadScreens();
        // With no language chosen (-1) the flag goes on the first screen id, otherwise on the
        // second.
        if (BitmapFont.languageIndex != -1) {
          BitmapFont.setFlag(BitmapFont.screenIds[1], 4);
        } else {
          BitmapFont.setFlag(BitmapFont.screenIds[0], 4);
        }
        break;
      case 1:
        BitmapFont.animStart = 5;
        BitmapFont.animRange = 21;
        BitmapFont.animStep = 0;
        BitmapFont.releaseArrows();
        BitmapFont.startedMode = BitmapFont.mode;
        // Each start builds a new GameCanvas. Mode 1 prepares it with initStage and every other
        // mode with startGame.
        BitmapFont.gameCanvas = new GameCanvas();
        BitmapFont.gameCanvas.sweepOnStart = this.sweepOnStart;
        BitmapFont.gameCanvas.sweepUp = this.sweepUp;
        BitmapFont.gameCanvas.halfLoopEnd = this.halfLoopEnd;
        BitmapFont.gameCanvas.sweepSpeed = this.sweepSpeed;
        BitmapFont.viewSpeed = this.viewSpeed;
        BitmapFont.gameCanvas.keptValues = this.keptValues;
        switch (BitmapFont.mode) {
          case 0:
            BitmapFont.gameCanvas.startGame();
            break;
          case 1:
            BitmapFont.gameCanvas.initStage();
            break;
          default:
            BitmapFont.gameCanvas.startGame();
        }

        // Takes effect at the next paint, when applyPendingState moves gameState to 3.
        BitmapFont.nextState = 3;
        break;
      case 2:
        BitmapFont.animStart = 5;
        BitmapFont.animRange = 9;
        BitmapFont.animStep = 0;
        // Releases the previous game before loading the arrow sprites and entering nextScreenId.
        if (BitmapFont.gameCanvas != null) {
          BitmapFont.gameCanvas.releaseResources();
          BitmapFont.gameCanvas = null;
        }

        BitmapFont.loadArrows();
        BitmapFont.enterScreen(BitmapFont.nextScreenId);
        // When hasFocus is set this opens the trial URL, which then ends the game.
        if (BitmapFont.hasFocus) {
          this.openUrl(BitmapFont.trialHtmlValue);
        }
    }

  }

  /**
   * Only states 1 and 3 draw anything. Errors from the menu painter are printed and swallowed,
   * while errors from game painting reach paint's catch and quit.
   */
  public final void paintGame(Graphics g) {
    switch (BitmapFont.gameState) {
      case 1:
        try {
          BitmapFont.paintMenu(g);
        } catch (Exception e) {
          e.printStackTrace();
        }
        break;
      case 2:
      case 4:
      default:
        break;
      case 3:
        // Set once, on the first game frame after a trial URL was found, and never cleared here.
        if (BitmapFont.hasDownloaded && !BitmapFont.menuDirty) {
          BitmapFont.menuDirty = true;
        }

        switch (BitmapFont.mode) {
          case 0:
            BitmapFont.gameCanvas.paintMain(g);
            break;
          case 1:
            BitmapFont.gameCanvas.paintAlt(g);
            break;
          default:
            BitmapFont.gameCanvas.paintMain(g);
        }
    }

  }

  public final void handleKey(int keyCode, int action) {
    // heldKey keeps the raw code for drawing; TextInputField, for one, highlights its arrows when
    // heldKey is between -1 and -4.
    BitmapFont.heldKey = keyCode;
    switch (BitmapFont.gameState) {
      case 0:
      case 2:
      default:
        break;
      case 1:
        try {
          // On the menu the left soft key, -6, confirms like FIRE.
          if (keyCode == -6) {
            action = FIRE;
          }

          BitmapFont.handleMenuKey(keyCode, action);
        } catch (Exception e) {
        }
        break;
      case 3:
        switch (BitmapFont.mode) {
          case 0:
            BitmapFont.gameCanvas.onKeyEvent(keyCode, action);
            break;
          case 1:
            BitmapFont.gameCanvas.onKeyAlt(keyCode, action);
            break;
          default:
            BitmapFont.gameCanvas.onKeyEvent(keyCode, action);
        }

        // -7 also asks the game to leave, after the game has seen the key itself.
        if (keyCode == -7 && !BitmapFont.gameCanvas.leaveRequested) {
          BitmapFont.gameCanvas.leaveRequested = true;
        }
        break;
      case 4:
      case 5:
        // In states 4 and 5, -7 resumes, and -6 opens the trial URL if one exists and otherwise
        // also resumes.
        if (keyCode == -7) {
          BitmapFont.resumeGame(false);
        }

        if (keyCode == -6) {
          if (BitmapFont.trialHtmlValue == null) {
            BitmapFont.resumeGame(false);
          } else {
            this.openUrl(BitmapFont.trialHtmlValue);
          }
        }
    }

  }

  public final void handleRelease(int keyCode, int action) {
    if (BitmapFont.keyRepeating) {
      BitmapFont.keyRepeating = false;
    } else {
      // 16777215 matches none of the arrow codes -1 to -4, so no arrow stays highlighted. A
      // release that follows a repeat only clears keyRepeating and leaves heldKey as it was.
      BitmapFont.heldKey = 16777215;
    }

  }

  public final String getLabel() {
    // languageIndex doubles as the label index; -1 falls back to label 0.
    return BitmapFont.languageIndex != -1 ? BitmapFont.labels[BitmapFont.languageIndex] : BitmapFont.labels[0];
  }

  /**
   * Reads the MIDlet's application property; the result is null when the key is absent.
   */
  public final String getProperty(String key) {
    return this.midlet.getAppProperty(key);
  }

  public final Display getDisplay() {
    return BitmapFont.display;
  }

  public final void quit() {
    BitmapFont.quitGame();
  }

  /**
   * The game quits after every request, even when platformRequest throws and the URL is never
   * opened.
   */
  public final void openUrl(String url) {
    try {
      this.midlet.platformRequest(url);
    } catch (ConnectionNotFoundException e) {
    } catch (SecurityException e) {
    }

    BitmapFont.quitGame();
  }
}
