/*
 * Splits a string into centred lines and pages and draws them with the platform font or the shared
 * glyph font. Each character counts as charWidth pixels whatever the font, and a page holds as
 * many lines of lineHeight+2 as fit in the box. setSize and setFont call relayout, which
 * recomputes the line width and lines per page and rewraps any held text. wrap fills lineBounds
 * and pageStarts, which every draw method reads. In the text, "/n" forces a line break and "/p"
 * forces a page break.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WrappedText {
    private String s;
    private Font font;
    /**
     * maxLineWidth is boxWidth minus a 2-pixel border on each side.
     */
    private int maxLineWidth, boxWidth, boxHeight, linesPerPage;
    private int pageCount;
    /**
     * lineBounds holds a start and an inclusive end index per line, so line i spans
     * lineBounds[2i]..lineBounds[2i+1]; pageStarts[p] is the index of page p's first line, and
     * page p has pageStarts[p+1]-pageStarts[p] lines.
     */
    private int[] pageStarts, lineBounds;
    private int textLength;
    private int currentLineWidth, wordLength, wordWidth, pos, linesOnPage, lineCount;
    private int boundIndex, pageStartIndex,
    charWidth, lineHeight;

    public WrappedText(int charWidth, int lineHeight) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // 24x22 is the smallest box relayout accepts; this first layout runs before charWidth and
        // lineHeight are assigned.
        setSize(24, 22);
        this.charWidth = charWidth;
        this.lineHeight = lineHeight;

    }

    public void clear(){
    	// After clear, wrap must run again before any draw call, since every draw method reads s
    	// and both arrays.
    	s = null;
    	pageStarts = null;
    	lineBounds = null;

    }

    private void relayout() {
        final int border = 2;
        final int smallBorder = 1;

        // A box under 24x22 is rejected and the previous layout is kept.
        if (boxWidth < 24 || boxHeight < 22) {
            System.out.println("TextBox create failed: size too small.");
            return;
        }

        maxLineWidth = boxWidth - border * 2;
        // Example: boxHeight 100 and lineHeight 17 give (100-2)/19 = 5 lines per page.
        linesPerPage = (boxHeight - smallBorder * 2) / (lineHeight + 2);

       	if (s != null){
       		wrap(s);
       	}
    }

// -------------
    private void startNewLine(int shiftPos) {
        linesOnPage++;
        currentLineWidth = 0;
        // Ends the current line shiftPos*2 characters before pos and starts the next one just
        // after pos; with shiftPos 1 at the 'n' of "/n", the line ends before the '/', and both
        // marker characters are dropped.
        lineBounds[++boundIndex] = pos - (shiftPos << 1);
        lineBounds[++boundIndex] = pos + 1;
        // linesOnPage counts lines on the current page; a full page records the index of its first
        // line in pageStarts.
        if (linesOnPage == linesPerPage) {
            pageCount++;
            lineCount += linesOnPage;
            pageStarts[++pageStartIndex] = lineCount;
            linesOnPage = 0;
        }

    }

    public void wrap(String s) {
        this.s = s;
        textLength = s.length();
        // An empty string returns before any array or counter is reset.
        if (textLength == 0) {
            return;
        }

        pageStarts = new int[textLength + 1];
        lineBounds = new int[2 * textLength];

    	pos = 0;
    	wordLength = 0;
    	wordWidth = 0;
    	currentLineWidth = 0;

    	linesOnPage = 0;
    	lineCount = 0;
    	boundIndex = -1;
    	pageStartIndex = -1;

        pageStarts[++pageStartIndex] = 0;
        lineBounds[++boundIndex] = 0;
        pageCount = 0;

        while (pos < textLength) {
            String currChar = s.substring(pos, pos + 1);

            if (currChar.equals(" ") || currChar.equals("/")) {
                if (currChar.equals("/")) {
                    pos++;
                    if (pos < textLength) {
                        currChar = s.substring(pos, pos + 1);
                        if (currChar.equals("n") || currChar.equals("N")) {
                            // A trailing "/n" or "/p" steps pos back to the '/' and stops, so no
                            // empty line or page is added and the last line ends before the
                            // marker.
                            if (pos == textLength - 1) {
                                pos--;
                                break;
                            }
                            startNewLine(1);
                        } else if (currChar.equals("p") || currChar.equals("P")) {
                            if (pos == textLength - 1){
                                pos--;
                                break;
                            }
                            // A page break closes the line the same way "/n" does, then closes the
                            // page even when it is not full.
                            linesOnPage++;
                            currentLineWidth = 0;
                            lineBounds[++boundIndex] = pos - 2;
                            lineBounds[++boundIndex] = pos + 1;
                            pageCount++;
                            lineCount += linesOnPage;
                            pageStarts[++pageStartIndex] = lineCount;
                            linesOnPage = 0;
                        } else {
                            // Any other character after '/' is no command: pos returns to the '/',
                            // which counts as one character of width, and the next character is
                            // read on the following pass.
                            pos--;
                            currentLineWidth += charWidth;
                            if (currentLineWidth >= maxLineWidth) {
                                if (currentLineWidth > maxLineWidth) {
                                    pos--;
                                }
                                startNewLine(0);
                            }
                        }

                        pos++;
                    }

                }
                // a space: add its width and wrap when the line is full
                else {
                    // Hitting maxLineWidth exactly ends the line after the space; overshooting
                    // first steps pos back, so the line ends before the space and the space opens
                    // the next line.
                    currentLineWidth += charWidth;
                    if (currentLineWidth >= maxLineWidth) {
                        if (currentLineWidth > maxLineWidth) {
                            pos--;
                        }
                        startNewLine(0);

                    }
                    pos++;
                }
            } else {
                // Measures the word up to the next space, '/' or end of text.
                wordLength = 1;
                do {
                    if (pos + wordLength < textLength
                    && (!s.substring(pos + wordLength, pos + wordLength + 1).equals(" ")
                    && !s.substring(pos + wordLength, pos + wordLength + 1).equals("/"))) {
                        wordLength++;
                    } else {
                        break;
                    }
                } while (true);

                // Example: charWidth 9 and a 5-letter word give 45 pixels.
                wordWidth = (wordLength * charWidth);

                if (wordWidth <= maxLineWidth) {
                    // pos is stepped back one so startNewLine ends the previous line just before
                    // this word and the next line starts at it; the step back is then undone.
                    if (currentLineWidth + wordWidth > maxLineWidth) {
                        pos--;
                        // wrap
						startNewLine(0);
						// currentLineWidth restarts at the word's width, since the word opens the
						// new line.
						pos += wordLength + 1;
						currentLineWidth = wordWidth;
                    } else {
                        pos += wordLength;
                        currentLineWidth += wordWidth;
                    }

                } else {
                    // word is wider than a line: break it character by character
                    for (int i = 0; i < wordLength; i++) {
                        currChar = s.substring(pos, pos + 1);
                        wordWidth = charWidth;
                        if (currentLineWidth + wordWidth > maxLineWidth) {
                            startNewLine(0);
                        } else {
                            currentLineWidth += wordWidth;
                        }
                        pos++;
                    }
                    continue;
                }

            }
        }
        // close the last, unfinished line
        if (linesOnPage != 0 || currentLineWidth != 0) {
            // The closing line is counted with +1 because linesOnPage leaves out the line in
            // progress; only its end index is written, since its start was set by the last break
            // or at 0.
            pageCount++;
            lineCount += linesOnPage + 1;
            lineBounds[++boundIndex] = pos - 1;
            pageStarts[++pageStartIndex] = lineCount;
        }

    }

    public void setFont(Font newFont) {
        font = newFont;
        relayout();
    }


    public void setSize(int width, int height) {
        boxWidth = width;
        boxHeight = height;
        relayout();
    }


    public int getPageCount() {
        // Empty or unwrapped text still reports one page.
        return Math.max(1, pageCount);
    }


    public void drawPage(Graphics g, int x, int y, int color, int index) {
        g.setColor(color);
        g.setFont(font);
        // Lines are centred at x+boxWidth/2, and the block is centred vertically; example:
        // boxHeight 100 with 3 lines of font height 16 starts (100-54)>>1 = 23 pixels below y.
        for (int i = 0; i < (pageStarts[index + 1] - pageStarts[index]); i++) {
            g.drawString(s.substring(lineBounds[(i + pageStarts[index]) << 1], lineBounds[((i + pageStarts[index]) << 1) + 1] + 1),
            x + (boxWidth >> 1), y + (boxHeight - ((pageStarts[index + 1] - pageStarts[index]) * (font.getHeight() + 2)) >> 1) + i * (font.getHeight() + 2), Graphics.HCENTER | Graphics.TOP);

        }
    }

    public void drawPageWithImage(Graphics g, int x, int y, int color, int index, Image tabImage) {
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < (pageStarts[index + 1] - pageStarts[index]); i++) {
            // Uses the shared GameCanvas.glyphFont with fixed 9x17 glyph cells regardless of
            // charWidth and lineHeight.
            GameCanvas.glyphFont.drawString(g, s.substring(lineBounds[(i + pageStarts[index]) << 1], lineBounds[((i + pageStarts[index]) << 1) + 1] + 1),
            x + (boxWidth >> 1), y + (boxHeight - ((pageStarts[index + 1] - pageStarts[index]) * (lineHeight + 2)) >> 1) + i * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP, tabImage, 9, 17);

        }
    }

    public void drawAllLinesWithImage(Graphics g, int x, int y, Image tabImage, int minY, int maxY) {
        for (int i = 0; i < lineCount; i++) {
        	// Lines stack down from y at lineHeight+2 and are drawn only when their top lies
        	// strictly between minY and maxY, so moving y scrolls the text inside that band.
        	if ((y + i * (lineHeight + 2) > minY && y + i * (lineHeight + 2) < maxY)) {
	            GameCanvas.glyphFont.drawString(g, s.substring(lineBounds[(i) << 1], lineBounds[(i << 1) + 1] + 1),
    	        x + (boxWidth >> 1), y + i * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP, tabImage, 9, 17);
			}

        }
    }

	public void drawVisibleLinesWithImage(Graphics g, int x, int y, int color, int minY, int maxY) {
        for (int i = 0; i < lineCount; i++) {
	        if (y + i * (lineHeight + 2) > minY && y + i * (lineHeight + 2) < maxY){
            	// Same line test as drawAllLinesWithImage, but drawn from the glyph font's pre-cut
            	// images, so loadGlyphStrip must have run on that font.
            	GameCanvas.glyphFont.drawStringGlyphs(g, s.substring(lineBounds[(i) << 1], lineBounds[(i << 1) + 1] + 1),
    	        x + (boxWidth >> 1), y + i * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP);
			}
        }
    }

   	public void drawVisibleLines(Graphics g, int x, int y, int color, int minY, int maxY) {
        g.setColor(color);
        g.setFont(font);
        for (int i = 0; i < (lineCount); i++) {
	        // Lines here are spaced lineHeight+10 apart, unlike the lineHeight+2 used by the
	        // glyph-based drawers and by getTextHeight.
	        if (y + i * (lineHeight + 10) > minY && y + i * (lineHeight + 10) < maxY){
    	        g.drawString(s.substring(lineBounds[(i) << 1], lineBounds[(i << 1) + 1] + 1),
        	    x + (boxWidth >> 1), y + i * (lineHeight + 10), Graphics.HCENTER | Graphics.TOP);
			}
        }
    }

	public int getTextHeight(){
		// Total height at the glyph drawers' spacing of lineHeight+2 per line.
		return (lineCount * (lineHeight+2));
	}





}
