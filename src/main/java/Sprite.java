/*
 * Animates one sprite whose frame sizes, offsets, durations and counts all come from a World,
 * keyed by kind, group and frameIndex. bind stores the world and looks up the kind, then syncState
 * moves the sprite to leftX, bottomY and starts the sequence for baseState; setSequence, hitBox
 * and draw all dereference world, so bind must come first. Each update call advances tick and
 * derives frameIndex from it; when a sequence runs out, the next state is chosen from the stage
 * mode in GameCanvas.stageOrder and the sprite's action, and several branches write
 * StageController statics such as gameOver, placed and pendingHits.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

	/**
	 * kind is the World's lookup for spriteId, and group is the frame group chosen for the current
	 * variant; both are keys for every frame-table call.
	 */
	protected int kind, group;
	/**
	 * One four-element array that hitBox overwrites and returns on every call, so a caller that
	 * keeps a box must copy it first.
	 */
	protected int[] bounds;
	private int extra;
	public int posX, posY;
	public short reserved;
	public byte targetIndex;

	/**
	 * A negative state makes draw and update return at once.
	 */
	public byte state;
	public byte spare1;
	public byte spare2;
	/**
	 * tick counts update calls within the current sequence; period is ticks per frame and limit is
	 * the frame count, both read from the world by setSequence.
	 */
	public short tick;
	public short period;
	public int limit;
	public short frameIndex;
	public int variant;
	public short spriteId;

	public boolean unlocked;

	public byte action;
	public byte spare3;
	/**
	 * Home position: syncState copies it into posX and posY, and some sequence-end branches in
	 * update restore it.
	 */
	public int leftX, bottomY;

	public int mappedState;
	public byte lastState;
	public byte spare4;
	World world;
	public byte baseState;
	public boolean paused;
	public boolean hit;

	public int bonus;
	public int timer;
	public byte stepType;

	public int stackHeight, bonusLevel;
	public boolean busy;
	public int markerX, markerY, markerKey;
	public int layout, hitDelay;
	public boolean bonusReady;

	public Sprite(short spriteId) {
		this.spriteId = spriteId;
		tick = 0;

		frameIndex = 0;

		unlocked = true;
		spare1 = 0;

		spare2 = 0;

		baseState = 0;
		// baseState starts at 0 and targetIndex at -1; syncState later starts from baseState.
		lastState = -1;
		bounds = new int[4];
		paused = false;
		hit = false;
		targetIndex = -1;

		stackHeight = 0;
		bonusLevel = 0;
		busy = false;
		markerX = 0;
		markerY = 0;
		markerKey = 0;
		layout = 0;
		hitDelay = 0;
		bonusReady = false;
	}

	/**
	 * Clears world and bounds; calling hitBox, draw or setSequence afterwards throws
	 * NullPointerException.
	 */
	public void release() {
		world = null;
		bounds = null;
	}

	public void bind(World world) {
		this.world = world;
		// An id of -1 keeps the world reference but skips the kind lookup and syncState.
		if (spriteId == -1) {
			return;
		}
		kind = world.kindOf(spriteId);
		syncState();
	}

	/**
	 * Restarts at frame 0 and reloads group, period and limit; period must be nonzero, because
	 * update divides tick by it.
	 */
	public void setSequence(int variant) {
		this.variant = variant;
		tick = 0;
		frameIndex = 0;
		group = world.frameGroup(kind, this.variant);
		period = world.frameDuration(kind, group);
		limit = world.frameCount(kind, group);
	}

	public int[] hitBox(int box) {
		bounds[0] = posX + world.frameOffsetX(kind, group, frameIndex, box);
		bounds[1] = posY + world.frameOffsetY(kind, group, frameIndex, box);
		bounds[2] = world.frameWidth(kind, group, frameIndex, box);
		bounds[3] = world.frameHeight(kind, group, frameIndex, box);
		// A zero width or height moves each coordinate by half its own size, e.g. width 0 and
		// height 10 leave x unchanged and add 5 to y.
		if (bounds[2] == 0 || bounds[3] == 0) {
			bounds[0] += bounds[2] >> 1;
			bounds[1] += bounds[3] >> 1;
		}

		return bounds;
	}

	public int getFrameWidth() {
		return world.frameWidth(kind, group, frameIndex, 0);
	}

	public int getFrameHeight() {
		return world.frameHeight(kind, group, frameIndex, 0);
	}

	public void draw(Graphics g, int x, int y) {
		if (state < 0) {
			return;
		}
		world.drawFrame(g, x, y, kind, group, frameIndex);
		return;
	}

	/**
	 * Before bind, only the id is stored; tables are looked up when a world is present.
	 */
	public void setSpriteId(short spriteId) {
		this.spriteId = spriteId;
		if (world != null) {
			kind = world.kindOf(spriteId);
			group = world.frameGroup(kind, variant);
			period = world.frameDuration(kind, group);
			limit = world.frameCount(kind, group);
		}
	}

	public void syncState() {
		posX = leftX;
		posY = bottomY;
		state = baseState;
		mappedState = mapState(baseState);
		setSequence(mappedState);
	}

	/**
	 * Every branch returns idx unchanged, so mappedState always equals baseState.
	 */
	private int mapState(int idx) {

		if (idx == GameData.STATE_0) {
			return GameData.STATE_0;
		} else if (idx == GameData.STATE_1) {
			return GameData.STATE_1;
		} else {
			return idx;
		}
	}

	// Advances the animation; when a sequence ends, picks the next state from the stage mode and action.
	public void update() {
		if (state < 0) {
			return;
		}
		// Stage mode 0 with action 0 drives StageController statics on set ticks of states 6 and 4, so
		// changing period or tick numbering shifts these effects.
		if (GameCanvas.stageOrder[GameCanvas.stage] == GameData.STATE_0 && action == GameData.STATE_0) {
			// Checks run on tick before it is incremented: for states 6 and 4, ticks 0 to 4 raise
			// groundBob and ticks 5 and up lower it, while tick 6 also sets boostFrames to 5, adds
			// power to distance and requests a reset.
			if ((state == GameData.STATE_6 || state == GameData.STATE_4) && tick == GameData.STATE_6) {
				StageController.boostFrames = GameData.STATE_5;
				StageController.distance += StageController.power;
				StageController.resetRequested = true;
			}
			if ((state == GameData.STATE_6 || state == GameData.STATE_4) && tick < GameData.STATE_5) {
				StageController.groundBob++;
			}
			if ((state == GameData.STATE_6 || state == GameData.STATE_4) && tick > GameData.STATE_4 || state == GameData.STATE_3) {
				StageController.groundBob--;
			}
		}
		tick ++;
		// The cast to byte wraps once tick / period passes 127. Example: period 2 and limit 3 give
		// frames 0, 0, 1, 1, 2, 2, and the sixth call reaches frame 3, which ends the sequence.
		frameIndex = (byte)(tick/period);
		if (frameIndex >= limit) {
			if (GameCanvas.stageOrder[GameCanvas.stage] == GameData.STATE_0) {
				if (action == GameData.STATE_0) {
					if (state == GameData.STATE_3 || state == GameData.STATE_4){
						setSequence(GameData.STATE_5);
						state = GameData.STATE_5;
					}
					else if (state == GameData.STATE_8){
						setSequence(0);
						state = GameData.STATE_0;
					}
					else if (state == GameData.STATE_6) {
						setSequence(7);
						state = 7;
					}
				}
				else if (action == 2){
					if (state == 1){
						setSequence(0);
						state = GameData.STATE_0;
						unlocked = false;
					}
				}
			}
			else if (GameCanvas.stageOrder[GameCanvas.stage] == 1){
				if (action == GameData.STATE_0 || action == 1){
					if (state == GameData.STATE_4 || state == 5 || state == 6){
						setSequence(1);
						state = GameData.STATE_1;
					}
					if (action == 1){
						if (state == 7){
							setSequence(0);
							state = GameData.STATE_0;
						}
						else if (state == 8 || state == 3 || state == 2 || state == GameData.STATE_6){
							setSequence(1);
							state = GameData.STATE_1;
						}
					}
				}
				else if (action == 2 || action == 3){
					if (state != 0){
						if (action == 2 && state == GameData.STATE_6){
							StageController.bonusLeft++;
						}
						setSequence(0);
						state = GameData.STATE_0;
						if (action == 2){
							busy = false;
						}
						posX = leftX;
						posY = bottomY;
						if (action == 3){
							bonusReady = true;
						}
					}
				}
				else if (action == 4){
					if (state == GameData.STATE_1){
						setSequence(2);
						state = GameData.STATE_2;
					}
				}
				else if (action == 5){
						if (state == GameData.STATE_2){
							setSequence(0);
							state = GameData.STATE_0;
						}
				}
			}
			else if (GameCanvas.stageOrder[GameCanvas.stage] == 2){
				if (action == GameData.STATE_0){
					// The state stays 6 or 14 while the sequence changes to 7 or 15, so gameOver
					// is set again each time that sequence ends.
					if (state == GameData.STATE_6 || state == 14){
						StageController.gameOver = true;
						if (state == GameData.STATE_6){
							setSequence(7);
						}
						else{
							setSequence(15);
						}
					}
					else if (state == GameData.STATE_8){
						// targetIndex starts at -1; if it is still -1 here, state becomes negative
						// and update and paint return early from then on.
						setSequence(targetIndex);
						state = targetIndex;
					}
				}
				else if (action == 1 && state == 1 ||
						action == 2 && state == 1 ||
						action == 3 && state == 2){
					// With no lives left the sequence becomes 2 but state stays 1.
					if (action == 2 && StageController.lives == 0){
						StageController.gameOver = true;
						setSequence(2);
					}
					else{
						if (action == 2){
							busy = true;
						}
						else{
							setSequence(0);
							state = GameData.STATE_0;
						}
					}
				}
			}
			else if (GameCanvas.stageOrder[GameCanvas.stage] == 3){
				if (action == GameData.STATE_0){
					if (state == GameData.STATE_1 || state == 6){
						if (state == 6){
							StageController.gameOver = true;
						}
					}
					else{
						setSequence(1);
						state = GameData.STATE_1;
					}
					// For action 0, busy is cleared at every sequence end, whichever state was
					// playing.
					busy = false;
				}
				else if (action == 1){
					if (state == 2){
						setSequence(0);
						state = GameData.STATE_0;
					}
				}
				else if (action == 2){
					if (state == 1){
						setSequence(2);
						state = GameData.STATE_2;
					}
					else if (state == 3 || state == GameData.STATE_4){
						setSequence(0);
						state = GameData.STATE_0;
						posX = leftX;
					}
				}
				else if (action == 3){
					if (state == GameData.STATE_1){
						setSequence(0);
						state = GameData.STATE_0;
						// Guarded so pendingHits never goes below 0.
						if (StageController.pendingHits > 0){
							StageController.pendingHits--;
						}
					}
				}
			}
			else if (GameCanvas.stageOrder[GameCanvas.stage] == 4){
				if (action == 5 || action == 4){
					if (state == GameData.STATE_1){
						setSequence(0);
						state = GameData.STATE_0;
						if (action == 5){
							StageController.placed++;
						}
					}
				}
				else if (action == 7 || action == 8 || action == 9){
					if (state == GameData.STATE_2){
						setSequence(0);
						state = GameData.STATE_0;
					}
				}
			}
			else if (GameCanvas.stageOrder[GameCanvas.stage] == 5){
				if (action == GameData.STATE_0){
					if (state == GameData.STATE_7){
						// State 7 branches on StageController.scoreComputed; the 17 then 18 path ends the
						// game.
						if (StageController.scoreComputed){
							setSequence(8);
							state = GameData.STATE_8;
						}
						else {
							setSequence(17);
							state = GameData.STATE_17;
						}
					}
					else if (state == GameData.STATE_8){
						setSequence(16);
						state = GameData.STATE_16;
					}
					else if (state == GameData.STATE_17){
						setSequence(18);
						state = GameData.STATE_18;
						StageController.gameOver = true;
					}
				}
			}
			// Any sequence end restarts at frame 0, so a state with no matching branch loops its
			// own sequence.
			tick = 0;
			frameIndex = 0;
		}
	}
}
