package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
		GameState save = MainCanvas.saveData;
		int target = ActivationScreen.unlockTargets[0];
		save.selectedTrack = 1;
		save.levelIndex = 1;
		MainCanvas.partyMembers = new int[] { 0, 9, 2, -1 };
		MainCanvas.battleMode = 0;
		MainCanvas.nextScene = -1;
		MainCanvas.progress = 0;
		GameHarness.set(MainCanvas.class, "gameState", (byte) 2);
		GameHarness.waitFor(() -> MainCanvas.progress == 300, 40000);
		GameHarness.press(103); // FIRE on the pre-race card: the race starts
		GameHarness.waitFor(() -> canvas("sceneMode") == 16 && canvas("gameState") == 1 && screen() != null, 5000);

		// the billing stand-in as it ships: the SMS is not sent, nothing is bought, the race stays locked
		GameHarness.press(-6);
		GameHarness.waitFor(() -> screen().state == 3, 5000);
		GameHarness.sleep(300);
		assertEquals(16, canvas("sceneMode"));
		assertEquals(1, canvas("gameState"));
		assertNotEquals(target, save.activationState[0]);
		assertNotEquals(target, GameState.load().activationState[0]);

		// the test makes the stand-in answer paid: the race is unlocked and goes on, and the save keeps it
		org.microemu.cldc.sms.Connection.paid = true;
		try {
			GameHarness.press(103);
			GameHarness.waitFor(() -> canvas("gameState") == 2 && screen() == null, 5000);
		} finally {
			org.microemu.cldc.sms.Connection.paid = false;
		}
		GameHarness.sleep(300);
		assertEquals(2, canvas("gameState"));
		assertEquals(target, save.activationState[0]);
		assertEquals(target, GameState.load().activationState[0]);
	}
}
