/*
 * Plays short sound effects and one MIDI track through preloaded MIDP players, one at a time.
 * loadSounds must run first to create the players. playSound then starts one when sound is on, the
 * canvas is visible and no other is playing. pauseSound and resumeSound save and restore the
 * current player's media time around app pauses.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager {
	private static boolean disabled = false;
	private static Player currentPlayer;
	private static long lastMediaTime = 0L;
	/**
	 * Seven slots, but loadSounds fills only indices 0 to 5; index 0 is MIDI and the rest are WAV.
	 */
	private static Player[] players = new Player[7];
	private static int lastPlayTick = -100;

	/**
	 * A missing resource leaves its player null. Returns true on success and on failure, so
	 * callers cannot tell that loading failed.
	 */
	protected static boolean loadSounds() {
		try {
			InputStream stream = null;
			for (int i = 0; i < players.length; i++) {
				stream = null;
				if (i == 0) stream = "".getClass().getResourceAsStream("/res/sfx/title.mid");
				if (i == 1) stream = "".getClass().getResourceAsStream("/res/sfx/pt.wav");
				if (i == 2) stream = "".getClass().getResourceAsStream("/res/sfx/bam.wav");
				if (i == 3) stream = "".getClass().getResourceAsStream("/res/sfx/alert.wav");
				if (i == 4) stream = "".getClass().getResourceAsStream("/res/sfx/breach.wav");
				if (i == 5) stream = "".getClass().getResourceAsStream("/res/sfx/bamSmall.wav");

				if (i != 0) {
					if (stream != null) players[i] = Manager.createPlayer(stream, "audio/x-wav");
				} else {
					if (stream != null) players[i] = Manager.createPlayer(stream, "audio/midi");
				}

				if (players[i] != null) {
					players[i].realize();
					players[i].prefetch();
					stream.close();
				}
			}
			return true;
		} catch (Exception ex) {
			System.out.println("-----------------------------------> error loading sounds");
			ex.printStackTrace();
		}

		return true;
	}

	public static boolean playSound(int id) {
		if (PersistentStore.getInt("sound") == -1) return false;
		if (!MainCanvas.visible || disabled) return false;
		// A new sound needs at least 7 ticks since the last start; lastPlayTick starts at -100 so
		// the first call passes.
		if (MapScreen.tickCounter - lastPlayTick < 7) return false;

		if (id < players.length) {
			try {
				// A request while the current player is STARTED is dropped with false. Volume is
				// set to 70 on VolumeControl's 0..100 scale. An id beyond the array still returns
				// true.
				if (currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
					VolumeControl ctrl = (VolumeControl) players[id].getControl("VolumeControl");
					ctrl.setLevel(70);
					players[id].start();
					lastPlayTick = MapScreen.tickCounter;
					currentPlayer = players[id];
				} else {
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return true;
	}

	protected static void pauseSound() {
		if (PersistentStore.getInt("sound") == -1) return;
		if (disabled) return;

		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			try {
				lastMediaTime = currentPlayer.getMediaTime();
				currentPlayer.stop();
			} catch (Exception e) { }
		}
	}

	protected static void resumeSound() {
		if (PersistentStore.getInt("sound") == -1) return;
		// Resume is skipped whenever screenState is above 50.
		if (MapScreen.screenState > 50) return;
		if (disabled) return;

		try {
			if (currentPlayer != null) {
				currentPlayer.setMediaTime(lastMediaTime);
				currentPlayer.start();
			}
		} catch (Exception e) { }
	}

	/**
	 * Nothing here clears disabled again, so this lasts for the rest of the session.
	 */
	public static void disableAll() {
		disabled = true;
		stopAll();
	}

	public static boolean stopAll() {
		try {
			for (int i = 0; i < players.length; i++) if (players[i] != null) players[i].stop();
		} catch (Exception e) { }

		return true;
	}
}
