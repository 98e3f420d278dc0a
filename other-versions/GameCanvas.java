/*
 * Full-screen MIDP canvas that runs a frame loop on its own thread and drives a state machine kept
 * in static fields of k. The run loop waits, asks for a repaint and sleeps 15 ms. paint applies
 * any pending state change (processState), delivers one buffered key press to the current state,
 * draws it, and then delivers one buffered release. k.ab carries a 0/1/2 handshake between the two
 * threads. Key callbacks only buffer input for the next paint, while pointer events go straight to
 * k.Code_13 and, in state 3, to k.Code_34.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * k.aa is -1 when the thread starts, so run enters the frame loop rather than the
     * single-action path.
     */
    public GameCanvas( boolean flag, App app)
    {
        flagA = true;
        flagB = false;
        value = 231;
        count = 5;
        index = 0;
        items = new int[5];
        splash = null;
        splashX = 0;
        splashY = 0;
        setFullScreenMode(true);
        k.ag = -1;
        k.v_2 = flag;
        k.aa = -1;
        k.Code_32 = this;
        k.Code_33 = new Thread(this);
        k.Code_33.start();
        k.Code_31.Code_3 = this;
        this.app = app;
        // k.F_3 records whether the property named by k.I_7 is present; drawState reads it in
        // state 3.
        k.Z_6 = getProperty(k.I_7);
        if(k.Z_6 != null)
            k.F_3 = true;
        else
            k.F_3 = false;
        // A property named by k.B_4 is read in seconds and stored in milliseconds, e.g. "30"
        // becomes 30000; when it is absent, k.b keeps its value. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException out of the constructor.
        k.b = getProperty(k.B_4) != null ? Integer.parseInt(getProperty(k.B_4)) * 1000 : k.b;
    }

    public void run()
    {
        // The action id is read first, so the id in force when this thread starts is the one it
        // runs.
        int initialAction = k.aa;
        synchronized(k.Code_32)
        {
            k.Code_32.notifyAll();
        }
        // With a non-negative id the thread performs that one action and ends; any Throwable leads
        // to k.V().
        if(initialAction >= 0)
        {
            try
            {
                runAction(initialAction);
            }
            catch(Throwable exception)
            {
                k.V();
            }
            return;
        }
        while (!k.s_3)
        {
            if(!isShown())
                k.Exceptions();
            // No wait happens while k.u_2 is set; otherwise k.v_2 picks a 1 ms wait (continuous
            // frames) or an unbounded wait until notified.
            synchronized(k.Code_33)
            {
                try
                {
                    if(!k.u_2)
                        if(k.v_2)
                            k.Code_33.wait(1L);
                        else
                            k.Code_33.wait();
                }
                catch(Exception _ex) { }
            }
            // The assignment sets k.t_3 when paint is still mid-frame (k.ab == 1); then no repaint
            // is requested and paint's finally block wakes this thread. Otherwise k.ab = 0 arms
            // the next paint.
            if((k.v_2 || k.u_2) && !(k.t_3 = k.ab == 1))
            {
                k.ab = 0;
                if(getWidth() == 240 && getHeight() == 400)
                    repaint(0, 0, 240, 400);
                else
                    repaint(0, 0, getWidth(), getHeight());
                try
                {
                    Thread.sleep(15L);
                }
                catch(Exception _ex) { }
            }
        }

    }

    public void paint(Graphics g)
    {
        // lastPaint 0 means no paint yet, so seeding it makes the first gap zero.
        if(lastPaint == 0L)
            lastPaint = System.currentTimeMillis();
        // In state 3, a gap of more than 1500 ms between paints is handled as if the canvas were
        // hidden.
        if(System.currentTimeMillis() - lastPaint > 1500L && k.ag == 3)
            hideNotify();
        lastPaint = System.currentTimeMillis();
        // Any size other than 240 by 400 gets only a black screen with /rotation.png centred.
        if(getWidth() != 240 || getHeight() != 400)
        {
            k.Exceptions();
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if(splash != null)
                g.drawImage(splash, splashX, splashY, 0);
            else
                try
                {
                    // The image is drawn from the next paint on; if loading fails, splash stays
                    // null and the load is retried on each paint.
                    splash = Image.createImage("/rotation.png");
                    // Subtraction binds before >>, so this is (screen width - image width) / 2;
                    // e.g. 400 and 160 give 120.
                    splashX = getWidth() - splash.getWidth() >> 1;
                    splashY = getHeight() - splash.getHeight() >> 1;
                }
                catch(Exception _ex)
                {
                    return;
                }
            return;
        }
        if(splash != null)
            splash = null;
        // Only a frame armed by run (k.ab == 0) is processed; other repaints draw nothing.
        if(k.v_2 || k.u_2)
            if(k.ab == 0)
                try
                {
                    synchronized(k.Code_33)
                    {
                        // Marks the frame as in progress under the thread's lock, so run's k.t_3
                        // test sees it.
                        k.ab = 1;
                    }
                    processState();
                    // A press that arrived while another was pending waits in k.ad and moves into
                    // the main slot once that slot is empty, so at most one press is delivered per
                    // frame.
                    if(!k.y_2 && k.w_2)
                    {
                        k.y_2 = true;
                        k.w_2 = false;
                        k.ac = k.ad;
                    }
                    if(k.y_2)
                    {
                        pressKey(k.ac, toGameAction(k.ac));
                        k.y_2 = false;
                    }
                    drawState(g);
                    if(!k.z_2 && k.x_2)
                    {
                        k.z_2 = true;
                        k.x_2 = false;
                        k.ae = k.af;
                    }
                    if(k.z_2)
                    {
                        releaseKey(k.ae, toGameAction(k.ae));
                        k.z_2 = false;
                    }
                }
                catch(Throwable _ex)
                {
                    k.V();
                    return;
                }
                finally
                {
                    // Every frame ends with k.ab = 2 and k.u_2 cleared; run is notified if it
                    // skipped a repaint while this frame ran.
                    synchronized(k.Code_33)
                    {
                        k.u_2 = false;
                        k.ab = 2;
                        if(k.t_3 && !k.u_2)
                            k.Code_33.notify();
                    }
                }
    }

    public void hideNotify()
    {
        k.Exceptions();
    }

    public void showNotify()
    {
    }

    public void keyRepeated(int keyCode)
    {
        // Key codes -7 and -6 are ignored by every key callback.
        if(keyCode == -7 || keyCode == -6)
            return;
        // When k.S_2() allows it, a repeat is re-sent as a press and flagged in k.A_2.
        if(k.S_2())
        {
            k.A_2 = true;
            keyPressed(keyCode);
        }
    }

    public void keyPressed(int keyCode)
    {
        if(keyCode == -7 || keyCode == -6)
            return;
        if(keyCode == 35)
            return;
        // Two-slot buffer: the first press goes to k.ac and a second to k.ad; a third press before
        // paint overwrites k.ad.
        if(!k.y_2)
        {
            k.y_2 = true;
            k.ac = keyCode;
        } else
        {
            k.w_2 = true;
            k.ad = keyCode;
        }
    }

    public void keyReleased(int keyCode)
    {
        if(keyCode == -7 || keyCode == -6)
            return;
        k.A_2 = false;
        if(keyCode == 35)
            return;
        if(!k.z_2)
        {
            k.z_2 = true;
            k.ae = keyCode;
        } else
        {
            k.x_2 = true;
            k.af = keyCode;
        }
    }

    public void pointerPressed(int x, int y)
    {
        // k.Code_13 gets every pointer event, with the flag true only on release; in state 3,
        // k.Code_34 also gets the position, or -1, -1 on release.
        k.Code_13(x, y, false);
        if(k.ag == 3 && k.Code_34 != null)
            k.Code_34.Code(x, y);
    }

    public void pointerReleased(int x, int y)
    {
        k.Code_13(x, y, true);
        if(k.ag == 3 && k.Code_34 != null)
            k.Code_34.Code(-1, -1);
    }

    public void pointerDragged(int x, int y)
    {
        k.Code_13(x, y, false);
        if(k.ag == 3 && k.Code_34 != null)
            k.Code_34.Code(x, y);
    }

    /**
     * Maps digit keys straight to MIDP game actions: 2 to UP (1), 4 to LEFT (2), 6 to RIGHT (5), 8
     * to DOWN (6) and 5 to FIRE (8). #, *, 7 and 9 map to 0, -7 passes unchanged, and any other
     * code goes through getGameAction.
     */
    private int toGameAction(int keyCode)
    {
        int i = 0;
        switch(keyCode)
        {
        case -7:
            i = -7;
            break;

        case 35: // '#'
        case KEY_STAR: // '*'
        case KEY_NUM7: // '7'
        case KEY_NUM9: // '9'
            i = 0;
            break;

        case KEY_NUM2: // '2'
            i = 1;
            break;

        case KEY_NUM4: // '4'
            i = 2;
            break;

        case KEY_NUM5: // '5'
            i = 8;
            break;

        case KEY_NUM6: // '6'
            i = 5;
            break;

        case KEY_NUM8: // '8'
            i = 6;
            break;

        default:
            try
            {
                // getGameAction throws IllegalArgumentException for a code the device does not
                // know; the catch then leaves 0.
                i = getGameAction(keyCode);
            }
            catch(Exception _ex) { }
            break;
        }
        return i;
    }

    public void processState()
        throws Exception
    {
        // k.ah is the requested state and k.ag the current one; the loop repeats until they match,
        // so a state requested by a case's own work is entered in the same call.
        while (k.ag != k.ah)
        {
            k.ag = k.ah;
            switch(k.ag)
            {
            default:
                break;

            case 0: // '\0'
                k.k();
                break;

            case 4:
            case 5:
                // States 4 and 5 open k.Z_6 when k.q_3 is set and an address exists, and otherwise
                // call k.I(false); either way k.Code_34 is disposed of afterwards.
                if(k.q_3)
                {
                    if(k.Z_6 == null)
                        k.I(false);
                    else
                        platformRequest(k.Z_6);
                } else
                    k.I(false);
                if(k.Code_34 != null)
                {
                    k.Code_34.V();
                    k.Code_34 = null;
                }
                break;
            }
            // Buffered presses and releases are dropped on each state change, so keys meant for
            // the old state do not reach the new one.
            k.z_2 = false;
            k.x_2 = false;
            k.y_2 = false;
            k.w_2 = false;
        }
    }

    private void runAction(int id)
        throws Exception
    {
        k.E_2 = true;
        try
        {
            switch(id)
            {
            default:
                break;

            case 0: // '\0'
                k.Q = 5;
                k.P = 14;
                k.O = 0;
                k.l();
                if(k.a != -1)
                    k.Exceptions(k.Code_28[1], 4);
                else
                    k.Exceptions(k.Code_28[0], 4);
                break;

            case 1: // '\001'
                k.Q = 5;
                k.P = 21;
                k.O = 0;
                k.p();
                k.u_3 = k.I_4;
                // Copies the canvas fields flagA to items into the new k.Code_34 (items is shared,
                // not copied), and k.ah = 3 requests state 3.
                k.Code_34 = new t();
                k.Code_34.a_4 = flagA;
                k.Code_34.Code_7 = flagB;
                k.Code_34.e_2 = value;
                k.Code_34.Exceptions_3 = count;
                k.Y = index;
                k.Code_34.Code = items;
                k.Code_34.Exceptions();
                k.ah = 3;
                k.Exceptions_4[8][4] = 1;
                break;

            case 2: // '\002'
                k.Q = 5;
                k.P = 9;
                k.O = 0;
                // k.Code_34 is disposed of before the teardown steps; k.G_2 then decides whether
                // k.Z_6 is opened.
                if(k.Code_34 != null)
                {
                    k.Code_34.V();
                    k.Code_34 = null;
                }
                k.q();
                k.B(k.ai);
                k.Exceptions_4[8][4] = 0;
                if(k.G_2)
                    platformRequest(k.Z_6);
                break;
            }
        }
        catch(Exception _ex)
        {
        }
        k.E_2 = false;
    }

    public void drawState( Graphics g)
    {
        switch(k.ag)
        {
        default:
            break;

        case 0: // '\0'
            break;

        case 1: // '\001'
            try
            {
                k.Code(g);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        case 3: // '\003'
            // k.S_3 is set the first time state 3 is drawn while k.F_3 is true.
            if(k.F_3 && !k.S_3)
                k.S_3 = true;
            k.Code_34.Code(g);
            break;

        case 4: // '\004'
            break;

        case 5: // '\005'
            break;
        }
    }

    public void pressKey( int keyCode, int keyAction)
    {
        // k.aj holds the last pressed code until releaseKey replaces it; TextEntry.paint reads it
        // to pick arrow frames.
        k.aj = keyCode;
        switch(k.ag)
        {
        default:
            break;

        case 3: // '\003'
            k.Code_34.Exceptions(keyCode, keyAction);
            if(keyCode == -7)
                k.Code_34.B_4 = true;
            break;
        }
    }

    public void releaseKey( int keyCode, int keyAction)
    {
        // A release that follows a repeat keeps k.aj; any other release sets it to 0xffffff.
        if(k.A_2)
            k.A_2 = false;
        else
            k.aj = 0xffffff;
        switch(k.ag)
        {
        default:
            break;

        case 0: // '\0'
            break;

        case 1: // '\001'
            try
            {
                // In state 1, key -6 is passed on as FIRE (8).
                if(keyCode == -6)
                    keyAction = 8;
                k.Code(keyCode, keyAction);
            }
            catch(Exception _ex) { }
            break;

        case 4: // '\004'
        case 5: // '\005'
            if(keyCode == -7)
                k.I(false);
            if(keyCode == -6)
                if(k.Z_6 == null)
                    k.I(false);
                else
                    platformRequest(k.Z_6);
            break;
        }
    }

    public String getSelectedName()
    {
        // A k.a of -1 falls back to the first name.
        if(k.a != -1)
            return k.Code_6[k.a];
        else
            return k.Code_6[0];
    }

    public String getProperty( String s)
    {
        return app.getAppProperty(s);
    }

    public Display getDisplay()
    {
        return k.Code_11;
    }

    public void resetGame()
    {
        k.V();
    }

    /**
     * ConnectionNotFoundException and SecurityException are ignored, and k.V() runs whether or not
     * the request succeeded.
     */
    public void platformRequest(String url)
    {
        try
        {
            app.platformRequest(url);
        }
        catch(ConnectionNotFoundException _ex) { }
        catch(SecurityException _ex) { }
        k.V();
    }
    public Image splash;
    public int splashX;
    public int splashY;
    public long lastPaint;
    public App app;

    public boolean flagA;
    public boolean flagB;
    public short value;
    public byte count;
    public int index;
    public int items[];
}
