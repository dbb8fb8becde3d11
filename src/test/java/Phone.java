import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game's own Main MIDlet started in MicroEmulator, headless and in this JVM. Its loop thread
 * is stopped, and the test runs the frames as the loop does: exit, keys, enter, update, paint.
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
		return new Phone("YES", MIDletBridge.getRecordStoreManager());
	}

	private Phone(String wapLink, RecordStoreManager records) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Game,,Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
				+ (wapLink == null ? "" : "WAP-LINK: " + wapLink + "\n"));
		out.close();
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "Main"});
		if (records != null) {
			((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
		}
		for (int i = 0; i < 100 && game == null; i++) {
			Thread.sleep(50);
			midlet = (Main) MIDletBridge.getCurrentMIDlet();
			game = midlet == null ? null : midlet.canvas;
		}
		game.deactivate();
		screen = Image.createImage(320, 240);
		Thread.sleep(300);
	}

	// A first start with the link set, at the title menu.
	static Phone toMenu() throws Exception {
		return new Phone("YES").menu();
	}

	// Presses through splash, language (the first), the sound question and the title to the
	// title menu.
	Phone menu() {
		until(-21, 100);
		press(-6);
		until(-14, 20);
		press(-6);
		until(-9, 20);
		press(-5);
		until(-4, 20);
		return this;
	}

	// Moves the title menu to the row and presses OK.
	void pick(int row) {
		while (TitleScreen.currOption != row) {
			press(-2);
		}
		press(-6);
	}

	void frame() {
		game.exitState();
		game.handleKeys();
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
		game.keyPressed(keyCode);
		frame();
		game.keyReleased(keyCode);
		frame();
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
		return rgb[0] & 0xffffff;
	}
}
