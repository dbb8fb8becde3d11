/*
 * Checks the pause menu over a running stage and the interruption screen shown after the phone
 * hides and shows the canvas. Most tests step frames by hand through Phone. One runs the game's
 * own loop thread and polls states by time, then stops it with deactivate. They confirm that
 * resuming keeps the same StageController, that quitting saves the game for the next start, and
 * that unsaved option changes survive an interruption.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {

	// Presses OK on the pause menu's row and runs frames until its bars are open.
	static void open(Phone phone, int row, int state) {
		// The cursor is moved down at most four times, once per pause row, and stays put if it is
		// already on the row.
		for (int i = 0; i < 4 && phone.game.cursor != row; i++) {
			phone.press(-2);
		}
		phone.press(-6);
		phone.until(state, 5);
		for (int i = 0; i < 10 && !phone.game.showOverlayFlag; i++) {
			phone.frame();
		}
	}

	@Test
	public void pauseOffersResumeHelpAndOptionsOverTheStage() throws Exception {
		Phone phone = Phone.toStage(0);
		StageController scene = GameCanvas.scene;
		phone.press(-6);
		assertEquals(-13, GameCanvas.currentState);
		phone.press(-2);
		assertEquals(1, phone.game.cursor);
		// Pause rows 0..3 wrap; at cursor 1 the previous, current and next rows are 0, 1 and 2.
		assertArrayEquals(new int[] {0, 1, 2}, GameCanvas.titleScreen.options);
		open(phone, 1, -11);
		phone.press(-6);
		phone.until(-13, 10);
		open(phone, 2, -10);
		phone.press(-6);
		phone.until(-13, 10);
		// Back on the pause menu resumes the stage.
		phone.press(-7);
		assertEquals(-5, GameCanvas.currentState);
		// A new pause starts on resume again.
		phone.press(-6);
		// With the cursor back on 0, the previous row wraps to 3.
		assertArrayEquals(new int[] {3, 0, 1}, GameCanvas.titleScreen.options);
		phone.press(-6);
		assertEquals(-5, GameCanvas.currentState);
		assertSame(scene, GameCanvas.scene);
	}

	@Test
	public void quitSavesTheGameForTheNextStart() throws Exception {
		Phone phone = Phone.toStage(0);
		phone.press(-6);
		// Up from row 0 wraps to the quit row, 3.
		phone.press(-1);
		open(phone, 3, -6);
		phone.press(-7);
		phone.until(-13, 10);
		open(phone, 3, -6);
		phone.press(-6);
		phone.until(-4, 5);
		assertFalse(GameCanvas.gameActive);
		assertNull(GameCanvas.scene);
		String name = phone.game.playerName;
		int stage = GameCanvas.stage;
		int index = phone.game.stageIndex;
		phone = phone.restart().menu();
		assertEquals(name, phone.game.playerName);
		assertEquals(stage, GameCanvas.stage);
		assertEquals(index, phone.game.stageIndex);
		// The menu now offers to continue.
		assertArrayEquals(new int[] {9, 0, 1}, GameCanvas.titleScreen.options);
	}

	@Test
	public void interruptionWaitsForOkAndReturnsToTheStage() throws Exception {
		Phone phone = Phone.toStage(0);
		StageController scene = GameCanvas.scene;
		// The game's own loop runs across the hide and show, as in the phone.
		phone.run();
		phone.game.hideNotify();
		Thread.sleep(500);
		phone.game.showNotify();
		phone.waitFor(() -> GameCanvas.currentState == -16, 2000);
		// Fire is ignored; only OK leaves the interruption screen.
		phone.game.keyPressed(-5);
		phone.game.keyReleased(-5);
		Thread.sleep(300);
		assertEquals(-16, GameCanvas.currentState);
		phone.game.keyPressed(-6);
		phone.game.keyReleased(-6);
		phone.waitFor(() -> GameCanvas.currentState == -5, 2000);
		assertSame(scene, GameCanvas.scene);
		// Stops the loop thread started by run.
		phone.game.deactivate();
	}

	@Test
	public void interruptionSkipsTheLanguageScreen() throws Exception {
		Phone phone = new Phone("YES");
		phone.until(-21, 100);
		phone.game.hideNotify();
		phone.game.showNotify();
		phone.frame();
		// On the language screen an interruption does not switch to -16.
		assertEquals(-21, GameCanvas.currentState);
	}

	@Test
	public void interruptionKeepsUnsavedOptions() throws Exception {
		Phone phone = Phone.toMenu();
		// Hidden on the title menu: options open later on the saved values.
		phone.game.hideNotify();
		phone.game.showNotify();
		phone.frame();
		phone.press(-6);
		phone.until(-4, 5);
		MenuTest.open(phone, 3, -10);
		// The options open on the saved values: volume 4 and music matching the sound.
		assertEquals(4, phone.game.volumeLevel);
		assertEquals(phone.game.soundOn, phone.game.musicOn);
		// One right raises the unsaved volume to 6.
		phone.press(-4);
		// Hidden twice: the second time on the interruption screen itself.
		for (int i = 0; i < 2; i++) {
			phone.game.hideNotify();
			phone.game.showNotify();
			phone.frame();
			assertEquals(-16, GameCanvas.currentState);
		}
		phone.press(-6);
		// OK returns to the options page with the unsaved 6 still in place.
		assertEquals(-10, GameCanvas.currentState);
		assertEquals(6, phone.game.volumeLevel);
	}
}
