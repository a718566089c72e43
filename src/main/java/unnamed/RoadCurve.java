/*
 * Turns a stage's packed point list into a closed road path in 20-bit fixed point and answers
 * distance-based queries on it. load reads road, sky and fog settings from the ConfigReader into
 * fields and RoadScene statics, then buildSamples parses the points and sums per-point path
 * length. On a first load it then runs findCurveBreaks, mergeCurves and buildSteps in that order,
 * because each one reads arrays the one before it builds. Queries map a distance along the track
 * to a segment through findSegment, which caches its last hit in lastIndex, lastStart and lastEnd,
 * then interpolate or offset within that segment. Many methods return shared vectors (the static
 * scratch and pointOut, or the instance's resultVec), so callers must copy a result before the
 * next call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class RoadCurve extends StageDataLoader {
    public long roadUnit;
    public long sideUnit;
    public long roadWidth;
    public long disWidth;
    public long sideAtt;
    public long sideAttMin;
    public long laneLimit;
    public static int[] notFogObjIds;
    public static int[] baoSongIds;
    public static int fogColor;
    /**
     * Flat x, y, z triples as read from the stage data; point k occupies indices 3k to 3k+2.
     */
    private short[] points;
    /**
     * Cumulative path length at each point in 20-bit fixed point; entry 0 stays 0 and entry k is
     * the length from point 0 to point k, so segment k spans entries k and k+1.
     */
    public long[] segmentDistances;
    /**
     * Shared by every instance and overwritten by each getPoint call.
     */
    private static FixedVector3 scratch = new FixedVector3();
    public long trackLength;
    public long halfLength;
    private static boolean debug = true;
    /**
     * Flat start/end point index pairs of curved runs; mergeCurves replaces the inner ends of
     * joined curves with -1 and then releases the array.
     */
    private int[] curveIndices;
    /**
     * One signed value per closed curve; only its sign is used later, to mark which way the curve
     * turns.
     */
    private long[] curveValues;
    public long[] segmentOffsets;
    /**
     * Distance of each step, spaced 2000 units apart (2097152000 is 2000 in 20-bit fixed point).
     */
    public long[] stepPositions;
    public byte[] stepFlags;
    /**
     * Signed sideways offset per step, zero where the step lies on a straight.
     */
    public long[] stepOffsets;
    /**
     * Per point: -1 or 1 inside a curve according to its sign, 0 elsewhere.
     */
    private byte[] sideIndicators;
    /**
     * Returned by segmentDir, positionAt, deltaAlong and deltaBetween, so each call overwrites the
     * previous result.
     */
    private FixedVector3 resultVec = new FixedVector3();
    /**
     * Start point of the last deltaAlong or deltaBetween call, copied before the end point
     * overwrites the shared pointOut.
     */
    public FixedVector3 lastVec = new FixedVector3();
    /**
     * Segment index and distance range of the last findSegment or projectDistance result; a
     * distance in [lastStart, lastEnd) returns lastIndex without searching.
     */
    private int lastIndex;
    private long lastStart;
    private long lastEnd;
    /**
     * Segment used by the last interpolation; pointAtDistance passes it back as the search hint.
     */
    private int cachedIndex = 0;
    private static Vector2 tmpSeg = new Vector2();
    private Vector2 offsetVec = new Vector2();
    private static Vector2 midVec = new Vector2();
    /**
     * Static output of interpolatePoint, shared by pointAt, offsetSide and the delta methods
     * across all instances.
     */
    private static FixedVector3 pointOut = new FixedVector3();
    private static Vector2 segA = new Vector2();
    private static Vector2 segB = new Vector2();
    /**
     * Filled by parseKeys: for each key definition, its leading character code and the following
     * character codes as arguments.
     */
    public static int[] charCodes;
    public static int[][] keyArgs;
    public static boolean hasKeys;
    private static int keyCount;

    public final void load(byte[] bits, RoadScene engine, ConfigReader reader, boolean reloading) {
        // buildSamples later reads the point list from the start of these same bytes.
        this.loadStage(bits);
        boolean skipSetup = false;
        if (!skipSetup) {
            int skyCount = reader.getInt("skynum");
            int locPos = reader.getInt("loc");
            int moveSpeed = reader.getInt("moveSpd");
            int frame = reader.getInt("frame");
            // Each scene layer array holds a single entry taken from this config.
            RoadScene.layerY = new int[]{locPos};
            RoadScene.layerSpeeds = new int[]{moveSpeed};
            RoadScene.layerScroll = new int[]{frame};
            RoadScene.skyRepeat = reader.getInt("skyrep");
            if (RoadScene.skyRepeat == -911) {
                RoadScene.skyRepeat = 1;
            }

            String prefix = "skyfn";
            if (skyCount != 0) {
                RoadScene.skyImages = new Image[skyCount];
                int[] skyIndices = new int[skyCount];

                for(int i = 0; i < skyCount; ++i) {
                    // Sky file names come from keys skyfn1 up to skyfnN, numbered from 1 while the
                    // sky slots count from 0.
                    String fn = reader.getString(prefix + (i + 1));
                    RoadScene.loadSky(fn, i);
                    skyIndices[i] = i;
                }

                for(int i = 0; i < skyIndices.length; ++i) {
                    System.out.println(skyIndices[i] + "");
                }
            }

            this.roadWidth = reader.getLong("roadwidth");
            // Example: roadwidth 200 gives roadUnit 20 and laneLimit 2000; roadUnit is also the
            // startPos that sizes the step offsets in buildSteps.
            this.roadUnit = this.roadWidth * 2L / 20L;
            this.laneLimit = this.roadWidth / 2L * 20L;
            this.sideUnit = reader.getLong("sidewidth") / 20L;
            reader.getLong("sideangle");
            this.sideAtt = reader.getLong("sideatt");
            this.sideAttMin = reader.getLong("sideattmin");
            // Division binds tighter than the shift, so diswidth is divided by 20 and then
            // doubled: 400 gives 40.
            this.disWidth = reader.getLong("diswidth") / 20L << 1;
            notFogObjIds = reader.getIntArray("notFogObjID");
            fogColor = reader.getInt("fogColor");
            baoSongIds = reader.getIntArray("baoSongID");
            reader.getLong("failDis");
        }

        // When reloading, only the points, segment distances and lengths are rebuilt; the curve
        // and step arrays keep their earlier contents.
        this.buildSamples(bits, this.roadUnit, reloading);
        // labels goes to parseKeys, which fills the static key tables or clears hasKeys when it is
        // null or empty.
        parseKeys(labels);
    }

    // Points are stored as shorts and widened to 20-bit fixed point.
    public final FixedVector3 getPoint(int index) {
        // Returns the one static scratch vector, so the next getPoint call overwrites it; callers
        // that need two points at once copy each into a new FixedVector3.
        scratch.set((long)this.points[index * 3] << 20, (long)this.points[index * 3 + 1] << 20, (long)this.points[index * 3 + 2] << 20);
        return scratch;
    }

    /**
     * Same widening as getPoint for one coordinate, without touching the shared scratch vector.
     */
    private long pointX(int i) {
        return (long)this.points[i * 3] << 20;
    }

    private long pointY(int i) {
        return (long)this.points[i * 3 + 1] << 20;
    }

    private long pointZ(int i) {
        return (long)this.points[i * 3 + 2] << 20;
    }

    private void buildSamples(byte[] data, long startPos, boolean reloading) {
        short[] temp = null;

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // Layout: a short giving the number of shorts that follow, then those shorts as x, y,
            // z triples, so the count must be a multiple of three.
            temp = new short[dis.readShort()];

            for(int i = 0; i < temp.length; ++i) {
                temp[i] = dis.readShort();
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.points = new short[temp.length];
        this.segmentDistances = new long[temp.length / 3];
        int pIndex = 0;

        for(int j = 0; j < temp.length; j += 3) {
            this.points[pIndex * 3] = temp[j];
            this.points[pIndex * 3 + 1] = temp[j + 1];
            this.points[pIndex * 3 + 2] = temp[j + 2];
            if (pIndex >= 1) {
                // Copies are needed because getPoint returns one shared vector that the second
                // call would overwrite.
                FixedVector3 pa = new FixedVector3(this.getPoint(pIndex - 1));
                FixedVector3 pb = new FixedVector3(this.getPoint(pIndex));
                long dist = pa.distance(pb);
                this.trackLength += dist;
                this.segmentDistances[pIndex] = this.trackLength;
            }

            ++pIndex;
        }

        FixedVector3 start = new FixedVector3(this.getPoint(0));
        FixedVector3 end = new FixedVector3(this.getPoint(this.points.length / 3 - 1));
        // trackLength becomes the summed segment lengths minus the straight gap between the first
        // and last point; for A(0,0,0), B(3,0,4), C(0,0,0) it is 5 + 5 - 0 = 10 units, and
        // halfLength is 5. It never exceeds the last segmentDistances entry, which keeps
        // findSegment's forward scan inside the array.
        this.trackLength -= start.distance(end);
        this.halfLength = this.trackLength / 2L;
        if (!reloading) {
            // Order matters: mergeCurves reads the arrays findCurveBreaks builds, and buildSteps
            // reads the sideIndicators that mergeCurves builds.
            this.findCurveBreaks();
            this.mergeCurves();
            this.buildSteps(startPos);
        }
    }

    /**
     * Scans the interior points and records where the path enters and leaves curved runs,
     * returning how many indices were recorded.
     */
    private int findCurveBreaks() {
        int[] changes = new int[(this.points.length / 3) << 1];
        long[] changeDirs = new long[this.points.length / 3];
        int changeCount = 0;
        int dirCount = 0;
        // The near-straight threshold 3 * 104857600 * 20 is a radius of 6000 units in 20-bit fixed
        // point; starting at it makes the first point count as following a straight.
        long prevDirection = 3L * (104857600L * 20L);
        int sampleCount = 0;
        long angleSum = 0L;

        for(int i = 1; i < this.points.length / 3 - 1; ++i) {
            FixedVector3 prev = new FixedVector3(this.getPoint(i - 1));
            FixedVector3 curr = new FixedVector3(this.getPoint(i));
            FixedVector3 next = new FixedVector3(this.getPoint(i + 1));
            Vector2 prevXZ = new Vector2(prev.x, prev.z);
            Vector2 currXZ = new Vector2(curr.x, curr.z);
            Vector2 nextXZ = new Vector2(next.x, next.z);
            Vector2 inDir = new Vector2(currXZ);
            inDir.subtract(prevXZ);
            Vector2 prevMid = new Vector2(prevXZ);
            prevMid.add(currXZ);
            // 524288 is one half in 20-bit fixed point, which turns the sum into the midpoint of
            // the incoming segment.
            prevMid.scale(524288L);
            Vector2 pole1 = new Vector2(prevMid);
            Vector2 t1 = new Vector2(prevMid);
            t1.add(inDir.perpendicular());
            Vector2 outDir = new Vector2(nextXZ);
            outDir.subtract(currXZ);
            Vector2 nextMid = new Vector2(currXZ);
            nextMid.add(nextXZ);
            nextMid.scale(524288L);
            Vector2 pole2 = new Vector2(nextMid);
            Vector2 t2 = new Vector2(nextMid);
            t2.add(outDir.perpendicular());
            Vector2 p1 = new Vector2(t1);
            p1.subtract(pole1);
            Vector2 p2 = new Vector2(pole2);
            p2.subtract(pole1);
            outDir.normalize();
            long d1 = p1.dot(outDir);
            long d2 = p2.dot(outDir);
            long curveStrength;
            // d1 is zero when the incoming bisector is perpendicular to the outgoing segment,
            // meaning the two segments are parallel; that case gets ten times the threshold, so it
            // counts as straight.
            if (d1 == 0L) {
                curveStrength = 3L * (104857600L * 200L);
            } else {
                // Intersect the two perpendicular bisectors to get the turn radius.
                long ratio = (d2 << 20) / d1;
                Vector2 scaled = new Vector2(p1);
                scaled.scale(ratio);
                scaled.add(pole1);
                scaled.subtract(prevXZ);
                long mag = scaled.length();
                // The magnitude is the circumradius through prev, curr and next, measured from
                // prev to where the bisectors cross; a positive ratio makes it negative, so its
                // sign gives the turn direction.
                if (ratio > 0L) {
                    mag = -mag;
                }

                curveStrength = mag;
            }

            // A straight point after a curve closes it at i. A curved point after a straight opens
            // one at i - 1. A curved point whose sign differs closes the curve at i and forces the
            // threshold, so the next curved point opens a new curve at that same index. Example:
            // straight, -500, -400, 300, straight at points 1 to 5 record one curve from 1 to 4
            // with value -500.
            if (Math.abs(curveStrength) >= 3L * (104857600L * 20L)) {
                if (Math.abs(prevDirection) < 3L * (104857600L * 20L)) {
                    changes[changeCount++] = i;
                    // The stored value is angleSum / sampleCount as set when the curve opened,
                    // which is the signed radius of its first point.
                    changeDirs[dirCount++] = angleSum / sampleCount;
                }
            } else if (Math.abs(prevDirection) >= 3L * (104857600L * 20L)) {
                changes[changeCount++] = i - 1;
                angleSum = curveStrength;
                sampleCount = 1;
            } else if (prevDirection * curveStrength < 0L) {
                changes[changeCount++] = i;
                changeDirs[dirCount++] = angleSum / sampleCount;
                curveStrength = 3L * (104857600L * 20L);
            }

            prevDirection = curveStrength;
        }

        // A curve still open at the last interior point leaves a start without an end, so the
        // index count can be odd.
        this.curveIndices = new int[changeCount];

        for (int i = 0; i < changeCount; ++i) {
            this.curveIndices[i] = changes[i];
        }

        this.curveValues = new long[dirCount];

        for (int i = 0; i < dirCount; ++i) {
            this.curveValues[i] = changeDirs[i];
        }

        System.gc();
        if (debug) {
            System.out.print("<<<<\tsample point: {");

            for (int i = 0; i < this.points.length / 3; ++i) {
                System.out.print(this.pointX(i) + "," + this.pointZ(i) + ",");
            }

            System.out.print("}\n");
            return changeCount;
        } else {
            return changeCount;
        }
    }

    private void mergeCurves() {
        // Curves k and k+1 share an index when a single near-straight point separates them; if
        // their signs match, both shared entries become -1 so the pair reads as one run.
        for (int i = 0; i < this.curveIndices.length / 2 - 1; ++i) {
            int prevEnd = this.curveIndices[(i << 1) + 1];
            long prevDir = this.curveValues[i];
            int curveIdx = i + 1;
            int nextStart = this.curveIndices[curveIdx << 1];
            long nextDir = this.curveValues[curveIdx];
            if (prevEnd == nextStart) {
                // Adjacent curves bending the same way are joined into one.
                if (prevDir < 0L && nextDir < 0L || prevDir > 0L && nextDir > 0L) {
                    this.curveIndices[(i << 1) + 1] = -1;
                    this.curveIndices[curveIdx << 1] = -1;
                }
            }
        }

        this.sideIndicators = new byte[this.points.length / 3];

        for (int i = 0; i < this.sideIndicators.length; ++i) {
            this.sideIndicators[i] = 0;
        }

        Vector changes = new Vector();
        int i = 0;

        // Walks start/end pairs, skipping -1 entries to reach the run's real end; curveValues[i /
        // 2] still matches the pair because each merged curve advances i by two. The loop bound
        // ignores a trailing start that has no end; for example [2, -1, -1, 9] marks points 2 to 8
        // with the first curve's sign.
        while (i < this.curveIndices.length - 1) {
            long dir = this.curveValues[i / 2];
            int indexStart = this.curveIndices[i++];

            int indexEnd;
            for (indexEnd = -1; indexEnd < 0; indexEnd = this.curveIndices[i++]) {
            }

            // The end index is excluded, so a point shared by two unmerged curves takes the later
            // curve's sign.
            for (int p = indexStart; p < indexEnd; ++p) {
                if (dir < 0L) {
                    this.sideIndicators[p] = -1;
                }

                if (dir > 0L) {
                    this.sideIndicators[p] = 1;
                }
            }

            changes.addElement(new Integer(indexStart));
            changes.addElement(new Integer(indexEnd));
        }

        // Both arrays are released here, so mergeCurves can run only once after each
        // findCurveBreaks.
        this.curveValues = null;
        this.curveIndices = null;
        System.gc();
        if (debug) {
            System.out.print("<<<<\tcurve indicator: {");

            for (int j = 0; j < changes.size(); j += 2) {
                FixedVector3 pa = new FixedVector3(this.getPoint(((Integer)changes.elementAt(j)).intValue()));
                FixedVector3 pb = new FixedVector3(this.getPoint(((Integer)changes.elementAt(j + 1)).intValue()));
            }

            System.out.print("}\n");
        }
    }

    private void buildSteps(long startPos) {
        // 1048576 is 1.0 in 20-bit fixed point; startPos 4 << 20 gives (2097152 - 1048576) * 20,
        // that is 20 << 20.
        long halfRoad = (startPos / 2L - 1048576L) * 20L;
        // One step every 2000 units plus one at distance 0: a 5000-unit track gives 3 steps at 0,
        // 2000 and 4000.
        int count = (int)(this.trackLength / 2097152000L) + 1;
        this.segmentOffsets = new long[count];
        this.stepPositions = new long[count];
        this.stepFlags = new byte[count];
        this.stepOffsets = new long[count];
        int segment = 0;

        for (int i = 0; i < count; ++i) {
            long distance = i * 2097152000L;
            this.stepPositions[i] = distance;
            // Passing the previous segment as the hint keeps the search short as distances grow.
            segment = this.findSegment(distance, segment);
            // sideIndicators is indexed by the segment's start point, so steps on straights get
            // offset 0.
            byte side = this.sideIndicators[segment];
            // 70..99 percent of the half road width, signed by the curve side
            long offset = halfRoad * (RandomUtil.nextInt(30) + 70) / 100L * side;
            this.stepOffsets[i] = offset;
        }

    }

    /**
     * Returns the unnormalized direction of the segment that contains distance, held in the shared
     * resultVec, not a position.
     */
    public final FixedVector3 positionAt(long distance, int hint) {
        int idx = this.findSegment(distance, hint);
        FixedVector3 direction = this.segmentDir(idx);
        return direction;
    }

    public final FixedVector3 segmentDir(int segIndex) {
        // The last point wraps to point 0, so the final index gives the closing segment back to
        // the start.
        int next = (segIndex + 1) % (this.points.length / 3);
        // set copies the next point out of scratch before the second getPoint overwrites it.
        this.resultVec.set(this.getPoint(next));
        this.resultVec.subtract(this.getPoint(segIndex));
        return this.resultVec;
    }

    /**
     * hint is used directly as the segment of startDist, with no search, so it must already
     * contain startDist; the end point is searched from it.
     */
    public final FixedVector3 deltaAlong(long startDist, int hint, long delta) {
        FixedVector3 start = this.interpolatePoint(startDist, hint);
        // Coordinates are saved because interpolatePoint and pointAt return the same static
        // pointOut, which the second call overwrites.
        this.lastVec.set(start);
        long startX = start.x;
        long startY = start.y;
        long startZ = start.z;
        FixedVector3 end = this.pointAt(startDist + delta, hint);
        long endX = end.x;
        long endY = end.y;
        long endZ = end.z;
        this.resultVec.x = endX - startX;
        this.resultVec.y = endY - startY;
        this.resultVec.z = endZ - startZ;
        return this.resultVec;
    }

    /**
     * Like deltaAlong, but both ends are searched: the first from cachedIndex, the second from the
     * segment the first one found.
     */
    public final FixedVector3 deltaBetween(long startDist, long offset) {
        FixedVector3 start = this.pointAtDistance(startDist);
        this.lastVec.set(start);
        long startX = start.x;
        long startY = start.y;
        long startZ = start.z;
        FixedVector3 end = this.pointAtDistance(startDist + offset);
        long endX = end.x;
        long endY = end.y;
        long endZ = end.z;
        this.resultVec.x = endX - startX;
        this.resultVec.y = endY - startY;
        this.resultVec.z = endZ - startZ;
        return this.resultVec;
    }

    public final int findSegment(long distance, int hint) {
        boolean beyond = false;
        // Wraps distance into [0, trackLength), which holds for any distance not below
        // -trackLength. Example: entries 0, 5, 10, 15 and trackLength 15 turn -2 into 13, which is
        // found in segment 2.
        long pos = (distance + this.trackLength) % this.trackLength;
        // A cache hit returns the last segment and ignores hint.
        if (pos >= this.lastStart && pos < this.lastEnd) {
            return this.lastIndex;
        } else {
            // The hint is clamped to 1..n-2 for n points, so the hint + 1 lookups below stay in
            // bounds.
            if (this.points.length / 3 - 1 <= hint) {
                hint = this.points.length / 3 - 2;
            }

            if (hint <= 0) {
                hint = 1;
            }

            long hintDist = this.segmentDistances[hint];
            if (hintDist > pos) {
                // Walks back while the segment starts more than one unit past pos, so the result
                // may start up to one unit after pos.
                for (; hintDist - 1048576L > pos; hintDist = this.segmentDistances[hint]) {
                    --hint;
                }
            } else {
                // Moves forward while pos lies beyond the segment's end; a pos exactly on an end
                // stays in the earlier segment.
                do {
                    long rightDist = this.segmentDistances[hint + 1];
                    beyond = pos > rightDist;
                    if (beyond) {
                        ++hint;
                    }
                } while (beyond);
            }

            this.lastIndex = hint;
            this.lastStart = this.segmentDistances[hint];
            this.lastEnd = this.segmentDistances[hint + 1];
            return hint;
        }
    }

    public final boolean isWithinHalf(long position, long origin) {
        // One correction brings the difference into [0, trackLength) for inputs in that range.
        // With trackLength 100, position 10 and origin 90 give -80 + 100 = 20, which is below 50,
        // so the result is true.
        long ahead = position - origin;
        if (ahead < 0L) {
            ahead += this.trackLength;
        } else if (ahead >= this.trackLength) {
            ahead -= this.trackLength;
        }

        return ahead < this.trackLength / 2L;
    }

    private FixedVector3 pointAtDistance(long distance) {
        return this.pointAt(distance, this.cachedIndex);
    }

    public final FixedVector3 pointAt(long distance, int hint) {
        // Storing the found segment lets the next pointAtDistance start its search there.
        this.cachedIndex = this.findSegment(distance, hint);
        FixedVector3 pointVal = this.interpolatePoint(distance, this.cachedIndex);
        return pointVal;
    }

    public final FixedVector3 interpolatePoint(long distance, int segIndex) {
        this.cachedIndex = segIndex;
        long pos = (distance + this.trackLength) % this.trackLength;
        // segIndex + 1 must be a valid point and the segment must have non-zero length, or the
        // division below throws ArithmeticException.
        long segLen = this.segmentDistances[this.cachedIndex + 1] - this.segmentDistances[this.cachedIndex];
        // t is the fraction along the segment in 20-bit fixed point: with entries 10 and 15 and
        // pos 13, t is 3/5, and an x running from 0 to 50 lands on 30.
        long t = (pos - this.segmentDistances[this.cachedIndex] << 20) / segLen;
        pointOut.x = this.pointX(this.cachedIndex) + ((this.pointX(this.cachedIndex + 1) - this.pointX(this.cachedIndex)) * t >> 20);
        pointOut.y = this.pointY(this.cachedIndex) + ((this.pointY(this.cachedIndex + 1) - this.pointY(this.cachedIndex)) * t >> 20);
        pointOut.z = this.pointZ(this.cachedIndex) + ((this.pointZ(this.cachedIndex + 1) - this.pointZ(this.cachedIndex)) * t >> 20);
        return pointOut;
    }

    public final long segmentDistance(long px, long pz, int segIndex) {
        // Signed perpendicular distance in the XZ plane from the point to the infinite line
        // through the segment; the sign shows which side it is on.
        return signedSegmentDist(px, pz, this.pointX(segIndex), this.pointZ(segIndex), this.pointX(segIndex + 1), this.pointZ(segIndex + 1));
    }

    public final long projectDistance(long px, long pz, int hint) {
        // nearestSegment starts its search at segment 0, and its result primes findSegment's
        // cache.
        hint = this.nearestSegment(px, pz, 0);
        this.lastIndex = hint;
        this.lastStart = this.segmentDistances[hint];
        this.lastEnd = this.segmentDistances[hint + 1];
        long segDx = this.pointX(hint + 1) - this.pointX(hint);
        long segDz = this.pointZ(hint + 1) - this.pointZ(hint);
        tmpSeg.set(px - this.pointX(hint), pz - this.pointZ(hint));
        long segLength = this.segmentDistances[hint + 1] - this.segmentDistances[hint];
        if (segLength == 0L) {
            return this.segmentDistances[hint + 1];
        } else {
            // 1 << 40: reciprocal in 20-bit fixed point
            long segInv = 1099511627776L / segLength;
            long offsetLen = tmpSeg.length();
            if (offsetLen == 0L) {
                return this.segmentDistances[hint];
            } else {
                long offsetInv = 1099511627776L / offsetLen;
                // Multiplying by each reciprocal normalizes both vectors, so dot is the cosine
                // between them and along is the offset's length projected onto the segment.
                // Example: a segment from (0,0) to (10,0) starting at distance 20 and a point at
                // (4,3) give dot 0.8, along 4 and result 24.
                long dotX = (segDx * segInv >> 20) * (tmpSeg.x * offsetInv >> 20) >> 20;
                long dotZ = (segDz * segInv >> 20) * (tmpSeg.y * offsetInv >> 20) >> 20;
                long dot = dotX + dotZ;
                long along = dot * offsetLen >> 20;
                long result = this.segmentDistances[hint] + along;
                // Adding trackLength before the remainder keeps a negative along near the track's
                // start in range.
                result += this.trackLength;
                return result %= this.trackLength;
            }
        }
    }

    public final FixedVector3 offsetSide(long originDistance, long offsetDist, int hint) {
        int idx = this.findSegment(originDistance, hint);
        int idx1 = idx + 1;
        // The closing segment pairs the last point with point 0.
        if (idx1 >= this.points.length / 3) {
            idx1 = 0;
        }

        // The segment's XZ direction is turned perpendicular and scaled to offsetDist, then added
        // to the point at originDistance; y is unchanged and the result is the shared pointOut.
        this.offsetVec.set(this.pointX(idx1) - this.pointX(idx), this.pointZ(idx1) - this.pointZ(idx));
        this.offsetVec.assign(this.offsetVec.perpendicular());
        FixedVector3 base = this.pointAt(originDistance, hint);
        this.offsetVec.setLength(offsetDist);
        base.x += this.offsetVec.x;
        base.z += this.offsetVec.y;
        return base;
    }

    private int nearestSegment(long px, long pz, int guess) {
        // If the point lies farther from the guess segment's midpoint than half its length plus
        // 2000 units, every segment is scanned; otherwise the search climbs from guess while
        // neighbouring segments get closer.
        long half = (this.segmentDistances[guess + 1] - this.segmentDistances[guess]) / 2L;
        long centerX = (this.pointX(guess + 1) + this.pointX(guess)) / 2L;
        long centerZ = (this.pointZ(guess + 1) + this.pointZ(guess)) / 2L;
        midVec.set(centerX - px, centerZ - pz);
        long centerDist = midVec.length();
        if (centerDist > half + 2097152000L) {
            // Too far from the guess: scan every segment.
            long min = 214748364800L;
            int bestIdx = -1;

            for(int i = 0; i < this.points.length / 3 - 1; ++i) {
                long d1 = this.pointSegmentDist(px, pz, this.pointX(i), this.pointZ(i), this.pointX(i + 1), this.pointZ(i + 1));
                if (d1 < min) {
                    min = d1;
                    bestIdx = i;
                }
            }

            return bestIdx;
        } else {
            int start = guess;
            long min = this.pointSegmentDist(px, pz, this.pointX(start), this.pointZ(start), this.pointX(start + 1), this.pointZ(start + 1));

            try {
                boolean closer;

                // Forward climb: moves on while each next segment is strictly nearer, wrapping
                // from the last segment, n-2, to 0.
                int next = start + 1;
                do {
                    if (next >= this.points.length / 3 - 1) {
                        next = 0;
                    }

                    long d = this.pointSegmentDist(px, pz, this.pointX(next), this.pointZ(next), this.pointX(next + 1), this.pointZ(next + 1));
                    if (closer = d < min) {
                        min = d;
                        guess = next;
                        ++next;
                    }
                } while(closer);

                // The backward climb starts from the original guess's left neighbour but compares
                // against the best distance found so far, wrapping below 0 to segment n-2.
                int prev = start - 1;

                do {
                    if (prev < 0) {
                        prev = this.points.length / 3 - 2;
                    }

                    long d = this.pointSegmentDist(px, pz, this.pointX(prev), this.pointZ(prev), this.pointX(prev + 1), this.pointZ(prev + 1));
                    if (closer = d < min) {
                        min = d;
                        guess = prev;
                        --prev;
                    }
                } while(closer);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return guess;
        }
    }

    private long pointSegmentDist(long px, long pz, long ax, long az, long bx, long bz) {
        segB.set(bx - ax, bz - az);
        segA.set(px - ax, pz - az);
        // The length is taken before normalize, so proj and len compare in the same units: a
        // projection before A or past B gives the distance to that endpoint, otherwise the
        // perpendicular distance.
        long len = segB.length();
        segB.normalize();
        long proj = segB.dot(segA);
        if (proj < 0L) {
            return segA.length();
        } else if (proj > len) {
            segA.set(px - bx, pz - bz);
            return segA.length();
        } else {
            long signed = signedSegmentDist(px, pz, ax, az, bx, bz);
            return Math.abs(signed);
        }
    }

    private static long signedSegmentDist(long px, long pz, long ax, long az, long bx, long bz) {
        segB.set(bx - ax, bz - az);
        segA.set(px - ax, pz - az);
        segB.normalize();
        // With segB of unit length, the cross product equals the point's perpendicular distance
        // from the line, signed by side.
        long d = segB.cross(segA);
        return -d;
    }

    private static void parseKeys(String[] keyDefs) {
        if (keyDefs == null) {
            hasKeys = false;
        } else if (keyDefs.length == 0) {
            hasKeys = false;
        } else {
            hasKeys = true;
            keyCount = keyDefs.length;
            charCodes = new int[keyCount];
            keyArgs = new int[keyCount][];

            for (int i = 0; i < keyCount; ++i) {
                // The first character picks the record type: '0' takes one argument, '1' four and
                // '2' two, each stored as the character code at the following positions. Any other
                // leading character leaves charCodes[i] at 0 and keyArgs[i] null; every entry must
                // be long enough, or charAt throws StringIndexOutOfBoundsException.
                switch (keyDefs[i].charAt(0)) {
                    case 48:
                        charCodes[i] = 48;
                        keyArgs[i] = new int[1];
                        keyArgs[i][0] = keyDefs[i].charAt(1);
                        break;
                    case 49:
                        charCodes[i] = 49;
                        keyArgs[i] = new int[4];
                        keyArgs[i][0] = keyDefs[i].charAt(1);
                        keyArgs[i][1] = keyDefs[i].charAt(2);
                        keyArgs[i][2] = keyDefs[i].charAt(3);
                        keyArgs[i][3] = keyDefs[i].charAt(4);
                        break;
                    case 50:
                        charCodes[i] = 50;
                        keyArgs[i] = new int[2];
                        keyArgs[i][0] = keyDefs[i].charAt(1);
                        keyArgs[i][1] = keyDefs[i].charAt(2);
                }
            }

        }
    }

    public static int rangeIndex(long pos) {
        // rates holds inclusive ranges as lo, hi pairs; the first pair containing pos gives its
        // pair index, or -1 when none does. Example: rates 0, 100, 200, 300 and pos 250 return 1.
        for(int i = 0; i < StageDataLoader.rates.length; i += 2) {
            if (pos >= StageDataLoader.rates[i] && pos <= StageDataLoader.rates[i + 1]) {
                return i >> 1;
            }
        }
        return -1;
    }

    public static int rangeIndexShifted(long pos) {
        for(int i = 0; i < StageDataLoader.rates.length; i += 2) {
            // Same search with both bounds lowered by viewDistance shifted right 20 bits.
            if (pos >= StageDataLoader.rates[i] - (RoadScene.viewDistance >> 20) && pos <= StageDataLoader.rates[i + 1] - (RoadScene.viewDistance >> 20)) {
                return i >> 1;
            }
        }

        return -1;
    }
}
