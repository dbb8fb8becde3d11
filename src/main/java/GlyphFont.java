import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GlyphFont{

	/**
	 * Cut by loadGlyphStrip into equal-width cells, left to right, so a glyph's index is its cell
	 * position in the strip.
	 */
	Image[] glyphImages; // Individual glyph rectangles from font
	public byte letterBase;  // glyph index of 'a' or 'A'
	public byte digitBase;  // glyph index of '0'
	public byte symbolBase; // used for Symbols
	public char[] symbols;

	public GlyphFont() {

	}

	// Setup the indexes into the sprite sheet for letters, digits and punctuation
	public void setGlyphMap(int letterBase, int digitBase, int symbolBase, char[] symbols) {
		// A base of -1 switches that character class off; letters and digits then fall through to
		// the symbol lookup.
		this.letterBase = (byte) letterBase;  // index of 'a' or 'A'  (26 of these)
		this.digitBase = (byte) digitBase;  // index of '0'           (10 of these)
		this.symbolBase = (byte) symbolBase;	// Punctutation symbols
		this.symbols = symbols;
	}

	/**
	 * Only the top row of the strip is read; a trailing partial cell (width not a multiple of gw)
	 * is dropped. Example: a 100-pixel strip with gw 9 gives 11 glyphs.
	 */
	public void loadGlyphStrip(Image i, int gw, int gh) {
		// create an array of images from a sprite sheet image
		glyphWidth = (byte) gw;
		glyphHeight = (byte) gh;
		glyphImages = new Image[i.getWidth() / gw];
		for (int xx = 0; xx < i.getWidth() / gw; xx++) {
			glyphImages[xx] = Image.createImage(i, xx * gw, 0, gw, gh, 0);
		}

	}


	/**
	 * Draws from an uncut sprite sheet by clipping to one cell and shifting the sheet left so the
	 * wanted glyph lands in it. Leaves the clip set to the last glyph cell.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor, Image sprite, int glyphWidth, int glyphHeight) {

		int xx1, yy1;
		yy1 = y;
		xx1 = x;
		if ((anchor & 0x1) > 0) {
			xx1 = x - (s.length() * glyphWidth) / 2;
		} else if ((anchor & 0x8) > 0) {
			xx1 = x - (s.length() * glyphWidth);
		}
		if ((anchor & 0x2) > 0) {
			yy1 = y - glyphHeight / 2;
		} else if ((anchor & 0x20) > 0) {
			yy1 = y - glyphHeight;
		}

		// RIGHT|TOP is handled again here so the vertical adjustment above cannot shift a
		// right-top string.
		if ((anchor == (Graphics.RIGHT | Graphics.TOP))) {
			xx1 = x - (s.length() * glyphWidth);
			yy1 = y;
		}


		for (int xx = 0; xx < s.length(); xx++) {
			boolean printed = false;

			if ((s.charAt(xx) >= 'a' && s.charAt(xx) <= 'z') || (s.charAt(xx) >= 'A' && s.charAt(xx) <= 'Z')) {
				if (letterBase > -1) {
					if ((s.charAt(xx) >= 'a')) {
						g.setClip(xx1 + (glyphWidth * xx), yy1, glyphWidth, glyphHeight);
						// Example: letterBase 10, 'c', glyphWidth 9: the sheet is shifted left by
						// (10+2)*9 = 108 pixels, so cell 12 shows through the clip.
						g.drawImage(sprite, xx1 + (glyphWidth * xx) - ((letterBase) + (s.charAt(xx) - 'a')) * glyphWidth, yy1, 0);
					} else {
						g.setClip(xx1 + (glyphWidth * xx), yy1, glyphWidth, glyphHeight);
						g.drawImage(sprite, xx1 + (glyphWidth * xx) - ((letterBase) + (s.charAt(xx) - 'A')) * glyphWidth, yy1, 0);
					}
					printed = true;
				}
			} else if (s.charAt(xx) >= '0' && s.charAt(xx) <= '9') {
				if (digitBase > -1) {
					g.setClip(xx1 + (glyphWidth * xx), yy1, glyphWidth, glyphHeight);
					g.drawImage(sprite, xx1 + (glyphWidth * xx) - (digitBase + (s.charAt(xx) - '0')) * glyphWidth, yy1, 0);
					printed = true;
				}
			}
			// didn't print a value, lets see if its a symbol
			if (!printed) {
				// symbols must be set through setGlyphMap before drawing any character that is not
				// a mapped letter or digit; otherwise this loop throws.
				for (int yy = 0; yy < symbols.length; yy++) {
					if (symbols[yy] == s.charAt(xx)) {
						g.setClip(xx1 + (glyphWidth * xx), yy1, glyphWidth, glyphHeight);
						g.drawImage(sprite, xx1 + (glyphWidth * xx) - (yy + symbolBase) * glyphWidth, yy1, 0);
						printed = true;
						break;
					}
				}

				if (printed == false) {
                    // Characters with no glyph are drawn as a green system-font character centered
                    // in their cell, leaving the color changed for later drawing.
                    g.setColor(0,255,0);
					g.drawString("" + s.charAt(xx), xx1 + (glyphWidth * xx)+(glyphWidth/2), yy1, 17);
				}

			}
		}
	}




	// Draw a string using the pre-cut glyph images
	public void drawStringGlyphs(Graphics g, String s, int x, int y, int anchor) {
		int xx1,yy1;
		yy1 = y;
		xx1 = x;

		if ((anchor & 0x1) > 0) {
			xx1 = x - (s.length() * glyphWidth) / 2;
		} else if ((anchor & 0x8) > 0) {
			xx1 = x - (s.length() * glyphWidth);
		}
		if ((anchor & 0x2) > 0) {
			yy1 = y - glyphHeight / 2;
		} else if ((anchor & 0x20) > 0) {
			yy1 = y - glyphHeight;
		}

		for (int xx = 0; xx < s.length(); xx++) {
			boolean printed = false;

			if ((s.charAt(xx) >= 'a' && s.charAt(xx) <= 'z') || (s.charAt(xx) >= 'A' && s.charAt(xx) <= 'Z')) {
				if (letterBase > -1) {
					if ((s.charAt(xx) >= 'a')) {
						// Lowercase and uppercase share the same 26 glyphs; letterBase+25 must stay
						// inside glyphImages or this throws.
						g.drawImage(glyphImages[(letterBase) + (s.charAt(xx) - 'a')], xx1 + (glyphWidth * xx), yy1, 0);
					} else {
						g.drawImage(glyphImages[(letterBase) + (s.charAt(xx) - 'A')], xx1 + (glyphWidth * xx), yy1, 0);
					}
					printed = true;
				}
			} else if (s.charAt(xx) >= '0' && s.charAt(xx) <= '9') {
				if (digitBase > -1) {
					g.drawImage(glyphImages[digitBase + (s.charAt(xx) - '0')], xx1 + (glyphWidth * xx), yy1, 0);
					printed = true;
				}
			}
			// didn't print a value, lets see if its a symbol; unknown characters are skipped
			if (!printed) {
				for (int yy = 0; yy < symbols.length; yy++) {
					if (symbols[yy] == s.charAt(xx)) {
						g.drawImage(glyphImages[yy + symbolBase], xx1 + (glyphWidth * xx), yy1, 0);
						break;
					}
				}

			}
		}
	}

	public byte glyphWidth, glyphHeight; // Size of individual glyphs




}
