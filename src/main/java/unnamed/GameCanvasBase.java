/*
 * Full-screen game canvas that repaints on its own thread and keeps a shared bitmask of held keys,
 * plus masks of keys pressed or released since the last cleanup. Key callbacks turn key codes into
 * bits in updateKeyState, and fall back to game actions when a code has no mapping. Each loop pass
 * repaints, sleeps, then runs a cleanup pass that drops released keys from the pressed events.
 * paint hands drawing to render for subclasses. stop() clears the shared running flag, which ends
 * the loop and destroys the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends GameCanvas implements Runnable, CommandListener {

	boolean ready = false;
	/**
	 * keyStates holds keys currently down; justPressed and justReleased collect edge events
	 * between cleanup passes, and all three are written only inside the synchronized static
	 * methods.
	 */
	private static int keyStates, justPressed, justReleased;
	private static int screenWidth = 320, screenHeight = 240; // set before GameCanvas() sizes its buffer by getWidth()
	public static boolean paused = false;
	private static boolean running;
	public static MIDlet midlet;
	public static GameCanvasBase instance;
	public static long frameTime = 0;
	private long lastFrameTime = 0;
	private long frameStart = 0;
	private boolean wasHidden = false;

	public GameCanvasBase(MIDlet midlet) {
		// Passing false keeps the keyPressed and keyReleased callbacks active, which the key
		// mapping below depends on.
		super(false);
		setFullScreenMode(true);
		screenWidth = 320;
		screenHeight = 240;
		running = true;
		GameCanvasBase.midlet = midlet;
		instance = this;
		Display.getDisplay(midlet);
	}

	public void showNotify() {
	}

	public void hideNotify() {
	}

	public void commandAction(Command c, Displayable d) {
		if (c == null) {
			// left
			keyPressed(-6);
		} else if (c == null) {
			// right
			keyPressed(-7);
		}
	}

	public void run() {
		long t = 0;

		// frameTime covers one whole pass including the 20 ms sleep, so the extra sleep only runs
		// when a pass took under 5 ms; for example frameTime 3 sleeps 2 ms more.
		while (running) {
			t = System.currentTimeMillis();
			try {
				repaint();

				Thread.yield();
				Thread.sleep(20);
				// Key code 0 and game action 0 map to no bits, so type 3 only does cleanup: a key
				// released since the last pass loses its justPressed bit, and justReleased
				// empties.
				updateKeyState(0, 0, 3);
			} catch (Exception e) {
			}

			frameTime = System.currentTimeMillis() - t;
			if (frameTime < 5) {
				try {
					System.out.println("  x " + (5 - frameTime));
					Thread.sleep(5 - frameTime);

				} catch (Exception e) {
				}
			} else {

				Thread.yield();
			}

		}

		midlet.notifyDestroyed();
	}

	// ---- pointer
	protected void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
	}

	protected void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	// --- keys
	protected void keyPressed(int keyCode) {
		// Stays 0 if getGameAction throws for an unknown code, so only the explicit key-code
		// mapping can apply.
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) { 
		}
		updateKeyState(keyCode, gameAction, 1);
	}
	protected void keyReleased(int keyCode) {
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) { 
		}
		updateKeyState(keyCode, gameAction, 2);
	}
	public final int getKeyStates() {
		return keyStates;
	}

	/**
	 * Clears the given bits from the held keys, discards every pending press event and makes mask
	 * the only release event.
	 */
	public static synchronized void releaseKeys(int mask) {
		keyStates &= ~mask;
		justPressed = 0;
		justReleased = mask;
	}

	public static synchronized void resetKeys() {
		keyStates = 0;
		justPressed = 0;
		justReleased = 0;
	}
	private static synchronized void updateKeyState(int keyCode, int gameAction, int type) {

		int eventBits = 0;
		int stateBits = 0;

		// Some codes get different event and state bits; for example code 98 reports event 98 but
		// holds state bit 8192, the same held bit the DOWN game action gives.
		switch (keyCode) {
			case -7 -> {
				eventBits = 0x800000;
				stateBits = 0x800000;
			}
			case -6 -> {
				eventBits = 0x400000;
				stateBits = 0x400000;
			}
			case 0 -> {
				eventBits = 0;
				stateBits = 0;
			}
			case 1 -> {
				eventBits = 1;
				stateBits = 1;
			}
			case 8 -> {
				eventBits = 0x1000000;
				stateBits = 0x1000000;
			}
			case 98 -> {
				eventBits = 98;
				stateBits = 8192;
			}
			case 102 -> {
				eventBits = 102;
				stateBits = 16384;
			}
			case 103 -> {
				eventBits = 103;
				stateBits = 65536;
			}
			case 104 -> {
				eventBits = 104;
				stateBits = 32768;
			}
			case 109 -> {
				eventBits = 109;
				stateBits = 109;
			}
			case 110 -> {
				eventBits = 110;
				stateBits = 110;
			}
			case 114 -> {
				eventBits = 114;
				stateBits = 114;
			}
			case 116 -> {
				eventBits = 116;
				stateBits = 4096;
			}
			case 118 -> {
				eventBits = 118;
				stateBits = 118;
			}
			case 121 -> {
				eventBits = 121;
				stateBits = 121;
			}
			default -> {
			}
		}

		// supplement numeric status with info about pressed directions

		if (eventBits == 0 && gameAction != 0) {

			switch (gameAction) {
			case Canvas.LEFT:
				eventBits = 16384;
				stateBits = 16384;
				break;
			case Canvas.DOWN:
				eventBits = 8192;
				stateBits = 8192;
				break;
			case Canvas.RIGHT:
				eventBits = 32768;
				stateBits = 32768;
				break;
			case Canvas.UP:
				eventBits = 4096;
				stateBits = 4096;
				break;
			case Canvas.FIRE:
				eventBits = 65536;
				stateBits = 65536;
				break;
			case Canvas.GAME_A:
				eventBits = 131072;
				stateBits = 131072;
				break;
			case Canvas.GAME_B:
				eventBits = 262144;
				stateBits = 262144;
				break;
			case Canvas.GAME_C:
				eventBits = 524288;
				stateBits = 524288;
				break;
			case Canvas.GAME_D:
				eventBits = 1048576;
				stateBits = 1048576;
				break;

			}
		}

		// update simulated key touch events
		switch (type) {
		// Type 1 ORs into the pressed events; held state changes only when stateBits is nonzero.
		case 1:
			// touched
			justPressed |= eventBits;
			if (stateBits != 0) {
				keyStates |= stateBits;
			}
			break;

		case 2:
			// released
			justReleased |= eventBits;
			if (stateBits != 0) {
				keyStates &= ~stateBits;
			}
			break;

		case 3:
			// cleanup
			justPressed &= ~justReleased;
			justReleased = 0;
			break;
		}
	}
	/**
	 * Return the fixed static size rather than querying the display, and the layout code relies on
	 * these values.
	 */
	public final int getWidth() {
	return screenWidth;
	}
	public final int getHeight() {
	return screenHeight;
	}
	// --- graphics
	public void paint(Graphics g) {
		render(g);
	}
	protected void render(Graphics g) {
	}
	/**
	 * Only clears the flag; the loop exits after finishing its current pass.
	 */
	public static void stop() {
	running = false;
	}
}
