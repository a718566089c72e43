package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races of each type, set up by MainCanvas.startBattle and the ten loading steps as the game runs them, then driven
 * frame by frame through RaceScene.render with key states, to the result screen. The race clock counts
 * GameCanvasBase.frameTime (40 ms a frame here); the frames themselves run in real time (RaceScene paces them).
 */
public class RaceTest {
	/**
	 * Key-state bits as render takes them; several can be ORed into one frame, as finish does with
	 * its steering.
	 */
	static final int UP = 0x1000, DOWN = 0x2000, LEFT = 0x4000, RIGHT = 0x8000, FIRE = 0x10000, GAME_A = 0x20000;
	/**
	 * One unit in 20-bit fixed point: positions, speeds and lateral offsets are multiples of this,
	 * so 600 units is 600 * UNIT.
	 */
	static final long UNIT = 1L << 20;
	static Graphics g;

	@BeforeClass
	public static void phone() {
		GameHarness.emulator();
		MainCanvas.screenWidth = 320;
		MainCanvas.screenHeight = 240;
		MainCanvas.bitmapFont = new BitmapFont("/font.dat");
		MainCanvas.audio = new AudioPlayer();
		MainCanvas.saveData = GameState.load();
		// Each frame advances the race clock by 40 ms, so 25 frames make one second.
		GameCanvasBase.frameTime = 40;
		g = Image.createImage(320, 240).getGraphics();
	}

	/** Stage with its time limit (s) and gap limit (units); track, if given, stands in for the shipped one. */
	static RaceScene race(int stage, int seconds, int gap, byte[] track) throws Exception {
		// The save is static and shared by all tests; the stage's limits are written into it
		// before startBattle reads them.
		GameState save = MainCanvas.saveData;
		save.levelIndex = stage;
		save.levelTimeSec[stage] = seconds;
		save.loseDistance[stage] = gap;
		MainCanvas.partyMembers = new int[] { 0, 1, 2, 3 };
		// startBattle is private, so it is reached by reflection.
		Method start = MainCanvas.class.getDeclaredMethod("startBattle");
		start.setAccessible(true);
		start.invoke(null);
		BattleSetup setup = (BattleSetup) GameHarness.get(MainCanvas.class, "battleSetup");
		// The replacement track is set before the loading steps run, so they read it instead of
		// the shipped one.
		if (track != null) {
			setup.trackBytes = track;
		}
		// Ten steps, 10 to 100, in the game's order.
		for (int step = 10; step <= 100; step += 10) {
			MainCanvas.battle.loadStage(setup, step);
		}
		return MainCanvas.battle;
	}

	/** One frame with keys; a hint pop-up holds the race until FIRE closes it. */
	static void frame(RaceScene r, int keys) {
		// The race clock stays stopped while a hint is open, and any other keys are swapped for
		// FIRE to close it.
		if (r.hintView != null) {
			assertFalse(Car.raceRunning);
			keys = FIRE;
		}
		r.render(g, keys);
	}

	/** Frames with keys (plus steering back to the lane's middle) until the race is over; true if it was won. */
	static boolean finish(RaceScene r, int keys) {
		// 3000 frames is 120 s of race clock at 40 ms a frame, so a race must end within that.
		for (int i = 0; i < 3000 && !r.finished; i++) {
			// Within 20 units either side of the lane's middle, no steering key is added.
			long side = r.player.lateral / UNIT;
			frame(r, keys | (side < -20 ? RIGHT : side > 20 ? LEFT : 0));
		}
		assertTrue(r.finished && RaceScene.raceOver);
		assertEquals(13, ((Number) GameHarness.get(MainCanvas.class, "sceneMode")).intValue());
		return MainCanvas.winFlag;
	}

	/**
	 * Only for int fields: for any other type, the cast throws ClassCastException.
	 */
	static int field(RaceScene r, String name) throws Exception {
		Field f = RaceScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Integer) f.get(r);
	}

	/** A long straight, finish as given; for mine races a start zone ('2', '1': gear 1, clock on) and two forks ('1': lane 0, 3 s). */
	static byte[] track(int finish) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int[] points = { 0, 0, 0, 0, 0, 9000, 600, 0, 9000, 600, 0, 0, 0, 0, 0 };
		// Start/end pairs. The count written is of values: 6 makes three zones, one for each code
		// string below.
		int[] zones = { 1100, 1200, 1600, 1700, 2600, 2700 };
		int[] detours = { 1900, 2200, 2900, 3200 }; // per fork: where the crash detour starts and where it resumes
		out.writeShort(points.length);
		for (int v : points) {
			out.writeShort(v);
		}
		out.writeShort(1);
		out.writeUTF("obj1"); // the gate, lane 0 (lv1.cfg baoSongID)
		out.writeInt(1000);
		out.writeInt(finish);
		for (int i = 0; i < 4; i++) {
			out.writeShort(0); // spawners, their placements, timed events, their names
		}
		out.writeInt(19200);
		for (int i = 0; i < 5; i++) {
			out.writeShort(0);
		}
		out.writeShort(zones.length);
		for (int v : zones) {
			out.writeInt(v);
		}
		out.writeShort(3);
		out.writeUTF("21a");
		out.writeUTF("10301");
		out.writeUTF("10300");
		out.writeShort(detours.length);
		for (int v : detours) {
			out.writeInt(v);
		}
		return bytes.toByteArray();
	}

	@Test
	public void mineRace() throws Exception {
		GameState save = MainCanvas.saveData;
		// 180000 ms equals the stage's 180 s limit.
		save.bestTimes[save.selectedTrack] = 180000; // no record yet
		RaceScene r = race(1, 180, 4000, track(3600));
		Car p = r.player;
		int forks = 0;
		for (int i = 0; i < 3000 && !r.finished; i++) {
			if (!RaceScene.keyPromptShown || field(r, "animTicks") < 3) {
				frame(r, RaceScene.keyPromptShown ? 0 : UP); // UP shifts up when the needle is in the top zone
			} else if (forks++ == 0) {
				frame(r, GAME_A); // wrong key: the car crashes off along the detour and starts again at its end
				assertTrue(p.offTrack);
				while (!Car.blink || p.offTrack) {
					frame(r, 0);
				}
				// 22 means pos is 2200 to 2299 units, just past where the first detour resumes.
				assertEquals(22, (p.pos >> 20) / 100);
				assertEquals(0, p.speed);
			} else {
				frame(r, field(r, "requiredKey")); // right key: the fork is replayed from its start at the speed before the prompt
				assertTrue(p.restartPending);
				assertEquals(p.savedPos, p.speed);
				frame(r, 0);
				// 26 means pos is 2600 to 2699 units, the start of the second fork's zone.
				assertEquals(26, (p.pos >> 20) / 100);
			}
		}
		assertEquals(2, forks);
		assertTrue(finish(r, UP));
		// the clock ran down from the stage's limit; the time taken is the one saved
		assertEquals(180000, RaceScene.timeLeftMs + RaceScene.elapsedMs);
		assertEquals(RaceScene.elapsedMs, save.bestTimes[save.selectedTrack]);

		race(1, 1, 4000, track(3600)); // one second
		assertFalse(finish(MainCanvas.battle, UP));
		// The clock goes below zero rather than stopping at it.
		assertTrue(RaceScene.timeLeftMs < 0);
	}

	@Test
	public void chaseRace() throws Exception {
		RaceScene r = race(0, 180, 4000, track(8000));
		Car rival = r.cars[1];
		assertTrue(finish(r, 0)); // caught and rammed twice: knocked out
		assertTrue(rival.finishedLap);

		r = race(0, 180, 600, track(6000));
		rival = r.cars[1];
		Car p = r.player;
		assertFalse(finish(r, DOWN)); // braking, the rival gets 600 ahead
		assertTrue(rival.pos - p.pos >= 600 * UNIT);
	}

	@Test
	public void popupsPastTheQueuePayAtOnce() throws Exception {
		RaceScene r = race(0, 180, 4000, track(8000));
		for (int i = 0; i < 20; i++) {
			r.addPopup((byte) 0); // an overtake each
		}
		int money = MainCanvas.raceMoney;
		// The twenty-first popup is paid at once instead of being queued.
		r.addPopup((byte) 0);
		assertEquals(money + RaceScene.popupRewards[0], MainCanvas.raceMoney);
		frame(r, 0); // and the twenty queued ones are drawn
	}

	@Test
	public void speedRace() throws Exception {
		RaceScene r = race(2, 180, 30000, track(5000));
		Car p = r.player;
		for (int i = 0; i < 60; i++) {
			frame(r, 0); // the countdown, the start hint, then under way
		}
		long side = p.lateral;
		for (int i = 0; i < 6; i++) {
			frame(r, RIGHT);
		}
		assertTrue(p.lateral > side);
		side = p.lateral;
		for (int i = 0; i < 12; i++) {
			frame(r, LEFT);
		}
		assertTrue(p.lateral < side);
		long speed = p.speed;
		frame(r, DOWN); // the brake takes 1 m/s a frame
		// Half a unit of slack on the 1-unit-a-frame brake.
		assertTrue(p.braking && p.speed < speed - UNIT / 2);
		assertEquals(1, GameState.awardFlags[11]); // "learned to brake"
		frame(r, FIRE); // nitro: a level, burning 8 fuel a frame
		assertEquals(1, p.nitroLevel);
		int fuel = p.turboFuel;
		frame(r, 0);
		assertEquals(fuel - 8, p.turboFuel);
		while (!r.cars[1].isCrashed && !r.cars[2].isCrashed && !r.cars[3].isCrashed) {
			frame(r, DOWN); // waits until a rival is over the line
		}
		assertFalse(finish(r, 0));
		assertTrue(p.lapCount > 1);

		r = race(2, 180, 30000, track(5000));
		while (r.cars[3].pos < 3000 * UNIT) {
			frame(r, 0);
		}
		// The finish is at 5000.
		r.player.pos = 4800 * UNIT; // given the lead, near the line
		Car p2 = r.player;
		assertTrue(finish(r, 0));
		assertEquals(1, p2.lapCount);
	}
}
