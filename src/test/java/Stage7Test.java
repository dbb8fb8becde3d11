import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class Stage7Test {

	Phone phone;
	StageController.Stage7 stage;
	Sprite[] sprites;
	int held;

	// Map index 1 is Stage7, to the frame after Go; frame 1 of play is the next.
	void start() throws Exception {
		phone = Phone.toStage(1);
		stage = GameCanvas.scene.stage7;
		sprites = GameCanvas.scene.sprites;
		assertEquals(0, GameCanvas.stageScore);
	}

	// One frame, holding the key against the lean the player shows (states 1..6 lean left,
	// 9..14 right), none while upright.
	void balance() {
		int state = sprites[0].state;
		// -4 pushes right against a left lean, and -3 pushes left against a right lean.
		int key = state >= 1 && state <= 6 ? -4 : state >= 9 && state <= 14 ? -3 : 0;
		// The old key is released only when the key changes, so a steady push stays held across
		// frames.
		if (held != 0 && held != key) {
			phone.game.keyReleased(held);
		}
		if (key != 0) {
			phone.game.keyPressed(key);
		}
		held = key;
		phone.frame();
	}

	// Balances until the next bolt starts falling; returns the score then.
	int untilBolt() {
		// Sprite 1 in state 1 is a bolt falling.
		while (sprites[1].state != 1) {
			balance();
		}
		return GameCanvas.stageScore;
	}

	// The dialog after the outro, then OK to the result with the stage's score.
	void toResult(int score) {
		phone.toResult();
		assertEquals(score, phone.game.scoreValue);
	}

	@Test
	public void idleThePlayerFallsAtTheSixthTiltLevel() throws Exception {
		start();
		// Drift 2 a frame crosses the last threshold 74 on frame 38; the fall (4 x 3 ticks)
		// ends on frame 49, each frame of play worth 10.
		phone.frames(48);
		assertEquals(6, stage.tiltLevel);
		assertFalse(StageController.gameOver);
		phone.frame();
		assertTrue(StageController.gameOver);
		phone.frames(5);
		assertEquals(490, GameCanvas.stageScore);
		toResult(490);
	}

	@Test
	public void balancedTheScoreRunsUntilTheThirdBoltHits() throws Exception {
		start();
		// 50 balanced frames at 10 each give 500.
		for (int i = 0; i < 50; i++) {
			balance();
		}
		assertEquals(500, GameCanvas.stageScore);
		// The keypad's 6 pushes as the right arrow does, until it is let go.
		phone.game.keyPressed(Canvas.KEY_NUM6);
		phone.frame();
		assertEquals(1, stage.pressedDir);
		phone.game.keyReleased(Canvas.KEY_NUM6);
		phone.frame();
		assertEquals(-1, stage.pressedDir);
		// Bolts begin after 1000. Fire while it falls crouches under it: no life lost, and the
		// score waits while the bolt falls and the player crouches.
		int score = untilBolt();
		assertTrue(score > 1000);
		while (sprites[1].frameIndex < 2) {
			phone.frame();
		}
		phone.press(-5);
		assertEquals(8, sprites[0].state);
		while (sprites[1].state == 1 || sprites[0].state == 8) {
			phone.frame();
		}
		assertEquals(3, StageController.lives);
		assertEquals(score, GameCanvas.stageScore);
		// Three bolts not dodged: each costs a life, the rightmost icon first; the third ends it.
		for (int lives = 2; lives >= 0; lives--) {
			score = untilBolt();
			// Sprite 2 in state 1 is the hit playing. The life icons are sprites 3..5, and
			// sprites[3 + lives] is cleared.
			while (sprites[2].state != 1) {
				phone.frame();
			}
			assertEquals(lives, StageController.lives);
			assertEquals(2, sprites[3 + lives].state);
			while (sprites[2].state == 1 && !StageController.gameOver) {
				phone.frame();
			}
			// The score does not move while the hit plays.
			assertEquals(score, GameCanvas.stageScore);
		}
		assertTrue(StageController.gameOver);
		toResult(score);
	}
}
