package unnamed;

/** Applies a purchase whose SMS went through (ActivationScreen, scene 16). */
public final class ActivationListener {
	// money given by items 2 (buy money) and 3 (offered when a death race costs more than the player has)
	private static final int MONEY_BOUGHT = 5000;
	private static final byte POLICE_CAR = 6;

	public void purchased(int item) {
		GameState s = MainCanvas.saveData;
		s.activationState[item] = ActivationScreen.unlockTargets[item];
		ResourceStore.setInts("ff7_data", 13, s.activationState);
		if (item == 1) {
			ActivationScreen.activated = true;
			int n = s.ownedCars[s.ownedCars.length - 1];
			for (int i = 0; i < n; i++) {
				if (s.ownedCars[i] == POLICE_CAR) {
					return;
				}
			}
			s.ownedCars[n] = POLICE_CAR;
			s.ownedCars[s.ownedCars.length - 1]++;
			ResourceStore.setRecord("ff7_data", 1, s.ownedCars);
		} else if (item >= 2) {
			s.money += MONEY_BOUGHT;
			if (s.money >= 999999) {
				s.money = 999999;
			}
			ResourceStore.setInt("ff7_data", 8, s.money);
		}
	}
}
