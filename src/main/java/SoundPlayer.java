import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sounds 0..8 from "/sound/" + n + ".wav": select one, set the volume 0..10, then play it in a
 * loop (-1) or a number of times. A phone that cannot play it stays silent.
 */
public class SoundPlayer {

	private Player player;
	private int sound;
	private int volume;

	public void select(int sound) {
		// Selecting a sound closes the current player, so the next play loads the new file.
		stop();
		this.sound = sound;
	}

	public void setVolume(int volume) {
		this.volume = volume;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				// Levels 0 to 10 map onto the control's 0 to 100 scale; for example, 4 becomes 40.
				control.setLevel(volume * 10);
			}
		}
	}

	public void play(int loops) {
		stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/sound/" + sound + ".wav"), "audio/x-wav");
			player.realize();
			player.setLoopCount(loops);
			// This runs after realize, so the control exists. The stored level carries over into
			// each new player.
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			// After any failure there is no player, so stop and setVolume do nothing.
			player = null;
		}
	}

	public void stop() {
		if (player != null) {
			// A closed player cannot start again, which is why play always builds a new one.
			player.close();
			player = null;
		}
	}
}
