import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest {

	@Test
	public void aNewGamePlaysStage3IntoItsRanking() throws Exception {
		// Easy, the name B A Z: down on the first letter, up twice (past the end) on the third.
		Phone phone = Phone.newGame(-1, -2, -4, -4, -1, -1);
		GameCanvas game = phone.game;
		assertEquals("BAZ", game.playerName);
		assertEquals(13, game.stageIndex);
		phone.press(-6);
		phone.until(-23, 40);
		phone.frames(20);
		phone.press(-6);
		phone.until(-5, 20);
		// Chapter 1's table for Stage3, easy: a fifth off 9000, 7000, 5000, 3000, 1000. Play until
		// the score beats the lowest entry, then idle until the stage ends.
		int[] lanes = {-1, -2, -4, -3};
		for (int i = 0; i < 3000 && GameCanvas.currentState == -5; i++) {
			StageController.Stage3 stage = GameCanvas.scene.stage3;
			// The lowest easy entry is 1000 less a fifth, 800. Past it play stops so the stage
			// ends by idling.
			if (GameCanvas.stageScore > 800 || stage == null) {
				phone.frame();
			} else if (stage.inRound && stage.slotIndex < stage.slotCount) {
				// This presses the lane of the slot being keyed.
				phone.press(lanes[stage.keyStates[stage.slotIndex]]);
			} else if (stage.promptActive && stage.promptTimer > 0) {
				phone.press('0' + stage.keySequences[5][stage.promptKey]);
			} else {
				phone.frame();
			}
		}
		// The master's word for a score above the lowest entry only.
		assertEquals(-22, GameCanvas.currentState);
		assertEquals(6, GameCanvas.scene.resultRank);
		phone.frames(20);
		phone.press(-6);
		phone.until(-20, 20);
		// The old fifth entry, 800, drops off, and the new score takes the fifth place.
		assertArrayEquals(new int[] {7200, 5600, 4000, 2400, GameCanvas.stageScore}, game.scores[0]);
		assertEquals("BAZ", game.rankNames[0][4]);
		phone.press(-6);
		phone.until(-18, 5);
		// The new entry is drawn in the highlight font, the others not.
		assertEquals(StartTest.colour(GameCanvas.fontImage), phone.pixel(77, 155));
		// The rows stand 20 apart: the first at y 75, the fifth at 75 + 4 x 20 = 155.
		assertEquals(StartTest.colour(GameCanvas.dimFontImage), phone.pixel(77, 75));
		// Back at the result, the second choice plays the stage again.
		phone.press(-6);
		phone.until(-20, 5);
		// Down then confirm takes the second choice.
		phone.press(-2);
		phone.press(-6);
		phone.until(-5, 5);
		assertEquals(true, GameCanvas.gameActive && GameCanvas.scene.stage3 != null);
	}

	@Test
	public void continueOpensTheMapOnTheSavedGame() throws Exception {
		Phone phone = Phone.newGame(-2);
		for (int i = 0; i < 2; i++) {
			phone.press(-4);
			phone.frames(10);
		}
		// -7 leaves the map to the menu after the game is saved.
		phone.press(-7);
		phone.until(-4, 40);
		for (int run = 0; run < 2; run++) {
			if (run == 1) {
				// The second run restarts the phone, so the checks also cover the saved game read
				// back.
				phone = phone.restart().menu();
			}
			// With a saved game the menu opens on continue.
			assertEquals(0, TitleScreen.currOption);
			phone.pick(0);
			phone.until(-15, 5);
			GameCanvas game = phone.game;
			assertEquals(2, GameCanvas.stage);
			assertEquals(game.mapPoints[3 * 4], game.mapCursorX);
			assertEquals("AAA", game.playerName);
			assertEquals(2, game.difficulty);
			assertEquals(1, GameCanvas.phase);
			assertEquals(13, game.stageIndex);
			assertEquals(5, game.unlockedStages);
		}
	}
}
