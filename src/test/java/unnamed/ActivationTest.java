package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.MenuTest.DOWN;
import static unnamed.MenuTest.FIRE;
import static unnamed.MenuTest.LEFT_SOFT;

import org.junit.Test;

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
		int target = ActivationScreen.unlockTargets[0];
		save.selectedTrack = 1;
		save.levelIndex = 1;
		MainCanvas.partyMembers = new int[] { 0, 9, 2, -1 };
		MainCanvas.battleMode = 0;
		MainCanvas.nextScene = -1;
		MainCanvas.progress = 0;
		GameHarness.set(MainCanvas.class, "gameState", (byte) 2); // as the menu starts a race
		GameHarness.waitFor(() -> MainCanvas.progress == 300, 40000);
		MenuTest.pressUntil(FIRE, () -> MainCanvas.progress >= 400);
		GameHarness.waitFor(() -> canvas("sceneMode") == 16 && canvas("gameState") == 1 && screen() != null, 5000);

		// the billing stand-in as it ships: the SMS fails, nothing is bought, the race stays locked
		GameHarness.press(LEFT_SOFT);
		GameHarness.waitFor(() -> screen().state == 3, 5000);
		GameHarness.sleep(300);
		assertEquals(16, canvas("sceneMode"));
		assertEquals(1, canvas("gameState"));
		assertNotEquals(target, save.activationState[0]);
		assertNotEquals(target, GameState.load().activationState[0]);

		// the test makes the stand-in answer paid: the race is unlocked and goes on, and the save keeps it
		org.microemu.cldc.sms.Connection.paid = true;
		try {
			GameHarness.press(FIRE);
			GameHarness.waitFor(() -> canvas("gameState") == 2 && screen() == null, 5000);
		} finally {
			org.microemu.cldc.sms.Connection.paid = false;
		}
		assertEquals(target, save.activationState[0]);
		assertEquals(target, GameState.load().activationState[0]);
		GameHarness.sleep(500);
		assertEquals(2, canvas("gameState")); // not asked again

		// leave by the pause menu's 回主菜单 (a mine race takes no pause key before its first fork)
		GameHarness.set(MainCanvas.class, "fieldScreen", new MenuScreen());
		RaceScene.setPaused(true);
		MainCanvas.choice = 0;
		for (int i = 0; i < 4; i++) {
			GameHarness.press(DOWN);
		}
		GameHarness.press(FIRE);
		GameHarness.press(DOWN);
		GameHarness.press(FIRE);
		MenuTest.at(6);
	}
}
