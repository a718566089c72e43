package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the game in MicroEmulator headless, in this JVM, so tests can press keys and read its state. */
public final class GameHarness {
	/**
	 * One emulator per JVM; every test class shares it.
	 */
	private static boolean emulatorUp;
	private static GameCanvasBase canvas;

	/** MicroEmulator's MIDP runtime (Display, Image, an in-memory record store), without the game. */
	public static synchronized void emulator() {
		if (!emulatorUp) {
			// No MIDlet argument: only the runtime and the record store start.
			Headless.main(new String[0]);
			emulatorUp = true;
		}
	}

	/** Starts common.MainMidlet as the phone does (once per JVM), waits for the main menu and returns its MainCanvas. */
	public static synchronized GameCanvasBase game() {
		if (canvas == null) {
			// With the system class loader the game's classes are the test's own, so their static
			// fields can be read directly.
			Headless.main(new String[] { "--usesystemclassloader", "common.MainMidlet" });
			emulatorUp = true;
			waitFor(() -> GameCanvasBase.instance != null, 10000);
			canvas = GameCanvasBase.instance;
			// sceneMode 6 is SelectScreen, the main menu.
			waitFor(() -> ((Number) get(canvas.getClass(), "sceneMode")).intValue() == 6, 20000);
		}
		return canvas;
	}

	/**
	 * The key is held 150 ms and followed by 100 ms, so a game frame can see both the press and
	 * the release.
	 */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		sleep(150);
		canvas.keyReleased(keyCode);
		sleep(100);
	}

	public static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws AssertionError, which ends the wait and the test.
				fail("condition not reached in " + ms + " ms");
			}
			sleep(20);
		}
	}

	/**
	 * Static fields only: the value is read from null.
	 */
	public static Object get(Class c, String staticField) {
		try {
			Field f = c.getDeclaredField(staticField);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Class c, String staticField, Object value) {
		try {
			Field f = c.getDeclaredField(staticField);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption becomes unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
