/*
 * Starts the program: the first startApp hands the display to BitmapFont and shows a new
 * MainCanvas, pauseApp pauses a running game, and destroyApp marks the program as quitting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: hands the display to BitmapFont and shows the main canvas, which repaints
 * continuously.
 */
public final class App extends MIDlet {
  public final void startApp() {
    // A resume after pauseApp keeps the running canvas.
    if (BitmapFont.mainCanvas == null) {
      BitmapFont.display = Display.getDisplay(this);
      BitmapFont.display.setCurrent(new MainCanvas(true, this));
    }
  }

  public final void pauseApp() {
    BitmapFont.pauseGame();
  }

  public final void destroyApp(boolean unconditional) {
    BitmapFont.quitting = true;
  }
}
