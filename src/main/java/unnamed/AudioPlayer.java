package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's music through MMAPI: one player at a time for AudioResources' files, made on a thread
// of its own so that loading a file never holds up a frame. A player that cannot be made (no file,
// no sound device) leaves the game silent and running.
public final class AudioPlayer implements Runnable {
	public String[] resourceNames;
	public String[] mimeTypes;
	public boolean enabled;
	private Player player;
	// the file asked for and not stopped since, -1 none
	private int wanted = -1;
	private boolean loop;

	public final synchronized void play(int index, boolean loop) {
		stop();
		// Disabled sound or an index past the list plays nothing, and wanted stays -1 from stop.
		if (enabled && resourceNames != null && index < resourceNames.length) {
			wanted = index;
			this.loop = loop;
			new Thread(this).start();
		}
	}

	public final void run() {
		int index;
		synchronized (this) {
			index = wanted;
		}
		if (index < 0) {
			return;
		}
		Player p = null;
		try {
			p = Manager.createPlayer(ResourceStore.openStream("/" + resourceNames[index]), mimeTypes[index]);
			p.realize();
			p.prefetch();
			p.setLoopCount(loop ? -1 : 1);
			synchronized (this) {
				// A play or stop during loading changes wanted, and the loaded player is then
				// closed unstarted. Only the latest request ever sounds.
				if (wanted == index && player == null) {
					player = p;
					p.start();
					return;
				}
			}
		} catch (Throwable e) {
			// Any failure turns sound off until setSoundOn(true).
			enabled = false;
		}
		if (p != null) {
			p.close();
		}
	}

	public final synchronized void stop() {
		wanted = -1;
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}

	// on == true: sound on (the splash prompt's "是"); false silences it
	public final void setSoundOn(boolean on) {
		enabled = on && resourceNames != null;
		if (!on) {
			stop();
		}
	}
}
