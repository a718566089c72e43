/*
 * Parses a stage's binary data into static tables and builds pendingObjects, a list of four-int
 * spawn records. loadStage reads the fields in a fixed order and loads the TrackMap for each "obj"
 * or "gbj" name into RoadScene.models. It expands each group through groupTable, which ensureGroup
 * fills lazily from .g2d resources. It then steps a time value from 0 to trackLength by 50, adding
 * repeated spawns inside active ranges and one-off timed events. groupTable is valid only while
 * loadStage runs: it is replaced by a 64-slot table at the start and set to null at the end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class StageDataLoader {
  public int[] layerIndices;
  public int[] layerCounts;
  /**
   * Stage sizes are scaled by 1048576 (2^20), so a stored 3 becomes 3145728.
   */
  public long fixedWidth;
  public long fixedHeight;
  /**
   * Filled only by loadStage. Spawns hold {position, spawner value 2, object id, spawner value 3};
   * timed events hold {position, parameter, object id, 0}.
   */
  public static Vector pendingObjects;
  public static int[] ids;
  private static int[] flags;
  private static byte[] codes;
  public static int[] offsets;
  public static int[] rates;
  public static String[] labels;
  /**
   * Size of the group table loadStage creates, so a group number such as "gbj70" must stay below
   * 64.
   */
  private static byte groupCapacity = 64;
  private static int[][] groupTable = new int[][] {
      {1, 200, 2, 300, 1}, {1, 200, 2}, {1, 200, 2, 300, 1}, {1, 200, 2, 300, 1}
    };

  public StageDataLoader() {
    new FixedVector3();
    new Vector();
    new Vector();
  }

  /**
   * The reads must follow the data's layout exactly. Every array is preceded by a short count, and
   * the remaining values are ints or shorts as read below.
   */
  public final void loadStage(byte[] data) {
    groupTable = new int[groupCapacity][];
    String[] names = null;
    int[] placements = null;
    int[][] spawnRanges = null;
    byte[] eventNameIds = null;
    int[] events = null;
    int trackLength = 0;

    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      // header length is given in shorts
      int headerSize = in.readShort() << 1;
      in.skipBytes(headerSize);
      names = new String[in.readShort()];

      for(int i = 0; i < names.length; ++i) {
        names[i] = in.readUTF();
      }

      // The int is promoted to long before the multiply, so large sizes don't overflow 32 bits.
      this.fixedWidth = in.readInt() * 1048576L;
      this.fixedHeight = in.readInt() * 1048576L;
      // One array of start/end pairs per placement, in the same order as the groups of four in
      // placements.
      spawnRanges = new int[in.readShort()][];

      for(int i = 0; i < spawnRanges.length; ++i) {
        spawnRanges[i] = new int[in.readShort()];

        for(int k = 0; k < spawnRanges[i].length; ++k) {
          spawnRanges[i][k] = in.readInt();
        }
      }

      // Four shorts per placement: name index, step, and two values copied into each spawn.
      placements = new int[in.readShort()];

      for(int i = 0; i < placements.length; ++i) {
        placements[i] = in.readShort();
      }

      events = new int[in.readShort()];

      for(int i = 0; i < events.length; ++i) {
        events[i] = in.readInt();
      }

      eventNameIds = new byte[in.readShort()];
      in.read(eventNameIds);
      trackLength = in.readInt();
      ids = new int[in.readShort()];

      for(int i = 0; i < ids.length; ++i) {
        ids[i] = in.readInt();
      }

      flags = new int[in.readShort()];

      for(int i = 0; i < flags.length; ++i) {
        flags[i] = in.readInt();
      }

      codes = new byte[in.readShort()];

      for(int i = 0; i < codes.length; ++i) {
        codes[i] = in.readByte();
      }

      this.layerIndices = new int[in.readShort()];

      for(int i = 0; i < this.layerIndices.length; ++i) {
        this.layerIndices[i] = in.readInt();
      }

      offsets = new int[in.readShort()];

      for(int i = 0; i < offsets.length; ++i) {
        offsets[i] = in.readInt();
      }

      rates = new int[in.readShort()];

      for(int i = 0; i < rates.length; ++i) {
        rates[i] = in.readInt();
      }

      labels = new String[in.readShort()];

      for(int i = 0; i < labels.length; ++i) {
        labels[i] = in.readUTF();
      }

      this.layerCounts = new int[in.readShort()];

      for(int i = 0; i < this.layerCounts.length; ++i) {
        this.layerCounts[i] = in.readInt();
      }

      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pendingObjects = new Vector();
    System.out.println("=============================================Name======================================");

    for(int i = 0; i < names.length; ++i) {
      System.out.print(new StringBuffer().append(names[i]).append(",").toString());
    }

    System.out.println();
    System.out.println("=========================================================================================");

    for(int i = 0; i < names.length; ++i) {
      // "obj" names load one model; "gbj" names load the model at each even position of the group
      // data.
      if (names[i].substring(0, 3).equals("obj")) {
        addObject(names[i]);
      } else if (names[i].substring(0, 3).equals("gbj")) {
        int group = ensureGroup(names[i]);

        for(int k = 0; k < groupTable[group].length; k += 2) {
          addObject(new StringBuffer().append("obj").append(groupTable[group][k]).toString());
        }
      }
    }

    // events come in pairs: position and parameter
    Vector timedEvents = new Vector();
    int eventIndex = 0;

    // events holds pairs, so eventIndex counts pairs and picks the name for pair i/2.
    for(int i = 0; i < events.length; i += 2) {
      int objectIndex;
      if ((objectIndex = parseObjectIndex(names[eventNameIds[eventIndex]])) == -1) {
        int group = ensureGroup(names[eventNameIds[eventIndex]]);
        int position = events[i];

        // group entries alternate object id and distance to the next one
        for(int k = 0; k < groupTable[group].length; k += 2) {
          int[] entry = new int[4];
          entry[0] = position;
          entry[1] = events[i + 1];
          entry[2] = groupTable[group][k];
          timedEvents.addElement(entry);
          // The last member has no distance after it, so the index k + 1 is never read past the
          // end.
          if (k < groupTable[group].length - 1) {
            position += groupTable[group][k + 1];
          }
        }
      } else {
        int[] entry = new int[4];
        entry[0] = events[i];
        entry[1] = events[i + 1];
        entry[2] = objectIndex;
        timedEvents.addElement(entry);
      }

      ++eventIndex;
    }

    Vector spawnerList = new Vector();
    Vector rangeList = new Vector();
    int placementIndex = 0;

    // Each spawn range consumes four placement values, even when its name is neither "obj" nor
    // "gbj" and so adds no spawner.
    for(int i = 0; i < spawnRanges.length; ++i) {
      int[] spawner;
      if (parseObjectIndex(names[placements[placementIndex]]) != -1) {
        (spawner = new int[4])[0] = parseObjectIndex(names[placements[placementIndex]]);
        spawner[1] = placements[placementIndex + 1];
        spawner[2] = placements[placementIndex + 2];
        spawner[3] = placements[placementIndex + 3];
        spawnerList.addElement(spawner);
        rangeList.addElement(spawnRanges[i]);
      } else if (names[placements[placementIndex]].substring(0, 3).equals("gbj")) {
        int group = ensureGroup(names[placements[placementIndex]]);

        // Every member of the group gets its own spawner, sharing the placement's step, values and
        // ranges.
        for(int k = 0; k < groupTable[group].length; k += 2) {
          (spawner = new int[4])[0] = groupTable[group][k];
          spawner[1] = placements[placementIndex + 1];
          spawner[2] = placements[placementIndex + 2];
          spawner[3] = placements[placementIndex + 3];
          spawnerList.addElement(spawner);
          rangeList.addElement(spawnRanges[i]);
        }
      }

      placementIndex += 4;
    }

    int[][] spawners = new int[spawnerList.size()][4];
    int[][] ranges = new int[rangeList.size()][];

    for(int i = 0; i < spawnerList.size(); ++i) {
      spawners[i] = (int[])spawnerList.elementAt(i);
    }

    for(int i = 0; i < rangeList.size(); ++i) {
      ranges[i] = (int[])rangeList.elementAt(i);
    }

    int[] positions = new int[spawners.length];

    // Each step moves each spawner forward by its step. If it is not yet behind time, the move is
    // undone and the spawner waits. Once behind, it spawns only inside a range, and it snaps back
    // to the range start when less than one step past it. For example, with step 300 and range
    // 1000–5000, position 1200 becomes 1000.
    for(int time = 0; time < trackLength; time += 50) {
      for(int k = 0; k < spawners.length; ++k) {
        positions[k] += spawners[k][1];
        int found = 0;
        if (time > positions[k]) {
          // ranges hold start/end pairs where the spawner is active
          for(int r = 0; r < ranges[k].length; r += 2) {
            if (ranges[k][r] < positions[k] && positions[k] < ranges[k][r + 1]) {
              if (positions[k] - ranges[k][r] < spawners[k][1]) {
                positions[k] = ranges[k][r];
              }

              found = 1;
              break;
            }
          }

          if (found != 0) {
            int[] spawn = new int[4];
            spawn[0] = positions[k];
            spawn[1] = spawners[k][2];
            spawn[2] = spawners[k][0];
            spawn[3] = spawners[k][3];
            pendingObjects.addElement(spawn);
          }
        } else {
          positions[k] -= spawners[k][1];
        }
      }

      // Entries are taken in list order and the loop stops at the first whose position is still at
      // or after time. An earlier-listed entry with a larger position therefore holds back the
      // ones after it.
      for(int k = 0; k < timedEvents.size(); ++k) {
        int[] entry = (int[])timedEvents.elementAt(k);
        if (time <= entry[0]) {
          break;
        }

        pendingObjects.addElement(entry);
        // k-- makes up for the removal so that the next entry is not skipped.
        timedEvents.removeElementAt(k--);
      }
    }

    // Frees the group data once expansion is done; ensureGroup works only while the table exists.
    groupTable = null;
    System.gc();
  }

  private static int parseObjectIndex(String name) {
    // "obj12" gives 12, and any name not starting with "obj" gives -1.
    return name.substring(0, 3).endsWith("obj") ? Integer.parseInt(name.substring(3, name.length())) : -1;
  }

  /**
   * Loads each group's data only once per loadStage, keyed by the number after "gbj". Returns -1
   * for other names.
   */
  private static int ensureGroup(String name) {
    System.out.println(new StringBuffer().append("   ttttt   ").append(name).toString());
    if (name.substring(0, 3).endsWith("gbj")) {
      int group = Integer.parseInt(name.substring(3, name.length()));
      if (groupTable[group] == null) {
        groupTable[group] = loadGroupData(name);
      }

      return group;
    } else {
      return -1;
    }
  }

  /**
   * Reads "/<name>.g2d" as a short count followed by that many shorts. On an exception it returns
   * null, or the array as filled so far.
   */
  private static int[] loadGroupData(String name) {
    int[] values = null;

    try {
      System.out.println(new StringBuffer().append("    name   ").append(name).toString());
      byte[] bytes = ResourceStore.loadBytes(new StringBuffer().append("/").append(name).append(".g2d").toString());
      System.out.println(new StringBuffer().append("   tttbbb ").append(bytes).toString());
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
      values = new int[in.readShort()];

      for(int i = 0; i < values.length; ++i) {
        values[i] = in.readShort();
      }

      return values;
    } catch (Exception e) {
    }

    return values;
  }

  /**
   * Builds a TrackMap for an "obj" name and stores it in RoadScene.models at that number. Any
   * other name is only printed.
   */
  private static void addObject(String name) {
    int index = parseObjectIndex(name);
    System.out.println(new StringBuffer().append("").append(name).toString());
    if (index != -1) {
      RoadScene.models[index] = new TrackMap(name);
    }

  }
}
