package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import common.MainMidlet;

/** The menus, driven with keys through the game as MainMidlet starts it. Name order: the exit test ends the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final int UP = 116, DOWN = 98, LEFT = 102, RIGHT = 104, FIRE = 103, ZERO = 109, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static int mainCanvas(String field) {
		return ((Number) GameHarness.get(MainCanvas.class, field)).intValue();
	}

	static boolean atMenu() {
		// gameState 1 with sceneMode 6 is the main menu.
		return mainCanvas("gameState") == 1 && mainCanvas("sceneMode") == 6;
	}

	static boolean within(BooleanSupplier cond, long ms) {
		// Unlike waitFor, this returns false on timeout and does not fail.
		for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end;) {
			GameHarness.sleep(20);
		}
		return cond.getAsBoolean();
	}

	/** Waits for cond, then a little for the new screen's first frames (a press between two frames is lost). */
	static void await(BooleanSupplier cond) {
		GameHarness.waitFor(cond, 5000);
		GameHarness.sleep(300);
	}

	static void at(int scene) {
		await(() -> mainCanvas("gameState") == 1 && mainCanvas("sceneMode") == scene);
	}

	/** Presses key until cond holds (a screen may first show a hint, an intro or a soft key's animation). */
	static void pressUntil(int key, BooleanSupplier cond) {
		// Up to 8 presses, waiting 1 s after each.
		for (int i = 0; i < 8; i++) {
			GameHarness.press(key);
			if (within(cond, 1000)) {
				GameHarness.sleep(300);
				return;
			}
		}
		fail("no effect of key " + key);
	}

	/** From the main menu: down to the item, then OK. */
	static void open(int item) {
		// Waits for resetPending to clear as well; until then a press may be lost.
		await(() -> atMenu() && !MainCanvas.resetPending);
		for (int i = 1; i <= item; i++) {
			int n = i;
			// Assumes selection is 0 here. Each step waits until selection equals i, so no press
			// is lost. n is an effectively final copy for the lambda.
			pressUntil(DOWN, () -> (Integer) field("selectScreen", "selection") == n);
		}
		GameHarness.press(FIRE);
	}

	/** A field of the screen MainCanvas keeps in its static field screen. */
	static Object field(String screen, String name) {
		try {
			Object o = GameHarness.get(MainCanvas.class, screen);
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int state(String screen) {
		return (Integer) field(screen, "state");
	}

	@Test
	public void awardsBrowse() {
		GameHarness.game();
		open(4);
		at(10);
		pressUntil(FIRE, () -> state("awardsScreen") == 2); // the first visit's hint
		GameHarness.press(RIGHT);
		// Two LEFTs from 1 wrap to 18, the last of 19 awards.
		assertEquals(1, field("awardsScreen", "selectedIndex"));
		GameHarness.press(LEFT);
		GameHarness.press(LEFT);
		assertEquals(18, field("awardsScreen", "selectedIndex"));
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
	}

	@Test
	public void clearRecordsAsksAndWipes() {
		GameHarness.game();
		MainCanvas.saveData.money = 1234;
		ResourceStore.setInt("ff7_data", 8, 1234);
		open(5);
		at(8);
		GameHarness.press(FIRE);
		at(18);
		// 否 is the first option; 是 needs a DOWN.
		GameHarness.press(FIRE); // 否
		at(8);
		assertEquals(1234, GameState.load().money);
		GameHarness.press(FIRE);
		at(18);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE); // 是
		at(8);
		assertEquals(0, MainCanvas.saveData.money);
		assertEquals(0, GameState.load().money);
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
	}

	@Test
	public void dramaPageAdvancesAndSkips() {
		GameHarness.game();
		MainCanvas.saveData.introWatched = 1;
		MainCanvas.saveData.selectedTrack = 0;
		MainCanvas.saveData.dialogueSeen[0] = 0;
		open(0);
		at(24);
		GameHarness.press(FIRE); // 继续游戏
		at(7);
		pressUntil(FIRE, () -> mainCanvas("sceneMode") == 29);
		pressUntil(FIRE, () -> DramaScene.speakerTurn == 1); // the first line typed out, then the next speaker's
		GameHarness.press(RIGHT_SOFT); // 跳过
		at(15);
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
	}

	@Test
	public void menuOpensEachSceneAndComesBack() {
		GameHarness.game();
		// {item, scene} pairs; they match SelectScreen's targets for these items.
		int[][] itemScenes = { { 1, 30 }, { 3, 28 }, { 4, 10 }, { 5, 8 }, { 6, 9 }, { 7, 20 }, { 8, 27 } };
		for (int[] is : itemScenes) {
			open(is[0]);
			at(is[1]);
			pressUntil(RIGHT_SOFT, MenuTest::atMenu);
		}
		// story: the intro the first time (0 skips it), then continue/restart; both lead to the map
		MainCanvas.saveData.introWatched = 0;
		open(0);
		at(12);
		GameHarness.press(ZERO);
		at(7);
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
		open(0);
		at(24);
		GameHarness.press(FIRE);
		at(7);
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
		// quick race: straight into a race on an unlocked stage; its pause menu's 回主菜单 comes back
		open(2);
		GameHarness.waitFor(() -> mainCanvas("gameState") == 2, 3000);
		assertEquals(2, MainCanvas.battleMode);
		assertTrue(MainCanvas.saveData.unlockFlags[MainCanvas.saveData.levelIndex] != 0);
		GameHarness.waitFor(() -> MainCanvas.progress == 300, 30000);
		pressUntil(FIRE, () -> MainCanvas.progress >= 400);
		pressUntil(LEFT_SOFT, () -> MainCanvas.choice == 0);
		quitFromPause();
	}

	/** In a race's pause menu: down to 回主菜单, OK, then 是; back at the main menu. */
	static void quitFromPause() {
		// Four DOWNs reach 回主菜单 in the pause menu.
		for (int i = 0; i < 4; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		at(6);
	}

	@Test
	public void refitBuysAPartAndRefusesOneBoughtOrTooDear() {
		GameHarness.game();
		open(3);
		at(28);
		pressUntil(FIRE, () -> state("infoScreen") == 2); // past the hint and the car list
		MainCanvas.saveData.money = 3500;
		// Expected states and money: the first buy costs 1500. The same part again is refused (4),
		// and 8000 for kit 3 is refused (5); money stays 2000.
		int[][] tries = { { 0, 3, 2000 }, { 0, 4, 2000 }, { 1, 5, 2000 } }; // part, state, money after
		for (int[] t : tries) {
			if (t[0] == 1) {
				GameHarness.press(RIGHT);
				GameHarness.press(UP); // kit 3: 8000
			}
			GameHarness.press(FIRE);
			await(() -> state("infoScreen") == t[1]);
			GameHarness.press(DOWN); // 是, where it asks
			GameHarness.press(FIRE);
			assertEquals(t[2], MainCanvas.saveData.money);
		}
		assertEquals(1, GameState.upgradeFlags[0][0]);
		assertEquals(0, GameState.upgradeFlags[0][5]);
		assertEquals(2000, GameState.load().money);
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
	}

	/** Brings a screen to its state 2, pressing OK only while it is not there yet (its first visit's hint). */
	static void toState2(String screen, String name) {
		BooleanSupplier cond = () -> (Integer) field(screen, name) == 2;
		// FIRE is pressed only if state 2 does not arrive by itself, since a FIRE in state 2 would
		// act.
		if (!within(cond, 1500)) {
			pressUntil(FIRE, cond);
		}
	}

	@Test
	public void storyMapShowsUnlockedCitiesBrightAndLockedOnesGrey() {
		GameHarness.game();
		GameState save = MainCanvas.saveData;
		// The flags and track are restored after rendering, so later tests see the save as it was.
		byte[] flags = save.unlockFlags.clone();
		int track = save.selectedTrack;
		save.unlockFlags[1] = 1;
		save.unlockFlags[2] = 0;
		save.selectedTrack = 0;
		Image screen = Image.createImage(320, 240);
		new TrackSelectScene(save).render(screen.getGraphics(), 0);
		save.unlockFlags = flags;
		save.selectedTrack = track;
		int[] rgb = new int[2];
		// Pixel positions of the two city images in the 320x240 layout.
		screen.getRGB(rgb, 0, 1, 277, 104, 1, 1); // city 1, city.png
		screen.getRGB(rgb, 1, 1, 253, 69, 1, 1); // city 2, city_locked.png
		assertEquals(0xFAD23C, rgb[0] & 0xFFFFFF);
		assertEquals(0xC8C8C8, rgb[1] & 0xFFFFFF);
	}

	@Test
	public void touchHitsWhatThe320LayoutDraws() {
		MainCanvas c = (MainCanvas) GameHarness.game();
		open(1); // death race: the arrows and cars at y 75
		at(30);
		toState2("deathRaceScreen", "screenState");
		c.pointerPressed(30, 75);
		// Tapping the left arrow at index 0 wraps to the last death race.
		assertEquals(GameState.deathRaceCount - 1, field("deathRaceScreen", "selectedIndex"));
		// The next tap waits for the scroll to finish.
		await(() -> (Integer) field("deathRaceScreen", "scrollState") == 0);
		c.pointerPressed(290, 75);
		assertEquals(0, field("deathRaceScreen", "selectedIndex"));
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
		open(3); // refit: the part arrows at y 108, the kit rows at x 15, y 134 + 21 per row
		at(28);
		toState2("infoScreen", "state");
		c.pointerPressed(225, 108);
		assertEquals(1, field("infoScreen", "selectedPart"));
		c.pointerPressed(20, 160);
		assertEquals(1, field("infoScreen", "selectedRow"));
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
		open(4); // awards: the arrows at y 95
		at(10);
		toState2("awardsScreen", "state");
		c.pointerPressed(305, 95);
		assertEquals(1, field("awardsScreen", "selectedIndex"));
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
		open(5); // settings: a tap on its one option, 清除记录, asks to clear
		at(8);
		c.pointerPressed(160, 95);
		at(18);
		GameHarness.press(FIRE); // 否
		at(8);
		pressUntil(RIGHT_SOFT, MenuTest::atMenu);
	}

	@Test
	public void zExitEndsTheMidlet() {
		GameHarness.game();
		await(() -> atMenu() && !MainCanvas.resetPending);
		// One UP from index 0 wraps to 9, 退出.
		pressUntil(UP, () -> (Integer) field("selectScreen", "selection") == 9);
		GameHarness.press(FIRE);
		at(27);
		GameHarness.press(RIGHT_SOFT); // 退出
		GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance, 5000);
	}
}
