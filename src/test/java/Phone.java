import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game's own Main MIDlet started in MicroEmulator, headless and in this JVM. Its loop thread
 * is stopped, and the test runs the frames as the loop does: keys, exit, enter, update, paint.
 */
class Phone {

	Main midlet;
	GameCanvas game;
	Image screen;

	// wapLink is the descriptor's WAP-LINK, or null for none.
	Phone(String wapLink) throws Exception {
		this(wapLink, null);
	}

	// A new start of the phone that keeps the record store of the one before.
	Phone restart() throws Exception {
		// A restart always has WAP-LINK set to YES. Handing over the old manager keeps the
		// records.
		return new Phone("YES", MIDletBridge.getRecordStoreManager());
	}

	private Phone(String wapLink, RecordStoreManager records) throws Exception {
		// The emulator reads the descriptor from a file, so a new one is written for each start.
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Game,,Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
				+ (wapLink == null ? "" : "WAP-LINK: " + wapLink + "\n"));
		out.close();
		// Each start is a new VM on the phone: the game's statics start over.
		GameCanvas.scene = null;
		GameCanvas.titleScreen = null;
		GameCanvas.stage = 0;
		GameCanvas.phase = 0;
		GameCanvas.stageScore = 0;
		// With the system class loader, the test and the game share the same GameCanvas statics.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Main"});
		if (records != null) {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
		}
		// This waits up to 100 times 50 ms for startApp to create the canvas.
		for (int i = 0; i < 100 && game == null; i++) {
			Thread.sleep(50);
			midlet = (Main) MIDletBridge.getCurrentMIDlet();
			game = midlet == null ? null : midlet.canvas;
		}
		// The canvas's own loop is stopped, so frames only run from the test.
		game.deactivate();
		// This 320x240 off-screen image takes every paint, and pixel reads from it.
		screen = Image.createImage(320, 240);
		// This gives the loop thread time to stop before the test starts driving frames.
		Thread.sleep(300);
	}

	// A first start with the link set, at the title menu.
	static Phone toMenu() throws Exception {
		return new Phone("YES").menu();
	}

	// Presses through splash, language (the first), the sound question and the title to the
	// title menu.
	Phone menu() {
		// The states in order are language (-21), sound question (-14), title (-9) and title menu
		// (-4).
		until(-21, 100);
		press(-6);
		until(-14, 20);
		press(-6);
		until(-9, 20);
		// The title screen moves on with fire (-5), not OK.
		press(-5);
		until(-4, 20);
		return this;
	}

	// From the title menu through a new game to the map: the difficulty key (0 none), the name
	// keys, the story dialog and the story entries.
	static Phone newGame(int difficultyKey, int... nameKeys) throws Exception {
		Phone phone = toMenu();
		phone.pick(1);
		// The states in order are difficulty (-28), name entry (-17), story dialog (-22), story
		// entries (-25) and map (-15).
		phone.until(-28, 5);
		if (difficultyKey != 0) {
			phone.press(difficultyKey);
		}
		phone.press(-6);
		phone.until(-17, 5);
		for (int key : nameKeys) {
			phone.press(key);
		}
		phone.press(-6);
		phone.until(-22, 5);
		phone.frames(10);
		phone.press(-6);
		phone.until(-25, 20);
		// Each story entry needs its own OK.
		while (GameCanvas.currentState == -25) {
			phone.press(-6);
		}
		phone.until(-15, 5);
		phone.frames(10);
		return phone;
	}

	// At the stage at map index 0..5, its intro passed, on the frame after its Go. Indices 0..3 come from
	// a new game's map; 4 (the bonus stage, mode 1) and 5 (the final stage, mode 3) from a game
	// saved that far, continued after a new start.
	static Phone toStage(int mapIndex) throws Exception {
		Phone phone;
		if (mapIndex < 4) {
			phone = newGame(0);
		} else {
			// These fields must keep the order and types that the game uses to read record 2.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(true);
			out.writeUTF("ABC");
			out.writeInt(5);
			out.writeInt(mapIndex);
			out.writeInt(mapIndex == 4 ? 19 : 24);
			out.writeInt(1);
			for (int i = 0; i < 4; i++) {
				out.writeInt(0);
			}
			out.writeBoolean(true);
			out.writeByte(mapIndex == 4 ? 1 : 3);
			out.writeInt(1);
			phone = toMenu();
			// The record is written through the running game's store, and the restart then loads
			// it.
			GameCanvas.store.writeRecord(2, bytes.toByteArray());
			phone = phone.restart().menu();
			// Row 0 continues the saved game.
			phone.pick(0);
			phone.until(-15, 5);
		}
		// Right is pressed whenever the marker is at a target. This loop does not fail if mapIndex
		// is never reached.
		for (int i = 0; i < 100 && GameCanvas.stage != mapIndex; i++) {
			phone.frame();
			if (phone.game.atTarget) {
				phone.press(-4);
			}
		}
		phone.frames(30);
		phone.press(-6);
		// In mode 1 the story goes on before the stage.
		for (int i = 0; i < 100 && GameCanvas.currentState != -23; i++) {
			if (GameCanvas.currentState == -25) {
				phone.press(-6);
			} else {
				phone.frame();
			}
		}
		phone.frames(30);
		phone.press(-6);
		// -5 is the stage, and its scene then reports started.
		phone.until(-5, 100);
		phone.until(() -> GameCanvas.scene.started, 200);
		return phone;
	}

	// Moves the title menu to the row and presses OK.
	void pick(int row) {
		// There is no frame limit, so the row must be one the menu offers.
		while (TitleScreen.currOption != row) {
			press(-2);
		}
		press(-6);
	}

	void frame() {
		game.handleKeys();
		game.exitState();
		game.enterState();
		game.updateState();
		game.paint(screen.getGraphics());
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	// A key press and its release, a frame each.
	void press(int keyCode) {
		// The key is held for one frame and released on the next. A longer hold needs keyPressed
		// and keyReleased called by hand.
		game.keyPressed(keyCode);
		frame();
		game.keyReleased(keyCode);
		frame();
	}

	// Runs frames until done; fails after max frames.
	void until(BooleanSupplier done, int max) {
		for (int i = 0; i < max && !done.getAsBoolean(); i++) {
			frame();
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("not done in " + max + " frames");
		}
	}

	// After a stage has ended: the dialog once its outro is over, then OK to the result.
	void toResult() {
		// The states are the dialog (-22) and then the result (-20).
		until(-22, 100);
		frames(20);
		press(-6);
		until(-20, 50);
	}

	// Runs the game's own loop on a thread, as Main starts it, in place of the test's frames.
	void run() {
		game.activate();
		new Thread(game).start();
	}

	// While the loop runs: waits until done; fails after millis.
	void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
		// This polls every 20 ms against the wall clock, because the loop runs on its own thread.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not done in " + millis + " ms");
			}
		}
	}

	// Runs frames until the state is reached; fails after max frames.
	void until(int state, int max) {
		for (int i = 0; i < max && GameCanvas.currentState != state; i++) {
			frame();
		}
		if (GameCanvas.currentState != state) {
			throw new AssertionError("state " + GameCanvas.currentState + ", not " + state);
		}
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped so that colors compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
