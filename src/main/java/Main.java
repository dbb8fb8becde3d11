import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first start creates the game canvas, shows it and runs its loop on a thread of
 * its own.
 */
public class Main extends MIDlet {

	GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after every pause. Only the first call builds the canvas and its
		// thread, so a resume keeps the same game.
		if (canvas == null) {
			canvas = new GameCanvas(this, Display.getDisplay(this));
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// The MIDlet ends here whether or not unconditional is set.
		notifyDestroyed();
	}

	// Hands the address to the phone, which opens it in its browser.
	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
