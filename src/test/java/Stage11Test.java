import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Stage11Test {

	Phone phone;
	StageController.Stage11 stage;

	// Locks the aim with 5, charges until the given level, locks the charge with 5 and returns
	// the round's score by the rule: aim cells, pips and bar line, 5 each, and 10 a level.
	int throwAt(int level) {
		phone.until(() -> GameCanvas.scene.started && GameCanvas.scene.transition == 0, 200);
		phone.press(-5);
		int x = stage.fillX, y = stage.sliderY;
		phone.until(() -> stage.streak == level, 200);
		// The aim must hold still while the charge runs.
		assertEquals(x, stage.fillX);
		assertEquals(y, stage.sliderY);
		// These tables are indexed by fillX / 19 (11 columns) and sliderY / 10 (9 rows), peaking
		// in the middle. For example, x 95, y 40, no pips or bar, level 2 gives (10 + 10) * 5 + 20
		// = 120.
		int[] xScores = {1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1};
		int[] yScores = {1, 3, 5, 7, 10, 7, 5, 3, 1};
		int score = (xScores[x / 19] + yScores[y / 10] + stage.spinCount + stage.tally) * 5 + level * 10;
		phone.press(-5);
		assertEquals(score, GameCanvas.stageScore);
		return score;
	}

	@Test
	public void banksThreeThrowsAndEnds() throws Exception {
		phone = Phone.toStage(3);
		stage = GameCanvas.scene.stage11;
		int total = throwAt(2);
		// A score stands: 5 again does nothing.
		phone.press(-5);
		assertEquals(total, GameCanvas.stageScore);
		// finishKind counts the banked rounds, and rewardScore keeps the running total.
		phone.until(() -> stage.finishKind == 1, 200);
		assertEquals(total, stage.rewardScore);
		// No key: the round times out with 5..14.
		phone.until(() -> GameCanvas.stageScore > 0, 300);
		assertEquals(0, stage.timer);
		assertTrue(GameCanvas.stageScore >= 5 && GameCanvas.stageScore < 15);
		total += GameCanvas.stageScore;
		phone.until(() -> stage.finishKind == 2, 200);
		assertEquals(total, stage.rewardScore);
		total += throwAt(0);
		phone.until(() -> StageController.gameOver, 200);
		assertEquals(total, GameCanvas.stageScore);
		phone.toResult();
		assertEquals(total, phone.game.scoreValue);
	}
}
