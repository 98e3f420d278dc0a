/*
 * Shows one BaseScreen full-screen and drives it. showNotify starts a 100 ms timer whose task
 * queues run on the display's event thread, so update and repaint take turns with keys and
 * commands, and hideNotify stops the timer. keyFor turns raw keys into the screen's codes, and the
 * held key's game action is kept in Globals.lastKeyCode. The screen calls back for fonts and text
 * layout, settings and language, sending a message through a TransitionThread, opening a URL, and
 * returning to MainCanvas through navigate.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The more-games module's full-screen canvas. While shown it runs its screen: update() every 100 ms,
 * paint, keys as the codes handleKey reads (1 select, 2 back, 3 right, 4 left, 5 up, 6 down, 48 the
 * 0 key) and the TextBox commands. It holds what the screen calls on it (Globals.canvas) and reaches
 * the program only through MainCanvas' public calls.
 */
public final class MoreGamesCanvas extends Canvas implements CommandListener, Runnable
{
  /**
   * Every call into the program goes through this MainCanvas.
   */
  public MainCanvas canvas;
  /**
   * Must be set before the first tick or paint, since run, paint and the key handlers use it
   * without a null test.
   */
  public BaseScreen screen;
  // convert and readLanguage are this canvas' own.
  public final MoreGamesCanvas codec = this;
  public int screenWidth;
  public int screenHeight;
  // Numbers the messages sent through submit in this run.
  public int requestCode = 1;
  // Fonts by index, drawn with the system font; sizes holds their heights.
  public int[] sizes = new int[20];
  private Font[] fonts = new Font[20];
  private Timer ticker;

  public MoreGamesCanvas()
  {
    setFullScreenMode(true);
    // Made once, in BitmapFont's static fields, so Globals.canvas points here from then on.
    Globals.canvas = this;
    // Only indexes 11 and 13 get fonts; the other slots stay null and their sizes stay 0.
    fonts[11] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);//Text
    fonts[13] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);//Titles
    sizes[11] = fonts[11].getHeight();
    sizes[13] = fonts[13].getHeight();
  }

  // The first listed font this canvas has, else the fallback.
  public final byte pickIndex(int[] ids, int fallback)
  {
    // Example: ids {12, 13} give 13; ids {12} give the fallback.
    for (int k = 0; k < ids.length; k++)
    {
      if (fonts[ids[k]] != null) return((byte)ids[k]);
    }
    return((byte)fallback);
  }

  // The system fonts hold every language's characters, so a chosen font needs nothing kept.
  public final void saveIndex(int[] ids, int fallback, byte index)
  {
  }

  public final int textWidth(String s, int index)
  {
    // index must be 11 or 13, the only slots holding a font.
    return(fonts[index].stringWidth(s));
  }

  /**
   * Draws s in font index, light (mode 1) or dark (mode 0), clipped to the given rectangle. An
   * anchor without a horizontal or vertical part takes LEFT or TOP.
   */
  public final void drawText(Graphics g, int index, byte mode, String s, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    // Example: HCENTER alone becomes HCENTER | TOP, a complete anchor for drawString.
    if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) anchor |= Graphics.LEFT;
    if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) anchor |= Graphics.TOP;
    // The clip is left set after drawing; each call sets its own.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    g.setFont(fonts[index]);
    g.setColor((mode == 1) ? 0x00fcfcfc : 0x00000000);
    g.drawString(s, x, y, anchor);
  }

  // Lines of s no wider than width in font index, broken at spaces and at each '\n'.
  public final String[] wrapText(String s, int width, int index)
  {
    Vector lines = new Vector();
    Vector paragraphs = Globals.splitList(s, '\n');
    for (int p = 0; p < paragraphs.size(); p++)
    {
      Vector words = Globals.splitList((String)paragraphs.elementAt(p), ' ');
      // A word wider than width still gets a line of its own, unbroken, and an empty paragraph
      // gives an empty line.
      String line = (String)words.elementAt(0);
      for (int w = 1; w < words.size(); w++)
      {
        String longer = line + " " + words.elementAt(w);
        // Example: if "a b" fits and "a b c" is too wide, "a b" is kept and "c" starts the next
        // line.
        if (textWidth(longer, index) > width)
        {
          lines.addElement(line);
          line = (String)words.elementAt(w);
        }
        else line = longer;
      }
      lines.addElement(line);
    }
    return(Globals.toStringArray(lines));
  }

  // A setting: the JAD property that the given value names, null when absent.
  public final Object convertText(Object name)
  {
    return(canvas.getProperty((String)name));
  }

  public final Object convert(String name)
  {
    return(convertText(name));
  }

  // The program's language code.
  public final Object readLanguage()
  {
    return(canvas.getLabel());
  }

  // The program opens the URL and quits.
  public final void openUrl(String url)
  {
    canvas.openUrl(url);
  }

  public final void showScreen(Displayable d)
  {
    canvas.getDisplay().setCurrent(d);
  }

  // Back from the name box to d.
  public final void saveName(Displayable d)
  {
    showScreen(d);
  }

  // The screen names one target, 0: the program's menu. The screen stops and MainCanvas comes back.
  public final void navigate(int target, boolean keep)
  {
    // The screen is stopped before MainCanvas is shown, so its stop() runs while it is still the
    // current screen.
    screen.stop();
    showScreen(canvas);
  }

  // Called by the stopping screen: a key still held does not count on the next start.
  public final void cleanup()
  {
    Globals.lastKeyCode = -1;
  }

  /**
   * Sends a message (kind, then fields) to the server in the background; the result, 1 sent or 2
   * not sent, goes to the screen's setPendingChoice. false when there is no server to send to. The
   * screen asks for no waiting (wait false), the only way this canvas sends.
   */
  public final boolean submit(int kind, Object[] fields, boolean wait)
  {
    MoreGamesScreen s = (MoreGamesScreen)screen;
    if (!s.remoteEnabled) return(false);
    TransitionThread sender = new TransitionThread(s);
    // Value 43 names the JAD property holding the URL prefix; value 32 is the path under it.
    sender.setTarget((String)codec.convert((String)Globals.getValue(43, true)));
    sender.path = (String)Globals.getValue(32, true);
    // Started before send: run takes the command under the thread's lock whether it is already
    // waiting or not.
    sender.start();
    // fields must hold at least three entries; the message is the kind and the first three fields,
    // one per line.
    sender.send((byte)3, kind + "\n" + fields[0] + "\n" + fields[1] + "\n" + fields[2]);
    // Counts messages handed to a thread, not ones delivered.
    requestCode++;
    return(true);
  }

  protected final void showNotify()
  {
    // A new Timer each time the canvas is shown, because a cancelled Timer cannot take new tasks.
    ticker = new Timer();
    ticker.schedule(new TimerTask()
    {
      public void run()
      {
        // callSerially runs this canvas' run on the event thread, in turn with key and paint
        // events.
        canvas.getDisplay().callSerially(MoreGamesCanvas.this);
      }
    }, 100L, 100L);
  }

  protected final void hideNotify()
  {
    ticker.cancel();
  }

  // One tick, run on the display's event thread like the keys and commands: the screen's update,
  // then a repaint.
  public final void run()
  {
    // Read on every tick, so the screen always sees the current size.
    screenWidth = getWidth();
    screenHeight = getHeight();
    screen.update();
    repaint();
  }

  protected final void paint(Graphics g)
  {
    screen.paint(g);
  }

  public final void keyPressed(int keyCode)
  {
    // The game action, not the raw code, is kept while the key is down.
    Globals.lastKeyCode = getGameAction(keyCode);
    screen.handleKey(keyFor(keyCode));
  }

  // A held key repeats all but select and back.
  public final void keyRepeated(int keyCode)
  {
    // lastKeyCode is left as it is, since the key is still down.
    screen.onKey(keyFor(keyCode));
  }

  public final void keyReleased(int keyCode)
  {
    Globals.lastKeyCode = -1;
  }

  public final void commandAction(Command c, Displayable d)
  {
    screen.onCommand(c);
  }

  private int keyFor(int keyCode)
  {
    int action = getGameAction(keyCode);
    // Tests run in order: the 0 key wins over its game action, -6 and FIRE give select before -7
    // is tested, and any other key gives 0.
    if (keyCode == KEY_NUM0) return(48);
    if ((keyCode == -6) || (action == FIRE)) return(1);
    if (keyCode == -7) return(2);
    if (action == RIGHT) return(3);
    if (action == LEFT) return(4);
    if (action == UP) return(5);
    if (action == DOWN) return(6);
    return(0);
  }
}
