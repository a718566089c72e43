package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Save data (RecordStore "ff7_data") and the per-stage / per-car tables.
 * Stages 0..4 are the story tracks, 5..8 the death races.
 * Each screen writes its own record at once through ResourceStore's set* helpers:
 * 1 ownedCars, 2 carKeys, 3 unlockFlags (byte[]), 4 introWatched, 5 unlockCount, 6 endingShown,
 * 7 awardFlags, 8 money, 9 bestTimes (int[]), 10 dialogueSeen (int[]), 11 upgradeFlags (rows of 21),
 * 12 deathRaceResults (rows of 2), 13 activationState (int[]), 14 rankLevel (quick races run, for the trial).
 */
public final class GameState
{
	private static final String STORE = "ff7_data";

	// number of death races (the last stages)
	public static final int deathRaceCount = 4;
	// award got flags (19 awards)
	public static byte[] awardFlags = new byte[19];
	// bought upgrades [car][part * 3 + level]
	public static byte[][] upgradeFlags = new byte[8][21];
	// opponent car ids per stage
	public static final int[][] partyRoster = { {8}, {9, 2}, {10, 3, 4}, {8, 5}, {10, 6, 7}, {8}, {9}, {10}, {10} };

	public int stageCount = 9;
	// story map cursor (0..4)
	public int selectedTrack;
	// stage being raced (0..8)
	public int levelIndex;
	public int money;
	// owned car ids, -1 = empty slot; last element = count
	public byte[] ownedCars = {0, -1, -1, -1, -1, -1, -1, -1, 1};
	// number of car slots
	public int carCount = 8;
	// car given on the first win of each story track, -1 once given
	public byte[] carKeys = {1, 2, 3, 4, 5};
	// stage unlocked
	public byte[] unlockFlags = {1, 0, 0, 0, 0, 0, 0, 0, 0};
	// story dialogue of the track seen
	public int[] dialogueSeen = new int[5];
	// best story times in ms; 180000 = no record
	public int[] bestTimes = {180000, 180000, 180000, 180000, 180000};
	public int introWatched;
	public int unlockCount;
	// ending shown
	public int endingShown;
	// death race [wins, losses]
	public byte[][] deathRaceResults = new byte[4][2];
	// purchase state per paid item, compared with ActivationScreen's codes
	public int[] activationState = new int[4];
	public int rankLevel;

	// car stats (0 speed, 1 acceleration, 2 handling, 3 nitro) out of 100, and their growth by upgrades
	public int[][] baseValues = { {40, 40, 40, 30}, {45, 42, 45, 35}, {50, 48, 42, 35}, {52, 50, 50, 40},
			{58, 55, 48, 40}, {62, 58, 55, 45}, {70, 60, 50, 50}, {66, 62, 60, 50} };
	public int[][] growthValues = { {40, 40, 30, 10}, {40, 40, 30, 10}, {38, 38, 30, 10}, {36, 38, 30, 10},
			{34, 36, 28, 10}, {32, 34, 28, 10}, {28, 30, 30, 10}, {30, 30, 26, 10} };

	// race type: 0 mine, 1 chase, 2 speed
	public int[] raceTypes = {1, 0, 2, 1, 2, 1, 0, 2, 0};
	public String[] levelFiles = new String[9];
	public String[] carFiles = {"c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10"};
	public int[] opponentCount = {1, 2, 3, 2, 3, 1, 1, 1, 1};
	public int[][] aiLevels = { {4}, {1, 2}, {2, 3, 3}, {8, 8}, {4, 5, 5}, {0}, {2}, {1}, {2} };
	// lost when an opponent is this far ahead (world units)
	public int[] loseDistance = {4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000, 4000};
	public int[] levelIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};
	public int[] levelTimeSec = {90, 90, 90, 90, 90, 90, 90, 90, 90};

	private GameState()
	{
		for (int i = 0; i < levelFiles.length; i++)
		{
			// Mine races (type 0) load "lv1"; chase and speed races load "lv2".
			levelFiles[i] = raceTypes[i] == 0 ? "lv1" : "lv2";
		}
	}

	private static int recordCount()
	{
		try
		{
			// Opening with create true makes the store on first run. Any failure counts as 0
			// records, so load writes fresh defaults.
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public static GameState load()
	{
		GameState s = new GameState();
		// These are static, so they are reset here; otherwise a wiped save would keep the last
		// save's awards and upgrades.
		awardFlags = new byte[19];
		upgradeFlags = new byte[8][21];
		// first run, or a store emptied by ResourceStore.resetRecordStore (new game)
		if (recordCount() == 0)
		{
			ResourceStore.resetRecordStore(STORE);
			ResourceStore.appendRecord(STORE, s.ownedCars);
			ResourceStore.appendRecord(STORE, s.carKeys);
			ResourceStore.appendRecord(STORE, s.unlockFlags);
			ResourceStore.appendInt(STORE, s.introWatched);
			ResourceStore.appendInt(STORE, s.unlockCount);
			ResourceStore.appendInt(STORE, s.endingShown);
			ResourceStore.appendRecord(STORE, awardFlags);
			ResourceStore.appendInt(STORE, s.money);
			ResourceStore.appendInts(STORE, s.bestTimes);
			ResourceStore.appendInts(STORE, s.dialogueSeen);
			ResourceStore.appendRecords(STORE, upgradeFlags);
			ResourceStore.appendRecords(STORE, s.deathRaceResults);
			ResourceStore.appendInts(STORE, s.activationState);
			ResourceStore.appendInt(STORE, s.rankLevel);
			return s;
		}
		s.ownedCars = ResourceStore.readRecord(STORE, 1);
		s.carKeys = ResourceStore.readRecord(STORE, 2);
		s.unlockFlags = ResourceStore.readRecord(STORE, 3);
		s.introWatched = ResourceStore.readInt(STORE, 4);
		s.unlockCount = ResourceStore.readInt(STORE, 5);
		s.endingShown = ResourceStore.readInt(STORE, 6);
		awardFlags = ResourceStore.readRecord(STORE, 7);
		s.money = ResourceStore.readInt(STORE, 8);
		s.bestTimes = ResourceStore.readInts(STORE, 9);
		s.dialogueSeen = ResourceStore.readInts(STORE, 10);
		upgradeFlags = ResourceStore.readRecordRows(STORE, 11, 21);
		s.deathRaceResults = ResourceStore.readRecordRows(STORE, 12, 2);
		s.activationState = ResourceStore.readInts(STORE, 13);
		s.rankLevel = ResourceStore.readInt(STORE, 14);

		// the bought upgrades raise the shown stats as InfoScreen does when buying
		for (int c = 0; c < upgradeFlags.length; c++)
		{
			for (int i = 0; i < upgradeFlags[c].length; i++)
			{
				if (upgradeFlags[c][i] == 1)
				{
					int[] row = InfoScreen.upgradeTable[i / 3];
					// i / 3 is the part and i % 3 its level. row[0] is the stat and row[level + 1]
					// the percent of that stat's growth. For example, growth 40 at 50 gives +20,
					// and integer division truncates. baseValues is fresh from the constructor, so
					// each bought upgrade adds once per load.
					s.baseValues[c][row[0]] += s.growthValues[c][row[0]] * row[i % 3 + 1] / 100;
				}
			}
		}
		return s;
	}
}
