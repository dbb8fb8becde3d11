/*
 * Boots to the title menu and checks its options, the first letter of each row drawn in its font's
 * colour, and that choosing the second language through the menu swaps the text and fonts; colour
 * is shared with other tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	// The colour of a placeholder font: one flat colour.
	static int colour(Image font) {
		int[] rgb = new int[1];
		font.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// Masks off the alpha byte so only the RGB part is compared with the screen pixel.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void startsAndReachesTheTitleMenu() throws Exception {
		Phone phone = Phone.toMenu();
		assertEquals(-4, GameCanvas.currentState);
		assertArrayEquals(new int[] {9, 1, 2}, GameCanvas.titleScreen.options);
		// Each row's first letter is drawn in its font, centred on the screen.
		int top = (240 - phone.game.panelImage.getHeight()) >> 1;
		int[] rows = {top - 25, top, top + 27};
		Image[] fonts = {GameCanvas.dimFontImage2, GameCanvas.fontImage2, GameCanvas.dimFontImage2};
		for (int i = 0; i < 3; i++) {
			String label = GameText.titleMenuLabels[GameCanvas.titleScreen.options[i]];
			// Glyphs are 9 wide, so a 4-letter label starts at 160 - 18 = 142; adding 4 and 8
			// probes inside its first glyph.
			assertEquals(label, colour(fonts[i]), phone.pixel(160 - label.length() * 9 / 2 + 4, rows[i] + 8));
		}
	}

	@Test
	public void anotherLanguageLoadsItsTextAndFonts() throws Exception {
		Phone phone = Phone.toMenu();
		String[] english = GameText.titleMenuLabels;
		phone.pick(4);
		phone.until(-21, 5);
		// One step down selects the second language, and -6 confirms it.
		phone.press(-2);
		phone.press(-6);
		phone.until(-4, 20);
		assertEquals(1, phone.game.languageIndex);
		assertNotSame(english, GameText.titleMenuLabels);
		assertEquals(675, GameCanvas.fontImage.getWidth());
		assertSame(GameData.SYMBOL_CHARS[1], GameCanvas.glyphFont.symbols);
	}
}
