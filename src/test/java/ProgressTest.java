import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {

	// The result of a stage at map index stage that scored score.
	static void result(Phone phone, int stage, int score) {
		// One frame on the title menu comes first, so each call enters the result state (-20)
		// afresh.
		GameCanvas.nextState = -4;
		phone.frame();
		GameCanvas.stage = stage;
		GameCanvas.gameActive = true;
		GameCanvas.stageScore = score;
		GameCanvas.nextState = -20;
		phone.frame();
	}

	// OK on story entry index.
	static void entry(Phone phone, int index) {
		// stageIndex picks the entry that state -25 shows.
		phone.game.stageIndex = index;
		GameCanvas.nextState = -25;
		phone.frame();
		phone.press(-6);
	}

	@Test
	public void aScoreTakesThePlaceOfTheFirstEntryItBeatsAndRatingsOnlyImprove() throws Exception {
		Phone phone = Phone.toMenu();
		GameCanvas game = phone.game;
		game.playerName = "BAC";
		// Map index 1 is level 2: its table is scores[2], saved in record 6.
		game.scores[2] = new int[] {900, 600, 500, 300, 100};
		game.rankNames[2] = new String[] {"A", "B", "C", "D", "E"};
		result(phone, 1, 600);
		// 600 only ties the second entry, so it goes in third: 900, 600, 600, 500, 300. The lowest
		// entry drops out.
		assertArrayEquals(new int[] {900, 600, 600, 500, 300}, game.scores[2]);
		assertArrayEquals(new String[] {"A", "B", "BAC", "C", "D"}, game.rankNames[2]);
		// Third place gives rating 3. A later first place gives 1, and a worse score keeps the 1.
		assertEquals(3, game.ratings[1]);
		result(phone, 1, 950);
		assertEquals(1, game.ratings[1]);
		result(phone, 1, 700);
		assertEquals(1, game.ratings[1]);
		// resultState is 0 when the score was placed.
		assertEquals(0, game.resultState);
		// Equal to the lowest entry: not placed, retry or map only.
		result(phone, 1, 600);
		assertEquals(1, game.resultState);
		int[] table = {950, 900, 700, 600, 600};
		assertArrayEquals(table, game.scores[2]);
		// The restart shows that the table and the names were stored.
		GameCanvas saved = phone.restart().menu().game;
		assertArrayEquals(table, saved.scores[2]);
		assertArrayEquals(new String[] {"BAC", "A", "BAC", "B", "BAC"}, saved.rankNames[2]);
	}

	@Test
	public void theBonusOpensWhenEveryStageIsRatedToTheChaptersThreshold() throws Exception {
		Phone phone = Phone.toMenu();
		GameCanvas game = phone.game;
		// phase, four ratings, opens
		int[][] cases = {{1, 1, 2, 3, 3, 1}, {1, 1, 2, 3, 0, 0}, {1, 1, 3, 3, 3, 0}, {1, 2, 1, 2, 3, 1},
				{2, 1, 1, 3, 3, 0}, {2, 3, 1, 2, 1, 1}, {3, 1, 1, 1, 3, 0}, {3, 1, 2, 1, 1, 1}};
		// Each case is the phase, then the ratings of the four stages, then 1 if the bonus opens.
		for (int[] c : cases) {
			GameCanvas.phase = c[0];
			System.arraycopy(c, 1, game.ratings, 0, 4);
			assertEquals(c[0] + " " + c[1] + c[2] + c[3] + c[4], c[5] == 1, game.canUnlockBonus());
		}
		// The result's map choice goes through the story while the bonus is still shut.
		result(phone, 0, 0);
		// Down and then OK picks the map choice on the result screen.
		phone.press(-2);
		phone.press(-6);
		// While the bonus is shut, the story (-25) comes first.
		assertEquals(-25, GameCanvas.nextState);
		game.unlocked = true;
		result(phone, 0, 0);
		phone.press(-2);
		phone.press(-6);
		// Once the bonus is open, the choice goes straight to the map (-15).
		assertEquals(-15, GameCanvas.nextState);
	}

	@Test
	public void aChapterStartRefillsTheTablesForTheDifficulty() throws Exception {
		Phone phone = Phone.toMenu();
		GameCanvas game = phone.game;
		GameCanvas.phase = 2;
		for (int difficulty = 0; difficulty < 3; difficulty++) {
			game.difficulty = difficulty;
			game.rankNames[3][1] = "BAC";
			game.ratings[2] = 1;
			game.mode = 1;
			game.unlocked = true;
			GameCanvas.stage = 3;
			// Entry 31 starts the next chapter, and the map then shows entry 32.
			entry(phone, 31);
			phone.until(-15, 5);
			assertEquals(32, game.stageIndex);
			for (int t = 0; t < 6; t++) {
				for (int i = 0; i < 5; i++) {
					int preset = GameData.SCORE_TABLE[1][t][i];
					// Each difficulty step away from 1 moves a preset by a fifth of itself. For
					// example, 500 gives 400, 500 and 600 for difficulties 0, 1 and 2.
					assertEquals(preset + (difficulty - 1) * (preset / 5), game.scores[t][i]);
					assertEquals("COM", game.rankNames[t][i]);
				}
			}
			assertArrayEquals(new int[4], game.ratings);
			assertEquals(0, game.mode + GameCanvas.stage);
			assertEquals(false, game.unlocked);
			assertEquals(5, game.unlockedStages);
		}
	}

	@Test
	public void storyEntriesOpenTheBonusTheBossTheFinalStageAndTheEnding() throws Exception {
		Phone phone = Phone.toMenu();
		GameCanvas game = phone.game;
		GameCanvas.phase = 1;
		game.difficulty = 0;
		game.playerName = "BAC";
		// Entry 18 opens the bonus: mode 1 with five stages.
		entry(phone, 18);
		phone.until(-15, 5);
		assertEquals(1, game.mode);
		assertTrue(game.unlocked);
		assertEquals(5, game.unlockedStages);
		// Entry 23 goes on to the stage intro (-23) in mode 2.
		entry(phone, 23);
		phone.until(-23, 5);
		assertEquals(2, game.mode);
		// After the boss stage (a score that enters its table), the final stage in mode 3.
		result(phone, 4, 1);
		assertEquals(1, game.bossClear);
		phone.press(-6);
		phone.until(-15, 5);
		assertEquals(3, game.mode);
		assertEquals(5, GameCanvas.stage);
		// The chapter's last result moves on to the next chapter's story.
		entry(phone, 27);
		phone.until(-20, 5);
		phone.press(-6);
		phone.until(-25, 5);
		assertEquals(2, GameCanvas.phase);
		// Entry 62 ends the game on easy. It counts a clear and a victory and sets nameState to 1.
		entry(phone, 62);
		phone.until(-4, 5);
		assertEquals(1, game.easyClear);
		assertEquals(1, game.victoryCount);
		assertEquals(1, game.nameState);
		assertEquals("BAC", game.lastName);
	}

	@Test
	public void aNewGameAsksFirstWhenAGameIsSaved() throws Exception {
		Phone phone = Phone.newGame(0);
		// Back from the map returns to the title menu.
		phone.press(-7);
		phone.until(-4, 40);
		phone.pick(1);
		// Since the new game is now saved, new game asks first (-24).
		phone.until(-24, 5);
		// No is the first answer and keeps the saved game.
		phone.press(-6);
		phone.until(-4, 5);
		phone.pick(1);
		phone.until(-24, 5);
		// Up moves to yes, and OK then goes to the difficulty choice (-28).
		phone.press(-1);
		phone.press(-6);
		phone.until(-28, 5);
	}

	@Test
	public void aMedalIsAwardedOnceShownAndSaved() throws Exception {
		Phone phone = Phone.toMenu();
		GameCanvas game = phone.game;
		// Medal 19: two results in a row without a top-three place.
		result(phone, 0, 0);
		// A single result is not enough, so no banner appears.
		assertEquals(0, game.bannerTimer);
		result(phone, 0, 0);
		assertEquals(1, game.achieved[19]);
		// While the medal banner is up, it paints red at (141, 20).
		assertEquals(0xff0000, phone.pixel(141, 20));
		// Within 40 frames the banner is gone.
		phone.frames(40);
		assertEquals(0, game.bannerTimer);
		assertEquals(0xff0000 == phone.pixel(141, 20), false);
		// The medal survives a restart.
		assertEquals(1, phone.restart().menu().game.achieved[19]);
	}
}
