import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Stage3Test {

	// The phone key of each lane registerHit takes: 0 up, 1 down, 2 right, 3 left.
	static final int[] LANES = {-1, -2, -4, -3};

	Phone phone;
	StageController.Stage3 stage;
	Sprite player;

	// Map index 0 is Stage3, up to Go: the player runs the first roof.
	void start() throws Exception {
		phone = Phone.toStage(0);
		stage = GameCanvas.scene.stage3;
		player = GameCanvas.scene.sprites[0];
		assertEquals(2, player.state);
	}

	// The next roof: the player runs it, the lane to press is shown.
	void untilRoof() {
		for (int i = 0; i < 200 && !stage.inRound; i++) {
			phone.frame();
		}
		assertEquals(2, player.state);
	}

	// The next prompt on the board; returns the phone key of its digit.
	int untilPrompt() {
		for (int i = 0; i < 100 && !stage.promptActive; i++) {
			phone.frame();
		}
		assertTrue(stage.promptActive);
		// Row 5 of keySequences gives the digit for the prompt key.
		return stage.keySequences[5][stage.promptKey];
	}

	// A right digit scores 30 per full 10 power and costs 5 power.
	void answer() {
		int score = GameCanvas.stageScore, power = StageController.power;
		phone.press('0' + untilPrompt());
		// For example, power 90 gives 9 * 30 = 270 and power 85 gives 8 * 30 = 240.
		assertEquals(score + power / 10 * 30, GameCanvas.stageScore);
		assertEquals(power - 5, StageController.power);
	}

	// The fall ends the stage: the dialog after the outro, then OK to the result.
	void toResult(int score) {
		// The player's state 0 marks the end of the fall once the dialog is up.
		phone.until(-22, 60);
		assertEquals(0, player.state);
		phone.toResult();
		assertEquals(score, phone.game.scoreValue);
	}

	@Test
	public void rightKeysScoreAndAWrongDigitDropsThePlayer() throws Exception {
		start();
		// The right lane fills the power bar; the jump carries the player as far as the power.
		phone.press(LANES[stage.keyStates[0]]);
		int full = GameCanvas.scene.energyBar.getWidth();
		assertEquals(full, StageController.power);
		answer();
		answer();
		// 90 + 85 + 80 passes the 200 of the first difficulty: no more prompts, a new roof.
		untilRoof();
		// The distance sums each jump's power, 90 + 85 + 80, as full is 90.
		assertEquals(full + full - 5 + full - 10, StageController.distance);
		// A wrong lane leaves the power as it was.
		phone.press(LANES[(stage.keyStates[0] + 1) % 4]);
		assertEquals(full - 10, StageController.power);
		answer();
		// The first two answers at power 90 and 85 give 270 + 240, and the third at 80 gives 240.
		int score = 270 + 240 + 240;
		assertEquals(score, GameCanvas.stageScore);
		int digit = untilPrompt();
		// This is any digit but the right one.
		phone.press('0' + (digit == 1 ? 2 : 1));
		// State 8 is the fall, and the wrong digit scores nothing.
		assertEquals(8, player.state);
		assertEquals(score, GameCanvas.stageScore);
		toResult(score);
	}

	@Test
	public void anUnansweredPromptDropsThePlayer() throws Exception {
		start();
		untilPrompt();
		// The prompt stays up for its 50 frames, then the player falls.
		for (int i = 1; i < 50; i++) {
			phone.frame();
			assertEquals(5, player.state);
		}
		phone.frame();
		assertEquals(8, player.state);
		toResult(0);
	}
}
