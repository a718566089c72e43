/*
 * Each test starts from a deleted store, so GameState.load takes its first-run path. The tests
 * then read records directly, or write them as the screens do and load again to check what comes
 * back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The "ff7_data" save: defaults on the first run, the screens' writes read back by a later load(). */
public class GameStateTest {

	private static final String STORE = "ff7_data";

	/**
	 * Starts the emulator's record store once per JVM and removes the save; a missing store
	 * throws, and that is ignored.
	 */
	@Before
	public void freshStore() {
		GameHarness.emulator();
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
			// absent
		}
	}

	@Test
	public void firstRunAppendsEveryRecordWithItsDefault() throws Exception {
		GameState s = GameState.load();
		RecordStore rs = RecordStore.openRecordStore(STORE, false);
		// The first run writes records 1 to 14.
		assertEquals(14, rs.getNumRecords());
		rs.closeRecordStore();
		assertArrayEquals(new byte[] { 0, -1, -1, -1, -1, -1, -1, -1, 1 }, ResourceStore.readRecord(STORE, 1));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, ResourceStore.readRecord(STORE, 2));
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 }, ResourceStore.readRecord(STORE, 3));
		for (int rec : new int[] { 4, 5, 6, 8, 14 }) {
			assertEquals(0, ResourceStore.readInt(STORE, rec));
		}
		assertArrayEquals(new byte[19], ResourceStore.readRecord(STORE, 7));
		assertArrayEquals(new int[] { 180000, 180000, 180000, 180000, 180000 }, ResourceStore.readInts(STORE, 9));
		assertArrayEquals(new int[5], ResourceStore.readInts(STORE, 10));
		// Only the lengths are checked here: 8 rows of 21 bytes in record 11 and 4 rows of 2 bytes
		// in record 12.
		assertEquals(8 * 21, ResourceStore.readRecord(STORE, 11).length);
		assertEquals(4 * 2, ResourceStore.readRecord(STORE, 12).length);
		assertArrayEquals(new int[4], ResourceStore.readInts(STORE, 13));
		assertEquals("lv2", s.levelFiles[0]);
		assertEquals("lv1", s.levelFiles[1]);
	}

	@Test
	public void screensWritesAreReadBackAndUpgradesRaiseTheStats() {
		GameState s = GameState.load();
		// Cloned before anything changes it, to keep the base stats with no upgrade.
		int[] plainStats = (int[]) s.baseValues[2].clone();
		// InfoScreen buys part 2 level 1 for car 2
		GameState.upgradeFlags[2][2 * 3 + 1] = 1;
		s.money = 1234;
		ResourceStore.setInt(STORE, 8, s.money);
		ResourceStore.setRecords(STORE, 11, GameState.upgradeFlags);
		// RaceScene unlocks the next story stage, DeathRaceScreen buys death race 1
		s.unlockCount++;
		s.unlockFlags[s.unlockCount] = 1;
		s.unlockFlags[5] = 1;
		ResourceStore.setRecord(STORE, 3, s.unlockFlags);
		ResourceStore.setInt(STORE, 5, s.unlockCount);
		// MainCanvas keeps a new best time
		s.bestTimes[1] = 65000;
		ResourceStore.setInts(STORE, 9, s.bestTimes);

		// Cleared so the second load must read the flags from record 11 rather than keep the
		// static array.
		GameState.upgradeFlags = null;
		GameState t = GameState.load();
		assertEquals(1234, t.money);
		assertEquals(1, t.unlockCount);
		assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 1, 0, 0, 0 }, t.unlockFlags);
		assertEquals(65000, t.bestTimes[1]);
		assertEquals(1, GameState.upgradeFlags[2][7]);
		int[] row = InfoScreen.upgradeTable[2];
		// The expected raise: stat row[0] grows by its growth value times row[2] percent.
		plainStats[row[0]] += t.growthValues[2][row[0]] * row[2] / 100;
		assertArrayEquals(plainStats, t.baseValues[2]);
		// Car 3 has no upgrade, so its stats match the first load.
		assertArrayEquals(s.baseValues[3], t.baseValues[3]);
	}
}
