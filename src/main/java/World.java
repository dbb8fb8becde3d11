import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The animation tables of the running stage's sprites. Sprite name N of GameData.SPRITE_NAMES
 * draws from /N.png, and its table is the plain text file /sprites/N.txt: a line "NAME TICKS"
 * starts the animation of the state whose GameData.STATE_NAMES entry is NAME, each of its frames
 * lasting TICKS ticks; each line "SX SY W H DX DY" after it is one frame, the W x H region at
 * (SX, SY) of the image drawn with its top-left at (DX, DY) from the sprite's position. That
 * region is also the frame's box 0; four more numbers "BX BY BW BH" give it a box 1, which is
 * otherwise box 0. A frame with W 0 draws nothing.
 */
public class World {

	private int level;
	private Image[] images;
	private String[][] names;
	private short[][] ticks;
	private int[][][][] frames;

	public void setSpriteKinds(int count, short[] kinds) {
		// Sprite kinds and sprite names are both looked up by this level.
		level = GameCanvas.stageOrder[GameCanvas.stage];
		int size = GameData.SPRITE_KINDS[level].length;
		// The arrays are sized for every kind of the level. Only the kinds of the first count ids
		// get loaded; the others stay null.
		images = new Image[size];
		names = new String[size][];
		ticks = new short[size][];
		frames = new int[size][][][];
		for (int i = 0; i < count; i++) {
			int kind = kindOf(kinds[i]);
			// Ids that share a kind load its files only once.
			if (names[kind] == null) {
				load(kind, GameData.SPRITE_NAMES[level][kinds[i]]);
			}
		}
	}

	private void load(int kind, String name) {
		Vector lines = new Vector();
		try {
			// A missing image or table is only logged. Whatever lines were read still get parsed,
			// so a missing table leaves the kind with no animations.
			images[kind] = Image.createImage("/" + name + ".png");
			InputStream in = getClass().getResourceAsStream("/sprites/" + name + ".txt");
			StringBuffer line = new StringBuffer();
			// Bytes are read one at a time as chars, so only single-byte text is read correctly.
			// The trim removes a '\r' left by CRLF line ends.
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c == '\n') {
					lines.addElement(line.toString().trim());
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			}
			// The last line does not need a closing newline.
			lines.addElement(line.toString().trim());
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Vector anims = new Vector();
		for (int i = 0; i < lines.size(); i++) {
			String text = (String) lines.elementAt(i);
			if (text.length() == 0) {
				continue;
			}
			Vector words = new Vector();
			// Lines are split on single spaces and empty words are dropped, so runs of spaces are
			// fine.
			for (int start = 0, end; start < text.length(); start = end + 1) {
				end = text.indexOf(' ', start);
				if (end < 0) {
					end = text.length();
				}
				if (end > start) {
					words.addElement(text.substring(start, end));
				}
			}
			// A frame line must follow a NAME line. Before the first NAME line there is no
			// animation, and lastElement throws.
			if (Character.isDigit(text.charAt(0)) || text.charAt(0) == '-') {
				int[] frame = new int[words.size()];
				for (int j = 0; j < frame.length; j++) {
					frame[j] = Integer.parseInt((String) words.elementAt(j));
				}
				((Vector) anims.lastElement()).addElement(frame);
			} else {
				// Slots 0 and 1 hold NAME and TICKS; the frames start at slot 2.
				Vector anim = new Vector();
				anim.addElement(words.elementAt(0));
				anim.addElement(words.elementAt(1));
				anims.addElement(anim);
			}
		}
		names[kind] = new String[anims.size()];
		ticks[kind] = new short[anims.size()];
		frames[kind] = new int[anims.size()][][];
		for (int g = 0; g < anims.size(); g++) {
			Vector anim = (Vector) anims.elementAt(g);
			names[kind][g] = (String) anim.elementAt(0);
			ticks[kind][g] = Short.parseShort((String) anim.elementAt(1));
			// The size excludes the two header slots.
			frames[kind][g] = new int[anim.size() - 2][];
			for (int f = 0; f < frames[kind][g].length; f++) {
				frames[kind][g][f] = (int[]) anim.elementAt(f + 2);
			}
		}
	}

	public void release() {
		images = null;
		names = null;
		ticks = null;
		frames = null;
	}

	public int kindOf(short id) {
		return GameData.SPRITE_KINDS[level][id];
	}

	// The animation of a state; a state the table lacks gets the first one.
	public int frameGroup(int kind, int state) {
		int group = names[kind].length;
		// The search runs from the last animation down and stops at 0 without comparing it, so 0
		// is the fallback. With duplicate names, the last one wins.
		while (--group > 0 && !names[kind][group].equals(GameData.STATE_NAMES[state])) {
		}
		return group;
	}

	public short frameDuration(int kind, int group) {
		return ticks[kind][group];
	}

	public int frameCount(int kind, int group) {
		return frames[kind][group].length;
	}

	// field 0..3: x, y, width, height of the frame's box.
	private int box(int kind, int group, int frame, int box, int field) {
		int[] f = frames[kind][group][frame];
		// Only a frame line with more than six numbers has a box 1, stored in fields 6 to 9.
		if (box > 0 && f.length > 6) {
			return f[6 + field];
		}
		// Box 0 takes its position from DX, DY and its size from W, H. For example, "0 0 16 24 -8
		// -24" gives a 16x24 box at (-8, -24).
		return field < 2 ? f[4 + field] : f[field];
	}

	public int frameOffsetX(int kind, int group, int frame, int box) {
		return box(kind, group, frame, box, 0);
	}

	public int frameOffsetY(int kind, int group, int frame, int box) {
		return box(kind, group, frame, box, 1);
	}

	public int frameWidth(int kind, int group, int frame, int box) {
		return box(kind, group, frame, box, 2);
	}

	public int frameHeight(int kind, int group, int frame, int box) {
		return box(kind, group, frame, box, 3);
	}

	public void drawFrame(Graphics g, int x, int y, int kind, int group, int frame) {
		int[] f = frames[kind][group][frame];
		if (f[2] > 0) {
			// The clip is still set when this method returns.
			g.setClip(x + f[4], y + f[5], f[2], f[3]);
			// Transform 0 draws the region unrotated, and anchor 0 is read as top-left.
			g.drawRegion(images[kind], f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], 0);
		}
	}
}
