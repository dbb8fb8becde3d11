/*
 * Drives the title menu's pages in a headless Phone. Each test reaches the menu, picks a row,
 * waits for that page's state, presses keys and checks the canvas's fields and text panels. Keys
 * are raw phone codes: -1 up, -2 down, -3 left, -4 right, -6 the left soft key (OK) and -7 the
 * right soft key (back). spy routes the emulator bridge through a proxy so that link and exit
 * requests can be checked. restart checks what the record store kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class MenuTest {

	/**
	 * The address the link page hands over when the descriptor sets WAP-LINK to YES, as toMenu
	 * does.
	 */
	static final String LINK = "http://portal.example/0/accueil/Retour?SA=EXTJEUXMOBI";

	// Picks the row of the title menu and runs frames until the screen's bars are open.
	static Phone open(Phone phone, int row, int state) {
		phone.pick(row);
		phone.until(state, 5);
		// Gives up after ten frames without failing, so callers carry on even if the bars never
		// open.
		for (int i = 0; i < 10 && !phone.game.showOverlayFlag; i++) {
			phone.frame();
		}
		return phone;
	}

	static String text(WrappedText panel) throws Exception {
		// The panel keeps its text in the private field s, so it is read by reflection.
		Field s = WrappedText.class.getDeclaredField("s");
		s.setAccessible(true);
		return (String) s.get(panel);
	}

	// The phone's platformRequest and notifyDestroyed calls from now on, each as "name argument".
	static List<String> spy() {
		// The real emulator is captured before it is replaced, so the proxy can forward every call
		// to it.
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		final List<String> calls = new ArrayList<String>();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().matches("platformRequest|notifyDestroyed")) {
						// A call whose first argument is not a String records nothing after the
						// space, as in "notifyDestroyed ".
						calls.add(method.getName() + " " + (args[0] instanceof String ? args[0] : ""));
					}
					try {
						return method.invoke(phone, args);
					} catch (InvocationTargetException e) {
						// Unwrapping rethrows the emulator's own exception instead of the
						// reflection wrapper.
						throw e.getCause();
					}
				}));
		return calls;
	}

	@Test
	public void rankingPagesSixTablesBothWays() throws Exception {
		Phone phone = open(Phone.toMenu(), 2, -18);
		// There are six tables, 0..5. Left from page 0 wraps to 5, and two rights from 5 pass
		// through 0 to 1.
		phone.press(-3);
		assertEquals(5, phone.game.rankPage);
		assertEquals(GameText.stageTitles[GameCanvas.stageOrder[5]], text(phone.game.textPanel));
		phone.press(-4);
		phone.press(-4);
		assertEquals(1, phone.game.rankPage);
		assertEquals(GameText.stageTitles[GameCanvas.stageOrder[1]], text(phone.game.textPanel));
		phone.press(-6);
		phone.until(-4, 10);
	}

	@Test
	public void optionsKeepTheVolumeInRecordOne() throws Exception {
		// The volume steps by 2 and clamps. Four rights take 4 to 6, 8, 10 and then stay at 10;
		// six lefts take 10 down to 0 and stop there.
		Phone phone = open(Phone.toMenu(), 3, -10);
		assertEquals(4, phone.game.volumeLevel);
		for (int i = 0; i < 4; i++) {
			phone.press(-4);
		}
		assertEquals(10, phone.game.volumeLevel);
		for (int i = 0; i < 6; i++) {
			phone.press(-3);
		}
		assertEquals(0, phone.game.volumeLevel);
		// Down moves to the music row, and left turns the music off.
		phone.press(-2);
		phone.press(-3);
		assertFalse(phone.game.musicOn);
		phone.press(-6);
		phone.until(-4, 10);
		assertFalse(phone.game.soundOn);
		// Only the volume is kept; at 0 the next start has the sound off.
		phone = phone.restart();
		phone.until(-21, 100);
		phone.press(-6);
		phone.until(-14, 20);
		assertEquals(0, phone.game.savedVolume);
		assertFalse(phone.game.soundOn);
	}

	@Test
	public void helpScrollsWithinItsText() throws Exception {
		Phone phone = open(Phone.toMenu(), 5, -11);
		// The scroll end is the text height less the 120 visible pixels; stateTimer holds the
		// offset.
		int end = phone.game.textPanel.getTextHeight() - 120;
		assertTrue(end > 10);
		phone.game.keyPressed(-2);
		// Holding down moves 10 per frame. end/10+2 frames run past end, so the clamp at end is
		// checked.
		phone.frames(end / 10 + 2);
		phone.game.keyReleased(-2);
		phone.frame();
		assertEquals(end, GameCanvas.stateTimer);
		phone.press(-1);
		assertEquals(end - 10, GameCanvas.stateTimer);
		// A word that wraps counts once on its new line, so the next word still fits beside it.
		phone.game.textPanel.wrap("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAA BBBB CCCCCCCCCCCCCCCCCCCCCCCCCCC");
		assertEquals(2 * 19, phone.game.textPanel.getTextHeight());
		phone.press(-6);
		phone.until(-4, 10);
	}

	@Test
	public void aboutShowsTheVersionAndScrollsAround() throws Exception {
		Phone phone = open(Phone.toMenu(), 6, -8);
		// The version comes from the MIDlet-Version that Phone writes into the descriptor.
		assertTrue(text(phone.game.textPanel).endsWith(":1.0.0" + GameText.versionSuffix));
		int end = phone.game.textPanel.getTextHeight() + 100;
		for (int i = 0; i < end + 1 && GameCanvas.stateTimer < end; i++) {
			phone.frame();
		}
		// The page scrolls by itself up to height+100, and the following frame starts again at 0.
		assertEquals(end, GameCanvas.stateTimer);
		phone.frame();
		assertEquals(0, GameCanvas.stateTimer);
		phone.press(-6);
		phone.until(-4, 10);
	}

	@Test
	public void galleryWrapsOverTwentyFiveCellsAndOpensAnEarnedOne() throws Exception {
		Phone phone = Phone.toMenu();
		phone.game.achieved[24] = 1;
		phone.pick(7);
		phone.until(-27, 5);
		// The grid is 5 by 5. Up from cell 0 wraps to 20, down from 20 wraps to 0, then right and
		// left move one cell.
		int[] keys = {-1, -2, -4, -3, -6};
		int[] cells = {20, 0, 1, 0, 0};
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
			assertEquals(cells[i], phone.game.gallerySel);
		}
		// OK on cell 0, which is not earned, leaves the gallery shut.
		assertFalse(phone.game.galleryOpen);
		// Left from cell 0 wraps to cell 24, the one marked earned.
		phone.press(-3);
		phone.press(-6);
		assertTrue(phone.game.galleryOpen);
		assertEquals(GameText.galleryTexts[24], text(phone.game.charPanel));
		// While a cell is open, down does not move the selection.
		phone.press(-2);
		assertEquals(24, phone.game.gallerySel);
		phone.press(-6);
		assertFalse(phone.game.galleryOpen);
		phone.press(-7);
		phone.until(-4, 5);
	}

	@Test
	public void linkPageHandsTheAddressToThePhone() throws Exception {
		Phone phone = Phone.toMenu();
		List<String> calls = spy();
		phone.pick(8);
		phone.until(-26, 5);
		phone.press(-6);
		assertEquals(Arrays.asList("platformRequest " + LINK), calls);
		phone.press(-7);
		phone.until(-4, 5);
	}

	@Test
	public void linkSetToNoHandsNothing() throws Exception {
		Phone phone = new Phone("no").menu();
		List<String> calls = spy();
		phone.pick(8);
		phone.until(-26, 5);
		phone.press(-6);
		// With WAP-LINK set to no, OK neither leaves the page nor makes any call.
		assertEquals(-26, GameCanvas.currentState);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void withoutLinkTheMenuSkipsRowEight() throws Exception {
		Phone phone = new Phone(null).menu();
		while (TitleScreen.currOption != 7) {
			phone.press(-2);
		}
		phone.press(-2);
		assertEquals(9, TitleScreen.currOption);
		// options holds the previous, current and next rows. With no link and no saved game, rows
		// 8 and 0 are both absent, so row 1 follows 9.
		assertArrayEquals(new int[] {7, 9, 1}, GameCanvas.titleScreen.options);
		phone.press(-1);
		assertEquals(7, TitleScreen.currOption);
		assertArrayEquals(new int[] {6, 7, 9}, GameCanvas.titleScreen.options);
	}

	@Test
	public void exitReturnsOnBackAndOnOkSavesAndEndsTheMidlet() throws Exception {
		Phone phone = open(Phone.toMenu(), 9, -7);
		phone.press(-7);
		phone.until(-4, 10);
		// Set after the first exit, so only a save made by the second exit can carry 7 into the
		// restart.
		phone.game.firstPlaces = 7;
		List<String> calls = spy();
		open(phone, 9, -7).press(-6);
		assertEquals("notifyDestroyed ", calls.get(0));
		assertFalse(phone.game.running);
		assertEquals(7, phone.restart().menu().game.firstPlaces);
	}
}
