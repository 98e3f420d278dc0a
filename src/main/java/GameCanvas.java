import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game: the player's Message as tiles, one tile per character, on TrackRenderer's back
 * buffer, either 240 wide with 16 px tiles or turned with 10 px tiles.
 */
public final class GameCanvas {
  public boolean sweepOnStart;
  public boolean sweepUp;
  public short halfLoopEnd;
  public byte sweepSpeed;
  // Kept between plays (MainCanvas hands over the same array): 0 hue, 1 focus, 2 fade.
  public int[] keptValues;
  public boolean leaveRequested = false;

  public TrackRenderer track = new TrackRenderer();
  // The loop of 29 tile columns, row by row: dataA holds columns 0..14, dataB columns 15..28 and
  // dataC what a run of the sweep brings into the half it crosses.
  public byte[] dataA = new byte[15 * 15];
  public byte[] dataB = new byte[15 * 14];
  public byte[] dataC = new byte[15 * 15];
  public int half;
  public int size;
  public boolean turned = false;
  public boolean sweeping = false;
  public Image image;
  public Image faded;
  public Sprite tiles;

  public final void startGame() throws IOException {
    this.initTrack();
    // halfLoopEnd + 1 is half of the loop of 29 tiles of 16 px.
    this.begin(this.halfLoopEnd + 1, 16);
  }

  public final void initStage() throws IOException {
    this.turned = true;
    this.initTrack();
    this.begin((this.halfLoopEnd + 1) * 10 / 16, 10);
  }

  private void initTrack() {
    if (this.turned) {
      this.track.initVertical(240, 320, 0, 0, 0);
    } else {
      this.track.init(240, 320, 0, 0, 0);
    }
  }

  private void begin(int half, int size) throws IOException {
    this.half = half;
    this.size = size;
    this.image = Image.createImage("/tiles" + size + ".png");
    this.faded = this.track.buildFadedCopies(this.image);
    this.fade();
    this.track.setHue(this.keptValues[0]);
    // Both runs of the sweep start in the middle of the loop, as do the markers.
    this.track.setStartPositions(half, half);
    this.layout(this.dataA, 15, "");
    this.layout(this.dataB, 14, "");
    if (this.sweepOnStart) {
      this.sweep();
    }
  }

  // The Message in the middle row of a half that is cols tiles wide, spaces elsewhere.
  private void layout(byte[] data, int cols, String text) {
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) BitmapFont.textField.indexOfChar(' ');
    }

    for (int i = 0; i < text.length(); i++) {
      data[7 * cols + i] = (byte) BitmapFont.textField.indexOfChar(text.charAt(i));
    }
  }

  // A run of the sweep, down over the first half or, with sweepUp, up over the second.
  private void sweep() {
    this.layout(this.dataC, this.sweepUp ? 14 : 15, BitmapFont.textField.getText());
    this.track.setScroll(this.sweepUp, this.sweepSpeed, 2 * this.half);
    this.track.resetFrameCounter();
    this.sweeping = true;
  }

  // Once a run has finished, the half it crossed keeps the Message it brought in.
  private void finish() {
    if (this.sweeping && this.track.isIdle()) {
      this.sweeping = false;
      if (this.track.scrollSpeed > 0) {
        System.arraycopy(this.dataC, 0, this.dataB, 0, this.dataB.length);
      } else {
        System.arraycopy(this.dataC, 0, this.dataA, 0, this.dataA.length);
      }
    }
  }

  // Fade 0 shows the tiles as they are, fade n the same frames in the copy of buildFadedCopies
  // whose alpha is (8 - n) * 32.
  private void fade() {
    if (this.keptValues[2] == 0) {
      this.tiles = new Sprite(this.image, this.size, this.size);
    } else {
      this.tiles = new Sprite(this.faded, this.size, this.size);
      int[] frames = new int[this.image.getWidth() / this.size];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = (8 - this.keptValues[2]) * frames.length + i;
      }
      this.tiles.setFrameSequence(frames);
    }
  }

  public final void paintMain(Graphics g) {
    int loop = 2 * this.half;
    // The view moves on by viewSpeed pixels a frame.
    this.keptValues[1] = (this.keptValues[1] + BitmapFont.viewSpeed) % loop;
    this.track.setFocus(this.keptValues[1], 0);
    int left = (this.keptValues[1] - 120 + loop) % loop;
    this.track.drawMarkers(g, this.track.markersVisible, left, loop - left, 0, 240, loop, 0, true);
    this.track.drawTiles(g, this.dataA, this.dataB, this.dataC, this.track.scrollSpeed > 0, this.half, 15 * this.size, true, this.tiles);
    this.finish();
    BitmapFont.countPlayTime();
    if (this.leaveRequested) {
      BitmapFont.startAction(2);
    }
  }

  public final void paintAlt(Graphics g) {
    this.track.drawSimpleMarkers(g, this.track.markersVisible, 0, 0);
    this.track.drawVertical(g, this.dataA, this.dataB, this.dataC, this.track.scrollSpeed > 0, this.half, 15 * this.size, true, this.tiles);
    this.finish();
    BitmapFont.countPlayTime();
    if (this.leaveRequested) {
      BitmapFont.startAction(2);
    }
  }

  public final void onKeyEvent(int keyCode, int action) {
    switch (action) {
      case Canvas.UP:
        // setHue refuses values past 0 and 359, so the hue stops there.
        this.track.setHue(this.track.hue + 10);
        this.keptValues[0] = this.track.hue;
        break;
      case Canvas.DOWN:
        this.track.setHue(this.track.hue - 10);
        this.keptValues[0] = this.track.hue;
        break;
      case Canvas.LEFT:
        // LEFT and RIGHT move the focus a tile round the loop.
        this.keptValues[1] = (this.keptValues[1] + 2 * this.half - this.size) % (2 * this.half);
        break;
      case Canvas.RIGHT:
        this.keptValues[1] = (this.keptValues[1] + this.size) % (2 * this.half);
        break;
      case Canvas.FIRE:
        if (this.track.isIdle()) {
          this.sweep();
        }
    }

    // 1 and 3 switch the left and right marker, 0 hides the markers, 7 switches the rainbow
    // colours, 9 fades the tiles a step and * turns the sweep.
    switch (keyCode) {
      case Canvas.KEY_NUM0:
        this.track.setMarkerState(0);
        break;
      case Canvas.KEY_NUM1:
        this.track.setMarkerState(this.track.leftMarkerActive ? 3 : 1);
        break;
      case Canvas.KEY_NUM3:
        this.track.setMarkerState(this.track.rightMarkerActive ? 4 : 2);
        break;
      case Canvas.KEY_NUM7:
        // init builds the colour table again.
        this.track.rainbow = !this.track.rainbow;
        this.initTrack();
        break;
      case Canvas.KEY_NUM9:
        this.keptValues[2] = (this.keptValues[2] + 1) % 9;
        this.fade();
        break;
      case Canvas.KEY_STAR:
        // The next run goes the other way, over the other half.
        this.sweepUp = !this.sweepUp;
    }
  }

  public final void onKeyAlt(int keyCode, int action) {
    // The turned layout is read with the phone's top to the left, so each direction turns a
    // quarter: UP acts as LEFT, LEFT as DOWN, DOWN as RIGHT and RIGHT as UP.
    switch (action) {
      case Canvas.UP:
        action = Canvas.LEFT;
        break;
      case Canvas.LEFT:
        action = Canvas.DOWN;
        break;
      case Canvas.DOWN:
        action = Canvas.RIGHT;
        break;
      case Canvas.RIGHT:
        action = Canvas.UP;
    }

    this.onKeyEvent(keyCode, action);
  }

  public final void releaseResources() {
    this.track.release();
  }
}
