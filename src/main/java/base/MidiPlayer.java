/*
 * Loads six MIDI tracks from resources on a background thread and plays them one at a time by
 * track id. The constructor only creates the thread; startLoading must run before playTrack or
 * release, because players stays null until loadPlayers allocates it, and loaded tells callers
 * when loading has finished. playerUpdate keeps the playing flag current from player events, and
 * playTrack reads it to decide whether a start request is allowed. currentTrack holds the id, not
 * the array index, of the last track started.
 */
package base;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener, Runnable {

	/**
	 * Parallel to trackIds; a slot stays null when creating or prefetching that track failed.
	 */
	public Player[] players;
	private boolean playing = false;
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;
	public static boolean vibraEnabled = true;
	// -5 means no track is currently selected
	private int currentTrack = -5;
	/**
	 * Each id names the resource /res/audio/<id>.mid, and its position here is its index into
	 * players.
	 */
	private final int[] trackIds = new int[] {3, 5, 6, 7, 9, 10};
	private Thread loaderThread;
	public boolean loaded = false;

	public MidiPlayer() {
		loaderThread = new Thread(this);
	}

	public final void run() {
		loadPlayers();
		loaded = true;
	}

	public final void startLoading() {
		loaderThread.start();
	}

	/**
	 * A failure on one track is printed and the loop moves on to the next, so later tracks still
	 * load.
	 */
	private void loadPlayers() {
		try {
			players = new Player[trackIds.length];
			InputStream is;
			for (int i = 0; i < players.length; i++) {
				System.out.println("/res/audio/" + String.valueOf(trackIds[i]) + ".mid");
				is = getClass().getResourceAsStream("/res/audio/" + String.valueOf(trackIds[i]) + ".mid");
				try {
					players[i] = Manager.createPlayer(is, "audio/midi");
					players[i].addPlayerListener(this);
					// The first track loops without end (-1) and every other track plays once.
					players[i].setLoopCount(i == 0 ? -1 : 1);
					players[i].prefetch();
					players[i].setLoopCount(i == 0 ? -1 : 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		loaded = true;
	}

	/**
	 * Linear search that returns -1 for an unknown id, for example 7 gives 3; it reads
	 * players.length, so players must already be allocated.
	 */
	private int indexOfTrack(int trackID) {
		int index = -1;
		for (int i = 0; i < players.length; i++) {
			if (trackIds[i] == trackID) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * With play false the track is stopped and nothing is selected. With play true the start
	 * happens only if queue is set or no player reports playing. A different track first stops the
	 * current one, and the same id just calls start again. Unknown ids return at once.
	 */
	public final void playTrack(boolean play, int trackID, boolean queue) {
		System.out.println("in play");
		System.out.println(trackID + " : " + play);
		int trackIndex = indexOfTrack(trackID);
		if (trackIndex == -1) {
			return;
		}
		if (play) {
			if ((queue || !playing)) {
				if (currentTrack != trackID) {
					try {
						if (currentTrack != -5) {
							players[indexOfTrack(currentTrack)].stop();
						}
					} catch (Exception ex) {
						System.out.println("error stoping 1");
					}
					try {
						if (play) {
							players[indexOfTrack(trackID)].start();
							currentTrack = trackID;
						} else {
							players[indexOfTrack(trackID)].stop();
						}
					} catch (Exception ex) {
						System.out.println("error starting 1");
					}
				} else {
					try {
						players[indexOfTrack(trackID)].start();
					} catch (Exception ex) {
						System.out.println("error starting 2");
					}
				}
			}
		} else {

			try {
				// Cleared before stop, so the selection is dropped even if stop throws.
				currentTrack = -5;
				players[indexOfTrack(trackID)].stop();
			} catch (Exception ex) {
				System.out.println("error stoping 2");
			}
		}
		System.out.println("in exit play");
	}

	public final void release() {
		try {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].deallocate();
				}
			}
		} catch (Exception ex) {
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// The single playing flag is shared by all players, so a stop or end event from any of
		// them clears it.
		if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) {
			playing = false;
		}
		if (event == PlayerListener.STARTED) {
			playing = true;
		}
	}
}
