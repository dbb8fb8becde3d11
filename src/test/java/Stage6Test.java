import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Stage6Test {

	Phone phone;
	Sprite[] sprites;

	// Map index 4 is Stage6, up to Go.
	void start() throws Exception {
		phone = Phone.toStage(4);
		sprites = GameCanvas.scene.sprites;
		assertEquals(3, StageController.lives);
	}

	// Runs frames until a fireball (slots 2..6, or 2..11 with the spawner's second kind; state k
	// falls into lane 81 + 40 (k - 1)) is one frame above the player; returns its slot.
	int untilAbove(int slots) {
		for (int i = 0; i < 300; i++) {
			for (int j = 2; j < slots; j++) {
				int k = sprites[j].state;
				// For example, state 1 is lane 81 and state 5 is lane 241. Frame index 2 marks the
				// frame just above the player.
				if (k >= 1 && k <= 5 && 81 + 40 * (k - 1) == sprites[0].posX && sprites[j].frameIndex == 2) {
					return j;
				}
			}
			phone.frame();
		}
		fail("no fireball");
		return -1;
	}

	void until(int slot, int state) {
		for (int i = 0; i < 10 && sprites[slot].state != state; i++) {
			phone.frame();
		}
		assertEquals(state, sprites[slot].state);
	}

	// 5 raises the guard as the fireball comes, which catches it; 5 again lowers it.
	void block() {
		// 7 leaves only slots 2..6, the first kind.
		block(untilAbove(7));
	}

	void block(int fire) {
		int power = StageController.power;
		phone.press(-5);
		assertEquals(3, sprites[0].state);
		// The guard drains 3 power a frame.
		assertEquals(power - 6, StageController.power);
		// State 6 is the catch.
		until(fire, 6);
		phone.press(-5);
		assertEquals(1, sprites[0].state);
	}

	@Test
	public void caughtFireballsScoreAndHitsCostTheLives() throws Exception {
		start();
		block();
		block();
		// Each caught fireball, once its catch has played, is paid 100.
		for (int i = 0; i < 20 && GameCanvas.stageScore < 200; i++) {
			phone.frame();
		}
		assertEquals(200, GameCanvas.stageScore);
		// A step aside lets the fireball fall past.
		int fire = untilAbove(7);
		// From lane 81 the player steps right with -4; from any other lane the player steps left
		// with -3.
		phone.press(sprites[0].posX > 81 ? -3 : -4);
		until(fire, 0);
		assertEquals(3, StageController.lives);
		// Idle, each fireball that reaches the player takes the rightmost life icon.
		for (int lives = 3; lives > 0; lives--) {
			for (int i = 0; i < 300 && StageController.lives == lives; i++) {
				phone.frame();
			}
			assertEquals(lives - 1, StageController.lives);
			// The life icons are sprites 17..19: losing life n marks sprite 16 + n, so 19 goes
			// first.
			assertEquals(2, sprites[16 + lives].state);
		}
		// State 7 is the player out of lives.
		assertEquals(7, sprites[0].state);
		phone.toResult();
		assertEquals(200, phone.game.scoreValue);
	}

	@Test
	public void pastNineHundredTheLevelUpClearsTheBoardAndGroundFireBurnsThroughTheGuard() throws Exception {
		start();
		for (int i = 0; i < 10; i++) {
			block();
		}
		while (GameCanvas.stageScore <= 900) {
			phone.frame();
		}
		// The ten catches pay 1000, and sprite 1 in state 7 is the level-up banner.
		assertEquals(1000, GameCanvas.stageScore);
		assertEquals(7, sprites[1].state);
		for (int i = 2; i < 17; i++) {
			assertEquals(0, sprites[i].state);
		}
		// After the banner the spawner throws again, and from 50 frames on its second kind.
		int fire;
		// This catches the first kind (slots 2..6) until one of the second kind (slots 7..11) is
		// overhead.
		while ((fire = untilAbove(12)) < 7) {
			block(fire);
		}
		phone.press(-5);
		assertEquals(3, sprites[0].state);
		until(fire, 0);
		// The next frame it leaves fire on the ground of its lane, which takes a life whatever
		// the guard.
		phone.frame();
		assertEquals(2, StageController.lives);
		assertEquals(6, sprites[0].state);
		assertEquals(2, sprites[19].state);
	}
}
