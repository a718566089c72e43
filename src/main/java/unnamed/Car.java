/*
 * Simulates one race car on a RoadCurve track in 20-bit fixed-point longs, where 1048576 stands
 * for 1.0; carType 0 is the player and carType 1 is an AI rival. The constructor reads tuning
 * values from a ConfigReader and, for the player, applies bought upgrades. Each frame onStep
 * either reads the player's keys, updates the steering state and calls computeDrive, or calls
 * updateCarPosition for a rival. Both paths run updateSpeed and then computeAdvance to move pos
 * along the track and lateral across it, then place worldPos with track.offsetSide and take
 * heading from the movement since the last frame. updateAnim, drawCar, drawRivalMarker and
 * updateCamera read that state, and the static fields (player, leadCar, raceRunning, the shared
 * sprites and the AI screen shifts) are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Car extends PhysicsBody {
    public boolean enabled;
    private AnimatedSprite2 smoothAnim;
    private boolean showEffect = false;
    private int animFrame;
    /**
     * 1.0 in 16-bit fixed point; setThrottle multiplies by it and shifts right by 16, so at this
     * value engineK keeps the throttle percentage unchanged.
     */
    private static int speedScale = 65536;
    public boolean recovering = false;
    /**
     * Frames left in a recovery. The constructor sets 16 for the player and 1 for rivals, and each
     * recovery path restores that value when it ends.
     */
    private int recoverTimer = 1;
    private int recoverState;
    public boolean steerRight;
    private FixedVector3 frontAxle = new FixedVector3();
    private FixedVector3 rearAxle = new FixedVector3();
    public int health = 100;
    private static int camZoomFactor;
    private static int counter;
    private static boolean flag;
    private static int cdv;
    private static int cde;
    public static boolean raceRunning;
    private RoadCurve track;
    private CarSpec spec = null;
    private RaceScene race = RaceScene.instance;
    public int lapCount;
    public int checkpoint;
    public int trackOffset;
    public boolean isCrashed = false;
    public boolean hasFinished = false;
    private static Car player;
    public static Car leadCar;
    public int carType = 0;
    /**
     * Top gear. It comes from the "gearLevel" config key, and -911 there means the key is absent,
     * so the default of 6 is kept.
     */
    public int gearCount = 6;
    public int gear = 1;
    public int rank;
    public Car prevCar;
    public Car nextCar;
    private int nitroBonus;
    private long offsetK = 1L;
    private long smallOffsetK = 1L;
    private long smoothAngleLimit;
    private boolean drifting = false;
    /**
     * Two indices into the current steer-angle table; updateAnim compares |steerAngle| against the
     * table entries they select to choose the light and medium turn poses.
     */
    private int[] disAngleIdx;
    private long[] disKl;
    public int segment = 0;
    /**
     * Position along the track, kept in [0, trackLength) by the modular wraps in the movement
     * code.
     */
    public long pos = 0L;
    public long lastPos = 0L;
    /**
     * Sideways offset in world units, which are 20 times road units (applyOffRoadDrag divides by
     * 20 before comparing with roadWidth / 2); it is passed negated to track.offsetSide.
     */
    public long lateral = 0L;
    private long prevLateral = 0L;
    public long speed = 0L;
    private boolean nitroActive = false;
    private int nitroTimer = 0;
    private FixedVector3 roadAhead;
    private long tractionK;
    private long dispTractionK;
    private long tractionSlowK;
    private long dispSlowK;
    /**
     * Return rates for steering against the current angle, indexed by tenths of |angleSteer|;
     * inSteer is used while drifting and inAccel otherwise.
     */
    private long[] inAccel;
    private long[] inSteer;
    private long curAccel;
    public boolean braking;
    public long maxSpeed;
    private long returnSpeed;
    private long dispLimit;
    private long slowLimit;
    private long[] accTable;
    public long bodyWidth;
    public long bodyHeight;
    public long bodyDepth;
    /**
     * Steer-angle tables indexed by tenths of |angleSteer|: trackDownLimit applies at or below
     * speedLimit and trackDownCurve above it.
     */
    private long[] trackDownLimit;
    private long[] trackDownCurve;
    /**
     * Sideways force tables indexed by tenths of |slideSteer|: dropLimit applies at low speed,
     * dropCurve above speedLimit and dropSteer while drifting.
     */
    private long[] dropLimit;
    private long[] dropCurve;
    private long[] dropSteer;
    private long headingAlignment;
    private int aiFactor;
    private boolean aiAccelerating;
    public int turboFuel;
    public int turboCounter;
    private AnimatedSprite2 nitroSprite;
    public int nitroLevel;
    private int frameCounter;
    public long savedPos;
    public long restartPos;
    public boolean restartFlag;
    public boolean restartPending;
    public long engineK;
    private long turnK;
    /**
     * Engine percentage for each throttle level 0..10, read by setThrottle.
     */
    public static int[] throttleTable;
    private FixedVector3 screenPos;
    private AnimatedSprite2 carSprite;
    private AnimatedSprite2 shadowSprite;
    private AnimatedSprite2 sparkSprite;
    private static AnimatedSprite2 sharedSprite;
    public ModelRenderer[] aiModels;
    public AnimatedSprite2 labelSprite;
    public int carColor;
    private int trackOffsetSpeed;
    private TrackMap[] aiCars;
    private static TrackMap[] sharedAiCars;
    public int drawY;
    public int steerDir;
    private int lastSteer;
    /**
     * Indexed by |steerDir|, which updateAnim sets to 0, 2, 5 or 6, so drawCar lifts the sprite
     * one pixel while the car is steering and none while it goes straight.
     */
    private long[] wheelSteps;
    private int[] wheelConst;
    public int drawX;
    private int screenY;
    private static int aiShiftX;
    private static int sideShift;
    private static int sideShiftTarget;
    private static int aiOffsetX;
    private static int aiOffsetY;
    public boolean finishedLap;
    public boolean turnLeft;
    private long[] animAngleTable;
    private int carAnim;
    private int steerPose;
    private int steerSprite;
    public int slipCounter;
    private boolean slipping;
    private long slideForce;
    private long steerAngle;
    private Vector2 roadDir;
    private Vector2 aheadDir;
    private Vector2 behindDir;
    private int nearIndex;
    private long targetSpeed;
    private long maxAngle;
    private long friction;
    private static int frameTick;
    private static long turboRecoverK;
    private long dragK;
    public static boolean blink;
    private long collideDist;
    private static long colSpeed;
    public long wobbleStep;
    public long wobbleOffset;
    private boolean wobbleDir;
    public int wobblePeriod;
    private long avoidShift;
    /**
     * Three frames of heading history that onStep shifts each frame; computeAdvance compares the
     * current heading with olderHeading to measure how sharply the car is turning.
     */
    private FixedVector3 olderHeading;
    private FixedVector3 oldestHeading;
    private FixedVector3 lastHeading;
    private FixedVector3 lastWorldPos;
    /**
     * Unwrapped distance driven, summed from per-frame moves so that crossing the start line does
     * not reset it.
     */
    public long totalDistance;
    private int steerInput;
    public static final long[] steerHalfWidths;
    private boolean autoShift;
    public boolean shiftUp;
    private long angleSteer;
    private int speedLimit;
    private long slideSteer;
    private boolean prevDrift;
    private long savedSlideSteer;
    private int turnDir;
    private long disK;
    private long disKSlow;
    private long tractionMax;
    private long driftSpeed;
    public long cameraTrackPos;
    public int cameraSegment;
    public long baseScale;
    public Vector2 cameraSpring;
    public FixedVector3 cameraBox;
    public boolean inCollision;
    public boolean onEdge;
    public boolean offTrack;
    private long camSpeed;
    private Vector2 tmpSpring;
    /**
     * Strongest recent track bend, used by computeDrive when no steering key is held; the
     * constructor sets a sentinel that the first measurement replaces.
     */
    private long trackBend;

    static {
        // The static fields are shared by every Car, so these values hold until a constructor
        // overwrites them (the AI offsets, cdv, cde, colSpeed) or release clears the shared
        // sprites.
        camZoomFactor = 10;
        counter = 0;
        flag = false;
        raceRunning = false;
        // Level 0 gives 72% engine power and level 10 gives 98%.
        throttleTable = new int[]{72, 76, 80, 84, 88, 92, 94, 95, 96, 97, 98};
        aiShiftX = 0;
        sideShift = 0;
        sideShiftTarget = 0;
        aiOffsetX = 0;
        aiOffsetY = 0;
        new Vector2();
        frameTick = 30;
        // 5.0 in fixed point; dragK is reset to this after a recovery, giving the next
        // collideOrder push its full strength.
        turboRecoverK = 5242880L;
        blink = false;
        colSpeed = 6291456L;
        steerHalfWidths = Constants.steerHalfWidths;
    }

    /**
     * Only state 2 has an effect: it restarts smoothAnim on the frame in animFrame and sets
     * showEffect so drawCar overlays it while drifting. Callers set animFrame first, to 0 or 1
     * depending on the side.
     */
    public final void setAnimState(int state) {
        switch (state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                smoothAnim.setAnimation(animFrame);
                showEffect = true;
                break;
            default:
                break;
        }
    }

    /**
     * Reads every tuning value from the car's config, applies upgrades for the player and loads
     * sprites by carType. maxSpeed must be nonzero because dispLimit and slowLimit divide by it.
     * The static AI offset and collision fields are overwritten by each car built, so all cars
     * share the values of the last one constructed.
     */
    public Car(RoadCurve track, BattleSetup setup, String configName, CarSpec spec, ConfigReader effectConfig, int carType) {
        new FixedVector3(0L, 1048576L, 0L);
        roadAhead = new FixedVector3(0L, 0L, -1048576L);
        new FixedVector3(0L, 0L, -1048576L);
        braking = false;
        maxSpeed = 1L;
        returnSpeed = 20971520L;
        dispLimit = 1048576L;
        slowLimit = 1048576L;
        trackDownLimit = null;
        trackDownCurve = null;
        dropLimit = null;
        dropCurve = null;
        dropSteer = null;
        aiFactor = 100;
        aiAccelerating = true;
        turboFuel = 1200;
        nitroLevel = 0;
        frameCounter = 0;
        savedPos = 0L;
        restartPos = -1L;
        restartFlag = false;
        restartPending = false;
        engineK = 1048576L;
        turnK = 1048576L;
        screenPos = new FixedVector3();
        new FixedVector3();
        steerDir = 0;
        lastSteer = 0;
        wheelSteps = new long[]{0L, 1L, 1L, 1L, 1L, 1L, 1L};
        wheelConst = new int[]{1048576, 1048576, 1048576, 1048576, 1048576, 1048576, 1048576};
        finishedLap = false;
        turnLeft = false;
        animAngleTable = new long[6];
        carAnim = 0;
        steerPose = 0;
        steerSprite = 0;
        slideForce = 0L;
        steerAngle = 0L;
        roadDir = new Vector2(0L, -1048576L);
        aheadDir = new Vector2(0L, -1048576L);
        behindDir = new Vector2(0L, -1048576L);
        new FixedVector3();
        nearIndex = 0;
        targetSpeed = 0L;
        dragK = 5242880L;
        collideDist = 8388608L;
        wobbleStep = 0L;
        wobbleOffset = 0L;
        wobbleDir = false;
        wobblePeriod = 0;
        avoidShift = 0L;
        olderHeading = new FixedVector3(0L, 0L, -1048576L);
        oldestHeading = new FixedVector3(0L, 0L, -1048576L);
        lastHeading = new FixedVector3(0L, 0L, -1048576L);
        lastWorldPos = new FixedVector3();
        steerInput = 0;
        autoShift = true;
        shiftUp = false;
        angleSteer = 0L;
        speedLimit = 160;
        slideSteer = 0L;
        prevDrift = false;
        savedSlideSteer = 0L;
        turnDir = 0;
        disK = 52428L;
        disKSlow = 52428L;
        tractionMax = 15728640L;
        driftSpeed = 41943040L;
        baseScale = 1048576L;
        cameraSpring = new Vector2(0L, -1048576L);
        cameraBox = new FixedVector3(0L, 0L, -1048576L);
        inCollision = false;
        onEdge = false;
        offTrack = false;
        camSpeed = RoadScene.camBack;
        tmpSpring = new Vector2();
        // sentinel: no track bend measured yet
        trackBend = 1099511627776L;
        this.enabled = false;
        raceRunning = false;
        this.carType = carType;
        if (carType == 0) {
            player = this;
        }
        this.track = track;
        this.spec = spec;
        ConfigReader config = new ConfigReader(configName);
        // Scales the configured value by 10/36. baseMaxSpeed keeps this unupgraded value so each
        // upgrade percentage is taken from the base and does not compound.
        maxSpeed = config.getLong("mv") * 10L / 36L;
        long baseMaxSpeed = maxSpeed;
        disAngleIdx = config.getIntArray("disAngle");
        offsetK = config.getLong("off_k");
        smallOffsetK = config.getLong("s_off_k");
        disKl = config.getLongArray("disKl");
        accTable = config.getLongArray("acc");
        // Read a second time so that baseAcc stays unchanged while accTable is reduced by the
        // acceleration upgrades.
        long[] baseAcc = config.getLongArray("acc");
        tractionK = config.getLong("tretk");
        tractionSlowK = config.getLong("tretk_s");
        dispTractionK = config.getLong("disptk");
        dispSlowK = config.getLong("disptk_s");
        smoothAngleLimit = config.getLong("smAngle");
        speedLimit = config.getInt("smooth");
        config.getLong("disptk1");
        trackDownLimit = config.getLongArray("tdl");
        trackDownCurve = config.getLongArray("tdc");
        nitroBonus = config.getInt("nitro");
        int baseNitro = nitroBonus;
        if (this.carType == 0) {
            // apply the bought upgrades of the current car
            for (int i = 0; i < GameState.upgradeFlags[MainCanvas.partyMembers[0]].length; i++) {
                // Flags sit three to a row: flag i = 7 gives row 2 and level 1, so the percentage
                // comes from column 2 of that upgradeTable row. Column 0 holds the kind: 0 raises
                // maxSpeed, 1 lowers accTable entries (updateSpeed divides by them, so
                // acceleration rises), 3 raises nitroBonus. With a base of 80 and 10%, maxSpeed
                // gains 8.
                if (GameState.upgradeFlags[MainCanvas.partyMembers[0]][i] == 1) {
                    int row = i / 3;
                    int level = i % 3;
                    if (InfoScreen.upgradeTable[row][0] == 0) {
                        maxSpeed += baseMaxSpeed * InfoScreen.upgradeTable[row][level + 1] / 100L;
                    } else if (InfoScreen.upgradeTable[row][0] == 1) {
                        for (int k = 0; k < accTable.length; k++) {
                            accTable[k] = accTable[k] - baseAcc[k] * InfoScreen.upgradeTable[row][level + 1] / 100L;
                        }
                    } else if (InfoScreen.upgradeTable[row][0] == 3) {
                        nitroBonus += baseNitro * InfoScreen.upgradeTable[row][level + 1] / 100;
                    }
                }
            }
        }
        inAccel = config.getLongArray("ina");
        inSteer = config.getLongArray("ins");
        dropLimit = config.getLongArray("dsl");
        dropCurve = config.getLongArray("dsc");
        dropSteer = config.getLongArray("dss");
        returnSpeed = config.getLong("rtnspd");
        // -911 is what the config yields for a missing key, so the built-in default is used
        // instead.
        if (returnSpeed == -911L) {
            returnSpeed = 20971520L;
        }
        // Floor for the steering return rate, equal to dispTractionK scaled by (1 - returnSpeed /
        // maxSpeed) with the upgraded maxSpeed; dispTractionK 2.0, returnSpeed 20 and maxSpeed 80
        // give 1.5. onStep never lets the speed-scaled rate drop below it.
        dispLimit = dispTractionK - dispTractionK * returnSpeed / maxSpeed;
        slowLimit = dispSlowK - dispSlowK * returnSpeed / maxSpeed;
        driftSpeed = config.getLong("drift_speed");
        // These are static, so the last car constructed sets the values that drawRivalMarker uses
        // for all rivals.
        sideShift = config.getInt("aioff");
        aiOffsetX = config.getInt("aiox");
        aiOffsetY = config.getInt("aioy");
        bodyWidth = config.getLong("bw");
        bodyHeight = config.getLong("bh");
        bodyDepth = config.getLong("be");
        cdv = config.getInt("cdv");
        cde = config.getInt("cde");
        if (driftSpeed == -911L) {
            driftSpeed = 41943040L;
        }
        disK = config.getLong("disK");
        disKSlow = config.getLong("disK_s");
        gearCount = config.getInt("gearLevel");
        if (gearCount == -911) {
            gearCount = 6;
        }
        maxAngle = config.getLong("maxAngle");
        friction = config.getLong("fr");
        colSpeed = config.getLong("colspeed");
        effectConfig.getInt("effect");
        String carName = config.getString("CName");
        config.getInt("colo");
        carColor = 0;
        config.getInt("turnOffColorID");
        config.getInt("nir");
        config.getInt("fcolo");
        trackOffsetSpeed = config.getInt("fact");
        if (this.carType == 0) {
            recoverTimer = 16;
            // Only the player loads the car, nitro and smooth-effect sprites; updateAnim and
            // drawCar use them without null checks, so those methods are meant for carType 0.
            carSprite = new AnimatedSprite2(carName);
            shadowSprite = null;
            nitroSprite = new AnimatedSprite2("anim_nitro");
            smoothAnim = new AnimatedSprite2(new StringBuffer().append("smooth").append(2).toString());
            if (MainCanvas.levelId == 0) {
                labelSprite = new AnimatedSprite2("c1f");
                return;
            }
        } else if (this.carType == 1) {
            recoverTimer = 1;
            // Loaded once and shared by every rival; the map name is "ai" plus the car name plus
            // an index counted from 1. release clears the shared copy, so the next rival reloads
            // it.
            if (sharedAiCars == null) {
                sharedAiCars = new TrackMap[1];
                for (int i = 0; i < sharedAiCars.length; i++) {
                    sharedAiCars[i] = new TrackMap(new StringBuffer().append("ai").append(carName).append(i + 1).toString());
                }
            }
            aiCars = sharedAiCars;
            if (MainCanvas.levelId != 0) {
                if (sharedSprite == null) {
                    sharedSprite = new AnimatedSprite2("c1f");
                }
                sparkSprite = sharedSprite;
            }
            // One renderer per shared map; drawRivalMarker draws only aiModels[0].
            aiModels = new ModelRenderer[aiCars.length];
            for (int i = 0; i < aiModels.length; i++) {
                aiModels[i] = new ModelRenderer(aiCars[i], pos, RoadScene.instance, super.worldPos, this.track);
            }
            return;
        }
    }

    /**
     * Returns this frame's distance in world units and, for the player, first damps speed by how
     * straight the car runs. The |dot| of the heading with olderHeading is averaged halfway with
     * the previous value and floored near 0.9: an alignment of 1.0 followed by 0.8 gives 0.9, so
     * speed loses 10%. Because speed is changed here, updateSpeed must run before this.
     */
    private long computeAdvance(long dt) {
        if (carType == 0) {
            long alignment = Math.abs(super.heading.dot(olderHeading));
            long delta = alignment - headingAlignment;
            long average = headingAlignment + delta / 2L;
            headingAlignment = average;
            long factor = Math.max(average, 943718L);
            speed = speed * factor >> 20;
        }
        // speed times dt is in road units; multiplying by 20 converts it to the world units that
        // pos and lateral use.
        return (speed * dt >> 20) * 20L;
    }

    /**
     * Returns the speed the car accelerates toward, with +1 keeping it above zero. For the player
     * on level 0 it is the gear's share of maxSpeed (gear 4 gives 2/3), raised by 20% under nitro;
     * on other levels it is maxSpeed. A rival's target is engineK * maxSpeed scaled by aiFactor, a
     * smoothed percentage that rubber-bands the rival against the player and its neighbours.
     */
    private long getTargetSpeed() {
        if (carType == 0) {
            long target = 0L;
            if (MainCanvas.levelId == 0) {
                switch (gear) {
                    case 1:
                        target = maxSpeed / 6L + 1L;
                        break;
                    case 2:
                        target = maxSpeed / 3L + 1L;
                        break;
                    case 3:
                        target = maxSpeed / 2L + 1L;
                        break;
                    case 4:
                        target = (maxSpeed << 1) / 3L + 1L;
                        break;
                    case 5:
                        target = maxSpeed * 5L / 6L + 1L;
                        break;
                    case 6:
                        target = maxSpeed + 1L;
                        break;
                    default:
                        break;
                }
                if (nitroLevel != 0) {
                    target = target * 12L / 10L + 1L;
                }
            } else {
                target = maxSpeed + 1L;
            }
            return target;
        }
        int factor = 100;
        // Positive when the rival is laps ahead of the player. gap adds whole laps through
        // trackOffset, so it measures the full distance between them rather than the distance
        // within one lap.
        int lapDiff = lapCount - race.player.lapCount;
        long gap = Math.abs(race.player.pos + race.player.trackOffset * track.trackLength - (pos + trackOffset * track.trackLength));
        // On level 1 a rival that is laps away speeds up: two laps ahead with a gap over 1000
        // units gives 100 + 300 / 2 = 250. When it is behind, integer division with a negative
        // lapDiff makes the factor drop below 100, for example 100 + 50 / -1 = 50.
        if (MainCanvas.levelId == 1) {
            if (lapDiff > 0 || lapDiff < 0 && aiAccelerating) {
                if (gap > track.trackLength && lapDiff < 0) {
                    // Once a lapped rival falls more than a track length behind, it stops taking
                    // this branch; nothing in this class sets aiAccelerating back to true.
                    aiAccelerating = false;
                } else if (gap > 1048576000L) {
                    if (lapDiff > 0) {
                        factor = 100 + 300 / lapDiff;
                    } else {
                        factor = 100 + 50 / lapDiff;
                    }
                } else if (gap > 209715200L) {
                    if (lapDiff > 0) {
                        factor = 100 + 150 / lapDiff;
                    } else {
                        factor = 100 + 25 / lapDiff;
                    }
                } else if (lapDiff > 0) {
                    factor = 100 + 75 / lapDiff;
                } else {
                    factor = 100 + 12 / lapDiff;
                }
            }
            // With aiAccelerating off, bonuses are added on top of the factor: +150 when the rival
            // leads by laps, otherwise +75 under 200 units of gap and +37 under 1000.
            if (!aiAccelerating) {
                if (lapDiff > 0) {
                    factor += 150;
                } else if (gap < 209715200L) {
                    factor += 75;
                } else if (gap < 1048576000L) {
                    factor += 37;
                }
            }
        }
        Car ahead;
        // Skips player cars in the order chain, so only the nearest rival ahead is considered; the
        // loop body is empty on purpose.
        for (ahead = this.nextCar; ahead != null && ahead.carType == 0; ahead = ahead.nextCar) {
        }
        if (ahead != null) {
            long distance;
            // Track distance to that rival, wrapped forward. Over 1000 units adds 40 to close the
            // gap, under 1000 subtracts 40, and exactly 1000 changes nothing.
            if ((distance = (ahead.pos - pos + track.trackLength) % track.trackLength) > 1048576000L) {
                factor += 40;
            } else if (distance < 1048576000L) {
                factor -= 40;
            }
        }
        Car behind;
        for (behind = this.prevCar; behind != null && behind.carType == 0; behind = behind.prevCar) {
        }
        if (behind != null) {
            long distance;
            // The mirror case for the nearest rival behind: a large lead slows this car and a
            // close follower pushes it on.
            if ((distance = (pos - behind.pos + track.trackLength) % track.trackLength) > 1048576000L) {
                factor -= 40;
            } else if (distance < 1048576000L) {
                factor += 40;
            }
        }
        // Moves one eighth of the way toward the frame's factor: from 100 toward 140 gives 105.
        // Integer division truncates, so a difference under 8 is never closed.
        aiFactor += (factor - aiFactor) / 8;
        long base = engineK * maxSpeed >> 20;
        return base * aiFactor / 100L;
    }

    public final void setNitroLevel(int level) {
        this.nitroLevel = level;
    }

    /**
     * Per-frame update. It records the distance and heading history for every car, then runs the
     * player's input and steering before computeDrive, or the rival movement. A crashed car that
     * has stopped returns before any bookkeeping.
     */
    public final void onStep(long dt) {
        if (isCrashed) {
            inCollision = false;
            onEdge = false;
        }
        if (isCrashed && speed <= 0L) {
            return;
        }
        long moved;
        // A drop of more than half a lap means pos wrapped past the start: with a length of 1000,
        // going from 990 to 5 gives -985, which becomes +15.
        if ((moved = pos - lastPos) < -track.halfLength) {
            moved += track.trackLength;
        }
        totalDistance += moved;
        lastPos = pos;
        lastWorldPos.set(super.worldPos);
        // Shifted from the oldest entry down so that each slot takes the previous frame's value
        // before it is overwritten.
        oldestHeading.set(olderHeading);
        olderHeading.set(lastHeading);
        lastHeading.set(super.heading);
        switch (carType) {
            case 0: {
                if (MainCanvas.levelId == 0) {
                    // The static player reference is read, which is this car in case 0. While the
                    // player is on the edge, the car is only re-placed on the road (nudged forward
                    // about 0.93 units with lateral zeroed while the key prompt shows) and all
                    // input and driving are skipped.
                    if (player.onEdge) {
                        if (RaceScene.keyPromptShown) {
                            lateral = 0L;
                            pos = (pos + 978500L + track.trackLength) % track.trackLength;
                        }
                        super.worldPos.set(track.offsetSide(pos, -lateral, segment));
                        segment = track.findSegment(pos, segment);
                        roadAhead.set(track.deltaAlong(pos, segment, 209715200L));
                        roadDir.set(roadAhead.x, roadAhead.z);
                        roadDir.normalize();
                        return;
                    }
                    // A pending restart moves the car to restartPos, keeping its lateral only when
                    // restartFlag is set, and refreshes the segment and road direction before
                    // driving resumes this frame.
                    if (restartPending) {
                        if (!restartFlag) {
                            lateral = 0L;
                        }
                        pos = (restartPos + track.trackLength) % track.trackLength;
                        restartPending = false;
                        super.worldPos.set(track.offsetSide(pos, -lateral, segment));
                        segment = track.findSegment(pos, segment);
                        roadAhead.set(track.deltaAlong(pos, segment, 209715200L));
                        roadDir.set(roadAhead.x, roadAhead.z);
                        roadDir.normalize();
                    }
                    // On level 0 the steering angle follows the road: the signed angle between the
                    // direction 1500 units ahead and roadAhead (200 units ahead), with the sign
                    // taken from the 2D cross product.
                    frontAxle.set(track.deltaAlong(pos, segment, 1572864000L));
                    frontAxle.normalize();
                    rearAxle.set(roadAhead);
                    rearAxle.normalize();
                    long cross = rearAxle.x * frontAxle.z - rearAxle.z * frontAxle.x >> 20;
                    long angle = RandomUtil.acos(rearAxle.dot(frontAxle));
                    if (cross < 0L) {
                        angle = -angle;
                    }
                    // radians to degrees, 3294198 is pi in 20-bit fixed point
                    steerAngle = (angle * 180L << 20) / 3294198L;
                }
                // Bit 0x2000 brakes unless nitro is active; bit 0x4000 sets steerInput to -1 and
                // bit 0x8000 sets it to +1.
                int keys = spec.keyState;
                if (raceRunning) {
                    if (isCrashed) {
                        braking = true;
                    } else {
                        if (MainCanvas.levelId != 0) {
                            if ((keys & 0x2000) != 0 && nitroLevel == 0) {
                                braking = true;
                            } else {
                                braking = false;
                            }
                            if (autoShift) {
                                // Automatic gear from the speed fraction: with 6 gears at half of
                                // maxSpeed, 6 * 0.5 + 1 gives gear 4, clamped to 1..gearCount.
                                gear = (int) (gearCount * speed / maxSpeed) + 1;
                                gear = Math.max(gear, 1);
                                gear = Math.min(gear, gearCount);
                            }
                        } else if (!race.controlsOn) {
                            gear = gearCount;
                        } else if (shiftUp) {
                            gear++;
                            gear = Math.max(gear, 1);
                            gear = Math.min(gear, gearCount);
                            shiftUp = false;
                        }
                        updateTrackIndex();
                        if (MainCanvas.levelId != 0 && !recovering) {
                            if ((keys & 0x2000) != 0 && nitroLevel == 0) {
                                GameCanvasBase.releaseKeys(4096);
                                braking = true;
                            } else {
                                GameCanvasBase.releaseKeys(8192);
                                braking = false;
                            }
                            // When left and right are held together this whole block is skipped,
                            // so steerInput keeps its value from the last frame.
                            if ((keys & 0x4000) == 0 || (keys & 0x8000) == 0) {
                                if ((keys & 0x4000) != 0) {
                                    steerInput = -1;
                                    GameCanvasBase.releaseKeys(32768);
                                } else if ((keys & 0x8000) != 0) {
                                    steerInput = 1;
                                    GameCanvasBase.releaseKeys(16384);
                                } else {
                                    steerInput = 0;
                                    GameCanvasBase.releaseKeys(16384);
                                    GameCanvasBase.releaseKeys(32768);
                                }
                            }
                        } else {
                            steerInput = 0;
                        }
                        // Default countersteer rate; the slideSteer block below reuses whatever
                        // value this frame leaves here.
                        curAccel = 1048576L;
                        if (MainCanvas.levelId != 0) {
                            int dir = steerInput;
                            long[] angleTable;
                            // The low-speed table is used at or below speedLimit, and while
                            // drifting only at or below 85% of it: 160 gives 136 km/h.
                            if (RaceScene.speedKmh <= speedLimit && (!drifting || RaceScene.speedKmh <= speedLimit * 85 / 100)) {
                                angleTable = trackDownLimit;
                            } else {
                                angleTable = trackDownCurve;
                            }
                            long returnK;
                            if (Math.abs(steerAngle) > smoothAngleLimit) {
                                returnK = tractionSlowK;
                            } else {
                                returnK = tractionK;
                            }
                            // With no key held, angleSteer returns toward zero at returnK per unit
                            // of dt and stops at zero without crossing it.
                            if (dir == 0) {
                                if (angleSteer > 0L) {
                                    angleSteer -= dt * returnK >> 20;
                                    angleSteer = Math.max(angleSteer, 0L);
                                }
                                if (angleSteer < 0L) {
                                    angleSteer += dt * returnK >> 20;
                                    angleSteer = Math.min(angleSteer, 0L);
                                }
                            } else if (angleSteer * dir < 0L) {
                                // Steering against the current angle returns it at a rate taken
                                // from the tables by tenths of |angleSteer|: 0.35 gives index 3.
                                int accelIdx = (int) (Math.abs(angleSteer) * 10L >> 20);
                                curAccel = drifting ? inSteer[accelIdx] : inAccel[accelIdx];
                                if (angleSteer > 0L) {
                                    angleSteer -= dt * curAccel >> 20;
                                }
                                if (angleSteer < 0L) {
                                    angleSteer += dt * curAccel >> 20;
                                }
                            }
                            int minIdx = 0;
                            if (dir != 0) {
                                // Holding a key adds dt per frame. The limit is (length - 1)
                                // tenths, so an 11-entry table allows ±1.0 and the index computed
                                // below stays between 0 and 10.
                                angleSteer += dir * dt;
                                long limit = (angleTable.length - 1) * 1048576L / 10L;
                                angleSteer = Math.max(angleSteer, -limit);
                                angleSteer = Math.min(angleSteer, limit);
                                minIdx = 1;
                            }
                            // While a key is held the index is at least 1, so entry 0 is used only
                            // when the car is centred or returning.
                            int angleIdx = Math.max((int) (Math.abs(angleSteer) * 10L >> 20), minIdx);
                            steerAngle = angleSteer > 0L ? angleTable[angleIdx] : -angleTable[angleIdx];
                        }
                        int dir = steerInput;
                        long[] forceTable;
                        if (drifting) {
                            forceTable = dropSteer;
                        } else if (RaceScene.speedKmh > speedLimit) {
                            forceTable = dropCurve;
                        } else {
                            forceTable = dropLimit;
                        }
                        long returnK;
                        if (drifting) {
                            // The return rate shrinks as speed rises but never falls below the
                            // floor the constructor computed from returnSpeed.
                            long scaled = dispSlowK - dispSlowK * speed / maxSpeed;
                            returnK = Math.max(slowLimit, scaled);
                        } else {
                            long scaled = dispTractionK - dispTractionK * speed / maxSpeed;
                            returnK = Math.max(dispLimit, scaled);
                        }
                        // keep the steering state apart while drifting
                        if (!prevDrift && drifting) {
                            savedSlideSteer = slideSteer;
                            slideSteer = 0L;
                        } else if (prevDrift && !drifting) {
                            slideSteer = savedSlideSteer;
                        }
                        prevDrift = drifting;
                        // Same return, countersteer and growth steps as for angleSteer, applied to
                        // slideSteer with the force tables' own limit.
                        if (dir == 0) {
                            if (slideSteer > 0L) {
                                slideSteer -= dt * returnK >> 20;
                                slideSteer = Math.max(slideSteer, 0L);
                            }
                            if (slideSteer < 0L) {
                                slideSteer += dt * returnK >> 20;
                                slideSteer = Math.min(slideSteer, 0L);
                            }
                        } else if (angleSteer * dir < 0L) {
                            if (slideSteer > 0L) {
                                slideSteer -= dt * curAccel >> 20;
                            }
                            if (slideSteer < 0L) {
                                slideSteer += dt * curAccel >> 20;
                            }
                        }
                        if (dir != 0) {
                            slideSteer += dir * dt;
                            long limit = (forceTable.length - 1) * 1048576L / 10L;
                            slideSteer = Math.max(slideSteer, -limit);
                            slideSteer = Math.min(slideSteer, limit);
                        }
                        // Clamped to 0..10, so each force table needs at least 11 entries.
                        int forceIdx = Math.max(0, Math.min(10, (int) (Math.abs(slideSteer) * 10L >> 20)));
                        long force = slideSteer > 0L ? forceTable[forceIdx] : -forceTable[forceIdx];
                        // When slideSteer opposes the key, the force is scaled by half the cosine
                        // of a value derived from steerAngle, softening the reversal.
                        if (slideSteer * dir < 0L) {
                            force = RandomUtil.cosFixed((steerAngle << 20) / 60078991L) / 2L * force >> 20;
                        }
                        // Sets slideForce to force outright; computeDrive turns it into sideways
                        // movement.
                        slideForce += force - slideForce;
                    }
                }
                // Runs even while not raceRunning, but computeDrive returns at once in that case.
                computeDrive(dt);
                return;
            }
            case 1:
                // On level 0 rivals freeze while the player is colliding, the key prompt shows or
                // a crash plays.
                if (MainCanvas.levelId == 0 && (player.inCollision || RaceScene.keyPromptShown || RaceScene.crashing)) {
                    return;
                }
                updateCarPosition(dt);
                updateTrackIndex();
                break;
            default:
                break;
        }
    }

    public final void setThrottle(int level) {
        int clamped = level;
        if (level < 0) {
            clamped = 0;
        }
        if (clamped > 10) {
            clamped = 10;
        }
        // The table percentage becomes a fixed-point factor, then speedScale is applied: level 5
        // gives 92%, about 964689. Levels outside 0..10 are clamped first.
        engineK = 1048576L * throttleTable[clamped] / 100L * speedScale >> 16;
    }

    /**
     * Draws a rival. A healthy rival is drawn through its model at the wrapped distance from the
     * player. A rival with no health and not braking plays the spark animation at the player's
     * projected position while holding race.running false. When the animation ends it restores
     * race.running, decrements carTotal and sets finishedLap, which makes updateCarPosition force
     * braking so this branch stops repeating.
     */
    public final void drawRivalMarker(Graphics graphics, long cameraOffset, long cameraDepth, RoadScene scene) {
        if (!RaceScene.crashing && (!finishedLap || MainCanvas.levelId != 1)) {
            if (carType == 1) {
                long distance;
                // A model more than half a lap behind the player is wrapped forward so that the
                // distance stays small across the start line.
                if ((distance = aiModels[0].time - race.player.pos) < -track.trackLength / 2L) {
                    distance = (distance + track.trackLength) % track.trackLength;
                }
                if (health > 0) {
                    aiModels[0].draw(graphics, cameraOffset, distance, this);
                    return;
                }
                if (!braking) {
                    screenPos.set(player.worldPos);
                    scene.cameraMatrix.transformPoint(screenPos);
                    drawX = RoadScene.projectX(screenPos);
                    screenY = RoadScene.projectY(screenPos);
                    // The static aiShiftX grows by aiOffsetX every frame in the chosen direction,
                    // so the effect slides sideways while it plays; sideShiftTarget puts it on the
                    // matching side.
                    if (steerRight) {
                        sparkSprite.setAnimation(0);
                        aiShiftX -= aiOffsetX;
                        sideShiftTarget = -sideShift;
                    } else {
                        sparkSprite.setAnimation(1);
                        aiShiftX += aiOffsetX;
                        sideShiftTarget = sideShift;
                    }
                    if (!sparkSprite.animationEnded) {
                        race.running = false;
                        if (!RaceScene.introDone) {
                            sparkSprite.draw(graphics, drawX + aiShiftX + sideShiftTarget, screenY);
                            return;
                        }
                        sparkSprite.draw(graphics, drawX + aiShiftX + sideShiftTarget, screenY + aiOffsetY);
                        return;
                    }
                    race.running = true;
                    aiShiftX = 0;
                    sparkSprite.animationEnded = false;
                    race.carTotal--;
                    finishedLap = true;
                }
            }
        }
    }

    public final void drawCar(Graphics graphics, RoadScene scene) {
        screenPos.set(super.worldPos);
        scene.cameraMatrix.transformPoint(screenPos);
        // A point at zero depth after the camera transform is not projected or drawn.
        if (screenPos.z == 0L) {
            return;
        }
        drawX = RoadScene.projectX(screenPos);
        screenY = RoadScene.projectY(screenPos);
        // wheelSteps entries are 0 or 1 and wheelConst[0] is 1.0, so a steering car is raised by
        // one pixel.
        int lift = (int) (wheelSteps[Math.abs(steerDir)] * wheelConst[0] >> 20);
        screenY -= lift;
        drawY = screenY;
        if (MainCanvas.levelId == 0) {
            // On level 0 the crash pose starts after more than 5 frames of crashing: animation 3
            // with effect frame 0 when turning left, otherwise animation 6 with frame 1.
            if (RaceScene.crashing) {
                frameCounter++;
                if (frameCounter > 5) {
                    if (turnLeft) {
                        carSprite.setAnimation(3);
                        if (!race.crashAnimPlaying) {
                            animFrame = 0;
                            setAnimState(2);
                        }
                    } else {
                        carSprite.setAnimation(6);
                        if (!race.crashAnimPlaying) {
                            animFrame = 1;
                            setAnimState(2);
                        }
                    }
                }
            } else {
                frameCounter = 0;
            }
        }
        if (!blink) {
            if (!race.crashAnimPlaying) {
                carSprite.draw(graphics, drawX, screenY);
            }
        } else {
            // While blink is on, the static frameTick shows the car on every third tick and clears
            // blink at the next multiple of 30, producing a short flash shared by all cars.
            if (++frameTick % 3 == 0 && !race.crashAnimPlaying) {
                carSprite.draw(graphics, drawX, screenY);
            }
            if (frameTick % 30 == 0) {
                blink = false;
            }
        }
        if (nitroLevel != 0) {
            nitroSprite.draw(graphics, drawX, screenY);
        }
        // The smoothing overlay shows only while drifting and is switched off once its animation
        // finishes.
        if (showEffect && drifting) {
            smoothAnim.draw(graphics, drawX, screenY);
            if (smoothAnim.animationEnded) {
                showEffect = false;
            }
        }
    }

    /**
     * Chooses the car pose from |steerAngle|: straight, light turn, medium turn or drift. Braking
     * poses sit 7 animations higher, and subtracting side (0 or 3) picks the other direction's
     * frames. It also sets drifting, which onStep reads on the next frame, and steerDir, which is
     * signed by the angle.
     */
    public final void updateAnim() {
        drifting = false;
        long absAngle = Math.abs(steerAngle);
        int side = steerAngle >= 0L ? 0 : 3;
        if (braking) {
            side = steerAngle >= 0L ? 0 : 3;
        }
        int anim14Playing = 0;
        int anim0Playing = 0;
        int sideAnimPlaying = 0;
        // While animation 14, 0, 4 or 8 is still playing, the pose is left unchanged so the clip
        // can finish.
        if (carSprite.animation == 14 && !carSprite.animationEnded) {
            anim14Playing = 1;
        }
        if (carSprite.animation == 0 && !carSprite.animationEnded) {
            anim0Playing = 1;
        }
        if ((carSprite.animation == 8 || carSprite.animation == 4) && !carSprite.animationEnded) {
            sideAnimPlaying = 1;
        }
        animAngleTable = RaceScene.speedKmh > speedLimit ? trackDownCurve : trackDownLimit;
        int brakeOffset = braking ? 1 : 0;
        if (anim14Playing == 0 && anim0Playing == 0 && sideAnimPlaying == 0) {
            // The bands are checked from the drift threshold down: past smoothAngleLimit the car
            // drifts and counts slip frames; past the second table threshold it gets pose 5; past
            // the first it gets pose 4. For example a negative angle between the two thresholds
            // without braking gives carAnim 4 - 3 = 1 and steerDir -2.
            if (absAngle <= animAngleTable[disAngleIdx[0]]) {
                carAnim = 0 + brakeOffset * 7;
                steerPose = 0;
                steerDir = 0;
                if (slipCounter != 0) {
                    slipCounter = 0;
                    slipping = false;
                }
            } else if (absAngle >= smoothAngleLimit) {
                // slipCounter stops counting while the race is paused; every non-drift band resets
                // it.
                if (!RaceScene.racePaused) {
                    slipCounter++;
                }
                if (!slipping) {
                    slipping = true;
                }
                drifting = true;
                animFrame = steerAngle >= 0L ? 1 : 0;
                setAnimState(2);
                carAnim = 6 + brakeOffset * 7 - side;
                steerPose = 6 - side;
                steerDir = 6;
            } else if (absAngle >= animAngleTable[disAngleIdx[1]]) {
                if (slipCounter != 0) {
                    slipCounter = 0;
                    slipping = false;
                }
                carAnim = 5 + brakeOffset * 7 - side;
                steerPose = 5 - side;
                steerDir = 5;
            } else if (absAngle >= animAngleTable[disAngleIdx[0]]) {
                if (slipCounter != 0) {
                    slipCounter = 0;
                    slipping = false;
                }
                carAnim = 4 + brakeOffset * 7 - side;
                steerPose = 4 - side;
                steerDir = 2;
            }
        }
        // The magnitude is kept for a positive angle and negated otherwise.
        steerDir = steerAngle > 0L ? steerDir : -steerDir;
        if (carSprite.animation != 14) {
            // During a recovery the sprite shows recoverState (set by the movement code from
            // collideOrder) and no smooth effect.
            if (recovering) {
                carSprite.setAnimation(recoverState);
                showEffect = false;
                if (braking) {
                    steerSprite = recoverState - 7;
                    return;
                }
                steerSprite = recoverState;
                return;
            }
            if (isCrashed) {
                carAnim = 0;
            }
            carSprite.setAnimation(carAnim);
            // steerSprite removes the braking offset, so the nitro flame frame (steerSprite + 1)
            // matches the turn pose whether or not the car brakes; a crashed car uses nitro frame
            // 0.
            if (braking) {
                steerSprite = carAnim - 7;
            } else {
                steerSprite = carAnim;
            }
            int nitroFrame = steerSprite + 1;
            if (isCrashed) {
                nitroFrame = 0;
            }
            nitroSprite.setAnimation(nitroFrame);
        }
    }

    /**
     * Tracks which turn marker the car is at. Each entry of StageDataLoader.offsets holds a track
     * position in whole units as its absolute value and a turn side as its sign. Only the current
     * marker and the next two are checked: before the current one means no turn, before the next
     * means inside a turn, before the one after that jumps ahead, and beyond all three resets the
     * index to 0.
     */
    private void updateTrackIndex() {
        turnDir = 0;
        int[] offsets = StageDataLoader.offsets;
        int result;
        // Without offsets the packed result decodes to state 4095 and index 0xFFFF, so turnDir
        // stays 0.
        if (offsets == null) {
            result = 268435455;
        } else if (offsets.length == 0) {
            result = 268435455;
        } else {
            int state = 4095;
            int found = 0;
            int next = (nearIndex + 1) % offsets.length;
            int afterNext = (nearIndex + 2) % offsets.length;
            // pos >> 20 drops the fraction to compare whole units. For example, with offsets {100,
            // -200, 300}, nearIndex 0 and pos at 150, the second test matches, state 1 keeps index
            // 0 and turnDir becomes -1 because offsets[0] is positive.
            if (this.pos >> 20 <= Math.abs(offsets[nearIndex])) {
                state = 4095;
                found = nearIndex;
            } else if (this.pos >> 20 <= Math.abs(offsets[next])) {
                state = 1;
                found = nearIndex;
            } else if (this.pos >> 20 <= Math.abs(offsets[afterNext])) {
                state = 4095;
                found = afterNext;
            }
            // high bits: state, low 16 bits: offset index
            result = state << 16 | found;
        }
        nearIndex = result & 0xffff;
        // State 1 marks a turn; its direction is the opposite sign of the current marker.
        if (result >> 16 != 4095) {
            turnDir = offsets[nearIndex] > 0 ? -1 : 1;
        }
    }

    /**
     * Track position of a racing-line step.
     */
    private long getSegmentX(int index) {
        return track.stepPositions[index];
    }

    /**
     * Lateral offset of a racing-line step.
     */
    private long getSegmentY(int index) {
        return track.stepOffsets[index];
    }

    /**
     * Changes speed for one frame, only while the race runs: recovery removes 0.25, braking
     * removes 1.0, and otherwise the car accelerates toward the target from getTargetSpeed.
     * Turning past maxAngle then costs speed in proportion to the angle. Speed is floored at zero
     * on the braking and recovery paths.
     */
    private void updateSpeed(long dt) {
        if (raceRunning) {
            targetSpeed = getTargetSpeed();
            if (recovering) {
                speed = Math.max(0L, speed - 262144L);
            } else if (braking) {
                // Braking is halved under nitro and tripled for a crashed car; while not under
                // nitro, turboFuel refills by nitroBonus each frame when below 1200 and can pass
                // 1200 on the last step.
                long brake = 1048576L;
                if (nitroLevel != 0 && !isCrashed) {
                    brake >>= 1;
                } else if (turboFuel < 1200) {
                    turboFuel += nitroBonus;
                }
                if (isCrashed) {
                    brake *= 3L;
                }
                speed = Math.max(0L, speed - brake);
                // A car with no health that has stopped while the race runs gets full health back
                // and releases the brake.
                if (health == 0 && speed == 0L && race.running) {
                    health = 100;
                    braking = false;
                }
            } else {
                long current = Math.max(speed, 0L);
                // Acceleration is a fixed numerator divided by the current gear's accTable entry,
                // so smaller entries accelerate harder; gear must lie in 1..accTable.length.
                long accel = 30541989543936L / accTable[gear - 1];
                if (MainCanvas.levelId == 0 && carType == 0) {
                    // On level 0 the player accelerates at 1/16 on the edge, and at 4 times during
                    // a collision, which also cancels nitro.
                    if (onEdge) {
                        accel >>= 4;
                    }
                    if (inCollision && !isCrashed) {
                        if (nitroLevel != 0) {
                            nitroLevel = 0;
                        }
                        accel <<= 2;
                    }
                }
                if (carType == 0) {
                    if (nitroLevel != 0) {
                        // Nitro burns 8 fuel per frame and ends after 400 counted units (50
                        // frames), requesting a reset; levels 1, 2 and 3 multiply acceleration by
                        // 1.5, 2 and 2.5.
                        turboFuel -= 8;
                        turboCounter += 8;
                        if (turboCounter >= 400) {
                            nitroLevel = 0;
                            RaceScene.resetRequested = true;
                        }
                        if (nitroLevel == 1) {
                            accel = accel * 3L >> 1;
                        } else if (nitroLevel == 2) {
                            accel = accel << 2 >> 1;
                        } else if (nitroLevel == 3) {
                            accel = accel * 5L >> 1;
                        }
                    } else if (turboFuel < 1200) {
                        turboFuel += nitroBonus;
                    }
                }
                long step = accel * dt >> 20;
                long next = current + step;
                long target = targetSpeed;
                if (carType == 0) {
                    // For the player, overshooting the target takes the step back and one more,
                    // then snaps up to the target if that falls below it. With target 100, current
                    // 100 and step 3, 103 becomes 97 and then 100. From 110, 113 becomes 107, so
                    // excess speed bleeds off one step per frame. Rivals are simply capped at the
                    // target, and a crashing level-0 car keeps its speed.
                    if (MainCanvas.levelId == 0) {
                        if (RaceScene.crashing) {
                            if ((next -= step) <= 0L) {
                                next = 0L;
                            }
                        } else if (next >= target && !inCollision && (next -= step << 1) <= target) {
                            next = target;
                        }
                    } else if (next >= target && (next -= step << 1) <= target) {
                        next = target;
                    }
                } else if (next > target) {
                    next = target;
                }
                // savedPos receives the new speed value only while the car is clear of collision,
                // the edge and off-track.
                if (MainCanvas.levelId == 0 && !inCollision && !onEdge && !offTrack) {
                    savedPos = next;
                }
                speed = next;
            }
            long absAngle;
            if ((absAngle = Math.abs(steerAngle)) > maxAngle) {
                speed = Math.max(0L, speed - (absAngle * friction >> 20));
            }
        }
    }

    /**
     * Pushes first sideways away from second by dragK, then weakens the push by 0.5 for the next
     * call; a negative dragK is clamped to zero before use. Within collideDist along the track it
     * returns the side first was pushed to (1 or -1). Farther away it returns 1 when first is now
     * on the lower lateral side and -1 otherwise, and 0 when either car is null.
     */
    private int collideOrder(Car first, Car second, int direction) {
        if (first != null && second != null) {
            if (dragK < 0L) {
                dragK = 0L;
            }
            int order;
            if (first.lateral > second.lateral) {
                first.lateral -= dragK * -1;
                order = 1;
            } else {
                first.lateral += dragK * -1;
                order = -1;
            }
            dragK -= 524288L;
            if (Math.abs(first.pos - second.pos) <= collideDist) {
                return order;
            }
            if (first.lateral < second.lateral) {
                return 1;
            }
            return -1;
        }
        return 0;
    }

    public final long getGripScale() {
        // Collision speed scaled by a quarter of the speed fraction: at full speed with the
        // default colSpeed of 6.0 this gives 1.5.
        return colSpeed * ((speed << 20) / maxSpeed / 4L) >> 20;
    }

    /**
     * Moves a rival for one frame. Speed and pos advance as for the player. The lateral offset
     * then either counts down a recovery, follows the racing line plus an avoidance shift (levels
     * other than 0), or wobbles between lane limits (level 0). Finally worldPos and heading are
     * rebuilt from pos, lateral and segment.
     */
    private void updateCarPosition(long dt) {
        if (!raceRunning) {
            return;
        }
        // Crashed and finished rivals always brake, so updateSpeed only slows them.
        if (isCrashed) {
            braking = true;
        }
        if (finishedLap) {
            braking = true;
        }
        updateSpeed(dt);
        long advance = computeAdvance(dt);
        this.pos = (this.pos + advance + track.trackLength) % track.trackLength;
        prevLateral = this.lateral;
        if (recovering) {
            recoverTimer--;
            if (recoverTimer <= 0) {
                dragK = turboRecoverK;
                recovering = false;
                recoverTimer = 1;
            }
            // leadCar is passed first, so it is the car pushed sideways during a rival's recovery;
            // recoverState becomes 1 or 2 from the result.
            recoverState = collideOrder(leadCar, player, -1) == 1 ? 1 : 2;
        } else if (MainCanvas.levelId != 0) {
            // Starts each frame from the racing line, so the avoidance shift is the only memory of
            // nearby cars.
            this.lateral = getRoadCenter(this.pos);
            long center = this.lateral;
            long nearest = 2251799812636672L;
            Car[] cars = race.cars;
            for (int i = 0; i < cars.length; i++) {
                Car other;
                if ((other = cars[i]) != this) {
                    // Forward gap to the other car, wrapped; the closing speed is multiplied by 20
                    // to match world units, and a zero closing speed leaves the time at its large
                    // default so the car is ignored.
                    long gap = (other.pos - this.pos + track.trackLength) % track.trackLength;
                    long closing = (speed - other.speed) * 20L;
                    long time = 2251799812636672L;
                    if (closing != 0L) {
                        time = (gap << 20) / closing;
                    }
                    long weight;
                    // avoid cars that will be reached within 3 seconds
                    if (time >= 0L && time <= 3145728L && (weight = 1048576L - (time << 20) / 3145728L) <= nearest) {
                        // weight falls linearly from 1.0 at time 0 to 0 at 3 seconds; blend turns
                        // it into a smooth 0..1 curve via (sin(weight * pi - pi/2) + 1) / 2, which
                        // scales the clearance of both body widths.
                        long blend = RandomUtil.sinFixed((weight * 3294198L >> 20) - 1647099L) + 1048576L >> 1;
                        long clearance = (bodyWidth + other.bodyWidth) * blend >> 20;
                        long shift = 0L;
                        long diff = center - other.lateral;
                        // A car in the outer third of the road on either side is passed on the
                        // other side; a car nearer the middle is passed on the side away from its
                        // offset from its own racing line. shift moves this car just far enough to
                        // keep that clearance.
                        if (other.lateral > track.roadWidth / 2L * 20L / 3L) {
                            if (diff > -clearance) {
                                shift = -clearance - diff;
                            }
                        } else if (other.lateral < -track.roadWidth / 2L * 20L / 3L) {
                            if (diff < clearance) {
                                shift = clearance - diff;
                            }
                        } else {
                            long otherCenter = getRoadCenter(other.pos);
                            if (other.lateral > otherCenter) {
                                if (diff > -clearance) {
                                    shift = -clearance - diff;
                                }
                            } else if (diff < clearance) {
                                shift = clearance - diff;
                            }
                        }
                        long impulse = shift * weight >> 20;
                        // A later car replaces this choice only when its weight is no larger than
                        // the one already taken.
                        nearest = weight;
                        avoidShift = impulse;
                    }
                }
            }
            // When no car qualified, the shift decays by (1 - 4dt) per frame: a dt of 0.05 keeps
            // 80%.
            if (nearest < 0L || nearest > 1048576L) {
                avoidShift = avoidShift * Math.max(0L, 1048576L - (dt << 2)) >> 20;
            }
            this.lateral = center + avoidShift;
            // Sideways movement is capped at 4.0 world units per frame.
            if (Math.abs(this.lateral - prevLateral) > 4194304L) {
                this.lateral = this.lateral > prevLateral ? prevLateral + 4194304L : prevLateral - 4194304L;
            }
        } else {
            frameCounter++;
            // wobblePeriod must be set nonzero before this runs, as the modulo would throw
            // otherwise. The direction flips every wobblePeriod frames, and the step reverses when
            // the car reaches either lane limit.
            if (frameCounter % wobblePeriod == 0) {
                wobbleDir = !wobbleDir;
            }
            if (wobbleDir) {
                if (this.lateral <= -(track.laneLimit - wobbleOffset)) {
                    wobbleOffset = wobbleStep;
                }
                if (this.lateral >= track.laneLimit - wobbleOffset) {
                    wobbleOffset = -wobbleStep;
                }
                this.lateral += wobbleOffset;
            }
            if (frameCounter >= 10000) {
                frameCounter = 0;
            }
        }
        this.segment = track.findSegment(this.pos, this.segment);
        // A rival with no health while the race is paused by its spark effect snaps onto the
        // player's position.
        if (health <= 0 && !race.running) {
            this.lateral = RaceScene.instance.player.lateral;
            this.pos = RaceScene.instance.player.pos;
            this.segment = RaceScene.instance.player.segment;
        }
        super.worldPos.set(track.offsetSide(this.pos, -this.lateral, this.segment));
        // heading is rebuilt only when the car moved in x or z, so a stopped car keeps its last
        // heading and normalize never sees a zero vector.
        if (super.worldPos.x != lastWorldPos.x || super.worldPos.z != lastWorldPos.z) {
            super.heading.set(super.worldPos);
            super.heading.subtract(lastWorldPos);
            super.heading.normalize();
        }
        if (MainCanvas.levelId == 1) {
            applyOffRoadDrag(dt);
        }
    }

    /**
     * Returns the racing-line offset at a track position. It finds the first step at or after
     * trackPos (wrapping to step 0 past the last) and the step before it (wrapping to the last),
     * then eases between their offsets by the fraction travelled. Consecutive step positions must
     * differ, or span is zero.
     */
    private long getRoadCenter(long trackPos) {
        int index = 0;
        long stepPos = track.stepPositions[index];
        if (trackPos < stepPos) {
            index = 0;
            stepPos = track.stepPositions[0];
        }
        int count = track.stepPositions.length;
        int found;
        while (true) {
            if (trackPos <= stepPos) {
                found = index;
                break;
            }
            if (++index >= count) {
                found = 0;
                break;
            }
            stepPos = track.stepPositions[index];
        }
        long endX = getSegmentX(found);
        long endY = getSegmentY(found);
        int previous;
        if ((previous = found - 1) < 0) {
            previous = track.stepPositions.length - 1;
        }
        long startX = getSegmentX(previous);
        long startY = getSegmentY(previous);
        long along = (trackPos - startX + track.trackLength) % track.trackLength;
        long span = (endX - startX + track.trackLength) % track.trackLength;
        // t is the fraction of the span covered: 25 units into a 100-unit span gives 0.25.
        long t = (along << 20) / span;
        long center;
        // smooth blend between the two step offsets
        if (startY * endY > 0L && span > 1677721600L) {
            // Both offsets on the same side over a span longer than 1600 units: the line eases
            // from startY halfway toward the centre at t = 0.5 and back to startY, ignoring endY.
            center = ((0L - startY) * (RandomUtil.sinFixed((t * 3294198L >> 20 << 1) - 1647099L) + 1048576L >> 1) / 2L >> 20) + startY;
        } else {
            // Otherwise it eases from startY to endY along (sin(pi * t - pi/2) + 1) / 2, which is
            // 0 at t = 0 and 1 at t = 1.
            center = ((endY - startY) * (RandomUtil.sinFixed((t * 3294198L >> 20) - 1647099L) + 1048576L >> 1) >> 20) + startY;
        }
        return center * turnK >> 20;
    }

    public final void resetHeadings() {
        // Fills the history with the current heading so the next computeAdvance measures full
        // alignment and does not damp speed.
        lastHeading.set(super.heading);
        olderHeading.set(lastHeading);
        oldestHeading.set(olderHeading);
    }

    /**
     * Moves the player for one frame. After updateSpeed and computeAdvance it turns slideForce
     * into a sideways slide, adds it to lateral according to whether the key follows the current
     * turn, is released or opposes it, and advances pos. Lateral is then clamped at the barrier,
     * and worldPos, heading, segment and roadDir are refreshed for the camera and the next frame.
     */
    private void computeDrive(long dt) {
        if (!raceRunning) {
            return;
        }
        long gripK = drifting ? disKSlow : disK;
        updateSpeed(dt);
        long advance = computeAdvance(dt);
        // The slide grows with slideForce and with the square root of the distance covered this
        // frame, scaled by the grip factor for drifting or normal driving.
        long slide = 23L * (slideForce * RandomUtil.sqrtLong(advance << 20) >> 20) * gripK >> 20;
        long edge = track.roadWidth / 2L * 20L;
        // Beyond the road edge, steering back toward the centre slides twice as far, or four times
        // as far inside a marked turn.
        if (MainCanvas.levelId != 0 && Math.abs(lateral) > edge && lateral * steerInput < 0L) {
            if (turnDir != 0) {
                slide <<= 2;
            } else {
                slide <<= 1;
            }
        }
        // Steering with the current turn gives only a quarter of the slide.
        if (turnDir * steerInput > 0) {
            if (MainCanvas.levelId != 0 && !recovering) {
                lateral += slide / 4L;
            }
            pos = (pos + advance + track.trackLength) % track.trackLength;
        } else if (steerInput == 0) {
            if (MainCanvas.levelId == 0) {
                if (RaceScene.crashing) {
                    // A crashing car slides sideways by 300000 times frameCounter, which drawCar
                    // increments each frame, so the slide accelerates.
                    lateral += turnLeft ? -300000L * frameCounter : 300000L * frameCounter;
                } else {
                    frameCounter = 0;
                    // With no key on level 0, lateral moves 600000 per frame toward the centre.
                    if (lateral < 0L) {
                        lateral += 600000L;
                    }
                    if (lateral > 0L) {
                        lateral -= 600000L;
                    }
                }
                pos = (pos + advance + track.trackLength) % track.trackLength;
                if (recovering) {
                    recoverState = collideOrder(this, leadCar, -1) == 1 ? 4 : 1;
                    if (recoverTimer-- <= 0) {
                        dragK = turboRecoverK;
                        recovering = false;
                        recoverTimer = 16;
                    }
                }
            } else {
                // Measures how much the road bends from the normalised x/z of points 100 units
                // behind and ahead. The strongest recent bend is kept and otherwise decays to 60%
                // per frame.
                FixedVector3 ahead = track.positionAt(pos + 104857600L, segment);
                aheadDir.x = ahead.x;
                aheadDir.y = ahead.z;
                aheadDir.normalize();
                FixedVector3 behind = track.positionAt(pos - 104857600L, segment);
                behindDir.x = behind.x;
                behindDir.y = behind.z;
                behindDir.normalize();
                long bend = behindDir.cross(aheadDir) << 1;
                if (trackBend == 1099511627776L) {
                    trackBend = bend;
                } else if (Math.abs(bend) > Math.abs(trackBend)) {
                    trackBend = bend;
                } else {
                    trackBend = trackBend * 6L / 10L;
                }
                long drift;
                // The bend pushes the car sideways in proportion to the distance covered, capped
                // on the positive side only by tractionMax.
                long pull = (drift = advance * trackBend >> 20) > tractionMax ? tractionMax : drift;
                if (recovering) {
                    recoverState = collideOrder(this, leadCar, -1) == 1 ? 4 : 1;
                    if (recoverTimer-- <= 0) {
                        recovering = false;
                        recoverTimer = 16;
                    }
                } else {
                    lateral += pull + slide;
                }
                pos = (pos + advance + track.trackLength) % track.trackLength;
            }
        } else {
            if (MainCanvas.levelId != 0) {
                if (recovering) {
                    collideOrder(this, leadCar, -1);
                    if (recoverTimer-- <= 0) {
                        recovering = false;
                        recoverTimer = 16;
                    }
                } else {
                    lateral += slide;
                }
            }
            pos = (pos + advance + track.trackLength) % track.trackLength;
        }
        // The barrier lies sideUnit road units beyond the edge. Hitting it clamps lateral and
        // halves any steering that still pushes into it.
        long limit = edge + track.sideUnit * 20L;
        if (Math.abs(lateral) > edge && RaceScene.speedKmh > 0) {
            setAnimState(1);
        }
        if (Math.abs(lateral) > limit) {
            if (lateral > 0L) {
                lateral = limit;
            } else {
                lateral = -limit;
            }
            if (angleSteer * lateral >= 0L) {
                angleSteer -= angleSteer / 2L;
            }
            if (slideSteer * lateral >= 0L) {
                slideSteer -= slideSteer / 2L;
            }
        }
        if (pos < 0L) {
            pos += track.trackLength;
        }
        super.worldPos.set(track.offsetSide(pos, -lateral, segment));
        if (super.worldPos.x != lastWorldPos.x || super.worldPos.z != lastWorldPos.z) {
            super.heading.set(super.worldPos);
            super.heading.subtract(lastWorldPos);
            super.heading.normalize();
        }
        // Animation 14 returns to the straight pose once it has finished.
        if (carSprite.animation == 14 && carSprite.animationEnded) {
            carSprite.setAnimation(0);
        }
        applyOffRoadDrag(dt);
        segment = track.findSegment(pos, segment);
        roadAhead.set(track.deltaAlong(pos, segment, 209715200L));
        roadDir.set(roadAhead.x, roadAhead.z);
        roadDir.normalize();
    }

    /**
     * Places the player's chase camera. cameraSpring follows roadDir a quarter of the way each
     * call, and the camera sits behind the car along it at camSpeed times a zoom that grows with
     * speed. With camZoomFactor 10 the zoom reaches 1.25 at full speed. cameraTrackPos and
     * cameraSegment give the track point camBack behind the car.
     */
    public final void updateCamera() {
        if (carType != 0) {
            return;
        }
        tmpSpring.assign(roadDir);
        tmpSpring.subtract(cameraSpring);
        tmpSpring.scale(262144L);
        cameraSpring.add(tmpSpring);
        cameraSpring.normalize();
        cameraBox.set(cameraSpring.x, 0L, cameraSpring.y);
        long backDistance = RoadScene.camBack;
        long scale;
        if (MainCanvas.levelId == 0) {
            if (inCollision || onEdge) {
                long collisionScale = 1048576L + 262144L * Math.abs(speed) / maxSpeed * camZoomFactor / 10L;
                // In a level-0 collision or on the edge, the distance shrinks by 3/16 of camBack
                // per frame down to zero, pulling the camera in to the car.
                camSpeed -= backDistance * 3L >> 4;
                if (camSpeed <= 0L) {
                    camSpeed = 0L;
                }
                cameraBox.scale(-camSpeed * collisionScale >> 20);
            } else {
                scale = 1048576L + 262144L * Math.abs(speed) / maxSpeed * camZoomFactor / 10L;
                if (race.controlsOn) {
                    // With controls on, the distance eases down by 1/128 of camBack per frame and
                    // stops at camBack; any smaller value jumps straight back to camBack.
                    camSpeed -= backDistance >> 7;
                    if (camSpeed <= backDistance) {
                        camSpeed = backDistance;
                    }
                } else {
                    camSpeed = backDistance;
                }
                baseScale = scale;
                cameraBox.scale(-camSpeed * scale >> 20);
            }
        } else {
            // On other levels the zoom is relative to the target speed; nitro pulls the camera
            // back by a quarter of camBack per frame up to 9/8 of it.
            scale = 1048576L + 262144L * Math.abs(speed) / getTargetSpeed() * camZoomFactor / 10L;
            baseScale = scale;
            if (this.nitroLevel != 0) {
                camSpeed += backDistance >> 2;
                if (camSpeed >= 9L * backDistance / 8L) {
                    camSpeed = 9L * backDistance / 8L;
                }
            } else {
                camSpeed = backDistance;
            }
            cameraBox.scale(-camSpeed * scale >> 20);
        }
        // cameraBox was the scaled offset and becomes a world position here, lifted by the scene's
        // height offset.
        cameraBox.add(super.worldPos);
        cameraBox.y += RoadScene.camHeightOffset;
        cameraTrackPos = (pos - RoadScene.camBack + track.trackLength) % track.trackLength;
        cameraSegment = track.findSegment(cameraTrackPos, cameraSegment);
    }

    private void applyOffRoadDrag(long dt) {
        long offset;
        // lateral / 20 converts to road units. Beyond half the road width and above sideAttMin the
        // car loses speed in proportion to dt; the loss is not floored at sideAttMin.
        if (Math.abs(offset = lateral / 20L) > track.roadWidth / 2L && speed > track.sideAttMin) {
            speed -= track.sideAtt * 24L * dt >> 20;
        }
    }

    public final long getDistance() {
        // Distance since the race's start mark, converted from world units to road units.
        return (totalDistance - race.startDistance) / 20L;
    }

    public final void release() {
        // Drops sprite references, including the static shared ones, so the next car constructed
        // reloads them.
        nitroSprite = null;
        smoothAnim = null;
        sparkSprite = null;
        sharedSprite = null;
        carSprite = null;
        shadowSprite = null;
        aiModels = null;
        aiCars = null;
        sharedAiCars = null;
        labelSprite = null;
    }
}
