package unnamed;

/** A loaded stage, built by MainCanvas.startBattle and read by RaceScene.loadStage (each Car gets it too). */
public final class BattleSetup {

	/** The decrypted .level data; RaceScene drops it once the track is built. */
	public byte[] trackBytes;
	/** The stage's .cfg. */
	public ConfigReader trackParams;
	/** Car .cfg names: [0] the player, [i+1] opponent i. */
	public String[] carNameList;
	/** [0] level id, [1] finish time when there are no laps, then per opponent: slot, AI level, random 0..4. */
	public int[] trackData;
	/** Per car: {slot, estimated result}; filled by RaceScene. */
	public int[][] slots;

	public BattleSetup(byte[] trackBytes, ConfigReader trackParams, String[] carNameList, int[] trackData) {
		this.trackBytes = trackBytes;
		this.trackParams = trackParams;
		this.carNameList = carNameList;
		this.trackData = trackData;
	}
}
