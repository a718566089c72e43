/*
 * Renders the pseudo-3D race view. On each frame, render copies the player car's camera state and
 * builds a view matrix. It then projects track points lying between the camera and a point 2000
 * units ahead into screen-space bands, and paints the sky, ground and road from far to near.
 * Scenery is streamed from a spawn table into a position-ordered entity list through a pool of 80
 * renderers; cars are merged into that list each frame, and drawGround interleaves entities with
 * road bands so nearer items overdraw farther ones. When two different ground textures are
 * configured, sample points every 140 units alternate between them and darken the ground colour
 * step by step. Much of the state is static and shared with other classes, so initialize and
 * loadTrack must run before render, and cleanResources empties the caches afterwards.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions, coordinates and lengths are 20-bit fixed point, with 1048576 as one unit; this is why
 * config and spawn-table values are multiplied by 1048576 and why products of two such values are
 * shifted right by 20.
 */
public final class RoadScene
{
    private int shadowLevel;
    public RoadCurve track;
    public static RoadScene instance;
    private static int viewHeight;
    private static int centerOffset;
    private static long fovDeg;
    private static long focalY;
    private static long focalX;
    private static int scratchCount;
    /**
     * 20 × 104857600 is 2000 units: the distance from camPos to camTarget, the far end of
     * everything drawn or spawned each frame.
     */
    public static final long viewDistance;
    public static long frameStep;
    public static long sampleStep;
    private Car playerCar;
    private Car[] cars;
    private int bgColor;
    public static TrackMap[] models;
    /**
     * Shadow-map samples ordered by track position, each a long[5] of {x, y, z, parity bit, track
     * position}; the head is trimmed as the camera passes it.
     */
    private static ObjectList samples;
    /**
     * Index into bandBounds of the sample whose screen row drawBand is heading toward; it starts
     * at the farthest sample and counts down as the scanline moves nearer.
     */
    private int frontIndex;
    public static long samplePos;
    /**
     * Spawn-table object id skipped while spawning, or -1; set each frame by updateHiddenObject.
     */
    private static int hiddenObjectId;
    private static int esObjectId;
    private static int lapCount;
    private Car[] drawnCars;
    private int shadowIdx;
    /**
     * Ground fill colours indexed by shadow step, with index 0 painted as the far background below
     * the horizon.
     */
    private int[] shadowColors;
    private static boolean useShadowMap;
    private long camPos;
    private long camTarget;
    public Matrix3x4 cameraMatrix;
    private FixedVector3 roadPoint;
    private static int shadowSteps;
    public static long camHeightOffset;
    public static long camBack;
    /**
     * Alternates 0/1 for each new sample, so consecutive 140-unit stretches use groundStrips set 0
     * and set 1 in turn.
     */
    private int parity;
    private static int cacheGen;
    /**
     * layerSpeeds and layerY are read per sky layer in drawBand and must have equal lengths; all
     * three stay null until assigned from outside this class.
     */
    public static int[] layerSpeeds;
    public static int[] layerY;
    public static int[] layerScroll;
    public static int skyRepeat;
    public static Image[] skyImages;
    public static int levelNumber;
    private int skyColor;
    private FixedVector3 scratchPos;
    private FixedVector3 scratchCam;
    private static Vector2 sideOffset;
    private int[] carOrder;
    public static int spawnIndex;
    /**
     * Rows of {track position in units, lateral offset in units, model id, side code}, consumed in
     * order by render; spawnIndex equal to the length marks the table as used up.
     */
    private static int[][] spawnTable;
    /**
     * Holds ModelRenderers in the order they were spawned along the track, so index 0 is nearest
     * the camera; during a frame, cars are inserted between them by spawnCars and purged again at
     * the next render.
     */
    private static ObjectList entities;
    private static Random random;
    private boolean groundDirty;
    private static Vector2 cameraDir;
    private static FixedVector3 cameraEye;
    private static int cameraSegment;
    private static long cameraScale;
    public int minDepth;
    /**
     * Reused round-robin through sceneryIndex, so the renderer handed out now is reinitialised
     * again 80 spawns later.
     */
    private static ModelRenderer[] sceneryPool;
    private static int sceneryIndex;
    /**
     * Per sample, {projected screen row, parity}; the 48 rows cap how many live samples render can
     * project.
     */
    private int[][] bandBounds;
    private int topSegment;
    private static FixedVector3 tmpVec;
    private int baseIndex;
    private int endIndex;
    private FixedVector3 stepVec;
    /**
     * Per road point, {left x, y, right x, centre x} in screen pixels; the 96 rows cap the number
     * of track points between camPos and camTarget.
     */
    private int[][] bandPoints;
    private int bandCount;
    /**
     * Two texture sets, indexed by parity, of pre-scaled 2-pixel-high ground rows, each indexed by
     * on-screen pixel width.
     */
    private Image[][] groundStrips;
    /**
     * ARGB pixels of the last ground row followed by its mirror; these are resampled when a span
     * is wider than any pre-scaled strip.
     */
    private int[] horizonStrip;
    private static int lastStripLen;
    /**
     * Output of scaleStrip, shared by every call and valid for lastStripLen pixels only until the
     * next call; 320 entries cover one screen row.
     */
    private static int[] stripBuffer;
    private static int renderPass;
    
    static {
        RoadScene.viewHeight = 240;
        RoadScene.centerOffset = 46;
        RoadScene.fovDeg = 45L;
        // 6588396 is a full turn (see drawBand), so fovDeg × 3294198 / 360 is half the field of
        // view; 120 × 2^40 divided by its fixed-point tangent gives, in fixed point, the depth at
        // which 120 pixels span half the view.
        RoadScene.focalY = 131941395333120L / RandomUtil.tan(RoadScene.fovDeg * 3294198L / 360L);
        // Scales the same focal length to a 160-pixel half width, matching the 320×240 screen used
        // by projectX and projectY.
        RoadScene.focalX = RoadScene.focalY / 120L * 160L;
        RoadScene.scratchCount = 20;
        viewDistance = 20 * 104857600L;
        // One sixteenth of viewDistance, i.e. 125 units.
        RoadScene.frameStep = RoadScene.viewDistance >> 4;
        // About 55.6 units, spacing 72 steps across twice the view distance.
        RoadScene.sampleStep = RoadScene.viewDistance * 2L / 72L;
        RoadScene.models = new TrackMap[255];
        RoadScene.samples = new ObjectList();
        // 2000 / 140 gives 14 shadow colour steps, one per 140-unit sample spacing used in render.
        RoadScene.shadowSteps = (int)(RoadScene.viewDistance / 146800640L);
        // camHeightOffset and camBack are defaults; loadTrack overwrites them from camera.cfg.
        RoadScene.camHeightOffset = 47185920L;
        RoadScene.camBack = 239674514L;
        RoadScene.cacheGen = 0;
        RoadScene.layerSpeeds = null;
        RoadScene.layerY = null;
        RoadScene.layerScroll = null;
        RoadScene.skyRepeat = 1;
        RoadScene.skyImages = null;
        RoadScene.levelNumber = 1;
        RoadScene.sideOffset = new Vector2();
        RoadScene.spawnTable = new int[][] { new int[0] };
        RoadScene.random = new Random();
        RoadScene.cameraDir = new Vector2();
        RoadScene.cameraEye = new FixedVector3();
        RoadScene.sceneryPool = new ModelRenderer[80];
        RoadScene.tmpVec = new FixedVector3();
        RoadScene.stripBuffer = new int[320];
        RoadScene.renderPass = 0;
    }
    
    /**
     * Only allocates working buffers; no track or car is attached until loadTrack runs.
     */
    public RoadScene() {
        this.shadowLevel = 45;
        this.frontIndex = 0;
        this.cameraMatrix = new Matrix3x4();
        this.roadPoint = new FixedVector3();
        new FixedVector3();
        new Random();
        this.skyColor = 16777215;
        this.scratchPos = new FixedVector3();
        this.scratchCam = new FixedVector3();
        this.minDepth = 999;
        this.bandBounds = new int[48][2];
        this.baseIndex = 0;
        this.endIndex = -1;
        this.stepVec = new FixedVector3();
        new FixedVector3();
        new FixedVector3();
        this.bandPoints = new int[96][4];
        this.groundStrips = new Image[2][532];
    }
    
    /**
     * Registers this scene as the shared instance and discards every cached model and shape, so
     * models must be loaded again afterwards.
     */
    public final void initialize() {
        RoadScene.instance = this;
        RoadScene.models = new TrackMap[255];
        TrackMap.releaseMemory();
        Shape.clearCache();
        RoadScene.samples = new ObjectList();
        System.gc();
    }
    
    /**
     * Reads camera settings, builds the shadow gradient, takes the pending spawn objects and
     * pre-scales the ground textures. Exceptions from the track and ground steps are swallowed,
     * which can leave the scene partly set up.
     */
    public final void loadTrack(final RoadCurve track, final Car[] cars, final ConfigReader configReader, final RaceScene raceScene) {
        final ConfigReader cameraConfig = new ConfigReader("/camera.cfg");
        RoadScene.centerOffset = cameraConfig.getInt("cenOff");
        RoadScene.camBack = cameraConfig.getInt("camBack") * 1048576L;
        RoadScene.camHeightOffset = cameraConfig.getInt("camH") * 1048576L;
        RoadScene.esObjectId = configReader.getInt("es");
        RoadScene.hiddenObjectId = -1;
        RoadScene.lapCount = raceScene.lapCount;
        ModelRenderer.resetSlots();
        RoadScene.viewHeight = 240;
        // The pool is refilled here because cleanResources leaves it holding only nulls; render
        // dereferences these entries.
        for (int i = 0; i < RoadScene.sceneryPool.length; ++i) {
            RoadScene.sceneryPool[i] = new ModelRenderer();
        }
        this.carOrder = new int[cars.length];
        for (int j = 0; j < cars.length; ++j) {
            // The car with carType 0 is the player; if several match, the last one wins.
            if (cars[j].carType == 0) {
                this.playerCar = cars[j];
            }
            // carOrder starts as the identity and is re-sorted in place by render every frame.
            this.carOrder[j] = j;
        }
        this.drawnCars = new Car[cars.length];
        final int color1 = configReader.getInt("Color1");
        final int color0 = configReader.getInt("Color0");
        this.shadowColors = new int[RoadScene.shadowSteps];
        System.out.println("  SHADOWFOOLOR     " + RoadScene.shadowSteps);
        final int last = RoadScene.shadowSteps - 1;
        // With Color0 black, Color1 white and 14 steps (last 13), step 1 gets 255 × 1 / 13 = 19 in
        // each channel and step 13 gets pure white.
        for (int k = 0; k < this.shadowColors.length; ++k) {
            // blend each RGB channel from Color0 (k = 0) to Color1 (k = last)
            this.shadowColors[k] = (k >= last) ? color1 : ((k <= 0) ? color0 : ((color1 & 0xFF) * k / last + (color0 & 0xFF) * (last - k) / last + ((color1 >> 8 & 0xFF) * k / last + (color0 >> 8 & 0xFF) * (last - k) / last << 8) + ((color1 >> 16 & 0xFF) * k / last + (color0 >> 16 & 0xFF) * (last - k) / last << 16)));
        }
        this.bgColor = configReader.getInt("BColor");
        this.skyColor = configReader.getInt("skyColor");
        try {
            this.cars = cars;
            this.track = track;
            RoadScene.entities = new ObjectList();
            RoadScene.spawnTable = new int[StageDataLoader.pendingObjects.size()][];
            // Walking downward means the last match, the lowest index whose position passes the
            // test against samplePos, becomes the first object spawned; with no match spawnIndex
            // keeps its old value.
            for (int l = RoadScene.spawnTable.length - 1; l >= 0; --l) {
                RoadScene.spawnTable[l] = (int[])StageDataLoader.pendingObjects.elementAt(l);
                if (track.isWithinHalf(RoadScene.spawnTable[l][0] * 1048576L, RoadScene.samplePos)) {
                    RoadScene.spawnIndex = l;
                }
            }
            // The vector's rows now live in spawnTable, so it is emptied for the next stage load.
            StageDataLoader.pendingObjects.removeAllElements();
            System.gc();
            this.buildGround(configReader.getInt("roadIDA"), configReader.getInt("roadIDB"));
        }
        catch (Exception e) {
            e.toString();
        }
        System.gc();
    }
    
    /**
     * Builds one texture set per road id. Each set covers widths 4 to 531 in steps of 4 and draws
     * from 132 evenly spaced rows of the source image, so wider and nearer spans use rows further
     * down the texture.
     */
    private void buildGround(final int roadIdA, final int roadIdB) {
        RoadScene.useShadowMap = true;
        this.groundStrips = new Image[2][532];
        Image strip = null;
        try {
            int groundId = roadIdA;
            for (int i = 0; i < 2; ++i) {
                if (i == 1) {
                    // Identical ids share one set, and the parity stripes would look the same, so
                    // sampling is switched off entirely.
                    if (roadIdA == roadIdB) {
                        RoadScene.useShadowMap = false;
                        this.groundStrips[1] = this.groundStrips[0];
                        break;
                    }
                    groundId = roadIdB;
                }
                final Image image = ResourceStore.loadImage("ground" + groundId);
                final int width = image.getWidth();
                final int height = image.getHeight();
                strip = Image.createImage(width, 2);
                final Graphics graphics = strip.getGraphics();
                // 8.8 fixed-point source rows per output row; for a 266-pixel-high image this is
                // 512, i.e. two source rows per step.
                final int rowStep = (height << 8) / 133;
                int row = 0;
                for (int j = 1; j < 529; ++j) {
                    // Only multiples of 4 (4, 8, …, 528) get a new scaled image; the next three
                    // widths reuse it, and entries 0 to 3 stay null.
                    if ((j + 4) % 4 == 0) {
                        final int srcY = row * rowStep >> 8;
                        graphics.setClip(0, 0, width, 2);
                        // Shifting the image up by srcY makes the 2-pixel strip show source rows
                        // srcY and srcY + 1.
                        graphics.drawImage(image, 0, -srcY, 0);
                        this.groundStrips[i][j] = ImageUtil.scale(strip, j, 2, 0);
                        for (int k = 1; k < 4; ++k) {
                            this.groundStrips[i][j + k] = this.groundStrips[i][j];
                        }
                        ++row;
                    }
                }
            }
            // the last strip plus its mirrored copy gives the pixel row used beyond the strip table
            final Image horizonImage = Image.createImage(strip.getWidth() << 1, 1);
            final Graphics horizonGraphics = horizonImage.getGraphics();
            horizonGraphics.drawImage(strip, 0, 0, 0);
            GraphicsUtil.drawImageRegion(horizonGraphics, strip, 0, 0, strip.getWidth(), strip.getHeight(), 2, strip.getWidth(), 0, 0);
            this.horizonStrip = ImageUtil.getPixels(horizonImage);
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }
    
    /**
     * Does nothing until skyImages has been allocated; a load failure leaves the slot as it was.
     */
    public static void loadSky(final String name, final int index) {
        if (RoadScene.skyImages != null) {
            try {
                RoadScene.skyImages[index] = ResourceStore.loadImage(name + ".png");
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Returns the track's direction over the next 100 units and stores the matching road point in
     * roadPoint; both results live in shared fields, so a caller must copy them before calling
     * again.
     */
    public final FixedVector3 viewAt(final long trackPos) {
        this.scratchPos.set(this.track.deltaBetween(trackPos, 104857600L));
        this.roadPoint.set(this.track.lastVec);
        return this.scratchPos;
    }
    
    /**
     * (z, -x) is the direction turned a quarter turn in the ground plane; scaling it to lateral
     * and subtracting it moves the road point sideways. The result is the shared scratchCam
     * vector.
     */
    public final FixedVector3 viewAtOffset(final long trackPos, final long lateral) {
        final FixedVector3 direction = this.viewAt(trackPos);
        RoadScene.sideOffset.set(direction.z, -direction.x);
        RoadScene.sideOffset.setLength(lateral);
        this.scratchCam.set(this.roadPoint.x - RoadScene.sideOffset.x, this.roadPoint.y, this.roadPoint.z - RoadScene.sideOffset.y);
        return this.scratchCam;
    }
    
    /**
     * Like viewAtOffset, but both direction and road point are taken ahead units further along,
     * and height is added to y.
     */
    public final FixedVector3 viewAtOffsetShifted(final long trackPos, final long lateral, final long height, final long ahead) {
        final FixedVector3 direction = this.viewAt(trackPos + ahead);
        RoadScene.sideOffset.set(direction.z, -direction.x);
        RoadScene.sideOffset.setLength(lateral);
        this.scratchCam.set(this.roadPoint.x - RoadScene.sideOffset.x, this.roadPoint.y + height, this.roadPoint.z - RoadScene.sideOffset.y);
        return this.scratchCam;
    }
    
    /**
     * Uniform-ish value in [min, max] inclusive; for example randRange(0, 180) takes a remainder
     * modulo 181.
     */
    private static int randRange(final int min, final int max) {
        final int value;
        return ((value = RoadScene.random.nextInt()) < 0) ? (-value % (max + 1 - min) + min) : (value % (max + 1 - min) + min);
    }
    
    /**
     * Both factors are shifted down 10 bits before multiplying so the product fits in a long; the
     * result is plain pixels, with x = 0 landing on column 160 and positive camera x going left.
     */
    public static int projectX(final FixedVector3 point) {
        return (int)((-point.x >> 10) * (RoadScene.focalX >> 10) / point.z + 160L);
    }
    
    /**
     * A point level with the camera (y = 0) lands on row 120 + centerOffset, e.g. 166 with the
     * default offset of 46.
     */
    public static int projectY(final FixedVector3 point) {
        return (int)((-point.y >> 10) * (RoadScene.focalY >> 10) / point.z + 120L + RoadScene.centerOffset);
    }
    
    /**
     * Drops textures, spawn data, entities, models and sky images, and releases each car. The
     * scenery pool is replaced by an array of nulls, so loadTrack must run again before the next
     * render.
     */
    public final void cleanResources() {
        this.groundStrips = null;
        RoadScene.spawnTable = null;
        System.out.println("clean  Res!!!");
        RoadScene.models = new TrackMap[255];
        Shape.clearCache();
        TrackMap.releaseMemory();
        RoadScene.entities = new ObjectList();
        RoadScene.samples = new ObjectList();
        RoadScene.skyImages = null;
        RoadScene.cacheGen = 0;
        RoadScene.sceneryPool = new ModelRenderer[80];
        for (int i = 0; i < RoadScene.models.length; ++i) {
            RoadScene.models[i] = null;
        }
        for (int j = 0; j < this.cars.length; ++j) {
            this.cars[j].release();
        }
        System.gc();
    }
    
    /**
     * Builds an object-to-world transform: a rotation about the vertical axis with cos = heading.y
     * and sin = heading.x, followed by translation to position. The camera matrix in render is the
     * inverse of this for the same heading and eye.
     */
    public static void setupMatrix(final Matrix3x4 matrix, final Vector2 heading, final FixedVector3 position) {
        matrix.m00 = heading.y;
        matrix.m01 = 0L;
        matrix.m02 = heading.x;
        matrix.tx = position.x;
        matrix.m10 = 0L;
        matrix.m11 = 1048576L;
        matrix.m12 = 0L;
        matrix.ty = position.y;
        matrix.m20 = -heading.x;
        matrix.m21 = 0L;
        matrix.m22 = heading.y;
        matrix.tz = position.z;
    }
    
    /**
     * Each frame: set up the camera, extend and trim the shadow samples, retire passed scenery and
     * spawn new scenery, order and merge the cars, project the road points, then draw. drawGround
     * depends on every earlier step having run in this order.
     */
    public final void render(final Graphics graphics) {
        RoadScene.cameraDir.set(this.playerCar.cameraSpring.x, this.playerCar.cameraSpring.y);
        RoadScene.cameraEye.set(this.playerCar.cameraBox);
        RoadScene.cameraSegment = this.playerCar.cameraSegment;
        RoadScene.cameraScale = this.playerCar.baseScale;
        // wrapPos keeps both ends of the view inside [0, trackLength), so camTarget wraps past the
        // finish line; for example with a 1000-unit lap and camPos at 900, camTarget lands at 2900
        // mod 1000 = 900.
        this.camPos = this.wrapPos(this.playerCar.cameraTrackPos);
        this.camTarget = this.wrapPos(this.camPos + RoadScene.viewDistance);
        ModelRenderer.maxDepth = 0L;
        // view matrix: rotation by the player's heading, translation by the rotated, negated eye position
        final Matrix3x4 matrix = this.cameraMatrix;
        matrix.m00 = RoadScene.cameraDir.y;
        matrix.m01 = 0L;
        matrix.m02 = -RoadScene.cameraDir.x;
        // Rotation products of two fixed-point values are shifted by 20; y needs no rotation, so
        // ty is simply the negated eye height.
        matrix.tx = -(RoadScene.cameraEye.x * matrix.m00 + RoadScene.cameraEye.z * matrix.m02) >> 20;
        matrix.m10 = 0L;
        matrix.m11 = 1048576L;
        matrix.m12 = 0L;
        matrix.ty = -RoadScene.cameraEye.y;
        matrix.m20 = RoadScene.cameraDir.x;
        matrix.m21 = 0L;
        matrix.m22 = RoadScene.cameraDir.y;
        matrix.tz = -(RoadScene.cameraEye.x * matrix.m20 + RoadScene.cameraEye.z * matrix.m22) >> 20;
        if (RoadScene.useShadowMap) {
            // Adds samples every 140 units as long as isWithinHalf(camTarget, samplePos) holds, so
            // coverage keeps up with the moving far end of the view.
            while (this.track.isWithinHalf(this.camTarget, RoadScene.samplePos)) {
                final FixedVector3 point = this.track.pointAt(RoadScene.samplePos, RoadScene.cameraSegment);
                final long[] sample = { point.x, point.y, point.z, this.parity++ & 0x1, RoadScene.samplePos };
                RoadScene.samples.add(sample);
                RoadScene.samplePos = (RoadScene.samplePos + 146800640L) % this.track.trackLength;
            }
            int first;
            // first becomes the index of the first sample that passes the test against camPos; the
            // samples before it are dropped.
            for (first = 0; first < RoadScene.samples.getSize(); ++first) {
                if (this.track.isWithinHalf(((long[])RoadScene.samples.get(first))[4], this.camPos)) {
                    break;
                }
            }
            if (first != 0) {
                // drop the samples that are already behind the camera
                int from = 0;
                int to = first - 1;
                if (from > to) {
                    from = to;
                    to = 0;
                }
                // count equals first; for example, with 10 samples and first = 3, items 3 to 9
                // move to 0 to 6 and size becomes 7.
                final int count = to - from + 1;
                for (int m = to + 1; m < RoadScene.samples.size; ++m) {
                    RoadScene.samples.items[m - count] = RoadScene.samples.items[m];
                }
                for (int m = RoadScene.samples.size - (count - 1); m < RoadScene.samples.size; ++m) {
                    RoadScene.samples.items[m] = null;
                }
                RoadScene.samples.size -= count;
            }
            this.topSegment = RoadScene.samples.getSize() - 1;
            // Projects every sample once per frame into bandBounds so drawBand can find the stripe
            // boundaries by screen row alone.
            for (int k = RoadScene.samples.getSize() - 1; k >= 0; --k) {
                final long[] sample = (long[])RoadScene.samples.get(k);
                RoadScene.tmpVec.set(sample[0], sample[1], sample[2]);
                this.cameraMatrix.transformPoint(RoadScene.tmpVec);
                this.bandBounds[k][0] = projectY(RoadScene.tmpVec);
                this.bandBounds[k][1] = (int)sample[3];
            }
            this.frontIndex = this.topSegment;
        }
        boolean releasing = true;
        // Cars are removed unconditionally because spawnCars inserts them again below. Renderers
        // are released from the near end only until the first one that fails the test, since the
        // list is ordered along the track.
        for (int l = 0; l < RoadScene.entities.getSize(); ++l) {
            final Object entity;
            if ((entity = RoadScene.entities.get(l)) instanceof Car) {
                RoadScene.entities.remove(entity);
                --l;
            }
            else if (releasing) {
                final ModelRenderer modelRenderer = (ModelRenderer)entity;
                if (this.track.isWithinHalf(this.camPos, modelRenderer.time)) {
                    RoadScene.entities.remove(modelRenderer);
                    modelRenderer.releaseSlot();
                    --l;
                }
                else {
                    releasing = false;
                }
            }
        }
        // Spawns every table row whose position lies within the view up to camTarget; the loop
        // ends once a row is out of range or the table is used up.
        if (RoadScene.spawnIndex != RoadScene.spawnTable.length) {
            boolean ahead = this.track.isWithinHalf(this.camTarget, RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L);
            while (ahead) {
                final int objectId = RoadScene.spawnTable[RoadScene.spawnIndex][2];
                // A hidden id advances modulo the table length, wrapping to row 0 instead of
                // reaching the used-up sentinel. While hiddenObjectId is -1, rows with id -1 take
                // this path too.
                if (objectId == RoadScene.hiddenObjectId) {
                    RoadScene.spawnIndex = (RoadScene.spawnIndex + 1) % RoadScene.spawnTable.length;
                }
                else {
                    if (objectId != -1) {
                        boolean noFog = false;
                        if (RoadCurve.notFogObjIds != null) {
                            for (int j = 0; j < RoadCurve.notFogObjIds.length; ++j) {
                                if (objectId == RoadCurve.notFogObjIds[j]) {
                                    noFog = true;
                                    break;
                                }
                            }
                        }
                        final int side = RoadScene.spawnTable[RoadScene.spawnIndex][3];
                        // Side codes 11, -11 and 12 act like 1, -1 and 2 but draw the model
                        // mirrored; any other code places nothing yet still advances the index.
                        final boolean mirrored = Math.abs(side) > 10;
                        switch (side) {
                            case -11:
                            // Negative side codes negate the lateral offset, placing the model on
                            // the opposite side of the road.
                            case -1: {
                                RoadScene.entities.add(RoadScene.sceneryPool[RoadScene.sceneryIndex].update(RoadScene.models[objectId], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, -RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, mirrored, noFog));
                                RoadScene.sceneryIndex = (RoadScene.sceneryIndex + 1) % 80;
                                break;
                            }
                            case 0: {
                                RoadScene.entities.add(RoadScene.sceneryPool[RoadScene.sceneryIndex].update(RoadScene.models[objectId], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, mirrored, noFog));
                                RoadScene.sceneryIndex = (RoadScene.sceneryIndex + 1) % 80;
                                break;
                            }
                            case 1:
                            case 11: {
                                RoadScene.entities.add(RoadScene.sceneryPool[RoadScene.sceneryIndex].update(RoadScene.models[objectId], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, mirrored, noFog));
                                RoadScene.sceneryIndex = (RoadScene.sceneryIndex + 1) % 80;
                                break;
                            }
                            // Code 2/12 places two copies, one at +offset and one at -offset,
                            // using two pool slots.
                            case 2:
                            case 12: {
                                RoadScene.entities.add(RoadScene.sceneryPool[RoadScene.sceneryIndex].update(RoadScene.models[objectId], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, mirrored, noFog));
                                RoadScene.sceneryIndex = (RoadScene.sceneryIndex + 1) % 80;
                                RoadScene.entities.add(RoadScene.sceneryPool[RoadScene.sceneryIndex].update(RoadScene.models[objectId], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, -RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, mirrored, noFog));
                                RoadScene.sceneryIndex = (RoadScene.sceneryIndex + 1) % 80;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (++RoadScene.spawnIndex == RoadScene.spawnTable.length) {
                        ahead = false;
                        continue;
                    }
                }
                ahead = this.track.isWithinHalf(this.camTarget, RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L);
            }
        }
        // Pairwise exchange sort. Cars within view of camTarget move ahead of cars that are not,
        // and two in-view cars swap when isWithinHalf(posB, posA) holds. The order persists
        // between frames.
        for (int i = 0; i < this.carOrder.length; ++i) {
            for (int j = i + 1; j < this.carOrder.length; ++j) {
                final int carA = this.carOrder[i];
                final int carB = this.carOrder[j];
                final long posA = this.cars[carA].pos;
                final long posB = this.cars[carB].pos;
                final boolean inViewA = this.track.isWithinHalf(this.camTarget, posA);
                final boolean inViewB = this.track.isWithinHalf(this.camTarget, posB);
                int swap = 0;
                if (inViewA && inViewB) {
                    if (this.track.isWithinHalf(posB, posA)) {
                        swap = 1;
                    }
                }
                else if (inViewB && !inViewA) {
                    swap = 1;
                }
                if (swap != 0) {
                    this.carOrder[i] = carB;
                    this.carOrder[j] = carA;
                }
            }
        }
        // Must follow the purge above: spawnCars casts each entity it walks to ModelRenderer.
        this.spawnCars(this.camPos, this.camTarget);
        // disWidth is halved for the road half-width and scaled by 20 into the units of the
        // camera-space offsets used by computeBand.
        final long halfWidth = this.track.disWidth / 2L * 20L;
        this.bandCount = 0;
        final int length = this.track.segmentDistances.length;
        this.baseIndex = RoadScene.cameraSegment;
        // Road points run from the interpolated camera position, through every segment vertex up
        // to endIndex, to the interpolated far end.
        this.endIndex = this.track.findSegment(this.camTarget, this.baseIndex);
        this.stepVec.set(this.track.interpolatePoint(this.camPos, this.baseIndex));
        this.computeBand(this.stepVec, this.bandPoints[this.bandCount++], halfWidth);
        // Segment count modulo length - 1, so the walk can cross the lap start; e.g. length 101,
        // base 98, end 3 gives (3 - 98 + 100) % 100 = 5 vertices: 99, 0, 1, 2, 3.
        final int steps = (this.endIndex - this.baseIndex + (length - 1)) % (length - 1);
        for (int s = 0; s < steps; ++s) {
            final int segment = (this.baseIndex + 1 + s) % (length - 1);
            this.stepVec.set(this.track.getPoint(segment));
            this.computeBand(this.stepVec, this.bandPoints[this.bandCount++], halfWidth);
        }
        this.stepVec.set(this.track.interpolatePoint(this.camTarget, this.endIndex));
        this.computeBand(this.stepVec, this.bandPoints[this.bandCount], halfWidth);
        ++this.bandCount;
        graphics.setClip(0, 0, 320, 240);
        this.drawGround(graphics);
        this.updateHiddenObject();
        // Two calls draw two random pairs of lines while nitro is active and the car has not
        // crashed.
        if (this.playerCar.nitroLevel != 0 && !this.playerCar.isCrashed) {
            drawSpeedLines(graphics);
            drawSpeedLines(graphics);
        }
    }
    
    private void updateHiddenObject() {
        // Hides the es object while the player's trackOffset lies in [1, lapCount) and shows it
        // otherwise.
        if (this.playerCar.trackOffset < RoadScene.lapCount && this.playerCar.trackOffset >= 1) {
            RoadScene.hiddenObjectId = RoadScene.esObjectId;
        }
        else {
            RoadScene.hiddenObjectId = -1;
        }
    }
    
    /**
     * Draws a pair of lines through the screen centre at a random angle from 0 to 180 degrees;
     * with a 320×240 clip, inner runs from 106 to 160 pixels and outer is always 160. An angle of
     * exactly 90 draws nothing.
     */
    public static void drawSpeedLines(final Graphics graphics) {
        if (RaceScene.racePaused) {
            return;
        }
        graphics.setColor(15461355);
        final int inner = randRange(graphics.getClipWidth() / 3, graphics.getClipWidth() / 2);
        final int outer = randRange(graphics.getClipWidth() / 2, graphics.getClipHeight() / 3 << 1);
        final int centerX = graphics.getClipWidth() >> 1;
        final int centerY = graphics.getClipHeight() >> 1;
        final int angle;
        if ((angle = randRange(0, 180)) < 90) {
            // angle × 3294198 / 180 converts degrees into the angle unit of RandomUtil, in which
            // 6588396 is a full turn.
            final long sin = RandomUtil.sin(angle * 3294198L / 180L);
            final long cos = RandomUtil.cos(angle * 3294198L / 180L);
            graphics.drawLine(centerX - (int)(inner * cos >> 20), centerY - (int)(inner * sin >> 20), centerX - (int)(outer * cos >> 20), centerY - (int)(outer * sin >> 20));
            graphics.drawLine(centerX + (int)(inner * cos >> 20), centerY + (int)(inner * sin >> 20), centerX + (int)(outer * cos >> 20), centerY + (int)(outer * sin >> 20));
        }
        else if (angle > 90) {
            final long sin = RandomUtil.sin((180 - angle) * 3294198L / 180L);
            final long cos = RandomUtil.cos((180 - angle) * 3294198L / 180L);
            graphics.drawLine(centerX + (int)(inner * cos >> 20), centerY - (int)(inner * sin >> 20), centerX + (int)(outer * cos >> 20), centerY - (int)(outer * sin >> 20));
            graphics.drawLine(centerX - (int)(inner * cos >> 20), centerY + (int)(inner * sin >> 20), centerX - (int)(outer * cos >> 20), centerY + (int)(outer * sin >> 20));
        }
    }
    
    /**
     * Painter's pass from the far band to the near one: each road band is drawn, then every entity
     * located in that band's segment. Entities still pending after the band loop, including the
     * player car, are drawn last.
     */
    private void drawGround(final Graphics graphics) {
        this.groundDirty = true;
        int i = this.bandCount - 2;
        int lastBand = -1;
        int next = RoadScene.entities.size - 1;
        this.shadowIdx = 0;
        while (i >= 0) {
            // After an entity is drawn, i is incremented back so the same segment is checked for
            // the next entity, and lastBand stops the band itself from being redrawn.
            if (i != lastBand) {
                this.drawBand(graphics, this.bandPoints[i], this.bandPoints[i + 1]);
            }
            lastBand = i;
            final int segment = (this.baseIndex + i) % (this.track.segmentDistances.length - 1);
            final long segmentPos = this.track.segmentDistances[segment];
            --i;
            if (next >= 0) {
                final Object entity = RoadScene.entities.items[next];
                // A rival car in this segment is drawn here. The player car, or a car not yet in
                // this segment, holds the cursor, so entities nearer than it are left for the loop
                // after this one.
                if (entity instanceof Car) {
                    final Car car;
                    if ((car = (Car)entity) != this.playerCar && this.track.isWithinHalf(car.pos, segmentPos)) {
                        car.drawRivalMarker(graphics, this.camPos, RoadScene.cameraScale, this);
                        --next;
                        ++i;
                    }
                    continue;
                }
                final ModelRenderer modelRenderer = (ModelRenderer)entity;
                if (this.track.isWithinHalf(modelRenderer.time, segmentPos)) {
                    long relDist;
                    // Wraps a distance that went past the lap start; with a 1000-unit lap, time 10
                    // and player at 990, -980 becomes 20.
                    if ((relDist = modelRenderer.time - this.playerCar.pos) < -this.track.trackLength / 2L) {
                        relDist = (relDist + this.track.trackLength) % this.track.trackLength;
                    }
                    modelRenderer.draw(graphics, this.camPos, relDist, null);
                    --next;
                    ++i;
                }
            }
        }
        int carCount = 0;
        for (int j = next; j >= 0; --j) {
            final Object entity;
            if ((entity = RoadScene.entities.items[j]) instanceof Car) {
                this.drawnCars[carCount] = (Car)entity;
                ++carCount;
            }
            else {
                final ModelRenderer modelRenderer = (ModelRenderer)entity;
                long relDist;
                if ((relDist = modelRenderer.time - this.playerCar.pos) < -this.track.trackLength / 2L) {
                    relDist = (relDist + this.track.trackLength) % this.track.trackLength;
                }
                modelRenderer.draw(graphics, this.camPos, relDist, null);
            }
        }
        // Cars are drawn after the remaining scenery, so they appear on top of it.
        if (carCount != 0) {
            for (int k = 0; k < carCount; ++k) {
                if (this.drawnCars[k] == this.playerCar) {
                    this.drawnCars[k].drawCar(graphics, this);
                }
                else {
                    this.drawnCars[k].drawRivalMarker(graphics, this.camPos, RoadScene.cameraScale, this);
                }
            }
        }
    }
    
    /**
     * The first call in a frame also paints the background above and below the farthest band. Each
     * call then fills the trapezoid between two projected road points two rows at a time, with
     * shadow colour underneath and textured or resampled road on top.
     */
    private void drawBand(final Graphics graphics, final int[] near, final int[] far) {
        final int nearLeft = near[0];
        final int nearRight = near[2];
        int nearY = near[1];
        final int farLeft = far[0];
        final int farRight = far[2];
        final int farY = far[1];
        final int nearCenter = near[3];
        final int farCenter = far[3];
        if (this.groundDirty) {
            this.groundDirty = false;
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(this.bgColor);
            graphics.setClip(0, 0, 320, farY);
            graphics.fillRect(0, 0, 320, farY);
            graphics.setClip(0, 0, 320, 240);
            // The sky is tiled from skyImages[0] at each layer's row, unless the level is 49 and
            // MainCanvas.levelId is 0, in which case a flat skyColor is used.
            if (RoadScene.levelNumber != 49 || MainCanvas.levelId != 0) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // a full turn in 20-bit fixed point
                final long fullTurn = 6588396L;
                final Image image = RoadScene.skyImages[0];
                final int width = image.getWidth();
                final long heading = RandomUtil.atan2(this.playerCar.cameraSpring.y, this.playerCar.cameraSpring.x);
                for (int j = 0; j < RoadScene.layerY.length; ++j) {
                    // Speeds are divided by 100 in integer maths, so speeds under 100 leave a
                    // layer still and 250 scrolls at twice the heading. The double modulo keeps
                    // scroll in [0, fullTurn) for negative headings.
                    final long scroll = (-heading * (RoadScene.layerSpeeds[j] / 100) % fullTurn + fullTurn) % fullTurn;
                    final int startX = (clipX + (int)(scroll * width / fullTurn)) % width;
                    for (int k = -startX; k < 320; k += width) {
                        graphics.drawImage(image, k, RoadScene.layerY[j], Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                graphics.setClip(clipX, clipY, 320, clipHeight);
            }
            else {
                graphics.setColor(this.skyColor);
                graphics.fillRect(0, 0, 320, farY);
            }
            this.minDepth = 999;
            graphics.setColor(this.shadowColors[0]);
            graphics.fillRect(0, farY, 320, 240);
            graphics.setClip(0, 0, 320, 240);
        }
        final int rows = nearY - farY;
        // rows is taken before nearY is clamped to viewHeight, so edge slopes stay correct when
        // the band is cut off at the bottom.
        if (rows > 0 && farY <= RoadScene.viewHeight) {
            if (nearY > RoadScene.viewHeight) {
                nearY = RoadScene.viewHeight;
            }
            // edges advance in 16.16 fixed point, two rows per step
            final int rowStep = 131072 / rows;
            final int leftStep = (nearLeft - farLeft) * rowStep;
            final int rightStep = (nearRight - farRight) * rowStep;
            final int centerStep = (nearCenter - farCenter) * rowStep;
            int left = farLeft << 16;
            int right = farRight << 16;
            int center = farCenter << 16;
            int nextBandY = 0;
            int stripSet = 0;
            graphics.setColor(this.shadowColors[this.shadowIdx]);
            if (RoadScene.useShadowMap) {
                final int[] bound = this.bandBounds[this.frontIndex];
                nextBandY = bound[0];
                stripSet = bound[1];
            }
            Image[] strips = this.groundStrips[stripSet];
            final int length = strips.length;
            for (int y = farY; y < nearY; y += 2) {
                // Once the scanline passes the next sample's screen row, the next-nearer sample's
                // texture set and a darker shadow step take over; the step index stops at
                // shadowSteps - 1.
                if (RoadScene.useShadowMap && y > nextBandY && this.frontIndex > 0) {
                    --this.frontIndex;
                    final int[] bound = this.bandBounds[this.frontIndex];
                    nextBandY = bound[0];
                    strips = this.groundStrips[bound[1]];
                    if (++this.shadowIdx >= RoadScene.shadowSteps) {
                        --this.shadowIdx;
                    }
                    graphics.setColor(this.shadowColors[this.shadowIdx]);
                }
                if (y == farY) {
                    graphics.setClip(0, farY, 320, rows);
                }
                // Spans are measured from the projected centre line, so the left and right halves
                // can differ in width on curves.
                final int leftSpan = center - left >> 16;
                final int rightSpan = right - center >> 16;
                for (int dy = 0; dy < 2; ++dy) {
                    graphics.drawLine(0, y + dy, 320, y + dy);
                }
                int remaining;
                int rightX;
                // A span inside the strip table uses the pre-scaled strip; leftover columns
                // (remaining, 0 to 3 because widths come in steps of 4) are added to the right
                // half's width.
                if (leftSpan < length) {
                    final int leftX = left >> 16;
                    final Image strip = strips[leftSpan];
                    final int stripWidth = strip.getWidth();
                    strip.getHeight();
                    remaining = leftSpan - stripWidth;
                    rightX = leftX + stripWidth;
                    graphics.drawImage(strip, leftX, y, 0);
                }
                else {
                    final int centerX = center >> 16;
                    final Image strip = strips[length - 1];
                    final int stripWidth = strip.getWidth();
                    final int stripHeight = strip.getHeight();
                    remaining = length - stripWidth - 1;
                    final int stripX = centerX - stripWidth;
                    rightX = stripX + stripWidth;
                    graphics.setClip(0, y, 320, stripHeight);
                }
                // The right half uses the mirrored copy of the strip for its width, so the two
                // halves meet at the centre.
                final int rightIndex = rightSpan + remaining;
                if (rightIndex < length) {
                    final Image strip = strips[rightIndex];
                    final int stripWidth = strip.getWidth();
                    GraphicsUtil.drawImageRegion(graphics, strip, 0, 0, stripWidth, strip.getHeight(), 2, rightX, y, 0);
                }
                else {
                    final int leftX = left >> 16;
                    final int spanWidth = leftSpan + rightIndex;
                    if (leftX < 0) {
                        final int cut = Math.abs(leftX);
                        final int startFrac = (cut << 16) / spanWidth;
                        int endX;
                        int endFrac;
                        if (spanWidth + leftX > 320) {
                            endX = Math.abs(leftX) + 320;
                            endFrac = (endX << 16) / spanWidth;
                        }
                        else {
                            endX = spanWidth;
                            endFrac = 65536;
                        }
                        final int count = Math.abs(endX - cut);
                        final int[] pixels = scaleStrip(this.horizonStrip, startFrac, endFrac, count);
                        if (pixels != null) {
                            for (int dy = 0; dy < 2; ++dy) {
                                graphics.drawRGB(pixels, 0, RoadScene.lastStripLen, 0, y + dy, RoadScene.lastStripLen, 1, true);
                            }
                        }
                    }
                    else {
                        int endX;
                        int endFrac;
                        if (spanWidth + leftX > 320) {
                            endX = 320 - leftX;
                            endFrac = (endX << 16) / spanWidth;
                        }
                        else {
                            endX = spanWidth;
                            endFrac = 65536;
                        }
                        final int[] pixels = scaleStrip(this.horizonStrip, 0, endFrac, Math.abs(endX));
                        if (pixels != null) {
                            for (int dy = 0; dy < 2; ++dy) {
                                graphics.drawRGB(pixels, 0, RoadScene.lastStripLen, leftX, y + dy, RoadScene.lastStripLen, 1, true);
                            }
                        }
                    }
                }
                // Edges advance in 16.16 once per two-row step.
                left += leftStep;
                right += rightStep;
                center += centerStep;
            }
            graphics.setClip(0, 0, 320, 240);
        }
    }
    
    /**
     * Restarts scenery spawning from a given table row with an empty entity list and starts the
     * pool again from its first renderer.
     */
    public static void resetSpawn(final int spawnIndex) {
        RoadScene.spawnIndex = spawnIndex;
        RoadScene.sceneryIndex = 0;
        RoadScene.entities = new ObjectList();
    }
    
    /**
     * Toggles a model through the RoadCurve.baoSongIds mapping, not by raw model id.
     */
    public static void setObjectEnabled(final int index, final boolean enabled) {
        RoadScene.models[RoadCurve.baoSongIds[index]].enabled = enabled;
    }
    
    /**
     * Merges cars into the entity list. Walking from the far end, a car is inserted just after the
     * first renderer where isWithinHalf(pos, time) holds. Cars outside the view are consumed
     * without being placed, and the method stops at the first car that fails the camPos test. Cars
     * still unplaced after the walk go to the front.
     */
    private void spawnCars(final long camPos, final long camTarget) {
        if (this.carOrder.length == 0) {
            return;
        }
        int placed = 0;
        for (int i = RoadScene.entities.size - 1; i >= 0; --i) {
            if (placed >= this.carOrder.length) {
                return;
            }
            final ModelRenderer modelRenderer = (ModelRenderer)RoadScene.entities.items[i];
            final int carIndex = this.carOrder[placed];
            final Car car = this.cars[carIndex];
            final long pos;
            if (this.track.isWithinHalf(camPos, pos = car.pos)) {
                return;
            }
            if (this.track.isWithinHalf(camTarget, pos)) {
                if (this.track.isWithinHalf(pos, modelRenderer.time)) {
                    if (car.aiModels != null) {
                        for (int j = 0; j < car.aiModels.length; ++j) {
                            car.aiModels[j].setPosition(car.worldPos, car.pos);
                        }
                    }
                    if (i + 1 >= RoadScene.entities.size) {
                        RoadScene.entities.add(car);
                    }
                    else {
                        RoadScene.entities.insert(i + 1, car);
                    }
                    ++placed;
                    // Incrementing i cancels the loop's decrement, so the same renderer is tested
                    // against the next car.
                    ++i;
                }
            }
            else {
                ++placed;
                ++i;
            }
        }
        while (placed < this.carOrder.length) {
            final int carIndex = this.carOrder[placed];
            final Car car = this.cars[carIndex];
            if (this.track.isWithinHalf(camPos, car.pos)) {
                return;
            }
            if (car.aiModels != null) {
                for (int k = 0; k < car.aiModels.length; ++k) {
                    car.aiModels[k].setPosition(car.worldPos, car.pos);
                }
            }
            RoadScene.entities.insert(0, car);
            ++placed;
        }
    }
    
    /**
     * Valid for pos down to -trackLength; with a 1000-unit lap, -30 becomes 970 and 1200 becomes
     * 200.
     */
    private long wrapPos(final long pos) {
        return (pos + this.track.trackLength) % this.track.trackLength;
    }
    
    /**
     * Transforms point in place into camera space, then projects its centre and both edges;
     * band[0] gets x + halfWidth because projectX negates x.
     */
    private void computeBand(final FixedVector3 point, final int[] band, final long halfWidth) {
        this.cameraMatrix.transformPoint(point);
        // Clamping depth at 80 units keeps very near or behind-camera points from dividing by a
        // tiny or negative z.
        if (point.z < 83886080L) {
            point.z = 83886080L;
        }
        band[3] = projectX(point);
        point.x += halfWidth;
        band[0] = projectX(point);
        band[1] = projectY(point);
        point.x -= halfWidth << 1;
        band[2] = projectX(point);
    }
    
    /**
     * Nearest-neighbour resampling of src between fractions startFrac and endFrac (16.16) into
     * count pixels. Input with no visible range or no pixels returns null, and count must not
     * exceed 320.
     */
    private static int[] scaleStrip(final int[] src, final int startFrac, final int endFrac, final int count) {
        if (startFrac >= 65536 || endFrac < 0 || count <= 0) {
            return null;
        }
        final int length = src.length;
        // With a 512-pixel source, startFrac 8192 and endFrac 34406 over 320 pixels, start is 64
        // << 16 and step is 41942, about 0.64 source pixels per output pixel.
        final int start = length * startFrac;
        final int end = length * endFrac;
        final int step = (end - start) / count;
        int pos = start;
        int i = 0;
        // unrolled by eight, remainder below
        while (i < (count / 8 << 3)) {
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
        }
        while (i < count) {
            RoadScene.stripBuffer[i++] = src[pos >> 16];
            pos += step;
        }
        // drawRGB uses this as both scanline length and width, so it must be read before the next
        // call.
        RoadScene.lastStripLen = count;
        return RoadScene.stripBuffer;
    }
}
