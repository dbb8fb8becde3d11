import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's key codes into the codes the screens test: 2 up, 8 down, 4 left, 6 right,
 * 5 fire, 10 the left soft key (OK), 3 the right soft key (back); digits, '*' and '#' keep their
 * own codes, and any other key is -1.
 */
public final class KeyMapper {

	public static int mapKey(int keyCode) {
		switch (keyCode) {
		// The negative codes are read as the pad and the soft keys, in the order the class comment
		// lists them.
		case -1:
			return GameData.CODE_2;
		case -2:
			return GameData.CODE_8;
		case -3:
			return GameData.CODE_4;
		case -4:
			return GameData.CODE_6;
		case -5:
			return GameData.CODE_5;
		case -6:
			return GameData.CODE_10;
		case -7:
			return GameData.CODE_3;
		case Canvas.KEY_STAR:
		case Canvas.KEY_POUND:
			return keyCode;
		}
		// In MIDP, KEY_NUM0 to KEY_NUM9 are the consecutive codes of '0' to '9', so this range
		// catches every digit.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			return keyCode;
		}
		return -1;
	}

	// Soft-key label 1 (OK) sits bottom-left (0), label 2 (back) bottom-right (1).
	public static int sideOf(int softKey) {
		return softKey == 1 ? 0 : softKey == 2 ? 1 : -1;
	}
}
