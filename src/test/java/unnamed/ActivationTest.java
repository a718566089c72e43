package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.MenuTest.DOWN;
import static unnamed.MenuTest.FIRE;
import static unnamed.MenuTest.LEFT_SOFT;
import static unnamed.MenuTest.RIGHT_SOFT;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name order: the trial test counts on the purchase that the first test makes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
	private static int canvas(String field) {
		return ((Number) GameHarness.get(MainCanvas.class, field)).intValue();
	}

	private static ActivationScreen screen() {
		return (ActivationScreen) GameHarness.get(MainCanvas.class, "activationScreen");
	}

	@Test
	public void secondStoryStageAsksActivationThatOnlyASentSmsGives() {
		GameHarness.game();
		MenuTest.at(6);
		GameState save = MainCanvas.saveData;
		// activationState[0] holds this value once the race is bought.
		int target = ActivationScreen.unlockTargets[0];
		// Stage 1, the second story stage, set up as the menu would before a story race.
		save.selectedTrack = 1;
		save.levelIndex = 1;
		MainCanvas.partyMembers = new int[] { 0, 9, 2, -1 };
		MainCanvas.battleMode = 0;
		MainCanvas.nextScene = -1;
		MainCanvas.progress = 0;
		GameHarness.set(MainCanvas.class, "gameState", (byte) 2); // as the menu starts a race
		// Waits for progress 300, then presses FIRE until it passes 400.
		GameHarness.waitFor(() -> MainCanvas.progress == 300, 40000);
		MenuTest.pressUntil(FIRE, () -> MainCanvas.progress >= 400);
		// sceneMode 16 with an activationScreen means the prompt replaced the race.
		GameHarness.waitFor(() -> canvas("sceneMode") == 16 && canvas("gameState") == 1 && screen() != null, 5000);

		// the billing stand-in as it ships: the SMS fails, nothing is bought, the race stays locked
		GameHarness.press(LEFT_SOFT);
		GameHarness.waitFor(() -> screen().state == 3, 5000);
		// A pause after state 3 shows the failure leaves the scene where it is.
		GameHarness.sleep(300);
		assertEquals(16, canvas("sceneMode"));
		assertEquals(1, canvas("gameState"));
		assertNotEquals(target, save.activationState[0]);
		// GameState.load() rereads the record store, so this checks what is saved, not just
		// memory.
		assertNotEquals(target, GameState.load().activationState[0]);

		// the test makes the stand-in answer paid: the race is unlocked and goes on, and the save keeps it
		org.microemu.cldc.sms.Connection.paid = true;
		try {
			GameHarness.press(FIRE);
			GameHarness.waitFor(() -> canvas("gameState") == 2 && screen() == null, 5000);
		} finally {
			// Reset in finally so later tests again see the failing SMS.
			org.microemu.cldc.sms.Connection.paid = false;
		}
		assertEquals(target, save.activationState[0]);
		assertEquals(target, GameState.load().activationState[0]);
		GameHarness.sleep(500);
		assertEquals(2, canvas("gameState")); // not asked again

		// leave by the pause menu's 回主菜单 (a mine race takes no pause key before its first fork)
		GameHarness.set(MainCanvas.class, "pauseMenu", new MenuScreen());
		RaceScene.setPaused(true);
		MainCanvas.choice = 0;
		MenuTest.quitFromPause();
	}

	@Test
	public void trialCountAndPurchaseOutliveARestartAndAWipe() {
		GameHarness.game();
		MenuTest.open(2); // a quick race, counted
		GameHarness.waitFor(() -> canvas("gameState") == 2, 3000);
		int races = MainCanvas.saveData.rankLevel;
		// The count must already be in the store when the race starts.
		assertEquals(races, GameState.load().rankLevel); // as the next launch reads it
		GameHarness.waitFor(() -> MainCanvas.progress == 300, 30000);
		MenuTest.pressUntil(FIRE, () -> MainCanvas.progress >= 400);
		MenuTest.pressUntil(LEFT_SOFT, () -> MainCanvas.choice == 0);
		MenuTest.quitFromPause();

		// 设置 → 清除记录 → 是: the records go, the count and what the first test bought stay
		ResourceStore.setInt("ff7_data", 8, 1234);
		MenuTest.open(5);
		MenuTest.at(8);
		GameHarness.press(FIRE);
		MenuTest.at(18);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		MenuTest.at(8);
		GameState wiped = GameState.load();
		assertEquals(0, wiped.money);
		assertEquals(races, wiped.rankLevel);
		assertEquals(races, MainCanvas.saveData.rankLevel);
		// This depends on the purchase made by the first test in name order.
		assertEquals(ActivationScreen.unlockTargets[0], wiped.activationState[0]);
		assertEquals(ActivationScreen.unlockTargets[0], MainCanvas.saveData.activationState[0]);
		MenuTest.pressUntil(RIGHT_SOFT, MenuTest::atMenu);
	}
}
