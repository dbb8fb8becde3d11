import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Stage9Test {

	// The digit each target 4..9 shows on its marker.
	static final int[] KEYS = {7, 4, 1, 9, 6, 3};

	Phone phone;
	Sprite[] sprites;

	// Runs frames until one target stands on its marker; returns its sprite index.
	int target() {
		for (int i = 0; i < 200; i++) {
			for (int t = 4; t < 10; t++) {
				if (sprites[t].state == 2) {
					return t;
				}
			}
			phone.frame();
		}
		throw new AssertionError("no target");
	}

	// Runs frames until the player is back to standing (state 1) and no target is left up.
	void settle() {
		for (int i = 0; i < 100; i++) {
			phone.frame();
			boolean up = false;
			for (int t = 4; t < 10; t++) {
				// Any target not in state 0 keeps the round open.
				up |= sprites[t].state != 0;
			}
			if (!up && !sprites[0].busy) {
				return;
			}
		}
		throw new AssertionError("round did not end");
	}

	@Test
	public void rightDigitsScoreAndThreeMissesEndIt() throws Exception {
		phone = Phone.toStage(5);
		sprites = GameCanvas.scene.sprites;
		// No key: the marker runs out, a miss costs a life, the rightmost icon first.
		target();
		settle();
		assertEquals(2, StageController.lives);
		// The first miss clears sprite 3.
		assertEquals(0, sprites[3].state);
		assertEquals(0, GameCanvas.stageScore);
		// The digit on the marker: the player strikes, the hit effect shows beside it, 80 points.
		int t = target();
		phone.press('0' + KEYS[t - 4]);
		for (int i = 0; i < 30 && GameCanvas.stageScore == 0; i++) {
			phone.frame();
		}
		assertEquals(80, GameCanvas.stageScore);
		// The hit effect of target t is sprite t + 6, that is 10..15.
		assertEquals(1, sprites[t + 6].state);
		settle();
		assertEquals(2, StageController.lives);
		// Another marker's digit is a miss; the third miss ends the stage.
		for (int lives = 1; lives >= 0; lives--) {
			t = target();
			// This is the next marker's digit, wrapping: target 9 takes target 4's 7.
			phone.press('0' + KEYS[(t - 4 + 1) % 6]);
			settle();
			assertEquals(lives, StageController.lives);
		}
		assertEquals(80, GameCanvas.stageScore);
		phone.toResult();
		assertEquals(80, phone.game.scoreValue);
	}
}
