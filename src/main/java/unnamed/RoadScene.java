package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadScene
{
    private int shadowLevel;
    public RoadCurve track;
    public static RoadScene instance;
    private static int viewHeight;
    private static int centerOffset;
    private static long headingDeg;
    private static long focalY;
    private static long focalX;
    private static int scratchCount;
    public static final long trackLength;
    public static long frameStep;
    public static long sampleStep;
    private Car playerCar;
    private Car[] cars;
    private int bgColor;
    public static TrackMap[] soundChannels;
    private static ObjectList samples;
    private int frontIndex;
    public static long playPos;
    private static int activeLane;
    private static int esValue;
    private static int maxDistance;
    private Car[] drawnCars;
    private int shadowIdx;
    private int[] shadowColors;
    private static boolean useShadowMap;
    private long camPos;
    private long camTarget;
    public Matrix3x4 cameraMatrix;
    private FixedVector3 eyePos;
    private static int shadowSteps;
    public static long camHeightOffset;
    public static long camBack;
    private int parity;
    private static int cacheGen;
    public static int[] layerAngles;
    public static int[] layerY;
    public static int[] layerScroll;
    public static int roadSetCount;
    public static Image[] skyImages;
    public static int levelNumber;
    private int skyColor;
    private FixedVector3 scratchPos;
    private FixedVector3 scratchCam;
    private static Vector2 camOffset;
    private int[] carOrder;
    public static int spawnIndex;
    private static int[][] spawnTable;
    private static ObjectList entities;
    private static Random random;
    private boolean groundDirty;
    private static Vector2 playerPos;
    private static FixedVector3 cameraRotation;
    private static int playerSpeed;
    private static long playerPhase;
    public int minDepth;
    private static ModelRenderer[] effectPool;
    private static int effectIndex;
    private int[][] bandBounds;
    private int topSegment;
    private static FixedVector3 tmpVec;
    private int baseIndex;
    private int endIndex;
    private FixedVector3 stepVec;
    private int[][] bandPoints;
    private int bandCount;
    private Image[][] groundStrips;
    private int[] horizonStrip;
    private static int lastStripLen;
    private static int[] stripBuffer;
    private static int renderPass;
    
    static {
        RoadScene.viewHeight = 240;
        RoadScene.centerOffset = 46;
        RoadScene.headingDeg = 45L;
        RoadScene.focalY = 131941395333120L / RandomUtil.tan(RoadScene.headingDeg * 3294198L / 360L);
        RoadScene.focalX = RoadScene.focalY / 120L * 160L;
        RoadScene.scratchCount = 20;
        trackLength = 20 * 104857600L;
        RoadScene.frameStep = RoadScene.trackLength >> 4;
        RoadScene.sampleStep = RoadScene.trackLength * 2L / 72L;
        RoadScene.soundChannels = new TrackMap[255];
        RoadScene.samples = new ObjectList();
        RoadScene.shadowSteps = (int)(RoadScene.trackLength / 146800640L);
        RoadScene.camHeightOffset = 47185920L;
        RoadScene.camBack = 239674514L;
        RoadScene.cacheGen = 0;
        RoadScene.layerAngles = null;
        RoadScene.layerY = null;
        RoadScene.layerScroll = null;
        RoadScene.roadSetCount = 1;
        RoadScene.skyImages = null;
        RoadScene.levelNumber = 1;
        RoadScene.camOffset = new Vector2();
        RoadScene.spawnTable = new int[][] { new int[0] };
        RoadScene.random = new Random();
        RoadScene.playerPos = new Vector2();
        RoadScene.cameraRotation = new FixedVector3();
        RoadScene.effectPool = new ModelRenderer[80];
        RoadScene.tmpVec = new FixedVector3();
        RoadScene.stripBuffer = new int[320];
        RoadScene.renderPass = 0;
    }
    
    public RoadScene() {
        this.shadowLevel = 45;
        this.frontIndex = 0;
        this.cameraMatrix = new Matrix3x4();
        this.eyePos = new FixedVector3();
        new FixedVector3();
        final int[] array = { 100, 105, 110 };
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
    
    public final void initialize() {
        RoadScene.instance = this;
        RoadScene.soundChannels = new TrackMap[255];
        TrackMap.releaseMemory();
        Shape.clearCache();
        RoadScene.samples = new ObjectList();
        System.gc();
    }
    
    public final void loadTrack(final RoadCurve track, final Car[] cars, final ConfigReader configReader, final RaceScene raceScene) {
        final ConfigReader configReader2 = new ConfigReader("/camera.cfg");
        RoadScene.centerOffset = configReader2.getInt("cenOff");
        RoadScene.camBack = configReader2.getInt("camBack") * 1048576L;
        RoadScene.camHeightOffset = configReader2.getInt("camH") * 1048576L;
        RoadScene.esValue = configReader.getInt("es");
        RoadScene.activeLane = -1;
        RoadScene.maxDistance = raceScene.lapCount;
        ModelRenderer.resetSlots();
        RoadScene.viewHeight = 240;
        for (int i = 0; i < RoadScene.effectPool.length; ++i) {
            RoadScene.effectPool[i] = new ModelRenderer();
        }
        this.carOrder = new int[cars.length];
        for (int j = 0; j < cars.length; ++j) {
            if (cars[j].carType == 0) {
                this.playerCar = cars[j];
            }
            this.carOrder[j] = j;
        }
        this.drawnCars = new Car[cars.length];
        final int int1 = configReader.getInt("Color1");
        final int int2 = configReader.getInt("Color0");
        this.shadowColors = new int[RoadScene.shadowSteps];
        System.out.println("  SHADOWFOOLOR     " + RoadScene.shadowSteps);
        final int last = RoadScene.shadowSteps - 1;
        for (int k = 0; k < this.shadowColors.length; ++k) {
            // blend each RGB channel from Color0 (k = 0) to Color1 (k = last)
            this.shadowColors[k] = (k >= last) ? int1 : ((k <= 0) ? int2 : ((int1 & 0xFF) * k / last + (int2 & 0xFF) * (last - k) / last + ((int1 >> 8 & 0xFF) * k / last + (int2 >> 8 & 0xFF) * (last - k) / last << 8) + ((int1 >> 16 & 0xFF) * k / last + (int2 >> 16 & 0xFF) * (last - k) / last << 16)));
        }
        this.bgColor = configReader.getInt("BColor");
        this.skyColor = configReader.getInt("skyColor");
        try {
            this.cars = cars;
            this.track = track;
            RoadScene.entities = new ObjectList();
            RoadScene.spawnTable = new int[StageDataLoader.pendingObjects.size()][];
            for (int l = RoadScene.spawnTable.length - 1; l >= 0; --l) {
                RoadScene.spawnTable[l] = (int[])StageDataLoader.pendingObjects.elementAt(l);
                if (track.isWithinHalf(RoadScene.spawnTable[l][0] * 1048576L, RoadScene.playPos)) {
                    RoadScene.spawnIndex = l;
                }
            }
            StageDataLoader.pendingObjects.removeAllElements();
            System.gc();
            this.buildGround(configReader.getInt("roadIDA"), configReader.getInt("roadIDB"));
        }
        catch (Exception obj) {
            obj.toString();
        }
        System.gc();
    }
    
    private void buildGround(final int n, final int n2) {
        RoadScene.useShadowMap = true;
        this.groundStrips = new Image[2][532];
        Image strip = null;
        try {
            int n3 = n;
            for (int i = 0; i < 2; ++i) {
                if (i == 1) {
                    if (n == n2) {
                        RoadScene.useShadowMap = false;
                        this.groundStrips[1] = this.groundStrips[0];
                        break;
                    }
                    n3 = n2;
                }
                final Image image = ResourceStore.loadImage("ground" + n3);
                final int width = image.getWidth();
                final int height = image.getHeight();
                strip = Image.createImage(width, 2);
                final Graphics graphics = strip.getGraphics();
                final int n5 = (height << 8) / 133;
                int n6 = 0;
                for (int j = 1; j < 529; ++j) {
                    if ((j + 4) % 4 == 0) {
                        final int n7 = n6 * n5 >> 8;
                        graphics.setClip(0, 0, width, 2);
                        graphics.drawImage(image, 0, -n7, 0);
                        this.groundStrips[i][j] = ImageUtil.scale(strip, j, 2, 0);
                        for (int k = 1; k < 4; ++k) {
                            this.groundStrips[i][j + k] = this.groundStrips[i][j];
                        }
                        ++n6;
                    }
                }
            }
            // the last strip plus its mirrored copy gives the pixel row used beyond the strip table
            final Image createImage = Image.createImage(strip.getWidth() << 1, 1);
            final Graphics graphics2 = createImage.getGraphics();
            graphics2.drawImage(strip, 0, 0, 0);
            GraphicsUtil.drawImageRegion(graphics2, strip, 0, 0, strip.getWidth(), strip.getHeight(), 2, strip.getWidth(), 0, 0);
            this.horizonStrip = ImageUtil.getPixels(createImage);
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
    }
    
    public static void loadSky(final String s, final int n) {
        if (RoadScene.skyImages != null) {
            try {
                RoadScene.skyImages[n] = ResourceStore.loadImage(s + ".png");
            }
            catch (Exception ex) {}
        }
    }
    
    public final FixedVector3 viewAt(final long n) {
        this.scratchPos.set(this.track.deltaBetween(n, 104857600L));
        this.eyePos.set(this.track.lastVec);
        return this.scratchPos;
    }
    
    public final FixedVector3 viewAtOffset(final long n, final long n2) {
        final FixedVector3 viewAt = this.viewAt(n);
        RoadScene.camOffset.set(viewAt.z, -viewAt.x);
        RoadScene.camOffset.setLength(n2);
        this.scratchCam.set(this.eyePos.x - RoadScene.camOffset.x, this.eyePos.y, this.eyePos.z - RoadScene.camOffset.y);
        return this.scratchCam;
    }
    
    public final FixedVector3 viewAtOffset4(final long n, final long n2, final long n3, final long n4) {
        final FixedVector3 viewAt = this.viewAt(n + n4);
        RoadScene.camOffset.set(viewAt.z, -viewAt.x);
        RoadScene.camOffset.setLength(n2);
        this.scratchCam.set(this.eyePos.x - RoadScene.camOffset.x, this.eyePos.y + n3, this.eyePos.z - RoadScene.camOffset.y);
        return this.scratchCam;
    }
    
    private static int randRange(final int n, final int n2) {
        final int nextInt;
        return ((nextInt = RoadScene.random.nextInt()) < 0) ? (-nextInt % (n2 + 1 - n) + n) : (nextInt % (n2 + 1 - n) + n);
    }
    
    public static int projectX(final FixedVector3 fixedVector3) {
        return (int)((-fixedVector3.x >> 10) * (RoadScene.focalX >> 10) / fixedVector3.z + 160L);
    }
    
    public static int projectY(final FixedVector3 fixedVector3) {
        return (int)((-fixedVector3.y >> 10) * (RoadScene.focalY >> 10) / fixedVector3.z + 120L + RoadScene.centerOffset);
    }
    
    public final void cleanResources() {
        this.groundStrips = null;
        RoadScene.spawnTable = null;
        System.out.println("clean  Res!!!");
        RoadScene.soundChannels = new TrackMap[255];
        Shape.clearCache();
        TrackMap.releaseMemory();
        RoadScene.entities = new ObjectList();
        RoadScene.samples = new ObjectList();
        RoadScene.skyImages = null;
        RoadScene.cacheGen = 0;
        final int[] array = { 100, 105, 110 };
        RoadScene.effectPool = new ModelRenderer[80];
        for (int i = 0; i < RoadScene.soundChannels.length; ++i) {
            RoadScene.soundChannels[i] = null;
        }
        for (int j = 0; j < this.cars.length; ++j) {
            this.cars[j].release();
        }
        System.gc();
    }
    
    public static void setupMatrix(final Matrix3x4 matrix3x4, final Vector2 vector2, final FixedVector3 fixedVector3) {
        matrix3x4.m00 = vector2.y;
        matrix3x4.m01 = 0L;
        matrix3x4.m02 = vector2.x;
        matrix3x4.tx = fixedVector3.x;
        matrix3x4.m10 = 0L;
        matrix3x4.m11 = 1048576L;
        matrix3x4.m12 = 0L;
        matrix3x4.ty = fixedVector3.y;
        matrix3x4.m20 = -vector2.x;
        matrix3x4.m21 = 0L;
        matrix3x4.m22 = vector2.y;
        matrix3x4.tz = fixedVector3.z;
    }
    
    public final void render(final Graphics graphics) {
        RoadScene.playerPos.set(this.playerCar.cameraSpring.x, this.playerCar.cameraSpring.y);
        RoadScene.cameraRotation.set(this.playerCar.cameraBox);
        RoadScene.playerSpeed = this.playerCar.cameraSegment;
        RoadScene.playerPhase = this.playerCar.baseScale;
        this.camPos = this.wrapPos(this.playerCar.cameraTrackPos);
        this.camTarget = this.wrapPos(this.camPos + RoadScene.trackLength);
        ModelRenderer.maxDepth = 0L;
        // view matrix: rotation by the player's heading, translation by the rotated, negated eye position
        final Matrix3x4 matrix = this.cameraMatrix;
        matrix.m00 = RoadScene.playerPos.y;
        matrix.m01 = 0L;
        matrix.m02 = -RoadScene.playerPos.x;
        matrix.tx = -(RoadScene.cameraRotation.x * matrix.m00 + RoadScene.cameraRotation.z * matrix.m02) >> 20;
        matrix.m10 = 0L;
        matrix.m11 = 1048576L;
        matrix.m12 = 0L;
        matrix.ty = -RoadScene.cameraRotation.y;
        matrix.m20 = RoadScene.playerPos.x;
        matrix.m21 = 0L;
        matrix.m22 = RoadScene.playerPos.y;
        matrix.tz = -(RoadScene.cameraRotation.x * matrix.m20 + RoadScene.cameraRotation.z * matrix.m22) >> 20;
        final long camPos = this.camPos;
        final long camTarget = this.camTarget;
        if (RoadScene.useShadowMap) {
            while (this.track.isWithinHalf(camTarget, RoadScene.playPos)) {
                final FixedVector3 pointAt = this.track.pointAt(RoadScene.playPos, RoadScene.playerSpeed);
                final long[] sample = { pointAt.x, pointAt.y, pointAt.z, this.parity++ & 0x1, RoadScene.playPos };
                RoadScene.samples.add(sample);
                RoadScene.playPos = (RoadScene.playPos + 146800640L) % this.track.trackLength;
            }
            int first;
            for (first = 0; first < RoadScene.samples.getSize(); ++first) {
                if (this.track.isWithinHalf(((long[])RoadScene.samples.get(first))[4], camPos)) {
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
            for (int k = RoadScene.samples.getSize() - 1; k >= 0; --k) {
                final long[] array3 = (long[])RoadScene.samples.get(k);
                RoadScene.tmpVec.set(array3[0], array3[1], array3[2]);
                this.cameraMatrix.transformPoint(RoadScene.tmpVec);
                this.bandBounds[k][0] = projectY(RoadScene.tmpVec);
                this.bandBounds[k][1] = (int)array3[3];
            }
            this.frontIndex = this.topSegment;
        }
        boolean releasing = true;
        for (int l = 0; l < RoadScene.entities.getSize(); ++l) {
            final Object value;
            if ((value = RoadScene.entities.get(l)) instanceof Car) {
                RoadScene.entities.remove(value);
                --l;
            }
            else if (releasing) {
                final ModelRenderer modelRenderer = (ModelRenderer)value;
                if (this.track.isWithinHalf(camPos, modelRenderer.time)) {
                    RoadScene.entities.remove(modelRenderer);
                    modelRenderer.releaseSlot();
                    --l;
                }
                else {
                    releasing = false;
                }
            }
        }
        if (RoadScene.spawnIndex != RoadScene.spawnTable.length) {
            boolean ahead = this.track.isWithinHalf(camTarget, RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L);
            while (ahead) {
                final int n = RoadScene.spawnTable[RoadScene.spawnIndex][2];
                if (n == RoadScene.activeLane) {
                    RoadScene.spawnIndex = (RoadScene.spawnIndex + 1) % RoadScene.spawnTable.length;
                }
                else {
                    if (n != -1) {
                        boolean noFog = false;
                        if (RoadCurve.notFogObjIds != null) {
                            for (int n3 = 0; n3 < RoadCurve.notFogObjIds.length; ++n3) {
                                if (n == RoadCurve.notFogObjIds[n3]) {
                                    noFog = true;
                                    break;
                                }
                            }
                        }
                        final int side = RoadScene.spawnTable[RoadScene.spawnIndex][3];
                        final boolean b2 = Math.abs(side) > 10;
                        switch (side) {
                            case -11:
                            case -1: {
                                RoadScene.entities.add(RoadScene.effectPool[RoadScene.effectIndex].update(RoadScene.soundChannels[n], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, -RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, b2, noFog));
                                RoadScene.effectIndex = (RoadScene.effectIndex + 1) % 80;
                                break;
                            }
                            case 0: {
                                RoadScene.entities.add(RoadScene.effectPool[RoadScene.effectIndex].update(RoadScene.soundChannels[n], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, b2, noFog));
                                RoadScene.effectIndex = (RoadScene.effectIndex + 1) % 80;
                                break;
                            }
                            case 1:
                            case 11: {
                                RoadScene.entities.add(RoadScene.effectPool[RoadScene.effectIndex].update(RoadScene.soundChannels[n], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, b2, noFog));
                                RoadScene.effectIndex = (RoadScene.effectIndex + 1) % 80;
                                break;
                            }
                            case 2:
                            case 12: {
                                RoadScene.entities.add(RoadScene.effectPool[RoadScene.effectIndex].update(RoadScene.soundChannels[n], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, b2, noFog));
                                RoadScene.effectIndex = (RoadScene.effectIndex + 1) % 80;
                                RoadScene.entities.add(RoadScene.effectPool[RoadScene.effectIndex].update(RoadScene.soundChannels[n], RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L, -RoadScene.spawnTable[RoadScene.spawnIndex][1] * 1048576L, this, b2, noFog));
                                RoadScene.effectIndex = (RoadScene.effectIndex + 1) % 80;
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
                ahead = this.track.isWithinHalf(camTarget, RoadScene.spawnTable[RoadScene.spawnIndex][0] * 1048576L);
            }
        }
        for (int n5 = 0; n5 < this.carOrder.length; ++n5) {
            for (int n6 = n5 + 1; n6 < this.carOrder.length; ++n6) {
                final int n7 = this.carOrder[n5];
                final int n8 = this.carOrder[n6];
                final long pos = this.cars[n7].pos;
                final long pos2 = this.cars[n8].pos;
                final boolean withinHalf = this.track.isWithinHalf(this.camTarget, pos);
                final boolean withinHalf2 = this.track.isWithinHalf(this.camTarget, pos2);
                int n9 = 0;
                if (withinHalf && withinHalf2) {
                    if (this.track.isWithinHalf(pos2, pos)) {
                        n9 = 1;
                    }
                }
                else if (withinHalf2 && !withinHalf) {
                    n9 = 1;
                }
                if (n9 != 0) {
                    this.carOrder[n5] = n8;
                    this.carOrder[n6] = n7;
                }
            }
        }
        this.spawnCars(camPos, camTarget);
        final long n12 = this.track.disWidth / 2L * 20L;
        this.bandCount = 0;
        final int length = this.track.segmentDistances.length;
        this.baseIndex = RoadScene.playerSpeed;
        this.endIndex = this.track.findSegment(this.camTarget, this.baseIndex);
        this.stepVec.set(this.track.interpolatePoint(this.camPos, this.baseIndex));
        this.computeBand(this.stepVec, this.bandPoints[this.bandCount++], n12);
        final int n13 = (this.endIndex - this.baseIndex + (length - 1)) % (length - 1);
        for (int n14 = 0; n14 < n13; ++n14) {
            final int n15 = (this.baseIndex + 1 + n14) % (length - 1);
            this.stepVec.set(this.track.getPoint(n15));
            this.computeBand(this.stepVec, this.bandPoints[this.bandCount++], n12);
        }
        this.stepVec.set(this.track.interpolatePoint(this.camTarget, this.endIndex));
        this.computeBand(this.stepVec, this.bandPoints[this.bandCount], n12);
        ++this.bandCount;
        graphics.setClip(0, 0, 320, 240);
        this.drawGround(graphics);
        this.updateLane();
        if (this.playerCar.nitroLevel != 0 && !this.playerCar.isCrashed) {
            drawSpeedLines(graphics);
            drawSpeedLines(graphics);
        }
    }
    
    private void updateLane() {
        if (this.playerCar.trackOffset < RoadScene.maxDistance && this.playerCar.trackOffset >= 1) {
            RoadScene.activeLane = RoadScene.esValue;
        }
        else {
            RoadScene.activeLane = -1;
        }
    }
    
    public static void drawSpeedLines(final Graphics graphics) {
        if (RaceScene.fastForward) {
            return;
        }
        graphics.setColor(15461355);
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        final int randRange = randRange(graphics.getClipWidth() / 3, graphics.getClipWidth() / 2);
        final int randRange2 = randRange(graphics.getClipWidth() / 2, graphics.getClipHeight() / 3 << 1);
        final int clipWidth = graphics.getClipWidth() >> 1;
        final int clipHeight = graphics.getClipHeight() >> 1;
        final int randRange3;
        if ((randRange3 = randRange(0, 180)) < 90) {
            final long sin = RandomUtil.sin(randRange3 * 3294198L / 180L);
            final long cos = RandomUtil.cos(randRange3 * 3294198L / 180L);
            graphics.drawLine(clipWidth - (int)(randRange * cos >> 20), clipHeight - (int)(randRange * sin >> 20), clipWidth - (int)(randRange2 * cos >> 20), clipHeight - (int)(randRange2 * sin >> 20));
            graphics.drawLine(clipWidth + (int)(randRange * cos >> 20), clipHeight + (int)(randRange * sin >> 20), clipWidth + (int)(randRange2 * cos >> 20), clipHeight + (int)(randRange2 * sin >> 20));
        }
        else if (randRange3 > 90) {
            final long sin2 = RandomUtil.sin((180 - randRange3) * 3294198L / 180L);
            final long cos2 = RandomUtil.cos((180 - randRange3) * 3294198L / 180L);
            graphics.drawLine(clipWidth + (int)(randRange * cos2 >> 20), clipHeight - (int)(randRange * sin2 >> 20), clipWidth + (int)(randRange2 * cos2 >> 20), clipHeight - (int)(randRange2 * sin2 >> 20));
            graphics.drawLine(clipWidth - (int)(randRange * cos2 >> 20), clipHeight + (int)(randRange * sin2 >> 20), clipWidth - (int)(randRange2 * cos2 >> 20), clipHeight + (int)(randRange2 * sin2 >> 20));
        }
    }
    
    private void drawGround(final Graphics graphics) {
        this.groundDirty = true;
        int i = this.bandCount - 2;
        int n = -1;
        int size = RoadScene.entities.size - 1;
        this.shadowIdx = 0;
        while (i >= 0) {
            if (i != n) {
                this.drawBand(graphics, this.bandPoints[i], this.bandPoints[i + 1]);
            }
            n = i;
            final int n2 = (this.baseIndex + i) % (this.track.segmentDistances.length - 1);
            final long segmentPos = this.track.segmentDistances[n2];
            --i;
            if (size >= 0) {
                final Object value = RoadScene.entities.items[size];
                if (value instanceof Car) {
                    final Car car;
                    if ((car = (Car)value) != this.playerCar && this.track.isWithinHalf(car.pos, segmentPos)) {
                        car.drawRivalMarker(graphics, this.camPos, RoadScene.playerPhase, this);
                        --size;
                        ++i;
                    }
                    continue;
                }
                final ModelRenderer modelRenderer = (ModelRenderer)value;
                if (this.track.isWithinHalf(modelRenderer.time, segmentPos)) {
                    long n3;
                    if ((n3 = modelRenderer.time - this.playerCar.pos) < -this.track.trackLength / 2L) {
                        n3 = (n3 + this.track.trackLength) % this.track.trackLength;
                    }
                    modelRenderer.draw(graphics, this.camPos, n3, null);
                    --size;
                    ++i;
                }
            }
        }
        int n4 = 0;
        for (int j = size; j >= 0; --j) {
            final Object value2;
            if ((value2 = RoadScene.entities.items[j]) instanceof Car) {
                this.drawnCars[n4] = (Car)value2;
                ++n4;
            }
            else {
                final ModelRenderer modelRenderer2 = (ModelRenderer)value2;
                long n5;
                if ((n5 = modelRenderer2.time - this.playerCar.pos) < -this.track.trackLength / 2L) {
                    n5 = (n5 + this.track.trackLength) % this.track.trackLength;
                }
                modelRenderer2.draw(graphics, this.camPos, n5, null);
            }
        }
        if (n4 != 0) {
            for (int k = 0; k < n4; ++k) {
                if (this.drawnCars[k] == this.playerCar) {
                    this.drawnCars[k].drawCar(graphics, this);
                }
                else {
                    this.drawnCars[k].drawRivalMarker(graphics, this.camPos, RoadScene.playerPhase, this);
                }
            }
        }
    }
    
    private void drawBand(final Graphics graphics, final int[] array, final int[] array2) {
        final int n2 = array[0];
        final int n3 = array[2];
        int n4 = array[1];
        final int n5 = array2[0];
        final int n6 = array2[2];
        final int n7 = array2[1];
        final int n8 = array[3];
        final int n9 = array2[3];
        if (this.groundDirty) {
            this.groundDirty = false;
            graphics.setClip(0, 0, 320, 240);
            final int n10 = n7;
            graphics.setColor(this.bgColor);
            graphics.setClip(0, 0, 320, n10);
            graphics.fillRect(0, 0, 320, n10);
            graphics.setClip(0, 0, 320, 240);
            if (RoadScene.levelNumber != 49 || MainCanvas.levelId != 0) {
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                // a full turn in 20-bit fixed point
                final long fullTurn = 6588396L;
                final int[] layerY = RoadScene.layerY;
                final int[] layerAngles = RoadScene.layerAngles;
                final Image image = RoadScene.skyImages[0];
                final int width = image.getWidth();
                final long heading = RandomUtil.atan2(this.playerCar.cameraSpring.y, this.playerCar.cameraSpring.x);
                for (int j = 0; j < RoadScene.layerY.length; ++j) {
                    final long n17 = (-heading * (layerAngles[j] / 100) % fullTurn + fullTurn) % fullTurn;
                    final int n18 = (clipX + (int)(n17 * width / fullTurn)) % width;
                    for (int k = -n18; k < 320; k += width) {
                        graphics.drawImage(image, k, layerY[j], 6);
                    }
                }
                graphics.setClip(clipX, clipY, 320, clipHeight);
            }
            else {
                graphics.setColor(this.skyColor);
                graphics.fillRect(0, 0, 320, n10);
            }
            this.minDepth = 999;
            graphics.setColor(this.shadowColors[0]);
            graphics.fillRect(0, n7, 320, 240);
            graphics.setClip(0, 0, 320, 240);
        }
        final int n20 = n4 - n7;
        if (n20 > 0 && n7 <= RoadScene.viewHeight) {
            if (n4 > RoadScene.viewHeight) {
                n4 = RoadScene.viewHeight;
            }
            // edges advance in 16.16 fixed point, two rows per step
            final int n22 = 131072 / n20;
            final int n23 = (n2 - n5) * n22;
            final int n24 = (n3 - n6) * n22;
            final int n25 = (n8 - n9) * n22;
            int n27 = n5 << 16;
            int n28 = n6 << 16;
            int n29 = n9 << 16;
            int n30 = 0;
            int n31 = 0;
            graphics.setColor(this.shadowColors[this.shadowIdx]);
            if (RoadScene.useShadowMap) {
                final int[] array3 = this.bandBounds[this.frontIndex];
                n30 = array3[0];
                n31 = array3[1];
            }
            Image[] array4 = this.groundStrips[n31];
            final int length = array4.length;
            for (int n32 = n7; n32 < n4; n32 += 2) {
                if (RoadScene.useShadowMap && n32 > n30 && this.frontIndex > 0) {
                    --this.frontIndex;
                    final int[] array5 = this.bandBounds[this.frontIndex];
                    n30 = array5[0];
                    array4 = this.groundStrips[array5[1]];
                    if (++this.shadowIdx >= RoadScene.shadowSteps) {
                        --this.shadowIdx;
                    }
                    graphics.setColor(this.shadowColors[this.shadowIdx]);
                }
                if (n32 == n7) {
                    graphics.setClip(0, n7, 320, n20);
                }
                final int n33 = n29 - n27 >> 16;
                final int n34 = n28 - n29 >> 16;
                for (int l = 0; l < 2; ++l) {
                    graphics.drawLine(0, n32 + l, 320, n32 + l);
                }
                int n35;
                int n36;
                if (n33 < length) {
                    final int n37 = n27 >> 16;
                    final Image image2 = array4[n33];
                    final int width2 = image2.getWidth();
                    image2.getHeight();
                    n35 = n33 - width2;
                    n36 = n37 + width2;
                    graphics.drawImage(image2, n37, n32, 0);
                }
                else {
                    final int n42 = n29 >> 16;
                    final Image image3 = array4[length - 1];
                    final int width3 = image3.getWidth();
                    final int height2 = image3.getHeight();
                    n35 = length - width3 - 1;
                    final int n43 = n42 - width3;
                    n36 = n43 + width3;
                    graphics.setClip(0, n32, 320, height2);
                }
                final int n47 = n34 + n35;
                if (n47 < length) {
                    final Image image4 = array4[n47];
                    final int width4 = image4.getWidth();
                    GraphicsUtil.drawImageRegion(graphics, image4, 0, 0, width4, image4.getHeight(), 2, n36, n32, 0);
                }
                else {
                    final int n48 = n27 >> 16;
                    final int n49 = n33 + n47;
                    if (n48 < 0) {
                        final int n50 = Math.abs(n48);
                        final int n51 = (n50 << 16) / n49;
                        int n52;
                        int n54;
                        if (n49 + n48 > 320) {
                            n52 = Math.abs(n48) + 320;
                            n54 = (n52 << 16) / n49;
                        }
                        else {
                            n52 = n49;
                            n54 = 65536;
                        }
                        final int abs2 = Math.abs(n52 - n50);
                        final int[] scaleStrip = scaleStrip(this.horizonStrip, n51, n54, abs2);
                        if (scaleStrip != null) {
                            for (int n53 = 0; n53 < 2; ++n53) {
                                graphics.drawRGB(scaleStrip, 0, RoadScene.lastStripLen, 0, n32 + n53, RoadScene.lastStripLen, 1, true);
                            }
                        }
                    }
                    else {
                        int n54;
                        int n55;
                        if (n49 + n48 > 320) {
                            n54 = 320 - n48;
                            n55 = (n54 << 16) / n49;
                        }
                        else {
                            n54 = n49;
                            n55 = 65536;
                        }
                        final int[] scaleStrip2 = scaleStrip(this.horizonStrip, 0, n55, Math.abs(n54));
                        if (scaleStrip2 != null) {
                            for (int n56 = 0; n56 < 2; ++n56) {
                                graphics.drawRGB(scaleStrip2, 0, RoadScene.lastStripLen, n48, n32 + n56, RoadScene.lastStripLen, 1, true);
                            }
                        }
                    }
                }
                n27 += n23;
                n28 += n24;
                n29 += n25;
            }
            graphics.setClip(0, 0, 320, 240);
        }
    }
    
    public static void resetSpawn(final int spawnIndex) {
        RoadScene.spawnIndex = spawnIndex;
        RoadScene.effectIndex = 0;
        RoadScene.entities = new ObjectList();
    }
    
    public static void setLaneEnabled(final int n, final boolean enabled) {
        RoadScene.soundChannels[RoadCurve.baoSongIds[n]].enabled = enabled;
    }
    
    private void spawnCars(final long n, final long n2) {
        if (this.carOrder.length == 0) {
            return;
        }
        int n3 = 0;
        for (int i = RoadScene.entities.size - 1; i >= 0; --i) {
            if (n3 >= this.carOrder.length) {
                return;
            }
            final ModelRenderer modelRenderer = (ModelRenderer)RoadScene.entities.items[i];
            final int n4 = this.carOrder[n3];
            final Car car = this.cars[n4];
            final long pos;
            if (this.track.isWithinHalf(n, pos = car.pos)) {
                return;
            }
            if (this.track.isWithinHalf(n2, pos)) {
                if (this.track.isWithinHalf(pos, modelRenderer.time)) {
                    if (car.wheels != null) {
                        for (int j = 0; j < car.wheels.length; ++j) {
                            car.wheels[j].setPosition(((PhysicsBody)car).acceleration, car.pos);
                        }
                    }
                    if (i + 1 >= RoadScene.entities.size) {
                        RoadScene.entities.add(car);
                    }
                    else {
                        RoadScene.entities.insert(i + 1, car);
                    }
                    ++n3;
                    ++i;
                }
            }
            else {
                ++n3;
                ++i;
            }
        }
        while (n3 < this.carOrder.length) {
            final int n5 = this.carOrder[n3];
            final Car car2 = this.cars[n5];
            if (this.track.isWithinHalf(n, car2.pos)) {
                return;
            }
            if (car2.wheels != null) {
                for (int k = 0; k < car2.wheels.length; ++k) {
                    car2.wheels[k].setPosition(((PhysicsBody)car2).acceleration, car2.pos);
                }
            }
            RoadScene.entities.insert(0, car2);
            ++n3;
        }
    }
    
    private long wrapPos(final long n) {
        return (n + this.track.trackLength) % this.track.trackLength;
    }
    
    private void computeBand(final FixedVector3 fixedVector3, final int[] array, final long n) {
        this.cameraMatrix.transformPoint(fixedVector3);
        if (fixedVector3.z < 83886080L) {
            fixedVector3.z = 83886080L;
        }
        array[3] = projectX(fixedVector3);
        fixedVector3.x += n;
        array[0] = projectX(fixedVector3);
        array[1] = projectY(fixedVector3);
        fixedVector3.x -= n << 1;
        array[2] = projectX(fixedVector3);
    }
    
    private static int[] scaleStrip(final int[] array, final int n, final int n2, final int n3) {
        if (n >= 65536 || n2 < 0 || n3 <= 0) {
            return null;
        }
        final int length = array.length;
        final int n4 = length * n;
        final int n5 = length * n2;
        final int n6 = (n5 - n4) / n3;
        int n7 = n4;
        int i = 0;
        // unrolled by eight, remainder below
        while (i < (n3 / 8 << 3)) {
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
        }
        while (i < n3) {
            RoadScene.stripBuffer[i++] = array[n7 >> 16];
            n7 += n6;
        }
        RoadScene.lastStripLen = n3;
        return RoadScene.stripBuffer;
    }
}
