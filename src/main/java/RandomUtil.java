/*
 * Static helpers for a 320 by 240 MIDP screen: a bounded random pick drawn from GameCanvas.random,
 * an overlap test for {x, y, width, height} boxes, and small drawing routines for arrows, a
 * pulsing marker, and text or half-images on the left or right soft-key corner. Each drawing
 * helper resets the clip to the full screen before it draws, and the soft-key routines choose
 * their corner from KeyMapper.sideOf.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RandomUtil {

	public static int next(int n) {
		// Returning early avoids a division by zero; for any other n, even a negative one, the
		// result lies in 0 to |n| - 1, e.g. nextInt() = -7 and n = 5 gives -7 % 5 = -2, then 2.
		if (n == 0) {
			return 0;
		}
		return Math.abs(GameCanvas.random.nextInt() % n);
	}

	// Boxes are {x, y, width, height}; returns 1 when they intersect.
	public static byte overlap(int[] a, int[] b) {
		if (a == null || b == null) {
			return 0;
		}
		// Comparing twice the distance between centres with the summed sizes avoids halving, and
		// the strict < means edges that only touch do not count: {0,0,10,10} against {10,0,10,10}
		// gives |-20| < 20, false, so 0; against {9,0,10,10} it gives 18 < 20, so 1.
		if (Math.abs((a[0] - b[0] << 1) + a[0x02] - b[0x02]) < a[0x02] + b[0x02] &&
			Math.abs((a[0x01] - b[0x01] << 1) + a[0x03] - b[0x03]) < a[0x03] + b[0x03]) {
			return 0x01;
		}
		return 0;
	}

	public static void drawArrow(Graphics g, int x, int y, int direction, int color) {
		g.setClip(0, 0, 320, 240);
		g.setColor(color);
		// Direction 0 fans five lines out from a tip at (x, y + 2) to the column x + 5, and
		// direction 1 puts the tip at (x + 5, y + 2); any other direction draws nothing.
		switch (direction) {
		case 0x00:
			for (int i = 0; i < 0x05; i++) {
				g.drawLine(x, y + 2, x + 0x05, y + i);
			}
			break;
		case 0x01:
			for (int i = 0; i < 0x05; i++) {
				g.drawLine(x, y + i, x + 0x05, y + 2);
			}
		}
	}

	public static void drawFlicker(Graphics g, int x, int y) {
		g.setClip(0, 0, 320, 240);
		// frameTick & 7 cycles 0..7, so the distance from 4 runs 4..0..3; colour ranges 191 to 255
		// and the line fan widens as it brightens.
		int color = 0xff - (Math.abs(0x04 - (GameCanvas.frameTick & 7)) << 4);
		g.setColor(color, color, color);
		for (int i = Math.abs(0x04 - (GameCanvas.frameTick & 7)); i < 9 - Math.abs(0x04 - (GameCanvas.frameTick & 7)); i++) {
			g.drawLine(x, y + 0x04, x + 0x05, y + i);
		}

		for (int j = Math.abs(0x04 - (GameCanvas.frameTick & 7)); j < 9 - Math.abs(0x04 - (GameCanvas.frameTick & 7)); j++) {
			g.drawLine(x + 0x05, y + j, x + 0xa, y + 0x04);
		}

	}

	public static void drawVerticalArrow(Graphics g, int x, int y, int direction, int color) {
		g.setClip(0, 0, 320, 240);
		g.setColor(color);
		// Direction 0 puts the tip at (x + 2, y) and spreads down to row y + 5; direction 1 puts
		// the tip at the bottom.
		switch (direction) {
		case 0x00:
			for (int i = 0; i < 0x05; i++) {
				g.drawLine(x + 2, y, x + i, y + 0x05);
			}
			break;
		case 0x01:
			for (int j = 0; j < 0x05; j++) {
				g.drawLine(x + j, y, x + 2, y + 0x05);
			}

		}
	}

	public static void drawScreenText(Graphics g, String s, int softKey, int color) {
		g.setClip(0, 0, 320, 240);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Anchors use the MIDP Graphics bit values: 33 is HCENTER|BOTTOM, 40 is RIGHT|BOTTOM, 36
		// is LEFT|BOTTOM. Unless sideOf returns 0 or 1, the text is centred at (160, 118).
		byte anchor = 33;
		int x = 160;
		int y = 120;
		if (KeyMapper.sideOf(softKey) == 1) {
			anchor = 40;
			x = 318;
			y = 240;
		} else {
			if (KeyMapper.sideOf(softKey) == 0) {
				anchor = 36;
				x = 2;
				y = 240;
			}
		}
		g.setColor(color);
		g.drawString(s, x, y - 2, anchor);
	}

	public static void drawCornerImage(Graphics g, Image image, String s, int softKey, int dx, int dy) {
		g.setClip(0, 0, 320, 240);
		byte anchor = 0;
		int x = 0;
		int y = 0;
		if (KeyMapper.sideOf(softKey) == 1) {
			anchor = 40;
			x = 318;
			y = 240;
			// The clip is half the image width, so only the right half of the image shows.
			g.setClip(x - (image.getWidth() >> 1) - 2 + dx, y - 2 - image.getHeight() + dy, image.getWidth() >> 1, image.getHeight());
			g.drawImage(image, x - 2 + dx, y - 2 + dy, anchor);
		} else {
			if (KeyMapper.sideOf(softKey) == 0) {
				anchor = 36;
				x = 2;
				y = 240;
				// On the left side the clip starts at the image's left edge and spans half its
				// width, so only the left half shows; dx and dy move clip and image together.
				g.setClip(x + 2 + dx, y - 2 - image.getHeight() + dy, image.getWidth() >> 1, image.getHeight());
				g.drawImage(image, x + 2 + dx, y - 2 + dy, anchor);
			}
		}
	}

	/**
	 * Like drawCornerImage without the offset; the clip set here is still in effect when it
	 * returns, until the next helper resets it.
	 */
	public static void drawLabel(Graphics g, Image image, String s, int softKey) {
		g.setClip(0, 0, 320, 240);
		int anchor = 0;
		int x = 0;
		int y = 0;
		if (KeyMapper.sideOf(softKey) == 1) {
			anchor = 40;
			x = 318;
			y = 240;
			g.setClip(x - (image.getWidth() >> 1) - 2, y - 2 - image.getHeight(), image.getWidth() >> 1, image.getHeight());
			g.drawImage(image, x - 2, y - 2, anchor);
		} else {
			if (KeyMapper.sideOf(softKey) == 0) {
				anchor = 36;
				x = 2;
				y = 240;
				g.setClip(x + 2, y - 2 - image.getHeight(), image.getWidth() >> 1, image.getHeight());
				g.drawImage(image, x + 2, y - 2, anchor);
			}
		}
	}
}
