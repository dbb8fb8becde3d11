import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class Stage10Test {

	Phone phone;
	StageController.Stage10 stage;

	// Waits until the board is dealt and open for a pick, the last pick's cross and brush done.
	void dealt() {
		// The 1000 is a frame limit; sprite 4 at state 0 marks the last pick's cross and brush as
		// done.
		phone.until(() -> StageController.placed >= 9 && stage.pickedCount < stage.targetCount && !stage.wrongFlag
				&& GameCanvas.scene.sprites[4].state == 0, 1000);
	}

	// The cell of the n-th card shown, or with wrong, another cell.
	int cell(int n, boolean wrong) {
		for (int i = 0; i < 9; i++) {
			// With wrong false this is the first cell whose answer equals the n-th target; with
			// wrong true, the first that differs. It returns -1 if there is none.
			if ((stage.cellAnswers[i] == stage.cellTargets[n]) != wrong) {
				return i;
			}
		}
		return -1;
	}

	// Moves the cursor to the cell with 2/8, then 4/6, and picks it with 5.
	void pick(int cell) {
		// The board is three by three: cursor / 3 is the row, so rows are walked first.
		while (stage.cursor / 3 != cell / 3) {
			phone.press(stage.cursor < cell ? -2 : -1);
		}
		while (stage.cursor != cell) {
			phone.press(stage.cursor < cell ? -4 : -3);
		}
		phone.press(-5);
	}

	@Test
	public void picksTheShownCardsInOrderUntilTheThirdMiss() throws Exception {
		phone = Phone.toStage(2);
		stage = GameCanvas.scene.stage10;
		dealt();
		// The count of cards to find stands on y 220, one big glyph (30 high) above it.
		assertEquals(phone.pixel(160, 219), phone.pixel(160, 190));
		assertNotEquals(phone.pixel(160, 219), phone.pixel(160, 220));
		pick(cell(0, true));
		assertEquals(2, StageController.lives);
		assertEquals(2, GameCanvas.scene.sprites[9].state);
		dealt();
		pick(cell(0, false));
		dealt();
		assertEquals(50, GameCanvas.stageScore);
		pick(cell(0, false));
		dealt();
		// From the second cleared round on, two cards are shown; a shown card out of order misses.
		assertEquals(100, GameCanvas.stageScore);
		assertEquals(2, stage.targetCount);
		pick(cell(1, false));
		assertEquals(1, StageController.lives);
		dealt();
		pick(cell(0, false));
		dealt();
		pick(cell(1, false));
		dealt();
		// The third round finds two cards at 50 each: 100 + 2 x 50 = 200.
		assertEquals(200, GameCanvas.stageScore);
		pick(cell(0, true));
		assertEquals(0, StageController.lives);
		phone.frames(25);
		// Here gameOver stays false 25 frames after the third miss, yet the result is still
		// reached.
		assertFalse(StageController.gameOver);
		phone.toResult();
		assertEquals(200, phone.game.scoreValue);
	}
}
