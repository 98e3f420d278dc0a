/*
 * Declares what MoreGamesCanvas drives: handleKey and onKey take the canvas' own key codes rather
 * than raw ones, and state is left to the subclass.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen run by MoreGamesCanvas: update() every 100 ms while shown, paint, keys as handleKey
 * codes (onKey for held keys), the TextBox commands, and stop() when the canvas leaves it.
 */
public abstract class BaseScreen
{
  public byte state;

  public abstract void update();

  public abstract void paint(Graphics g);

  public abstract void handleKey(int k);

  public abstract void onKey(int k);

  public abstract void onCommand(Command cmd);

  public abstract void stop();
}
