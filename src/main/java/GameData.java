/** Static game constants: codes, sprite tables and score tables. */
public final class GameData {

	/**
	 * Each CODE_ constant holds exactly the value in its name; the negatives run from -2 to -28
	 * without -12 and -19, and CODE_MINUS1 is declared after them.
	 */
	public static final byte CODE_MINUS2 = -2;

	public static final byte CODE_MINUS3 = -3;

	public static final byte CODE_MINUS4 = -4;

	public static final byte CODE_MINUS5 = -5;

	public static final byte CODE_MINUS6 = -6;

	public static final byte CODE_MINUS7 = -7;

	public static final byte CODE_MINUS8 = -8;

	public static final byte CODE_MINUS9 = -9;

	public static final byte CODE_MINUS10 = -10;

	public static final byte CODE_MINUS11 = -11;

	public static final byte CODE_MINUS13 = -13;

	public static final byte CODE_MINUS14 = -14;

	public static final byte CODE_MINUS15 = -15;

	public static final byte CODE_MINUS16 = -16;

	public static final byte CODE_MINUS17 = -17;

	public static final byte CODE_MINUS18 = -18;

	public static final byte CODE_MINUS20 = -20;

	public static final byte CODE_MINUS21 = -21;

	public static final byte CODE_MINUS22 = -22;

	public static final byte CODE_MINUS23 = -23;

	public static final byte CODE_MINUS24 = -24;

	public static final byte CODE_MINUS25 = -25;

	public static final byte CODE_MINUS26 = -26;

	public static final byte CODE_MINUS27 = -27;

	public static final byte CODE_MINUS28 = -28;

	public static final byte CODE_MINUS1 = -1;

	public static final byte CODE_40 = 40;

	public static final byte CODE_41 = 41;

	public static final byte CODE_2 = 2;

	public static final byte CODE_4 = 4;

	public static final byte CODE_6 = 6;

	public static final byte CODE_8 = 8;

	public static final byte CODE_10 = 10;

	public static final byte CODE_3 = 3;

	public static final byte CODE_5 = 5;

	public static final byte CODE_35 = 35;

	public static final byte CODE_42 = 42;

	public static final byte CODE_49 = 49;

	public static final byte CODE_50 = 50;

	public static final byte CODE_51 = 51;

	public static final byte CODE_52 = 52;

	public static final byte CODE_53 = 53;

	public static final byte CODE_54 = 54;

	public static final byte CODE_55 = 55;

	public static final byte CODE_56 = 56;

	public static final byte CODE_57 = 57;

	/**
	 * CODE_5_ALT has the same value as CODE_5, so the two can't be told apart in a comparison, and
	 * both can't be case labels of one switch.
	 */
	public static final byte CODE_5_ALT = 5;

	public static final int FLAG_NONE = 0;

	/**
	 * The three SLOT_ bytes are consecutive indices 0, 1 and 2.
	 */
	public static final byte SLOT_FIRST = 0;

	public static final byte SLOT_SECOND = 1;

	public static final byte SLOT_THIRD = 2;

	/**
	 * Per stage, the animation-table slot of each sprite name in the matching SPRITE_NAMES row;
	 * both rows must stay the same length.
	 */
	public static final short[][] SPRITE_KINDS = {
		{0, 1, 2, 3}, {0, 1, 2, 3, 4, 5}, { 0, 1, 2, 3},
		{0, 1, 2, 3, 4, 5, 6, 7, 8}, {0, 1, 2, 3, 4, 5, 6, 7}, {0, 1}
	};

	/**
	 * Row lengths 4, 6, 4, 9, 8, 2 match SPRITE_KINDS, and names map by index.
	 */
	public static final String[][] SPRITE_NAMES = {
		{"lee2", "feiting", "texiao2", "superman"},
		{"lee5", "npc5", "fire2", "fire3", "fire4", "life"},
		{"lee6", "leidian", "chudian", "life"},
		{"lee8", "life", "kulou1", "kulou2", "kulou3", "kulour1",
			"kulour2", "kulour3", "beiji"},
		{
            "lee9", "zhujuan", "child1", "child2", "quan", "yanwu", "dongtai", "life"
        }, { "lee10", "fire6"}
	};

	/**
	 * Each STATE_ constant equals its number; Sprite.update compares sprite state and action
	 * against them and passes some of them to setSequence as variants.
	 */
	public static final byte STATE_0 = 0;

	public static final byte STATE_1 = 1;

	public static final byte STATE_2 = 2;

	public static final byte STATE_3 = 3;

	public static final byte STATE_4 = 4;

	public static final byte STATE_5 = 5;

	public static final byte STATE_6 = 6;

	public static final byte STATE_7 = 7;

	public static final byte STATE_8 = 8;

	/**
	 * No constants exist for 9 to 15; Sprite.update writes 14 and 15 as plain literals.
	 */
	public static final byte STATE_16 = 16;

	public static final byte STATE_17 = 17;

	public static final byte STATE_18 = 18;

	/**
	 * Nineteen names, so every index from 0 to 18, the largest STATE_ value, is in range.
	 */
	public static final String[] STATE_NAMES = {
		"none", "normal", "normal1", "normal2", "normal3", "normal4", "normal5",
		"normal6", "normal7", "normalr", "normalr1", "normalr2", "normalr3", "normalr4", "normalr5", "normalr6", "normal8", "normal9", "normal10"
	};

	/**
	 * ROUND_LIMIT is 10.
	 */
	public static final int ROUND_LIMIT = 0x0a;

	/**
	 * 0x3e is 62; as a byte constant it can't exceed 127 without a cast.
	 */
	public static final byte TIME_LIMIT = 0x3e;

	public static final int START_LEVEL = 1;

	/**
	 * Four in decimal.
	 */
	public static final int MAX_LIVES = 0x04;

	public static final int BONUS_KIND_A = 0x02;

	public static final int BONUS_KIND_B = 0x03;

	/**
	 * SPEED_NORMAL and SPEED_MEDIUM are both 1, and SPEED_FAST and SPEED_TURBO both 2, so either
	 * name of a pair matches the same value.
	 */
	public static final int SPEED_NORMAL = 1;

	public static final int SPEED_FAST = 2;

	public static final int SPEED_SLOW = 0;

	public static final int SPEED_MEDIUM = 1;

	public static final int SPEED_TURBO = 2;

	public static final int MODE_A = 0;

	public static final int MODE_B = 1;

	/**
	 * Four entries; any index of 4 or more throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] STAGE_COSTS = {9, 4, 3, 7};

	/**
	 * Twenty-eight strings, indices 0 to 27, ending with a period; indexes into this array depend
	 * on the order as written.
	 */
	public static final String[] LETTERS = {
		"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "P", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "."
	};

	/**
	 * Six rows, as many as LANGUAGE_NAMES has entries. Every row starts with the same 25
	 * punctuation characters, and rows 1 to 3 append accented letters, giving lengths 25, 39, 30,
	 * 33, 25 and 25, so any index past 24 must be checked against the row it reads.
	 */
	public static final char[][] SYMBOL_CHARS = {
		{
			'?',
			'/',
			':',
			';',
			'[',
			']',
			'{',
			'}',
			'!',
			'@',
			'#',
			'$',
			'%',
			'^',
			'&',
			'*',
			'(',
			')',
			'-',
			'=',
			'+',
			'_',
			'\'',
			'.',
			','
		},
		{
			'?',
			'/',
			':',
			';',
			'[',
			']',
			'{',
			'}',
			'!',
			'@',
			'#',
			'$',
			'%',
			'^',
			'&',
			'*',
			'(',
			')',
			'-',
			'=',
			'+',
			'_',
			'\'',
			'.',
			',',
			'Â',
			'À',
			'Ç',
			'Ê',
			'Ë',
			'É',
			'È',
			'Î',
			'Ï',
			'Ô',
			'Œ',
			'Û',
			'Ü',
			'Ù'
		},
		{
			'?',
			'/',
			':',
			';',
			'[',
			']',
			'{',
			'}',
			'!',
			'@',
			'#',
			'$',
			'%',
			'^',
			'&',
			'*',
			'(',
			')',
			'-',
			'=',
			'+',
			'_',
			'\'',
			'.',
			',',
			'Ä',
			'Ë',
			'Ö',
			'Ü',
			'ß'
		},
		{
			'?',
			'/',
			':',
			';',
			'[',
			']',
			'{',
			'}',
			'!',
			'@',
			'#',
			'$',
			'%',
			'^',
			'&',
			'*',
			'(',
			')',
			'-',
			'=',
			'+',
			'_',
			'\'',
			'.',
			',',
			'À',
			'Á',
			'Ç',
			'É',
			'Ê',
			'È',
			'Í',
			'Î'
		},
		{
			'?',
			'/',
			':',
			';',
			'[',
			']',
			'{',
			'}',
			'!',
			'@',
			'#',
			'$',
			'%',
			'^',
			'&',
			'*',
			'(',
			')',
			'-',
			'=',
			'+',
			'_',
			'\'',
			'.',
			','
		},
		{
			'?',
			'/',
			':',
			';',
			'[',
			']',
			'{',
			'}',
			'!',
			'@',
			'#',
			'$',
			'%',
			'^',
			'&',
			'*',
			'(',
			')',
			'-',
			'=',
			'+',
			'_',
			'\'',
			'.',
			','
		}
	};

	/**
	 * Both are 0xRRGGBB values in the form Graphics.setColor(int) takes.
	 */
	public static final int WHITE = 0xffffff;

	public static final int GRAY = 0x777777;

	/**
	 * Six names at indices 0 to 5.
	 */
	public static final String[] LANGUAGE_NAMES = {
		"ENGLISH", "FRENCH", "GERMAN", "CZECH", "POLISH", "TURKISH"
	};

	/**
	 * BOARD_WIDTH and PIECE_COUNT are both 9 but are separate literals, so changing one leaves the
	 * other as it is.
	 */
	public static final int BOARD_WIDTH = 9;

	/**
	 * 0x11 is 17; CARD_COUNT and GRID_SIZE are defined from it, so changing it changes all three.
	 */
	public static final int TILE_COUNT = 0x11;

	public static final int PIECE_COUNT = 9;

	public static final int CARD_COUNT = TILE_COUNT;

	public static final int GRID_SIZE = TILE_COUNT;

	public static final int LIMIT_30 = 30;

	/**
	 * Twenty-two values, indices 0 to 21, all between 6 and 225.
	 */
	public static final int[] STAR_POSITIONS = {
		6, 39, 118, 10, 215, 42, 27, 126, 74, 139, 132, 118, 225,
		137, 74, 139, 158, 163, 26, 169, 66, 180
	};

	/**
	 * SLOT_COUNT 4, MAX_ROWS 13, SCORE_CAP 314 and COLUMNS 7 are independent literals.
	 */
	public static final int SLOT_COUNT = 4;

	public static final int MAX_ROWS = 13;

	public static final int SCORE_CAP = 314;

	public static final int COLUMNS = 7;

	/**
	 * Thirteen entries, as many as MAX_ROWS; every entry is 1 except indices 8 and 12, which are
	 * 2.
	 */
	public static final int[] LEVEL_FLAGS = {1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 2};

	/**
	 * Sixty-three rows of five ints. Columns 0 and 1 are either both -1 or both set, and so are
	 * columns 2 and 3; column 4 is never negative and ranges from 0 to 4, with 4 only in the last
	 * row. Example: row 12 is {1, 4, 0, 2, 1}.
	 */
	public static final int[][] EVENT_TABLE = {
		{ -1, -1, -1, -1, 0}, {2, 0, -1, -1, 0}, { -1, -1, -1, -1, 0}, { -1, -1, 0, 1, 0},
		{ -1, -1, -1, -1, 0}, {1, 0, -1, -1, 0}, {1, 0, 0, 0, 0}, {1, 0, 0, 1, 0},

		{1, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {1, 0, 0, 1, 0}, {1, 0, 0, 0, 0},

		{1, 4, 0, 2, 1}, {1, 3, -1, -1, 0}, {1, 3, 0, 1, 0}, {1, 4, 0, 2, 0},

		{1, 3, 0, 1, 0}, {1, 5, 0, 0, 0}, {1, 5, 0, 1, 1}, { -1, -1, 0, 1, 0},

		{2, 0, 0, 0, 0}, {2, 0, 0, 1, 0}, {2, 0, 0, 0, 0}, {2, 6, 0, 2, 2},

		{1, 3, -1, -1, 0}, {1, 3, 0, 1, 0}, {1, 4, 0, 1, 0}, {1, 0, 0, 1, 3},

		{1, 0, 0, 8, 0}, {1, 4, 0, 9, 0}, {1, 4, 0, 10, 0}, {1, 4, 0, 10, 1},

		{1, 0, 0, 8, 0}, {1, 4, 0, 10, 0}, {1, 7, 0, 10, 0}, {1, 5, 0, 8, 0},
		{1, 5, 0, 10, 1},

		{2, 0, -1, -1, 0}, {2, 0, 0, 8, 0}, {2, 0, 0, 10, 0}, {2, 6, 0, 10, 0},
		{2, 6, 0, 8, 0}, {2, 6, 0, 8, 2},

		{1, 0, 0, 9, 0}, {1, 0, 0, 9, 0}, {1, 0, 0, 9, 0}, {1, 0, 0, 9, 3},
		{1, 3, 0, 8, 0}, {1, 3, 0, 8, 0}, {1, 0, 0, 10, 0}, {1, 0, 0, 10, 1},

		{1, 4, 0, 8, 0}, {1, 7, 0, 10, 0}, {1, 5, 0, 10, 0}, {1, 5, 0, 10, 0},
		{1, 5, 0, 9, 1},

		{2, 0, 0, 8, 0}, {2, 0, 0, 9, 0}, {2, 6, 0, 10, 0}, {2, 6, 0, 9, 2},
		{ -1, -1, -1, -1, 0}, { -1, -1, -1, -1, 0}, { -1, -1, -1, -1, 4}
	};

	/**
	 * Indexed as [chapter - 1][category 0..5][rank 0..4]; categories 1 and 3 carry a value
	 * only at rank 0.
	 */
	public static final int[][][] SCORE_TABLE = {
		{
			{9000, 7000, 5000, 3000, 1000}, {2000, 0, 0, 0, 0},
			{15000, 12000, 7000, 3000, 1000}, {3500, 0, 0, 0, 0},
			{3000, 2000, 1500, 1000, 500}, {650, 550, 450, 350, 250}
		},
		{
			{10000, 8000, 6000, 4000, 2000}, {5000, 0, 0, 0, 0},
			{20000, 15000, 12000, 5000, 2000}, {5500, 0, 0, 0, 0},
			{3500, 2500, 2000, 1500, 1000},
			{800, 700, 600, 500, 400}
		},
		{
			{11000, 9000, 7000, 5000, 3000}, {10000, 0, 0, 0, 0},
			{30000, 25000, 18000, 10000, 8000}, {8500, 0, 0, 0, 0},
			{4000, 3000, 2500, 2000, 1500},
			{1100, 1000, 900, 800, 700}
		}
	};
}
