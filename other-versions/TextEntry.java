/*
 * Fixed-width entry field in which each cell holds one of A to Z, 0 to 9 or space. setup sizes the
 * field and fills it with spaces. handleKey edits it: up and down cycle the character under the
 * cursor, left and right move the cursor with wrap-around, and most edits start a timer that
 * checkTimeout later turns into one step right. paint draws each cell underlined, with arrows
 * around the cursor cell and shift sprites at both ends, choosing pressed frames from the key code
 * in k.aj.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextEntry
{

    public final void setup( int i, int j, int k)
    {
        cellWidth = i;
        maxIndex = j - 1;
        color = k;
        text.setLength(j);
        setText("");
    }

    public final int totalWidth()
    {
        // Cells plus one gap of cellWidth/4 between each pair; e.g. 5 cells of 16 px give 80 + 4 *
        // 4 = 96.
        return cellWidth * (maxIndex + 1) + (cellWidth >> 2) * maxIndex;
    }

    public final void setOrigin( int i, int j)
    {
        originX = i;
        originY = j;
    }

    public final void paint( Graphics g)
    {
        // After clear the buffer is empty and nothing is drawn.
        if(text.length() > 0)
        {
            g.setColor(color);
            int i = cellWidth >> 2;
            int width = 0;
            int currentX = originX;
            int startX = originX;
   
            if (k.I_10 != null)
            {
                // shift_l
                
                width = k.Code_10.V - k.I_10.getHeight() >> 1;
                if (k.aj == -3){
                k.I_10.setFrame(1);
                }else
                k.I_10.setFrame(3);
                k.I_10.setPosition(startX - k.I_10.getWidth() - (k.I_10.getWidth() >> 1), originY - k.Code_10.V + width);
                k.I_10.paint(g);
            }
            
            for(int i2 = 0; i2 <= maxIndex; i2++)
            {
                if(isValidChar(text.charAt(i2)))
                {
                    // Centres the glyph in its cell ((cellWidth - glyph width) >> 1, since - binds
                    // first) and then shifts it 2 px right; e.g. 16 and 8 give 4 + 2 = 6.
                    width = cellWidth -  k.Code_10.Code("" + text.charAt(i2)) >> 1;
                    width += 2;
                    if(i2 == cursor)
                    {
                        k.Exceptions_5.Code(g, "" + text.charAt(i2), currentX + width, originY - k.Code_10.V, 0);
                    } else
                    {
                        k.Code_10.Code(g, "" + text.charAt(i2), currentX + width, originY - k.Code_10.V, 0);
                    }
                }
                // Arrows sit above and below the cursor cell, each offset by half its height;
                // frames 0 and 2 show while k.aj holds -1 or -2, and frames 1 and 3 otherwise.
                if(k.Z_9 != null && cursor == i2)
                {
                    width = cellWidth - k.Z_9.getWidth() >> 1;
                    
                    // up arrow
                    if (k.aj == -1){
                    k.Z_9.setFrame(0);
                    }else
                    {
                    k.Z_9.setFrame(1);
                    }
                    k.Z_9.setPosition(currentX + width, originY - k.Code_10.V - k.Z_9.getHeight() - (k.Z_9.getHeight() >> 1));
                    k.Z_9.paint(g);
                    
                    // down arrow
                    if (k.aj == -2){
                    k.Z_9.setFrame(2);
                    }else
                    {
                    k.Z_9.setFrame(3);
                    }                    
                    k.Z_9.setPosition(currentX + width, originY + (k.Z_9.getHeight() >> 1));
                    k.Z_9.paint(g);
                }
                // startX advances together with currentX, so each cell gets its own underline at
                // originY.
                g.drawLine(startX, originY, startX + cellWidth, originY);
                currentX += cellWidth + i;
                startX += cellWidth + i;
            }
            if (k.I_10 != null)
            {
                // shift_r
                
                width = k.Code_10.V - k.I_10.getHeight() >> 1;
                if (k.aj == -4){
                k.I_10.setFrame(0);
                }else
                k.I_10.setFrame(2);
                k.I_10.setPosition(currentX + (k.I_10.getWidth() >> 1), originY - k.Code_10.V + width);
                k.I_10.paint(g);
            }
        }
    }

    public final boolean isValidChar( char c)
    {
        if("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".indexOf(c) == -1)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for a character outside the alphabet; in handleKey that -1 becomes k.Code_5 on UP
     * or 0 on DOWN.
     */
    public final int indexOfChar( char c)
    {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".indexOf("" + c);
    }

    public final void moveLeft()
    {
        // Wraps: left from cell 0 goes to the last cell, and moveRight goes from the last back to
        // 0, whereas moveRightStop stays on the last.
        cursor = cursor <= 0 ? maxIndex : cursor - 1;
    }

    public final void moveRight()
    {
        cursor = cursor >= maxIndex ? 0 : cursor + 1;
    }

    public final void moveRightStop()
    {
        cursor = cursor >= maxIndex ? maxIndex : cursor + 1;
    }

    public final void nextChar()
    {
        charIndex = charIndex >= k.Code_5 ? 0 : charIndex + 1;
    }

    public final void previousChar()
    {
        charIndex = charIndex <= 0 ? k.Code_5 : charIndex - 1;
    }

    public final void handleKey( int keyCode, int keyAction)
    {
        boolean valueChanged = false;
        // keyAction uses MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6.
        switch(keyAction)
        {
        case Canvas.UP: // '\001'
            charIndex = indexOfChar(text.charAt(cursor));
            repeatCount = 0;
            holdCount = 0;
            previousChar();
            valueChanged = true;
            break;

        case 2: // '\002'
            // charIndex is reset to 0 before the new cell is read, so a cell holding a character
            // outside the alphabet is rewritten as 'A'.
            charIndex = 0;
            repeatCount = 0;
            holdCount = 0;
            moveLeft();
            if(isValidChar(text.charAt(cursor)))
            {
                charIndex = indexOfChar(text.charAt(cursor));
            }
            valueChanged = true;
            break;

        case Canvas.RIGHT: // '\005'
            charIndex = 0;
            repeatCount = 0;
            holdCount = 0;
            moveRight();
            if(isValidChar(text.charAt(cursor)))
            {
                charIndex = indexOfChar(text.charAt(cursor));
            }
            valueChanged = true;
            break;

        case 6: // '\006'
            charIndex = indexOfChar(text.charAt(cursor));
            repeatCount = 0;
            holdCount = 0;
            nextChar();
            valueChanged = true;
            break;
        }
        if(valueChanged)
            text.setCharAt(cursor,"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ".charAt(charIndex));
        // every action except left/right (unless sent by the digit keys 4 or 6) starts the auto-advance timer
        if(keyAction != Canvas.LEFT && keyAction != Canvas.RIGHT)
        {
            lastKeyTime = System.currentTimeMillis();
            keyHeld = true;
            return;
        }
        if(keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6)
        {
            lastKeyTime = System.currentTimeMillis();
            keyHeld = true;
        } else
        {
            keyHeld = false;
        }
    }

    public final void setText( String s)
    {
        int len = s.length();
        int i = -1;
        // Inserts rather than overwrites, pushing the old contents past maxIndex, so cells 0 to
        // maxIndex become s padded with spaces.
        while (++i < len)
            text.insert(i, s.charAt(i));
        for(int j = len; j <= maxIndex; j++)
        {
            text.insert(j, ' ');
        }
        // The cursor does not move; charIndex is resynced to the character under it.
        charIndex = indexOfChar(text.charAt(cursor));
    }

    public final void clear()
    {
        text.delete(0,text.length());
    }

    public final String getText()
    {
        return text.toString().trim();
    }

    public final void checkTimeout()
    {
        // Must be called periodically by the owner. Once timeoutMillis has passed after a timed
        // key, the cursor steps right (stopping at the last cell) and keyHeld is cleared, so each
        // key fires this only once.
        if(keyHeld && System.currentTimeMillis() - lastKeyTime > timeoutMillis)
        {
            moveRightStop();
            repeatCount = 0;
            keyHeld = false;
        }
    }

    public TextEntry()
    {
    }

    public StringBuffer text = new StringBuffer();
    public int originX;
    public int originY;
    public int cellWidth;
    public int maxIndex;
    public int color;
    public int cursor;
    public int charIndex;
    public int holdCount;
    public int repeatCount;
    public int extra;
    public long lastKeyTime;
    public int timeoutMillis;
    public boolean keyHeld;

    {
        maxIndex = 0;
        cursor = 0;
        charIndex = 0;
        holdCount = 0;
        repeatCount = 0;
        extra = 0;
        timeoutMillis = 1000;
        keyHeld = false;
    }
}
