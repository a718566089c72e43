package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's music through MMAPI: one player at a time for AudioResources' files.
// A player that cannot be created (no file, no sound device) just stays silent.
public final class AudioPlayer {
	public String[] resourceNames;
	public String[] mimeTypes;
	public boolean enabled;
	private Player player;

	public final void play(int index, boolean loop) {
		stop();
		if (!enabled || resourceNames == null || index >= resourceNames.length) {
			return;
		}
		try {
			player = Manager.createPlayer(ResourceStore.openStream("/" + resourceNames[index]), mimeTypes[index]);
			player.realize();
			player.prefetch();
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Throwable e) {
			stop();
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}

	// on == true: sound on (the splash prompt's "是"); false silences it
	public final void setMuted(boolean on) {
		enabled = on && resourceNames != null;
		if (!on) {
			stop();
		}
	}
}
