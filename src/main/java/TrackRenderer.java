/*
 * Renders a looping tile track into an off-screen image held in BitmapFont's static fields, then
 * copies it to the screen with black borders. init or initVertical must run first: each fills a
 * table of dark and bright colours per hue and allocates that buffer. Each frame, drawMarkers or
 * drawSimpleMarkers paints the buffer background, and drawTiles or drawVertical adds a sweep of
 * hue-graded lines and the tile grid, then copies the buffer out. setScroll arms a sweep window
 * that moves by scrollSpeed once per draw while frameCounter is at least frameDelay, and stops
 * when windowStart equals targetBound. The tile grid is rebuilt on each draw from three byte
 * arrays, with dataC laid over part of it in proportion to how far the window has moved.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TrackRenderer {

	/**
	 * Tile frame indices, 15 rows of 29: columns 0-14 come from dataA and columns 15-28 from
	 * dataB, with dataC laid over some of them while a sweep runs.
	 */
	public byte[][] tileRows;

	/**
	 * Read offsets into dataA and dataB (and dataC) while the rows are filled; they advance by 15
	 * and 14 per row.
	 */
	public int dataPosA;

	public int dataPosB;

	public short bufferHeight;

	public short bufferWidth;

	public int viewWidth;

	public int viewHeight;

	public int startPosA;

	public int startPosB;

	public int minBound;

	public int maxBound;

	public int focusPos;

	public int hue;

	public boolean active;

	/**
	 * Value windowStart must reach exactly for the sweep to stop; setScroll sets it to maxBound or
	 * minBound.
	 */
	public int targetBound;

	/**
	 * Signed step per animation tick; its sign picks which window edge leads and which marker is
	 * dragged.
	 */
	public int scrollSpeed;

	/**
	 * windowStart and windowEnd bound the sweep band in track units and are reset to initialStart
	 * and initialEnd when it stops.
	 */
	public int windowStart;

	public int windowEnd;

	public int initialStart;

	public int initialEnd;

	/**
	 * Steps run only while this is at least frameDelay; resetFrameCounter raises it to that value
	 * and the stop branch sets it to 0.
	 */
	public int frameCounter;

	public int frameDelay;

	/**
	 * Counts the first 10 steps, during which only the leading edge moves, so the band grows to 10
	 * steps' length before both edges slide.
	 */
	public int accelStep;

	public boolean markersVisible;

	public boolean leftMarkerActive;

	public boolean rightMarkerActive;

	public int leftMarkerPos;

	public int rightMarkerPos;

	/**
	 * Index 0 holds dark colours (value 121) and index 1 bright ones (value 247), one per hue
	 * degree 0-359.
	 */
	public int[][] colors;

	public boolean rainbow;

	public TrackRenderer() {
		this.tileRows = new byte[15][29];
		this.dataPosA = 0;
		this.dataPosB = 0;
		this.viewWidth = 0;
		this.viewHeight = 0;
		this.startPosA = 0;
		this.startPosB = 0;
		this.minBound = 0;
		this.maxBound = 0;
		this.focusPos = 0;
		this.hue = 100;
		this.active = false;
		this.targetBound = 0;
		this.scrollSpeed = 0;
		this.windowStart = 0;
		this.windowEnd = 0;
		this.initialStart = 0;
		this.initialEnd = 0;
		this.frameCounter = 0;
		this.frameDelay = 1;
		this.accelStep = 0;
		this.markersVisible = false;
		this.leftMarkerActive = false;
		this.rightMarkerActive = false;
		this.leftMarkerPos = 0;
		this.rightMarkerPos = 464;
		this.colors = new int[2][360];
		this.rainbow = false;
	}

	/**
	 * 0 hides markers; 1 and 2 show them and place the left or right marker at startPosA or
	 * startPosB; 3 and 4 turn one marker off without changing markersVisible; any other value is
	 * ignored.
	 */
	public final void setMarkerState(int n) {
		switch (n) {
			case 0:
				markersVisible = false;
				break;
			case 1:
				markersVisible = true;
				leftMarkerActive = true;
				leftMarkerPos = startPosA;
				break;
			case 2:
				markersVisible = true;
				rightMarkerActive = true;
				rightMarkerPos = startPosB;
				break;
			case 3:
				leftMarkerActive = false;
				break;
			case 4:
				rightMarkerActive = false;
				break;
		}
	}

	public final void setStartPositions(int n, int n2) {
		startPosA = n;
		startPosB = n2;
	}

	/**
	 * Lets the next drawTiles or drawVertical call with doScroll take a sweep step.
	 */
	public final void resetFrameCounter() {
		frameCounter = frameDelay;
	}

	/**
	 * active turns true on the first sweep step and false once windowStart reaches targetBound, so
	 * this is true before any sweep and after one ends.
	 */
	public final boolean isIdle() {
		return !active;
	}

	// Converts hue (degrees), saturation and value (0-255) into a packed RGB colour.
	public final int hsvToRgb(int h, int sat, int val) {
		int rgb = 0;
		if (sat == 0) {
			rgb = val << 16;
			rgb += val << 8;
			rgb += val;
		} else {
			// Hue is scaled by 256 before dividing by 60, so the quotient holds the sector in its
			// high bits and a 0-255 fraction in its low byte. For h = 30: 7680 / 60 = 128, so the
			// sector is 0 and frac is 128.
			int scaledHue = h << 8;
			int sectorBase = (scaledHue / 60) >> 8 << 8;
			int frac = (scaledHue / 60) - sectorBase;
			// q grows and t shrinks with frac, so midUp falls and midDown rises across a sector.
			// With sat 255 and frac 128 both are 127, and for val 247 midDown is 247 * 128 / 255 =
			// 123, giving red 247, green 123, blue 0.
			int q = (sat << 8) * frac >> 16;
			int t = (sat << 8) * (256 - frac) >> 16;
			int minVal = val * (255 - sat) / 255;
			int midUp = val * (255 - q) / 255;
			int midDown = val * (255 - t) / 255;
			// A hue of 360 or more reaches sector 6, which no case matches, so rgb stays 0.
			switch (sectorBase >> 8) {
				case 0:
					rgb = (val << 16) + (midDown << 8) + minVal;
					break;
				case 1:
					rgb = (midUp << 16) + (val << 8) + minVal;
					break;
				case 2:
					rgb = (minVal << 16) + (val << 8) + midDown;
					break;
				case 3:
					rgb = (minVal << 16) + (midUp << 8) + val;
					break;
				case 4:
					rgb = (midDown << 16) + (minVal << 8) + val;
					break;
				case 5:
					rgb = (val << 16) + (minVal << 8) + midUp;
					break;
			}
		}
		return rgb;
	}

	/**
	 * Needs colors to be allocated, so it must not follow release on the same instance.
	 */
	public final void init(int width, int height, int unused1, int unused2, int unused3) {
		viewWidth = width;
		viewHeight = height;
		for (int h = 0; h < 360; ++h) {
			// In rainbow mode, hues 181-239 fade cyan toward grey by 4 saturation per degree (h =
			// 200 gives saturation 175), and hues 240-299 grow from grey toward full magenta (h =
			// 240 gives saturation 0).
			if (rainbow) {
				if (h > 180 && h < 240) {
					colors[0][h] = hsvToRgb(180, 255 - (h - 180) * 4, 121);
					colors[1][h] = hsvToRgb(180, 255 - (h - 180) * 4, 247);
				} else if (h >= 240 && h < 300) {
					colors[0][h] = hsvToRgb(300, (h - 240) * 4, 121);
					colors[1][h] = hsvToRgb(300, (h - 240) * 4, 247);
				} else {
					colors[0][h] = hsvToRgb(h, 255, 121);
					colors[1][h] = hsvToRgb(h, 255, 247);
				}
			} else {
				colors[0][h] = hsvToRgb(h, 255, 121);
				colors[1][h] = hsvToRgb(h, 255, 247);
			}
		}
		bufferHeight = 240;
		BitmapFont.backBuffer = Image.createImage(viewWidth, bufferHeight);
		BitmapFont.backGraphics = BitmapFont.backBuffer.getGraphics();
	}

	public final void setScroll(boolean reverse, int speed, int currentPos) {
		// Stopping relies on windowStart landing exactly on targetBound, so going down from
		// startPosB minBound is a whole number of steps below it, past -120. For example, with speed
		// 16 and startPosB 40, minBound is -(16 - 0) - 120 = -136, and 40 - (-136) = 176 is 11 * 16.
		minBound = -(speed - ((startPosB + 120) % speed)) - 120;
		// maxBound - startPosA is (currentPos - startPosA) rounded up to the next multiple of
		// speed, with a full extra step when it already divides. With speed 16, startPosA 20 and
		// currentPos 100, 80 % 16 is 0 and maxBound is 116, which is 6 steps from 20.
		maxBound = currentPos + (speed - ((currentPos - startPosA) % speed));
		// true sweeps upward from startPosA toward maxBound and keeps the left marker at or above
		// minBound; false sweeps downward from startPosB toward minBound and keeps the right
		// marker at or above maxBound.
		if (reverse) {
			leftMarkerPos = leftMarkerPos < minBound ? minBound : leftMarkerPos;
			targetBound = maxBound;
			scrollSpeed = speed;
			initialEnd = initialStart = startPosA;
			windowEnd = windowStart = initialStart;
			accelStep = 0;
		} else {
			rightMarkerPos = rightMarkerPos < maxBound ? maxBound : rightMarkerPos;
			targetBound = minBound;
			scrollSpeed = -speed;
			initialEnd = initialStart = startPosB;
			windowEnd = windowStart = initialStart;
			accelStep = 0;
		}
	}

	/**
	 * Stores the track position the view is centred on; the second argument is ignored.
	 */
	public final void setFocus(int pos, int unused) {
		focusPos = pos;
	}

	/**
	 * Does nothing when isForward is false. Otherwise it clears to black, or fills with the bright
	 * colour of the current hue and paints each active marker's region in the dark colour, but
	 * only where its position lies strictly between boundMin and boundMax.
	 */
	public final void drawMarkers(Graphics g, boolean showMarkers, int offset, int viewStart, int boundMin, int boundMax, int trackWidth, int centerOffset, boolean isForward) {
		if (isForward) {
			if (!showMarkers) {
				BitmapFont.backGraphics.setColor(0);
				BitmapFont.backGraphics.fillRect(0, 0, 240, 320);
				return;
			}
			BitmapFont.backGraphics.setColor(colors[1][hue]);
			BitmapFont.backGraphics.fillRect(0, 0, 240, 320);
			if (leftMarkerActive) {
				if (leftMarkerPos - offset > boundMin && leftMarkerPos - offset < boundMax) {
					BitmapFont.backGraphics.setColor(colors[0][hue]);
					BitmapFont.backGraphics.fillRect(-offset + centerOffset, 0, leftMarkerPos, 320);
				}
				if (viewStart > boundMin && viewStart < boundMax) {
					BitmapFont.backGraphics.setColor(colors[0][hue]);
					BitmapFont.backGraphics.fillRect(viewStart + centerOffset, 0, leftMarkerPos, 320);
				}
			}
			if (rightMarkerActive) {
				if (trackWidth - offset > boundMin && trackWidth - offset < boundMax) {
					BitmapFont.backGraphics.setColor(colors[0][hue]);
					BitmapFont.backGraphics.fillRect(rightMarkerPos + centerOffset - offset, 0, trackWidth - rightMarkerPos, 320);
				}
				if (rightMarkerPos - offset > boundMin && rightMarkerPos - offset < boundMax) {
					BitmapFont.backGraphics.setColor(colors[0][hue]);
					BitmapFont.backGraphics.fillRect(rightMarkerPos - offset + centerOffset, 0, trackWidth - rightMarkerPos, 320);
				}
			}
		}
	}

	public final void drawTiles(Graphics g, byte[] dataA, byte[] dataB, byte[] dataC, boolean isForward, int trackHalf, int drawHeight, boolean doScroll, Sprite tileSprite) {
		// Height of each black bar above and below the buffer when it is copied to the screen.
		int barHeight = (viewHeight - drawHeight) / 2;
		int loopLen = trackHalf * 2;
		int mapDstStart = 0;
		int mapCopyLen = 0;
		int wrapLen = 0;
		boolean leftOff = false;
		boolean rightOff = false;
		// View edges on a looped track of length loopLen, wrapped into range; leftOff and rightOff
		// record whether each edge lies in the second half.
		int leftViewEdge = focusPos - viewWidth / 2;
		int rightViewEdge = focusPos + viewWidth / 2;
		int mapSrcStart = 0;
		int mapEnd = 0;
		if (leftViewEdge < 0) {
			leftViewEdge += loopLen;
		}
		if (rightViewEdge > loopLen) {
			rightViewEdge -= loopLen;
		}
		if (leftViewEdge < trackHalf) {
			leftOff = false;
		} else {
			leftOff = true;
		}
		if (rightViewEdge < trackHalf) {
			rightOff = false;
		} else {
			rightOff = true;
		}
		// Split the visible range into segments where it wraps around the looped track.
		if (!leftOff && !rightOff) {
			if (leftViewEdge < rightViewEdge) {
				mapCopyLen = 0;
				mapDstStart = rightViewEdge - leftViewEdge;
				mapSrcStart = leftViewEdge;
				mapEnd = rightViewEdge;
			} else {
				wrapLen = rightViewEdge;
				mapDstStart = trackHalf - leftViewEdge;
				mapCopyLen = trackHalf;
				mapSrcStart = leftViewEdge;
				mapEnd = 0 + trackHalf;
			}
		} else if (leftOff && rightOff) {
			if (leftViewEdge < rightViewEdge) {
				mapDstStart = 0;
				mapCopyLen = rightViewEdge - leftViewEdge - trackHalf;
				int at = leftViewEdge - trackHalf;
				mapSrcStart = leftViewEdge + trackHalf;
				mapEnd = at + trackHalf;
			} else {
				wrapLen = rightViewEdge - trackHalf;
				int at = leftViewEdge - trackHalf;
				mapDstStart = trackHalf - at;
				mapCopyLen = trackHalf;
				mapSrcStart = at + trackHalf;
				mapEnd = 0;
			}
		} else if (!leftOff && rightOff) {
			mapDstStart = trackHalf - leftViewEdge;
			mapCopyLen = rightViewEdge - trackHalf;
			mapSrcStart = leftViewEdge;
			mapEnd = 0 + trackHalf;
		} else if (leftOff && !rightOff) {
			int at = leftViewEdge - trackHalf;
			mapDstStart = trackHalf - at;
			mapCopyLen = rightViewEdge;
			mapSrcStart = at + trackHalf;
			mapEnd = 0;
		}
		if (doScroll) {
			// The band is drawn as at most 120 one-pixel lines from the trailing edge, with hues
			// starting 120 degrees behind the current hue (hue 50 starts at 290) and rising by one
			// per line.
			if (active) {
				if (scrollSpeed < 0) {
					int hueIdx = hue - 120 < 0 ? 360 + (hue - 120) : hue - 120;
					int linesFrom = windowStart < 0 ? 0 : windowStart;
					int linesTo = windowStart + 120 < windowEnd ? windowStart + 120 : windowEnd;
					for (int line = linesFrom; line < linesTo; line++) {
						BitmapFont.backGraphics.setColor(colors[1][hueIdx]);
						BitmapFont.backGraphics.drawLine(line - mapSrcStart, 0, line - mapSrcStart, 320);
						if (mapEnd == 0) {
							BitmapFont.backGraphics.drawLine(line + mapDstStart, 0, line + mapDstStart, 320);
						}
						if (wrapLen > 0) {
							BitmapFont.backGraphics.drawLine((line + mapDstStart) + mapCopyLen, 0, (line + mapDstStart) + mapCopyLen, 320);
						}
						hueIdx = hueIdx + 1 > 359 ? 361 - hueIdx : hueIdx + 1;
					}
				} else {
					int hueIdx = hue - 120 < 0 ? 360 + (hue - 120) : hue - 120;
					int linesFrom = windowEnd > loopLen ? loopLen : windowEnd;
					int linesTo = windowEnd - 120 > windowStart ? windowEnd - 120 : windowStart;
					for (int line = linesFrom; line > linesTo; line--) {
						BitmapFont.backGraphics.setColor(colors[1][hueIdx]);
						BitmapFont.backGraphics.drawLine(line - mapSrcStart, 0, line - mapSrcStart, 320);
						if (wrapLen > 0) {
							BitmapFont.backGraphics.drawLine(line + mapDstStart, 0, line + mapDstStart, 320);
						}
						hueIdx = hueIdx + 1 > 359 ? 361 - hueIdx : hueIdx + 1;
					}
				}
			}
			if (active) {
				if (isForward) {
					// Forward: the number of dataC bytes laid over columns 15 onward is the
					// window's end in 16-pixel tiles minus 15, capped at loopLen. windowEnd 320
					// gives 20 - 15 = 5 columns.
					int limitTile = (windowEnd < loopLen ? windowEnd : loopLen) / 16;
					int tileColBase = limitTile - 15;
					if (tileColBase < 0) {
						tileColBase = 0;
					}
					dataPosA = 0;
					dataPosB = 0;
					for (int row = 0; row < 15; ++row) {
						System.arraycopy(dataA, dataPosA, tileRows[row], 0, 15);
						System.arraycopy(dataB, dataPosB, tileRows[row], 15, 14);
						System.arraycopy(dataC, dataPosB, tileRows[row], 15, tileColBase);
						dataPosA += 15;
						dataPosB += 14;
					}
				} else {
					// Backward: dataC replaces columns from 14 - count through 13, and count
					// shrinks as windowStart rises. windowStart 64 gives 14 - 4 = 10 columns, 4 to
					// 13. Here dataC is read with a row stride of 15, while the forward branch
					// uses 14.
					int tileColCount = 14 - (windowStart > 0 ? windowStart : 0) / 16;
					if (tileColCount < 0) {
						tileColCount = 0;
					}
					int tileColBase = 14 - tileColCount;
					dataPosA = 0;
					dataPosB = 0;
					for (int row = 0; row < 15; ++row) {
						System.arraycopy(dataA, dataPosA, tileRows[row], 0, 15);
						System.arraycopy(dataC, dataPosA + tileColBase, tileRows[row], tileColBase, tileColCount);
						System.arraycopy(dataB, dataPosB, tileRows[row], 15, 14);
						dataPosA += 15;
						dataPosB += 14;
					}
				}
			} else {
				dataPosA = 0;
				dataPosB = 0;
				for (int row = 0; row < 15; ++row) {
					System.arraycopy(dataA, dataPosA, tileRows[row], 0, 15);
					System.arraycopy(dataB, dataPosB, tileRows[row], 15, 14);
					dataPosA += 15;
					dataPosB += 14;
				}
			}
			// First visible tile column and the pixel shift within it. focusPos 200 and viewWidth
			// 240 give 80, so column 5 with no shift.
			int tileRowStart = focusPos - (viewWidth >> 1);
			if (tileRowStart < 0) {
				tileRowStart += loopLen;
			}
			final int startCol = tileRowStart / 16;
			final int pixelOffset = tileRowStart % 16;
			byte tileRow = 0;
			byte tileCol = (byte) startCol;
			byte drawn = 0;
			int x = 0 - pixelOffset;
			int y = 0;
			while (tileRow < 15) {
				// 17 tiles of 16 pixels cover a 240-wide view even when shifted by up to 15
				// pixels; the column wraps from 28 back to 0 to follow the loop.
				while (drawn < 17) {
					tileSprite.setFrame(tileRows[tileRow][tileCol]);
					tileSprite.setPosition(x, y);
					tileSprite.paint(BitmapFont.backGraphics);
					++drawn;
					tileCol = tileCol < 28 ? (byte) (tileCol + 1) : (byte) 0;
					x += 16;
				}
				++tileRow;
				tileCol = (byte) startCol;
				drawn = 0;
				x = 0 - pixelOffset;
				y += 16;
			}
			// One sweep step. The leading edge moves every step and the trailing edge joins after
			// 10 steps; the matching marker is dragged along with the leading edge so it never
			// falls behind.
			if (frameCounter >= frameDelay) {
				active = true;
				// Requires exact equality, so windowStart must land on targetBound in whole steps
				// of scrollSpeed, as setScroll arranges.
				if (windowStart != targetBound) {
					if (scrollSpeed < 0) {
						windowStart += scrollSpeed;
						if (accelStep < 10) {
							++accelStep;
						} else {
							windowEnd += scrollSpeed;
						}
						if (markersVisible && leftMarkerPos > windowStart) {
							leftMarkerPos = windowStart;
						}
					} else {
						windowEnd += scrollSpeed;
						if (accelStep < 10) {
							++accelStep;
						} else {
							windowStart += scrollSpeed;
						}
						if (markersVisible && rightMarkerPos < windowEnd) {
							rightMarkerPos = windowEnd;
						}
					}
				} else {
					// Stopping restores the start window and clears frameCounter, so another sweep
					// needs resetFrameCounter again.
					active = false;
					windowStart = initialStart;
					windowEnd = initialEnd;
					frameCounter = 0;
					accelStep = 0;
					markersVisible = leftMarkerActive || rightMarkerActive;
				}
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, barHeight);
		g.fillRect(0, viewHeight - barHeight, viewWidth, barHeight);
		g.drawImage(BitmapFont.backBuffer, 0, barHeight, 0);
	}

	/**
	 * Only 0-359 is accepted, matching the colour table's range; returns whether hue was changed.
	 */
	public final boolean setHue(int newHue) {
		if (newHue > -1 && newHue < 360) {
			hue = newHue;
			return true;
		}
		return false;
	}

	// Builds a strip of 8 copies of the image side by side, alpha rising by 32 per copy.
	public final Image buildFadedCopies(Image src) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		int[] srcRgb = new int[width * height];
		// Copies sit side by side in one image whose rows are 8 * width pixels long.
		int[] copiesRgb = new int[8 * width * height];
		src.getRGB(srcRgb, 0, width, 0, 0, width, height);
		for (int frame = 0; frame < 8; ++frame) {
			// Alpha runs 0, 32 up to 224, so copy 0 is fully transparent.
			int alpha = frame * 32;
			int dst = frame * width;
			for (int y = 0; y < height; ++y) {
				for (int x = 0; x < width; ++x) {
					// Pixels with a zero alpha byte are skipped and stay 0, that is transparent;
					// the rest keep their RGB with the copy's alpha.
					if (srcRgb[y * width + x] >> 24 != 0) {
						copiesRgb[dst] = (srcRgb[y * width + x] & 0xFFFFFF) + (alpha << 24);
					}
					++dst;
				}
				// Skips the other 7 copies' parts of this output row. With width 10, copy 3's
				// pixel (2, 1) lands at 1 * 80 + 30 + 2 = 112.
				dst += 7 * width;
			}
		}
		return Image.createRGBImage(copiesRgb, width * 8, height, true);
	}

	/**
	 * Drops the tile rows, colour table and shared buffer; after this, no init or draw method can
	 * run on this instance.
	 */
	public final void release() {
		tileRows = null;
		BitmapFont.backBuffer = null;
		BitmapFont.backGraphics = null;
		colors = null;
	}

	public final void initVertical(int width, int height, int unused1, int unused2, int unused3) {
		viewWidth = width;
		viewHeight = height;
		for (int h = 0; h < 360; ++h) {
			if (rainbow) {
				if (h > 180 && h < 240) {
					colors[0][h] = hsvToRgb(180, 255 - (h - 180) * 4, 121);
					colors[1][h] = hsvToRgb(180, 255 - (h - 180) * 4, 247);
				} else if (h >= 240 && h < 300) {
					colors[0][h] = hsvToRgb(300, (h - 240) * 4, 121);
					colors[1][h] = hsvToRgb(300, (h - 240) * 4, 247);
				} else {
					colors[0][h] = hsvToRgb(h, 255, 121);
					colors[1][h] = hsvToRgb(h, 255, 247);
				}
			} else {
				colors[0][h] = hsvToRgb(h, 255, 121);
				colors[1][h] = hsvToRgb(h, 255, 247);
			}
		}
		// 29 tiles of 10 pixels per column give 290 rows, and 15 columns of 10 give 150, matching
		// the vertical tile layout.
		bufferHeight = 290;
		bufferWidth = 150;
		BitmapFont.backBuffer = Image.createImage(bufferWidth, bufferHeight);
		BitmapFont.backGraphics = BitmapFont.backBuffer.getGraphics();
	}

	public final void drawVertical(Graphics g, byte[] dataA, byte[] dataB, byte[] dataC, boolean isForward, int drawWidth, int drawHeight, boolean doScroll, Sprite tileSprite) {
		// mapHalf is the height of each black bar above and below; sideBar is the width of each
		// bar to the left and right.
		int mapHalf = viewHeight - (drawWidth << 1) >> 1;
		final int sideBar = viewWidth - drawHeight >> 1;
		int loopLen = drawWidth * 2;
		if (doScroll) {
			if (active) {
				int hueIdx;
				if (scrollSpeed < 0) {
					hueIdx = hue - 120 < 0 ? 360 + (hue - 120) : hue - 120;
					// Vertical sweep lines span the full buffer width, with no 120-line cap, using
					// the same hue stepping as drawTiles.
					for (int line = windowStart; line < windowEnd; ++line) {
						BitmapFont.backGraphics.setColor(colors[1][hueIdx]);
						BitmapFont.backGraphics.drawLine(0, line, 240, line);
						hueIdx = hueIdx + 1 > 359 ? 361 - hueIdx : hueIdx + 1;
					}
				} else {
					hueIdx = hue - 120 < 0 ? 360 + (hue - 120) : hue - 120;
					for (int line = windowEnd; line > windowStart; --line) {
						BitmapFont.backGraphics.setColor(colors[1][hueIdx]);
						BitmapFont.backGraphics.drawLine(0, line, 240, line);
						hueIdx = hueIdx + 1 > 359 ? 361 - hueIdx : hueIdx + 1;
					}
				}
			}
			if (active) {
				int tileCount;
				if (isForward) {
					// Same overlay rules as drawTiles, but tiles here are 10 pixels, so positions
					// are divided by 10.
					tileCount = (windowEnd < loopLen ? windowEnd : loopLen) / 10 - 15;
					if (tileCount < 0) {
						tileCount = 0;
					}
					dataPosA = 0;
					dataPosB = 0;
					for (int row = 0; row < 15; ++row) {
						System.arraycopy(dataA, dataPosA, tileRows[row], 0, 15);
						System.arraycopy(dataB, dataPosB, tileRows[row], 15, 14);
						System.arraycopy(dataC, dataPosB, tileRows[row], 15, tileCount);
						dataPosA += 15;
						dataPosB += 14;
					}
				} else {
					tileCount = 14 - (windowStart > 0 ? windowStart : 0) / 10;
					if (tileCount < 0) {
						tileCount = 0;
					}
					int tileColStart = 14 - tileCount;
					dataPosA = 0;
					dataPosB = 0;
					for (int row = 0; row < 15; ++row) {
						System.arraycopy(dataA, dataPosA, tileRows[row], 0, 15);
						System.arraycopy(dataC, dataPosA + tileColStart, tileRows[row], tileColStart, tileCount);
						System.arraycopy(dataB, dataPosB, tileRows[row], 15, 14);
						dataPosA += 15;
						dataPosB += 14;
					}
				}
			} else {
				dataPosA = 0;
				dataPosB = 0;
				for (int row = 0; row < 15; ++row) {
					System.arraycopy(dataA, dataPosA, tileRows[row], 0, 15);
					System.arraycopy(dataB, dataPosB, tileRows[row], 15, 14);
					dataPosA += 15;
					dataPosB += 14;
				}
			}
			// Tile rows are drawn as columns from right to left, each column top to bottom.
			byte tileRow = 0;
			byte tileCol = 0;
			byte drawn = 0;
			// Each tileRows row becomes one column of 29 tiles, starting at the buffer's right
			// edge and moving 10 pixels left per row, so the grid is not scrolled by focusPos.
			int x = bufferWidth - 10;
			int y = 0;
			while (tileRow < 15) {
				while (drawn < 29) {
					tileSprite.setFrame(tileRows[tileRow][tileCol]);
					tileSprite.setPosition(x, y);
					tileSprite.paint(BitmapFont.backGraphics);
					++drawn;
					tileCol = tileCol < 28 ? (byte) (tileCol + 1) : (byte) 0;
					y += 10;
				}
				++tileRow;
				drawn = 0;
				tileCol = 0;
				y = 0;
				x -= 10;
			}
			// Same sweep step and stop rules as in drawTiles.
			if (frameCounter >= frameDelay) {
				active = true;
				if (windowStart != targetBound) {
					if (scrollSpeed < 0) {
						windowStart += scrollSpeed;
						if (accelStep < 10) {
							++accelStep;
						} else {
							windowEnd += scrollSpeed;
						}
						if (markersVisible && leftMarkerPos > windowStart) {
							leftMarkerPos = windowStart;
						}
					} else {
						windowEnd += scrollSpeed;
						if (accelStep < 10) {
							++accelStep;
						} else {
							windowStart += scrollSpeed;
						}
						if (markersVisible && rightMarkerPos < windowEnd) {
							rightMarkerPos = windowEnd;
						}
					}
				} else {
					active = false;
					windowStart = initialStart;
					windowEnd = initialEnd;
					frameCounter = 0;
					accelStep = 0;
					markersVisible = leftMarkerActive || rightMarkerActive;
				}
			}
		}
		// The buffer is drawn first and the black borders afterwards, so the borders cover any
		// part of it outside the centre area.
		g.drawImage(BitmapFont.backBuffer, sideBar, mapHalf, 0);
		g.setColor(0);
		g.fillRect(0, 0, sideBar, 320);
		g.fillRect(240 - sideBar, 0, bufferHeight, 320);
		g.setColor(0);
		g.fillRect(0, 0, viewWidth, mapHalf);
		g.fillRect(0, viewHeight - mapHalf, viewWidth, mapHalf);
	}

	/**
	 * Fills the buffer with the bright colour of the current hue, then darkens the rows above
	 * leftMarkerPos and from rightMarkerPos down when those markers are active; when showMarkers
	 * is false it clears to black instead.
	 */
	public final void drawSimpleMarkers(Graphics g, boolean showMarkers, int unused1, int unused2) {
		if (!showMarkers) {
			BitmapFont.backGraphics.setColor(0);
			BitmapFont.backGraphics.fillRect(0, 0, 240, 320);
		} else {
			BitmapFont.backGraphics.setColor(colors[1][hue]);
			BitmapFont.backGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
			if (leftMarkerActive) {
				BitmapFont.backGraphics.setColor(colors[0][hue]);
				BitmapFont.backGraphics.fillRect(0, 0, bufferWidth, leftMarkerPos);
			}
			if (rightMarkerActive) {
				BitmapFont.backGraphics.setColor(colors[0][hue]);
				BitmapFont.backGraphics.fillRect(0, rightMarkerPos, bufferWidth, bufferHeight - rightMarkerPos);
			}
		}
	}
}
