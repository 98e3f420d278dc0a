/*
 * Edits a fixed-length line of text one cell at a time, as on a phone keypad. configure sizes the
 * line and pads it with spaces. handleKey maps digit keys to multi-tap groups of the character set
 * and directions to cursor moves or character steps, then writes the chosen character into the
 * cursor cell. paint draws each cell with an underline, the cursor cell in the selected font and
 * arrow sprites around it, using the fonts, sprites and heldKey shared in BitmapFont. getText
 * returns the line with its padding trimmed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextInputField {
  /**
   * Cells 0 to lastIndex hold the visible line; paint and handleKey never look past lastIndex.
   */
  public StringBuffer text = new StringBuffer();
  public int cellWidth;
  public int lastIndex = 0;
  public int color;
  public int originX;
  public int originY;
  public int cursor = 0;
  /**
   * charIndex is where the current group starts in the character set, repeatCount is the offset of
   * the next character within it, and maxRepeat is the largest offset.
   */
  public int repeatCount = 0;
  public int maxRepeat = 0;
  public int charIndex = 0;

  public final void configure(int width, int maxLength, int cursorColor) {
    this.cellWidth = width;
    this.lastIndex = maxLength - 1;
    this.color = cursorColor;
    // setLength pads with '\0' characters, and setText inserts instead of overwriting, so the
    // spaces land in cells 0 to lastIndex and the '\0' characters move past them.
    this.text.setLength(maxLength);
    this.setText("");
  }

  public final int getWidth() {
    // Each cell but the last takes cellWidth plus a quarter-cell gap, matching paint's step; with
    // cellWidth 16 and 5 cells, 4 * (16 + 4) + 16 = 96.
    return this.lastIndex * (this.cellWidth + (this.cellWidth >> 2)) + this.cellWidth;
  }

  public final void setOrigin(int x, int y) {
    this.originX = x;
    this.originY = y;
  }

  public final void paint(Graphics g) {
    // After clear the buffer is empty, and nothing is drawn until setText refills it.
    if (this.text.length() > 0) {
      g.setColor(this.color);
      int gap = this.cellWidth >> 2;
      int cx = this.originX;

      if (BitmapFont.horizontalArrows != null) {
        // Centres the arrow against the font height; subtraction binds before the shift.
        int arrowY = BitmapFont.normalFont.height - BitmapFont.horizontalArrows.getHeight() >> 1;
        if (BitmapFont.heldKey == -3) {
          BitmapFont.horizontalArrows.setFrame(1);
        } else {
          BitmapFont.horizontalArrows.setFrame(3);
        }
        // The left arrow sits one and a half arrow widths before the first cell.
        BitmapFont.horizontalArrows.setPosition(cx - BitmapFont.horizontalArrows.getWidth() -
            (BitmapFont.horizontalArrows.getWidth() >> 1), this.originY - BitmapFont.normalFont.height + arrowY);
        BitmapFont.horizontalArrows.paint(g);
      }

      for (int i = 0; i <= this.lastIndex; i++) {
        // Characters outside the set, such as '\0', are skipped, but the cell still gets its
        // underline.
        if (this.isValidChar(this.text.charAt(i))) {
          // Centres the glyph in its cell and moves it 2 px right: cellWidth 16 and a glyph 8 wide
          // give (16 - 8 >> 1) + 2 = 6.
          int charX = (this.cellWidth - BitmapFont.normalFont
              .getCharWidth(String.valueOf(this.text.charAt(i))) >> 1) + 2;
          if (i == this.cursor) {
            BitmapFont.selectedFont.drawString(g,
                String.valueOf(this.text.charAt(i)), cx + charX,
                this.originY - BitmapFont.normalFont.height, 0);
          } else {
            BitmapFont.normalFont.drawString(g,
                String.valueOf(this.text.charAt(i)), cx + charX,
                this.originY - BitmapFont.normalFont.height, 0);
          }
        }

        // Vertical arrows are drawn only above and below the cursor cell, and are highlighted by
        // heldKey -1 and -2.
        if (BitmapFont.verticalArrows != null && this.cursor == i) {
          int arrowX = this.cellWidth - BitmapFont.verticalArrows.getWidth() >> 1;
          if (BitmapFont.heldKey == -1) {
            BitmapFont.verticalArrows.setFrame(0);
          } else {
            BitmapFont.verticalArrows.setFrame(1);
          }
          BitmapFont.verticalArrows.setPosition(cx + arrowX,
              this.originY - BitmapFont.normalFont.height - BitmapFont.verticalArrows.getHeight() -
                  (BitmapFont.verticalArrows.getHeight() >> 1));
          BitmapFont.verticalArrows.paint(g);
          if (BitmapFont.heldKey == -2) {
            BitmapFont.verticalArrows.setFrame(2);
          } else {
            BitmapFont.verticalArrows.setFrame(3);
          }
          BitmapFont.verticalArrows.setPosition(cx + arrowX,
              this.originY + (BitmapFont.verticalArrows.getHeight() >> 1));
          BitmapFont.verticalArrows.paint(g);
        }

        g.drawLine(cx, this.originY, cx + this.cellWidth, this.originY);
        cx += this.cellWidth + gap;
      }

      if (BitmapFont.horizontalArrows != null) {
        int arrowY = BitmapFont.normalFont.height - BitmapFont.horizontalArrows.getHeight() >> 1;
        if (BitmapFont.heldKey == -4) {
          BitmapFont.horizontalArrows.setFrame(0);
        } else {
          BitmapFont.horizontalArrows.setFrame(2);
        }
        // cx has already stepped past the last cell and its gap, so the right arrow starts half
        // its width beyond that point.
        BitmapFont.horizontalArrows.setPosition(
            cx + (BitmapFont.horizontalArrows.getWidth() >> 1),
            this.originY - BitmapFont.normalFont.height + arrowY);
        BitmapFont.horizontalArrows.paint(g);
      }
    }
  }

  public final boolean isValidChar(char c) {
    // 37 characters at indices 0 to 36. Each digit follows its letters, and 9, 0 and space end the
    // set.
    String charset = "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ";
    return charset.indexOf(c) != -1;
  }

  public final int indexOfChar(char c) {
    return "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".indexOf(c);
  }

  /**
   * Wraps: from cell 0 the cursor goes to lastIndex.
   */
  public final void moveLeft() {
    if (this.cursor > 0) {
      --this.cursor;
    } else {
      this.cursor = this.lastIndex;
    }
  }

  public final void moveRight() {
    if (this.cursor < this.lastIndex) {
      ++this.cursor;
    } else {
      this.cursor = 0;
    }
  }

  /**
   * Wraps to 0 after BitmapFont.charsetLastIndex, so a charIndex of -1 steps to 0.
   */
  public final void nextCharacter() {
    if (this.charIndex < BitmapFont.charsetLastIndex) {
      ++this.charIndex;
    } else {
      this.charIndex = 0;
    }
  }

  /**
   * A charIndex of 0 or -1 wraps to charsetLastIndex.
   */
  public final void previousCharacter() {
    if (this.charIndex > 0) {
      --this.charIndex;
    } else {
      this.charIndex = BitmapFont.charsetLastIndex;
    }
  }

  // Digit keys select a multi-tap group in the charset; directions move the cursor or cycle characters.
  public final void handleKey(int keyCode, int direction) {
    boolean handled = false;
    // Holds the previous group start, so a repeated digit keeps cycling while a different digit
    // restarts.
    int group = this.charIndex;

    switch (keyCode) {
      case Canvas.KEY_NUM0:
        // Key 0 cycles between '0' and space, and key 1 gives only '1'. Keys 7 and 9 have five
        // entries each, and the other digits four.
        this.charIndex = 35;
        this.maxRepeat = 1;
        handled = true;
        break;
      case Canvas.KEY_NUM1:
        this.charIndex = 0;
        this.maxRepeat = 0;
        handled = true;
        break;
      case Canvas.KEY_NUM2:
        this.charIndex = 1;
        this.maxRepeat = 3;
        handled = true;
        break;
      case Canvas.KEY_NUM3:
        this.charIndex = 5;
        this.maxRepeat = 3;
        handled = true;
        break;
      case Canvas.KEY_NUM4:
        this.charIndex = 9;
        this.maxRepeat = 3;
        handled = true;
        break;
      case Canvas.KEY_NUM5:
        this.charIndex = 13;
        this.maxRepeat = 3;
        handled = true;
        break;
      case Canvas.KEY_NUM6:
        this.charIndex = 17;
        this.maxRepeat = 3;
        handled = true;
        break;
      case Canvas.KEY_NUM7:
        this.charIndex = 21;
        this.maxRepeat = 4;
        handled = true;
        break;
      case Canvas.KEY_NUM8:
        this.charIndex = 26;
        this.maxRepeat = 3;
        handled = true;
        break;
      case Canvas.KEY_NUM9:
        this.charIndex = 30;
        this.maxRepeat = 4;
        handled = true;
    }

    if (handled && this.charIndex != group) {
      // Another digit than the last starts its own group from its first character.
      this.repeatCount = 0;
    }

    if (!handled) {
      switch (direction) {
        case Canvas.UP:
          // Steps back one from the cursor cell's character. A cell outside the set gives -1 here
          // and wraps to charsetLastIndex.
          this.charIndex = this.indexOfChar(this.text.charAt(this.cursor));
          this.repeatCount = 0;
          this.maxRepeat = 0;
          this.previousCharacter();
          handled = true;
          break;
        case Canvas.LEFT:
          this.charIndex = 0;
          this.repeatCount = 0;
          this.maxRepeat = 0;
          this.moveLeft();
          // The new cell's own character is written back unchanged, while a cell outside the set
          // is overwritten with '1' because charIndex stays 0.
          if (this.isValidChar(this.text.charAt(this.cursor))) {
            this.charIndex = this.indexOfChar(this.text.charAt(this.cursor));
          }
          handled = true;
          break;
        case Canvas.RIGHT:
          this.charIndex = 0;
          this.repeatCount = 0;
          this.maxRepeat = 0;
          this.moveRight();
          if (this.isValidChar(this.text.charAt(this.cursor))) {
            this.charIndex = this.indexOfChar(this.text.charAt(this.cursor));
          }
          handled = true;
          break;
        case Canvas.DOWN:
          this.charIndex = this.indexOfChar(this.text.charAt(this.cursor));
          this.repeatCount = 0;
          this.maxRepeat = 0;
          this.nextCharacter();
          handled = true;
      }
    }

    // Pressing 2 writes 'A' and sets repeatCount to 1. Further presses in the same group give 'B',
    // then 'C', then '2', where repeatCount 3 reaches maxRepeat and resets to 0, so a fifth press
    // gives 'A' again.
    if (handled) {
      this.text.setCharAt(this.cursor,
          "1ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ90 ".charAt(this.charIndex + this.repeatCount));
      if (this.repeatCount < this.maxRepeat) {
        ++this.repeatCount;
      } else {
        this.repeatCount = 0;
      }
    }
  }

  /**
   * Inserts at the front without removing old content, so text longer than lastIndex + 1 spills
   * past the visible cells. charIndex is taken from the cursor cell and is -1 if that character is
   * outside the set.
   */
  public final void setText(String text) {
    int len = text.length();

    int i;
    for (i = 0; i < len; ++i) {
      this.text.insert(i, text.charAt(i));
    }

    for (i = len; i <= this.lastIndex; ++i) {
      this.text.insert(i, ' ');
    }

    this.charIndex = this.indexOfChar(this.text.charAt(this.cursor));
  }

  public final void clear() {
    // Leaves cursor and charIndex unchanged.
    this.text.delete(0, this.text.length());
  }

  public final String getText() {
    // trim drops leading and trailing spaces, '\0' characters and any other characters up to
    // space.
    return this.text.toString().trim();
  }
}
