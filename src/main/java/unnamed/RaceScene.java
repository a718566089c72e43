/*
 * Runs one race from loading to the result screen. loadStage is called once per loading step: the
 * tens digit of the step picks a phase, and those phases must run in order because each builds on
 * the last (engine, then track, then cars). After that, render is called once per frame with the
 * key bits. Each frame it paces time, steps every registered body, handles track zones and key
 * prompts, pushes apart cars that overlap, re-ranks the field, draws the road and then the HUD,
 * and finally runs updateRaceState, which ends the race, pays awards and switches scene. Many
 * static fields (instance, racePaused, timeLeftMs, keyPromptShown, crashing) are shared with the
 * other classes, and release frees everything.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as an ImageLoader; its two loader methods at the bottom pass straight through to
 * AnimationLoader.
 */
public final class RaceScene implements ImageLoader {
    /**
     * Health removed from a rival for each rear hit in levelId 1. The constructor recomputes it
     * for levelIndex 5.
     */
    private int hitDamage = 50;
    /**
     * Banner titles for award events, indexed by the same event id as eventRewards and
     * GameState.awardFlags; drawEventBanner joins one with its reward.
     */
    private static String[] eventNames = {"\u68a6\u60f3\u5b9e\u73b0", "\u4f4e\u901f\u8fc7\u5173", "\u77ff\u6d1e\u9ad8\u624b",
            "\u5165\u95e8\u65b0\u624b", "\u64cd\u4f5c\u9ad8\u624b", "\u4e5d\u6b7b\u4e00\u751f",
            "\u7565\u6709\u6240\u6210", "\u5929\u738b\u8f66\u795e", "\u8d85\u8d8a\u5bf9\u624b",
            "\u53cd\u5e94\u7075\u654f", "\u5b66\u4f1a\u6362\u6321", "\u5b66\u4f1a\u5239\u8f66",
            "\u6512\u94b1\u9ad8\u624b", "\u63a5\u53d7\u6311\u6218", "\u7ade\u901f\u6597\u58eb",
            "\u5f15\u7206\u72c2\u5f92", "\u4e0d\u754f\u5f3a\u654c", "\u901f\u6218\u901f\u51b3",
            "\u6700\u5f3a\u8d5b\u8f66"};
    /**
     * Money added by awardEvent the first time each event id is earned; 19 entries, one per name
     * in eventNames.
     */
    public static final int[] eventRewards = {500, 100, 150, 100, 350, 100, 100, 200, 100, 300, 50, 50, 300, 150, 100, 100, 200,
            200, 350};
    /**
     * The player's place number (Car.lapCount) from the previous overlay frame. A smaller number
     * this frame counts as an overtake in drawRaceFrame.
     */
    private int previousPosition;
    /**
     * Label text that loadStage step 6 renders into popupImages. Only the first four are rendered,
     * because popupImages has four slots; type 4 popups are paid at once and never drawn.
     */
    private static String[] popupLabels = {"\u8d85\u8d8a\u5bf9\u624b", "\u51fb\u6e83\u5bf9\u624b", "\u5f15\u7206\u6db2\u6c2e",
            "\u5b8c\u7f8e\u6f02\u79fb", ""};
    /**
     * Money per popup type 0..4. The same index also selects the MainCanvas.battleStats entry that
     * the amount is added to.
     */
    public static final int[] popupRewards = {100, 50, 50, 50, 200};
    /**
     * Set to true in updateRaceState on the frame the race finishes and the scene switches.
     */
    public static boolean raceOver = false;
    public RoadScene engine;
    private RoadCurve track;
    private BattleSetup stageData;
    public boolean running = true;
    /**
     * Intro transition counter used while running is false. render raises it by 5 a frame until it
     * reaches 15.
     */
    private static int transitionStep = 0;
    public Car player = null;
    public Car[] cars = null;
    /**
     * Single input holder handed to every Car at construction; render copies the frame's key bits
     * into it before stepping the bodies.
     */
    private CarSpec input = new CarSpec();
    /**
     * Milliseconds of race time added in updateRanking while the player is still racing; it is the
     * base for the estimated rival results.
     */
    private int raceClock;
    public boolean finished;
    /**
     * Number of occupied entries in activeSprites.
     */
    private int activeCount = 0;
    private PhysicsBody[] activeSprites;
    /**
     * minActiveIndex and maxActiveIndex bound the scan in updateTrackEvents. max starts one below
     * min (at -1), so the loop runs zero times until a body registers.
     */
    private int minActiveIndex = 0;
    private int maxActiveIndex = this.minActiveIndex - 1;
    /**
     * Lowest slot that may be free. placeCars starts its search here, and release lowers it when a
     * lower slot is freed.
     */
    private int nextFreeSlot = 0;
    public static RaceScene instance;
    /**
     * Assigned 0 in the constructor and not read by the methods in this class.
     */
    private byte stateFlag;
    private boolean blinkOn = true;
    private String[] carNames = null;
    /**
     * Two ints per AI car copied from trackData by setupTrack. The first of each pair is passed to
     * that car's setThrottle in placeCars.
     */
    private int[] trackPoints;
    /**
     * Index of the player in cars and stageData.slots; setupTrack always sets it to 0.
     */
    private int playerIndex;
    public boolean paused = false;
    public boolean ready = false;
    public int carTotal = 0;
    private Image speedImage;
    private Image nitroTankImage;
    private Image nitroImage;
    private Image nitro1Image;
    private Image nitro2Image;
    private Image pauseImage;
    private Image shopImage;
    private int fuelShown;
    private int nitroLevelShown;
    private Image gearsImage;
    private Image timeImage;
    private Image speedNumImage;
    private Image rankingNumImage;
    private Image[] popupImages = new Image[4];
    private Image dollarImage;
    private int speedWidth;
    private int speedHeight;
    private static int screenWidth;
    private static int screenHeight;
    public static boolean racePaused;
    private long lastFrameTime = 0L;
    /**
     * Kept between 1 and 6 by limitFrameTime: raised after fast frames, lowered after slow ones.
     */
    private int frameSkip = 3;
    /**
     * Outcome flags set while racing and read once the player's isCrashed goes true to choose
     * winState. goalMet means the level's placing goal was reached, and timeUp means timeLeftMs
     * went negative.
     */
    private boolean goalMet = false;
    private boolean timeUp = false;
    /**
     * Set when every car but one has finishedLap in levelId 1. fellBehind is set when a rival gets
     * gapThreshold ahead.
     */
    private boolean rivalsWrecked = false;
    private boolean fellBehind = false;
    /**
     * True on every racing frame, so the one-off end-of-race awards in updateRaceState run exactly
     * once after the player's isCrashed flips.
     */
    private boolean eventsPending = false;
    /**
     * Countdown in ms, lowered in drawHud. Once it drops below zero, updateRaceState ends the race
     * with timeUp.
     */
    public static long timeLeftMs;
    /**
     * Race time in ms, raised in drawHud alongside timeLeftMs and compared against fixed limits
     * for the time awards.
     */
    public static long elapsedMs;
    /**
     * Unpaused ms the player has spent in place 1 in levelIndex 10. It is reset whenever the
     * player loses first place, and 20 s ends the race with goalMet.
     */
    private long holdTimeMs;
    /**
     * Lead, in pos units, at which any rival ahead of the player ends the race as a loss with
     * winState 2 (levelId 1 and 2).
     */
    public static long gapThreshold;
    /**
     * Rebuilt on every formatTime call.
     */
    private static StringBuffer formatBuffer;
    /**
     * -1 while undecided, 0 for a win, 1 for a loss and 2 for falling behind. drawRaceFrame loads
     * the "win" image for 0 and "lose" for 1 or 2.
     */
    private int winState = -1;
    private long frameMs;
    /**
     * Static request, set elsewhere, for a type 2 popup. render grants it only once the player's
     * nitroLevel has returned to 0.
     */
    public static boolean resetRequested = false;
    /**
     * Player plus AI cars, as counted by setupTrack; it sizes cars, rankOrder and stageData.slots.
     */
    private int carCount;
    /**
     * Number of laps used by updateRanking's finish estimate; setupTrack sets it to 1, so the
     * distance branch of that estimate is the one taken.
     */
    public int lapCount;
    /**
     * Race time limit read from trackData[1]; only used by the estimate branch taken when lapCount
     * is not positive.
     */
    private int finishTime;
    /**
     * Track distance of the start line, taken from track.fixedWidth in step 3 and used by
     * placeCars to set the grid.
     */
    public long startDistance = 0L;
    /**
     * Car indices sorted by race order; rankOrder[0] is the leader. It starts as the identity and
     * updateRanking keeps re-sorting it.
     */
    private int[] rankOrder;
    /**
     * Fixed-point phase in 20-bit units that render advances by each frame's step and wraps back
     * once past one whole unit.
     */
    private long loopPhase;
    /**
     * frameSamples and frameTotal build the running average avgFrameMs. Frames outside 1..999 ms
     * are left out of the average.
     */
    private long frameSamples;
    private long frameTotal;
    private long avgFrameMs;
    /**
     * Counts how often the intro has paused at transitionStep 15. The second arrival ends the
     * intro.
     */
    private static int introCounter = 0;
    public static boolean introDone = false;
    /**
     * Speedometer needle angle in 20-bit fixed point, eased toward its target by drawSpeedometer.
     */
    private long needleAngle;
    /**
     * True while the crash animation after a failed key prompt is drawn. It blocks awards and
     * popups and keeps the screen shaking.
     */
    public boolean crashAnimPlaying;
    /**
     * Top-left corner of the nitro bar; loadStage step 10 sets a different y for 320-wide screens.
     */
    private int nitroBarX;
    private int nitroBarY;
    /**
     * Four spark particles over the nitro bar. An x of 0 marks a free spark to be respawned.
     */
    private int[] sparkX;
    private int[] sparkY;
    private int[] sparkDir;
    /**
     * What happens when a black fade (player.offTrack) ends: 0 restores the saved speed, 1 starts
     * the crash run-out after a failed prompt, 2 stops the car. -1 means none is chosen.
     */
    private int fadeAction;
    /**
     * Height in px of the black bars above and below during collision zones and key prompts. It is
     * also written into animTicks in several places.
     */
    private int letterboxHeight;
    /**
     * Sub-round flags for prompts that need two (stepState 2) or three (stepState 3) correct keys
     * in a row; the flags mark which key in the sequence is next.
     */
    private boolean firstRound;
    private boolean secondRound;
    private boolean thirdRound;
    /**
     * Number of correct keys the next prompt needs: 1, 2 or 3. A success moves it up, and a miss
     * or timeout sets it back to 1.
     */
    private int stepState;
    public boolean controlsOn;
    /**
     * Overtakes counted since the last award; reaching 4 pays event 8 and starts the count again.
     */
    private int overtakeCount;
    /**
     * Prompts cleared in a row; reaching 4 pays event 9.
     */
    private byte promptsPassed;
    /**
     * Pre-race countdown frames for levelId other than 0. drawCountdown maps 30..1 to 3, 2, 1, go.
     */
    private int countdownTicks;
    private Image goImage;
    public RaceView hintView;
    private Image endImage;
    /**
     * 0 means no hint; any other value is drawn as a RaceView by drawHint once the start countdown
     * is over. A dismiss key resets it to 0.
     */
    public int hintType;
    /**
     * Makes the levelIndex 1 zone hint and the ten-second hint each fire at most once per race.
     */
    private boolean warnedOnce;
    public boolean raceStarted;
    /**
     * Set when the crash run-out animation completes. In levelIndex 8 it ends the race as a miss.
     */
    private boolean pitDone;
    private Image bgBottomImage;
    /**
     * Frames the win/lose image has been shown. The race may finish only after 40 of them.
     */
    private int endTicks;
    private int bgY;
    /**
     * Pixel size of the nitro image, cached in step 10 to scale the fuel clip and place the
     * sparks.
     */
    public static int nitroBarWidth;
    public static int nitroBarHeight;
    /**
     * True during the run-out after a failed prompt. It suspends collisions and awards, and
     * drawRaceFrame plays the turn animation while it is set.
     */
    public static boolean crashing = false;
    private boolean keyActive;
    private Image keyImage;
    private Image keyNumImage;
    private int keyFrame;
    /**
     * True while a key prompt waits for input; it is static, so other classes can read it.
     */
    public static boolean keyPromptShown = false;
    private Image signImage;
    private Image[] lineImages;
    /**
     * Five streak lines drawn in the letterbox bars during a prompt: image variant (1..3), x/y and
     * leftward speed per frame.
     */
    private int[] lineType;
    private int[][] linePos;
    private int[] lineSpeed;
    private Random random;
    /**
     * Shared frame counter with several uses. It times the fade while offTrack, the grace period
     * and timeout of a key prompt, and the blink of a full nitro tank; each user resets it.
     */
    private int animTicks;
    /**
     * Nitro boosts fired this race; 3 pays event 4 and 6 pays event 15. Reset in step 10.
     */
    private static int nitroUses;
    /**
     * Queue of int[2] entries {eventId, shown flag}, filled by awardEvent and shown one at a time
     * by drawEventBanner.
     */
    private Vector messageQueue;
    /**
     * raceMoney as it was just before the latest award or popup. updateRaceState compares money
     * plus this against money plus raceMoney to detect the moment a 5000 or 10000 threshold is
     * crossed.
     */
    private int lastEarnings;
    /**
     * Popup buffer of 20 entries. Live entries run from popupHead to popupCount-1, and popupAge
     * drives each one's rise, flight and payout.
     */
    private String[] popupText;
    private byte[] popupAge;
    private byte[] popupType;
    private byte popupCount;
    private byte popupHead;
    /**
     * Flight start position and per-frame step toward the money counter, set when a popup reaches
     * age 20.
     */
    private int[] popupX;
    private int[] popupY;
    private int[] popupDX;
    private int[] popupDY;
    /**
     * Frames the current banner has been on screen; bannerStep is its slide speed in px per frame.
     */
    private int bannerTicks;
    private int bannerStep;
    /**
     * Ranking panel images, loaded on the first drawRankingPanel call and freed by release.
     */
    private Image lineImage;
    private Image posTargetImage;
    private Image posPlayerImage;
    private Image posAiImage;
    /**
     * Small face icons for the ranking panel, indexed by Car.rank.
     */
    private Image[] carFaceImages;
    private int targetH;
    private int playerH;
    private int posAiH;
    /**
     * Baseline y of the speedometer; set to screenHeight - 8 in step 10.
     */
    private int hudY;
    /**
     * In levelId 0 it starts at 30 and drops by one per speedometer draw. The HUD is shifted by
     * this many px so it slides in, and awards, popups and nitro wait until it reaches 0.
     */
    private int startCountdown;
    /**
     * Integer part of |speed| × 3.6, refreshed by drawSpeedometer and read for the low-speed
     * award.
     */
    public static int speedKmh;
    /**
     * The same value kept in 20-bit fixed point for the needle math.
     */
    private long speedRaw;
    /**
     * Frames per second read from driver.cfg in step 5. limitFrameTime divides 1000 by it, so step
     * 5 must run before the first render.
     */
    private long targetFps;
    /**
     * Key-zone index at the player's position, or -1 when outside all zones; static and kept from
     * the last frame that had zones.
     */
    private static int zoneIndex = -1;
    /**
     * Result of RoadCurve.rangeIndexShifted on the previous frame. Together with outsideZone it
     * detects entering a range.
     */
    private int lastShiftedZone;
    /**
     * Key bit mask the current prompt accepts, as returned by nextPromptKey.
     */
    private int requiredKey;
    /**
     * Zone index on the previous frame; a change from a zone to -1 is the exit that can start a
     * prompt.
     */
    private static int lastZone = -1;
    /**
     * Digit shown on the key prompt. prevPromptDigit stops the same digit from appearing twice in
     * a row.
     */
    private int promptDigit;
    private int prevPromptDigit;
    private boolean outsideZone;
    /**
     * Number of prompts started minus one. Doubled, it indexes the start and end pair in
     * track.layerCounts used for restarts.
     */
    private int promptIndex;
    /**
     * Zone the player most recently left. Its keyArgs row supplies the object index, timeout and
     * turn side for the prompt and crash.
     */
    private static int exitedZone = -1;
    /**
     * Enables zone processing in levelId 0. It is cleared after a prompt resolves or the race
     * ends, and set again once the player passes the end of the current prompt's range.
     */
    private boolean allowInput;
    /**
     * RoadScene.spawnIndex captured when the player enters a shifted range; passed to
     * RoadScene.resetSpawn after a successful prompt.
     */
    private int zoneSpawnIndex;

    /**
     * Publishes itself as the static instance, caches the screen size and chooses the hit damage
     * for the current level.
     */
    public RaceScene() {
        new FixedVector3();
        new FixedVector3();
        this.needleAngle = 1048576L;
        this.sparkX = new int[4];
        this.sparkY = new int[4];
        this.sparkDir = new int[4];
        this.fadeAction = -1;
        this.letterboxHeight = 0;
        this.firstRound = true;
        this.secondRound = false;
        this.thirdRound = false;
        this.stepState = 1;
        this.controlsOn = false;
        this.overtakeCount = 0;
        this.promptsPassed = 0;
        this.hintType = 0;
        this.keyActive = false;
        this.lineType = new int[5];
        this.linePos = new int[5][2];
        this.lineSpeed = new int[5];
        this.random = new Random();
        this.messageQueue = new Vector();
        this.popupText = new String[20];
        this.popupAge = new byte[20];
        this.popupType = new byte[20];
        this.popupX = new int[20];
        this.popupY = new int[20];
        this.popupDX = new int[20];
        this.popupDY = new int[20];
        this.bannerStep = 10;
        this.lineImage = null;
        this.posTargetImage = null;
        this.posPlayerImage = null;
        this.posAiImage = null;
        this.targetH = 0;
        this.playerH = 0;
        this.posAiH = 0;
        this.hudY = 0;
        this.targetFps = 0L;
        this.lastShiftedZone = -1;
        this.requiredKey = -1;
        this.promptDigit = -1;
        this.prevPromptDigit = -1;
        this.outsideZone = true;
        this.promptIndex = -1;
        this.allowInput = true;
        this.zoneSpawnIndex = -1;
        this.stateFlag = 0;
        instance = this;
        screenHeight = MainCanvas.screenHeight;
        screenWidth = MainCanvas.screenWidth;
        // Letterbox height is 5/32 of the screen height, e.g. 320 px gives 50. loadStage step 10
        // later replaces it with 35.
        this.letterboxHeight = screenHeight * 5 >> 5;
        if (MainCanvas.saveData.levelIndex == 5) {
            // Sized so that requiredHits hits remove at least 100 health, e.g. requiredHits 3
            // gives 34 per hit and 102 in total.
            this.hitDamage = 100 / DeathRaceScreen.requiredHits + 1;
            return;
        }
        this.hitDamage = 50;
    }

    /**
     * The tens digit of step picks the phase, so steps 20..29 all build the engine. Phase 2 must
     * come before 3 because track.load is passed the engine; 3 before 4 because placeCars needs
     * the track and stageData; 4 before 9 and 10, which use cars and player. Steps with no case
     * only sleep.
     */
    public final void loadStage(BattleSetup setup, int step) {
        // Clears per-race money, banners and counters so a reloaded race starts from zero.
        MainCanvas.raceMoney = 0;
        this.messageQueue = new Vector();
        this.animTicks = 0;
        this.bannerTicks = 0;
        this.lastEarnings = 0;
        this.overtakeCount = 0;
        elapsedMs = 0L;
        switch (step / 10) {
            case 2:
                System.out.println("//////////////loadStage2");
                // Room for 16 bodies; placeCars doubles the array when it is full.
                this.activeSprites = new PhysicsBody[16];
                this.engine = new RoadScene();
                this.engine.initialize();
                break;
            case 3:
                System.out.println("//////////////loadStage3");
                this.stageData = setup;
                byte[] trackBytes = setup.trackBytes;
                // Drops the setup's reference once the track has taken the bytes.
                setup.trackBytes = null;
                this.track = new RoadCurve();
                this.track.load(trackBytes, this.engine, setup.trackParams, false);
                // The start line distance is read from the track just loaded and later sets the
                // grid in step 4.
                this.startDistance = this.track.fixedWidth;
                break;
            case 4:
                System.out.println("/////////////loadStage4");
                this.carNames = setup.carNameList;
                setupTrack(setup.trackData, 0);
                placeCars(this.startDistance);
                // Starts the camera box and spring at the player's position and heading so the
                // first frame does not swing in.
                this.player.cameraBox.set(this.player.worldPos);
                this.player.cameraSpring.set(this.player.heading.x, this.player.heading.z);
                break;
            case 5:
                this.targetFps = new ConfigReader(ResourceStore.loadBytes("/driver.cfg")).getInt("basic.fps");
                break;
            case 6:
                this.gearsImage = ResourceStore.loadImage("gears_num");
                this.timeImage = ResourceStore.loadImage("time_num");
                this.speedNumImage = ResourceStore.loadImage("speed_num");
                this.rankingNumImage = ResourceStore.loadImage("ranking_num");
                this.dollarImage = ResourceStore.loadImage("dollar_1");
                this.goImage = ResourceStore.loadImage("go");
                // Bakes each popup label into a 60×15 image: fill with a key colour, draw the
                // text, then turn that same colour transparent.
                for (int i = 0; i < this.popupImages.length; i++) {
                    this.popupImages[i] = Image.createImage(60, 15);
                    Graphics graphics = this.popupImages[i].getGraphics();
                    graphics.setColor(16711935);
                    graphics.fillRect(0, 0, this.popupImages[i].getWidth(), this.popupImages[i].getHeight());
                    MainCanvas.bitmapFont.drawWrapped(graphics, popupLabels[i], 1, 1, this.popupImages[i].getWidth() - 2, this.popupImages[i].getHeight() - 2, false, 268435455);
                    this.popupImages[i] = GraphicsUtil.makeColorTransparent(this.popupImages[i], 0, 16711935);
                }
                break;
            case 8:
                if (MainCanvas.saveData.levelIndex == 1) {
                    this.hintType = 3;
                }
                // Levels 2, 3 and 4 draw an extra bottom background; drawRaceFrame draws it for
                // exactly those indices.
                if (MainCanvas.saveData.levelIndex == 2 || MainCanvas.saveData.levelIndex == 3 || MainCanvas.saveData.levelIndex == 4) {
                    this.bgBottomImage = ResourceStore.loadImage("bg_bottom.png");
                    this.bgY = screenHeight;
                    break;
                }
                break;
            case 9:
                System.out.println("////////////////loadStage9");
                // Passes the track and the built cars to the road renderer; needs step 4 to have
                // run.
                RoadScene.instance.loadTrack(this.track, this.cars, setup.trackParams, this);
                break;
            case 10:
                System.out.println("////////////////////////loadStage10");
                // Resets all per-race prompt, fade and result state so a restarted race does not
                // inherit the last one.
                this.countdownTicks = 30;
                this.finished = false;
                RoadScene.levelNumber = 1;
                this.stepState = 1;
                crashing = false;
                keyPromptShown = false;
                // levelId 0 has no countdown. The race runs at once with a preset player speed and
                // controls off until a track zone turns them on, and startCountdown 30 slides the
                // HUD in. Other levels wait on countdownTicks instead.
                if (MainCanvas.levelId == 0) {
                    this.controlsOn = false;
                    Car.raceRunning = true;
                    this.player.speed = 20000000L;
                    this.startCountdown = 30;
                } else {
                    this.controlsOn = true;
                    this.startCountdown = 0;
                }
                this.promptsPassed = 0;
                this.winState = -1;
                this.endTicks = 0;
                MainCanvas.winFlag = false;
                this.player.inCollision = false;
                this.player.onEdge = false;
                this.promptIndex = -1;
                exitedZone = -1;
                lastZone = -1;
                this.allowInput = true;
                this.zoneSpawnIndex = -1;
                this.fadeAction = -1;
                this.letterboxHeight = 35;
                this.firstRound = true;
                this.secondRound = false;
                this.thirdRound = false;
                this.stepState = 1;
                this.nitroImage = ResourceStore.loadImage("nitro");
                this.nitro1Image = ResourceStore.loadImage("nitro1");
                this.nitroTankImage = ResourceStore.loadImage("nitro_tank");
                this.nitro2Image = ResourceStore.loadImage("nitro2");
                nitroBarWidth = this.nitroImage.getWidth();
                nitroBarHeight = this.nitroImage.getHeight();
                this.speedImage = ResourceStore.loadImage("speed");
                this.speedWidth = this.speedImage.getWidth();
                this.speedHeight = this.speedImage.getHeight();
                this.pauseImage = ResourceStore.loadImage("pause");
                this.shopImage = ResourceStore.loadImage("shop");
                this.nitroBarX = 34;
                this.nitroBarY = 310;
                // 320-wide screens place the nitro bar higher.
                if (MainCanvas.screenWidth == 320) {
                    this.nitroBarY = 230;
                }
                this.hudY = screenHeight - 8;
                nitroUses = 0;
                break;
            default:
                break;
        }
        try {
            Thread.sleep(5L);
        } catch (Exception ignored) {}
    }

    /**
     * trackData holds trackData[1] as the time limit and then three ints per AI from index 2: a
     * slot value and two track points. With 11 entries, (11-2)/3 = 3 AIs, so carCount becomes 4
     * once the player is added.
     */
    private void setupTrack(int[] trackData, int seed) {
        this.carCount = (trackData.length - 2) / 3;
        this.trackPoints = new int[2 * this.carCount];
        for (int ai = 0; ai < this.carCount; ai++) {
            // AI ai's track points sit at offsets 3 and 4 of its triple, i.e. trackData[ai*3+3]
            // and trackData[ai*3+4].
            this.trackPoints[ai * 2] = trackData[ai * 3 + 1 + 2];
            this.trackPoints[ai * 2 + 1] = trackData[ai * 3 + 2 + 2];
        }
        this.carCount++;
        this.carTotal = this.carCount;
        this.playerIndex = 0;
        if (this.playerIndex >= this.carCount) {
            this.playerIndex = this.carCount - 1;
        }
        // One result row per car. Column 0 is 0 for the player or the AI's slot value, and column
        // 1 is the result filled in by updateRanking once the player finishes.
        this.stageData.slots = new int[this.carCount][2];
        int aiIndex = 0;
        for (int slot = 0; slot < this.carCount; slot++) {
            this.stageData.slots[slot] = new int[2];
            this.stageData.slots[slot][1] = 0;
            if (slot == this.playerIndex) {
                this.stageData.slots[slot][0] = 0;
            } else {
                this.stageData.slots[slot][0] = trackData[aiIndex * 3 + 2];
                aiIndex++;
            }
        }
        this.lapCount = 1;
        this.finishTime = trackData[1];
    }

    /**
     * Builds every Car, puts them on a staggered two-column grid behind the start line, and
     * registers each as an active body. Needs setupTrack to have set carCount, trackPoints and
     * stageData.slots.
     */
    private void placeCars(long start) {
        long startPos;
        // The grid starts behind the start line, 503316480 units back for a lone car or 125829120
        // per car otherwise. Adding trackLength before % keeps the result in [0, trackLength),
        // since Java's % keeps the sign of a negative value.
        if (this.carCount == 1) {
            startPos = (start - 503316480L + this.track.trackLength) % this.track.trackLength;
        } else {
            startPos = (start - 125829120L * this.carCount + this.track.trackLength) % this.track.trackLength;
        }
        RoadScene.samplePos = startPos;
        this.cars = new Car[this.carCount];
        this.rankOrder = new int[this.carCount];
        int aiOrder = 0;
        for (int i = 0; i < this.cars.length; i++) {
            if (i == this.playerIndex) {
                // The player uses the first car name and type 0; AI cars take the next names in
                // order with type 1.
                this.player = new Car(this.track, this.stageData, this.carNames[0], this.input, this.stageData.trackParams, 0);
                this.cars[i] = this.player;
                this.cars[i].rank = 0;
            } else {
                Car aiCar = new Car(this.track, this.stageData, this.carNames[aiOrder + 1], this.input, this.stageData.trackParams, 1);
                if (MainCanvas.levelId == 1) {
                    aiCar.enabled = true;
                }
                this.cars[i] = aiCar;
                // An AI's rank is its car index, which drawRankingPanel uses to pick its face
                // icon.
                this.cars[i].setThrottle(this.trackPoints[aiOrder * 2]);
                this.cars[i].rank = i;
                aiOrder++;
            }
            new Matrix3x4();
            FixedVector3 lineWorld;
            // Each car sits 125829120 further along than the last, on alternating sides: even
            // indices at +roadUnit*i/8*20, odd at the negated amount. Car 0 therefore stays on the
            // centre line, car 1 goes one eighth-step to one side and car 2 two eighth-steps to
            // the other.
            if (i % 2 == 0) {
                lineWorld = this.track.offsetSide(startPos + 125829120L * i, this.track.roadUnit * i / 8L * 20L, 0);
            } else {
                lineWorld = this.track.offsetSide(startPos + 125829120L * i, -(this.track.roadUnit * i / 8L) * 20L, 0);
            }
            this.cars[i].worldPos.set(lineWorld);
            // Derives pos, lastPos and totalDistance from the placed world position, so all three
            // agree at the start.
            long distance = this.track.projectDistance(this.cars[i].worldPos.x, this.cars[i].worldPos.z, 0);
            this.cars[i].pos = distance;
            this.cars[i].lastPos = distance;
            this.cars[i].totalDistance = distance;
            int segmentIdx = this.track.findSegment(distance, 0);
            this.cars[i].lateral = this.track.segmentDistance(this.cars[i].worldPos.x, this.cars[i].worldPos.z, segmentIdx);
            FixedVector3 direction = this.track.segmentDir(segmentIdx);
            // Steers the car toward a point one segment direction ahead, so it starts facing along
            // the road.
            this.cars[i].advance(this.cars[i].worldPos.x + direction.x, this.cars[i].worldPos.y, this.cars[i].worldPos.z + direction.z);
            this.cars[i].resetHeadings();
            // Initial place number: car 0 gets carCount, i.e. last. updateRanking overwrites it
            // every frame with the sorted place.
            this.cars[i].lapCount = this.carCount - i;
            this.cars[i].trackOffset = 1;
            // Staggers the wobble phase and period by car index so the cars do not move in step.
            this.cars[i].wobbleStep = this.cars[i].wobbleOffset = i * 100000 * 20L;
            this.cars[i].wobblePeriod = i * 15;
            // Links the cars in grid order; updateRanking relinks them by rank each frame.
            if (i > 0) {
                this.cars[i].prevCar = this.cars[i - 1];
                this.cars[i - 1].nextCar = this.cars[i];
            }
            // register the car in the first free slot of the active list, growing it when full
            PhysicsBody body = this.cars[i];
            if (body.spriteSlot < 0) {
                if (this.activeCount == this.activeSprites.length) {
                    PhysicsBody[] grown = new PhysicsBody[this.activeSprites.length << 1];
                    System.arraycopy(this.activeSprites, 0, grown, 0, this.activeSprites.length);
                    this.activeSprites = grown;
                }
                // Takes the first empty slot from nextFreeSlot onward and widens the min/max
                // bounds so updateTrackEvents reaches it.
                for (int slot = this.nextFreeSlot; slot < this.activeSprites.length; slot++) {
                    if (this.activeSprites[slot] == null) {
                        body.spriteSlot = slot;
                        this.activeSprites[slot] = body;
                        this.activeCount++;
                        this.nextFreeSlot = slot + 1;
                        if (slot > this.maxActiveIndex) {
                            this.maxActiveIndex = slot;
                            break;
                        }
                        if (slot < this.minActiveIndex) {
                            this.minActiveIndex = slot;
                        }
                        break;
                    }
                }
            }
            this.rankOrder[i] = i;
        }
        // Starts the overtake detector from the grid place so the first frame does not count a
        // false overtake.
        this.previousPosition = this.player.lapCount;
        // Cars stay frozen until step 10 or the countdown sets raceRunning.
        Car.raceRunning = false;
    }

    /**
     * Tears down the race: frees the road scene, unregisters each car from the active body list
     * with the same bookkeeping in reverse, drops every image and clears the static instance. The
     * scene must not be rendered afterwards, because player and cars are null.
     */
    public final void release() {
        if (RoadScene.instance != null) {
            RoadScene.instance.cleanResources();
            RoadScene.instance = null;
        }
        racePaused = false;
        this.track = null;
        this.stageData = null;
        this.track = null;
        this.nitroImage = null;
        this.nitroTankImage = null;
        this.nitro2Image = null;
        this.nitro1Image = null;
        this.pauseImage = null;
        this.shopImage = null;
        this.lineImage = null;
        this.posTargetImage = null;
        this.posPlayerImage = null;
        this.posAiImage = null;
        this.carFaceImages = null;
        if (this.cars != null) {
            for (int i = 0; i < this.cars.length; i++) {
                PhysicsBody body = this.cars[i];
                // Clears the car's slot and narrows the min/max bounds when it sat at an end;
                // nextFreeSlot moves down so the slot can be reused.
                if (body.spriteSlot >= 0) {
                    this.activeSprites[body.spriteSlot] = null;
                    if (body.spriteSlot == this.maxActiveIndex) {
                        this.maxActiveIndex--;
                    } else if (body.spriteSlot == this.minActiveIndex) {
                        this.minActiveIndex++;
                    }
                    if (body.spriteSlot < this.nextFreeSlot) {
                        this.nextFreeSlot = body.spriteSlot;
                    }
                    this.activeCount--;
                    body.spriteSlot = -1;
                }
                this.cars[i] = null;
            }
        }
        this.player = null;
        this.cars = null;
        if (this.activeSprites != null) {
            for (int i = 0; i < this.activeSprites.length; i++) {
                this.activeSprites[i] = null;
            }
        }
        this.activeSprites = null;
        this.engine = null;
        instance = null;
        this.stageData = null;
        this.rankingNumImage = null;
        this.speedNumImage = null;
        this.timeImage = null;
        this.gearsImage = null;
        this.goImage = null;
        this.dollarImage = null;
        this.endImage = null;
        this.speedImage = null;
        this.bgBottomImage = null;
        this.hintView = null;
        this.popupImages = null;
        System.gc();
    }

    /**
     * Pauses or resumes the race and stops screen shake; cars run exactly when not paused.
     */
    public static void setPaused(boolean on) {
        MainCanvas.shaking = false;
        racePaused = on;
        Car.raceRunning = !on;
    }

    /**
     * Measures the time since the last call and clamps it around a per-frame budget of
     * 1000/targetFps - 6 ms. At 20 fps the budget is 44 ms: a 10 ms frame sleeps 12 ms and reports
     * 22, a 30 ms frame reports 30, and a 60 ms frame reports 44. The first call reports 0.
     */
    private long limitFrameTime() {
        long now = System.currentTimeMillis();
        if (this.lastFrameTime == 0L) {
            this.lastFrameTime = now;
        }
        long dt = now - this.lastFrameTime;
        this.lastFrameTime = now;
        long frameBudget = 1000L / this.targetFps - 6L;
        long halfBudget = frameBudget / 2L;
        if (dt < frameBudget) {
            // Fast frames (under 3/4 of the budget) raise frameSkip up to 6; frames over 5/4 of
            // the budget lower it down to 1.
            if (dt < frameBudget * 3L / 4L && this.frameSkip < 6) {
                this.frameSkip++;
            }
            if (dt < halfBudget) {
                try {
                    Thread.sleep(halfBudget - dt);
                } catch (Exception ignored) {}
                dt = halfBudget;
            }
        }
        if (dt > frameBudget) {
            if (dt > frameBudget * 5L / 4L && this.frameSkip > 1) {
                this.frameSkip--;
            }
            dt = frameBudget;
        }
        return dt;
    }

    /**
     * Checks end conditions each frame. While the player races it sets outcome flags and marks the
     * player crashed when the race is over; after that it turns the flags into winState, pays the
     * one-off end awards, and finally saves money and switches scene.
     */
    private void updateRaceState() {
        // Pays event 7 on the frame the saved money plus race money passes 10000, otherwise event
        // 6 when it passes 5000. E.g. money 4900, lastEarnings 0, raceMoney 150 gives 5050 > 5000
        // and pays event 6.
        if (MainCanvas.saveData.money + this.lastEarnings <= 10000 && MainCanvas.saveData.money + MainCanvas.raceMoney > 10000) {
            this.lastEarnings = MainCanvas.raceMoney;
            awardEvent(7);
        } else if (MainCanvas.saveData.money + this.lastEarnings <= 5000 && MainCanvas.saveData.money + MainCanvas.raceMoney > 5000) {
            this.lastEarnings = MainCanvas.raceMoney;
            awardEvent(6);
        }
        if (!this.player.isCrashed) {
            for (int i = 1; i < this.cars.length; i++) {
                // AI cars past the track's fixedHeight distance have finished and are marked
                // crashed, which stops their rank timing.
                if (this.cars[i].pos > this.track.fixedHeight) {
                    this.cars[i].isCrashed = true;
                }
            }
            this.eventsPending = true;
            if (MainCanvas.levelId == 0) {
                // levelId 0: running out of time is a loss. Passing the end finishes the race, and
                // levelIndex 6 and 8 count it as met only in place 1. Completing the crash run-out
                // in levelIndex 8 ends the race as a miss.
                if (timeLeftMs < 0L) {
                    this.player.isCrashed = true;
                    this.timeUp = true;
                } else {
                    this.timeUp = false;
                    if (this.player.pos > this.track.fixedHeight) {
                        this.player.isCrashed = true;
                        if (MainCanvas.saveData.levelIndex == 6 || MainCanvas.saveData.levelIndex == 8) {
                            if (this.player.lapCount != 1) {
                                this.goalMet = false;
                            } else {
                                this.goalMet = true;
                            }
                        }
                    } else if (MainCanvas.saveData.levelIndex == 8 && this.pitDone) {
                        this.player.isCrashed = true;
                        this.goalMet = false;
                    }
                }
                // Clears every prompt and crash flag on the frame the race ends so no prompt or
                // fade is left open.
                if (this.player.isCrashed) {
                    this.player.onEdge = false;
                    this.player.inCollision = false;
                    keyPromptShown = false;
                    crashing = false;
                    this.crashAnimPlaying = false;
                    this.allowInput = false;
                    this.startCountdown = 0;
                }
            } else if (MainCanvas.levelId == 1) {
                if (timeLeftMs < 0L) {
                    this.player.isCrashed = true;
                    this.timeUp = true;
                } else {
                    this.timeUp = false;
                    if (!this.player.isCrashed) {
                        // A rival gapThreshold or more ahead ends the race at once as fallen
                        // behind.
                        for (int i = 1; i < this.cars.length; i++) {
                            if (this.cars[i].pos - this.player.pos >= gapThreshold) {
                                this.player.isCrashed = true;
                                this.fellBehind = true;
                                this.winState = 2;
                                break;
                            }
                        }
                    }
                    if (!this.player.isCrashed) {
                        int finishedCount = 0;
                        for (int i = 0; i < this.cars.length; i++) {
                            if (this.cars[i].finishedLap) {
                                finishedCount++;
                            }
                        }
                        // When all cars but one have finishedLap set, the race ends with
                        // rivalsWrecked. Otherwise the player ends by passing fixedHeight.
                        if (finishedCount == this.cars.length - 1) {
                            this.player.isCrashed = true;
                            this.rivalsWrecked = true;
                        } else {
                            if (this.player.pos > this.track.fixedHeight) {
                                this.player.isCrashed = true;
                            }
                            this.rivalsWrecked = false;
                        }
                    }
                }
            } else {
                if (timeLeftMs < 0L) {
                    this.player.isCrashed = true;
                    this.timeUp = true;
                } else {
                    this.timeUp = false;
                    if (!this.player.isCrashed) {
                        for (int i = 1; i < this.cars.length; i++) {
                            if (this.cars[i].pos - this.player.pos >= gapThreshold) {
                                this.player.isCrashed = true;
                                this.fellBehind = true;
                                this.winState = 2;
                                break;
                            }
                        }
                    }
                }
                if (!this.player.isCrashed) {
                    // levelIndex 10 is won by holding place 1 for 20 s of unpaused frame time;
                    // losing the lead resets the timer. Reaching the end without that keeps
                    // goalMet false.
                    if (MainCanvas.saveData.levelIndex == 10) {
                        if (this.player.lapCount == 1) {
                            if (!racePaused) {
                                this.holdTimeMs += GameCanvasBase.frameTime;
                            }
                            if (this.holdTimeMs / 1000L >= 20L) {
                                this.player.isCrashed = true;
                                this.goalMet = true;
                            }
                        } else {
                            this.holdTimeMs = 0L;
                        }
                        if (this.player.pos > this.track.fixedHeight) {
                            this.player.isCrashed = true;
                            if (!this.goalMet) {
                                this.goalMet = false;
                            }
                        }
                    } else if (this.player.pos > this.track.fixedHeight) {
                        this.player.isCrashed = true;
                        if (this.player.lapCount != 1) {
                            this.goalMet = false;
                        } else {
                            this.goalMet = true;
                        }
                    }
                }
            }
            // Paid only once, since awardEvent ignores ids already earned.
            if (this.player.braking) {
                awardEvent(11);
            }
            return;
        }
        // Turns the outcome flags into winState and MainCanvas.winFlag by level. 0, 3 and 5 need
        // rivalsWrecked; 1 only needs time left; 2, 4 and 7 need goalMet without falling behind; 6
        // and 8 need goalMet in time. Other indices leave both values as they were.
        switch (MainCanvas.saveData.levelIndex) {
            case 0:
            case 3:
            case 5:
                if (!this.fellBehind && !this.timeUp) {
                    if (this.rivalsWrecked) {
                        this.winState = 0;
                        MainCanvas.winFlag = true;
                        break;
                    }
                    this.winState = 1;
                    MainCanvas.winFlag = false;
                    break;
                }
                this.winState = 1;
                MainCanvas.winFlag = false;
                break;
            case 1:
                if (!this.timeUp) {
                    this.winState = 0;
                    MainCanvas.winFlag = true;
                    break;
                }
                this.winState = 1;
                MainCanvas.winFlag = false;
                break;
            case 2:
            case 4:
            case 7:
                if (!this.fellBehind && !this.timeUp) {
                    if (this.goalMet) {
                        this.winState = 0;
                        MainCanvas.winFlag = true;
                        break;
                    }
                    this.winState = 1;
                    MainCanvas.winFlag = false;
                    break;
                }
                this.winState = 1;
                MainCanvas.winFlag = false;
                break;
            case 6:
            case 8:
                if (!this.timeUp) {
                    if (this.goalMet) {
                        this.winState = 0;
                        MainCanvas.winFlag = true;
                        break;
                    }
                    this.winState = 1;
                    MainCanvas.winFlag = false;
                    break;
                }
                this.winState = 1;
                MainCanvas.winFlag = false;
                break;
            default:
                break;
        }
        // Stores the player's final place.
        MainCanvas.itemCounts[1] = this.player.lapCount;
        // Runs once, on the first frame after the end. It drains nitro, marks every car crashed,
        // and pays time, speed and money awards by levelId and levelIndex.
        if (this.eventsPending) {
            if (this.player.isCrashed) {
                this.player.nitroLevel = 0;
            }
            for (int i = 0; i < this.cars.length; i++) {
                this.cars[i].isCrashed = true;
            }
            if (MainCanvas.levelId == 1) {
                if (elapsedMs < 60000L && MainCanvas.saveData.levelIndex == 0 && MainCanvas.winFlag && MainCanvas.battleMode == 0) {
                    awardEvent(3);
                }
                if (MainCanvas.saveData.levelIndex == 3 && MainCanvas.winFlag && MainCanvas.battleMode == 0) {
                    awardEvent(5);
                }
            } else if (MainCanvas.levelId == 0) {
                if (elapsedMs <= 85000L) {
                    awardEvent(2);
                }
                if (elapsedMs <= 50000L) {
                    awardEvent(16);
                }
                if (elapsedMs < 50000L && MainCanvas.saveData.levelIndex == 1 && MainCanvas.winFlag && MainCanvas.battleMode == 0) {
                    awardEvent(17);
                }
            } else if (MainCanvas.levelId == 2) {
                if (elapsedMs < 60000L && MainCanvas.saveData.levelIndex == 2 && MainCanvas.winFlag && MainCanvas.battleMode == 0) {
                    awardEvent(14);
                }
                if (MainCanvas.saveData.levelIndex == 4 && MainCanvas.winFlag && MainCanvas.battleMode == 0) {
                    awardEvent(0);
                }
                if (elapsedMs <= 80000L && MainCanvas.saveData.levelIndex == 4 && MainCanvas.battleMode == 0) {
                    awardEvent(18);
                }
            }
            if (speedKmh <= 140 && MainCanvas.winFlag) {
                awardEvent(1);
            }
            if (MainCanvas.raceMoney >= 1500) {
                awardEvent(12);
            }
            if (MainCanvas.raceMoney >= 2000) {
                awardEvent(13);
            }
            this.eventsPending = false;
        }
        // Finishes only when the player has slowed to 100000 or less, the banner queue is empty
        // and the result image has been shown for 40 frames. Award flags are saved, race money is
        // added and capped at 999999, and the next scene is chosen.
        if (this.player.speed <= 100000L && this.messageQueue.size() == 0 && this.endTicks >= 40) {
            this.finished = true;
            raceOver = true;
            ResourceStore.setRecord("ff7_data", 7, GameState.awardFlags);
            MainCanvas.saveData.money += MainCanvas.raceMoney;
            if (MainCanvas.saveData.money >= 999999) {
                MainCanvas.saveData.money = 999999;
            }
            // On a loss, when the first activation value already matches its target and the second
            // does not, it shows scene 16 first and then goes on to 13.
            if (this.winState == 1 && MainCanvas.saveData.activationState[0] == ActivationScreen.unlockTargets[0] && MainCanvas.saveData.activationState[1] != ActivationScreen.unlockTargets[1]) {
                MainCanvas.selectedIndex = 1;
                MainCanvas.setScene((byte) 16);
                MainCanvas.nextScene = 13;
            } else {
                MainCanvas.setScene((byte) 13);
            }
            // A win in battleMode 0 unlocks the next stage while unlockCount is below stageCount -
            // deathRaceCount - 1, and saves both the flags and the count.
            if (this.winState == 0 && MainCanvas.battleMode == 0 && MainCanvas.saveData.unlockCount < MainCanvas.saveData.stageCount - GameState.deathRaceCount - 1) {
                MainCanvas.saveData.unlockCount++;
                MainCanvas.saveData.unlockFlags[MainCanvas.saveData.unlockCount] = 1;
                ResourceStore.setRecord("ff7_data", 3, MainCanvas.saveData.unlockFlags);
                ResourceStore.setInt("ff7_data", 5, MainCanvas.saveData.unlockCount);
            }
        }
    }

    /**
     * Formats ms as minutes:seconds:hundredths. 83450 gives "01:23:45", and any value of 0 or less
     * gives zeros.
     */
    private static String formatTime(int ms) {
        formatBuffer = new StringBuffer();
        if (ms <= 0) {
            return "00:00:00";
        }
        String minutes = padNumber(ms / 1000 / 60);
        String seconds = padNumber(ms / 1000 % 60);
        String hundredths = padNumber(ms / 10 % 100);
        formatBuffer.append(minutes);
        formatBuffer.append(":");
        formatBuffer.append(seconds);
        formatBuffer.append(":");
        formatBuffer.append(hundredths);
        return formatBuffer.toString();
    }

    /**
     * Absolute value padded to at least two digits, e.g. 7 gives "07"; values of 100 or more keep
     * all their digits.
     */
    private static String padNumber(int value) {
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return new StringBuffer().append("0").append(value).toString();
        }
        return String.valueOf(value);
    }

    /**
     * Advances the race clocks as well as drawing them, so the clocks only run while this is
     * called from drawRaceFrame. It does nothing once the player has finished.
     */
    private void drawHud(Graphics g, long dt) {
        if (this.player.isCrashed) {
            return;
        }
        if (MainCanvas.levelId == 0) {
            // In levelId 0 the clock starts only after the HUD slide-in, and the timer is hidden
            // during zones, prompts, fades and the crash run-out.
            if (!this.player.isCrashed && Car.raceRunning && this.startCountdown <= 0) {
                timeLeftMs -= GameCanvasBase.frameTime;
                elapsedMs += GameCanvasBase.frameTime;
            }
            if (!this.player.inCollision && !this.crashAnimPlaying && !keyPromptShown && !this.player.offTrack && !this.player.inCollision && !this.player.onEdge && !this.player.isCrashed && this.startCountdown <= 0) {
                int timeX = 30;
                int timeY = 44;
                if (MainCanvas.screenWidth == 320) {
                    timeX = 100;
                } else if (MainCanvas.screenWidth == 240) {
                    timeX = 70;
                    timeY = 54;
                }
                GraphicsUtil.drawDigits(g, this.timeImage, formatTime((int) timeLeftMs), timeX, timeY, Graphics.TOP | Graphics.LEFT, 11);
                return;
            }
        } else {
            if (!this.player.isCrashed && Car.raceRunning) {
                timeLeftMs -= GameCanvasBase.frameTime;
                elapsedMs += GameCanvasBase.frameTime;
            }
            // On the very first stage, shows hint 6 once during the tenth second of the race
            // (elapsedMs/1000 equal to 10).
            if (MainCanvas.saveData.unlockCount == 0 && !this.warnedOnce && elapsedMs / 1000L == 10L) {
                this.warnedOnce = true;
                this.hintType = 6;
            }
            int timeX = 30;
            int timeY = 44;
            if (MainCanvas.screenWidth == 320) {
                timeX = 100;
            } else if (MainCanvas.screenWidth == 240) {
                timeX = 70;
                timeY = 54;
            }
            String timeText = formatTime((int) timeLeftMs);
            GraphicsUtil.drawDigits(g, this.timeImage, timeText, timeX, timeY, Graphics.TOP | Graphics.LEFT, 11);
        }
    }

    /**
     * One frame. It paces time, steps bodies and zones, resolves collisions, re-ranks, draws the
     * road, then draws the overlay or the intro transition, runs fades and nitro input, and ends
     * with the end-of-race check. The order matters: ranking uses this frame's collision results,
     * and updateRaceState sees the final positions.
     */
    public final void render(Graphics g, int keys) {
        // Shake stays on while nitro is active or the crash animation plays, and never while
        // paused.
        if (this.player.nitroLevel == 0 && (!this.crashAnimPlaying || this.player.isCrashed)) {
            MainCanvas.shaking = false;
        } else if (!racePaused) {
            MainCanvas.shaking = true;
        }
        this.frameMs = limitFrameTime();
        // Uses the running average of all frame times between 1 and 999 ms rather than the last
        // frame, to smooth the simulation step.
        if (this.frameMs > 0L && this.frameMs < 1000L) {
            this.frameTotal += this.frameMs;
            this.frameSamples += 1L;
            this.avgFrameMs = this.frameTotal / this.frameSamples;
        }
        this.frameMs = this.avgFrameMs;
        // Converts the average frame time into a fraction of one second in 20-bit fixed point; 50
        // ms gives 52428.
        long step = this.frameMs * 1048576L / 1000L;
        this.loopPhase += step;
        if (this.loopPhase > 1048576L) {
            this.loopPhase -= 1048576L;
        }
        this.input.keyState = keys;
        new StringBuffer().append("$").append(step).toString();
        updateTrackEvents(step);
        resolveCollisions(step);
        this.player.updateAnim();
        this.player.updateCamera();
        // In levelId 2 the ranking freezes once the player has finished.
        if (MainCanvas.levelId != 2 || !this.player.isCrashed) {
            updateRanking(this.frameMs, true);
        }
        this.engine.render(g);
        if (instance.running) {
            g.setClip(0, 0, screenWidth, screenHeight);
            drawRaceFrame(g, keys);
            transitionStep = 0;
            introDone = false;
        } else {
            System.out.println("ttttttttttttttttttttbbbb");
            if (!introDone) {
                if (transitionStep >= 15) {
                    if (++introCounter < 2) {
                        try {
                            Thread.sleep(700L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        transitionStep = 15;
                    } else {
                        introCounter = 0;
                        introDone = true;
                        transitionStep = 0;
                    }
                } else {
                    transitionStep += 5;
                }
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                drawRaceFrame(g, keys);
            }
        }
        // Either dismiss key closes an open hint and the keys are treated as consumed for the rest
        // of the frame.
        if (this.hintType != 0 && ((keys & 0x10000) != 0 || (keys & 0x800000) != 0)) {
            this.hintType = 0;
            keys = 0;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // While offTrack the screen is filled black. After 8 frames the fade ends and fadeAction
        // applies: 0 restores the saved speed, 1 starts the crash run-out toward the side from
        // keyArgs[exitedZone][3], and 2 stops the car in gear 1.
        if (this.player.offTrack) {
            this.animTicks++;
            if (this.animTicks > 8) {
                this.animTicks = 0;
                this.player.offTrack = false;
                switch (this.fadeAction) {
                    case 0:
                        this.player.speed = this.player.savedPos;
                        break;
                    case 1:
                        crashing = true;
                        this.animTicks = this.letterboxHeight;
                        this.player.onEdge = false;
                        this.player.speed = 30526900L;
                        if (RoadCurve.keyArgs[exitedZone][3] == 48) {
                            this.player.turnLeft = true;
                        } else if (RoadCurve.keyArgs[exitedZone][3] == 49) {
                            this.player.turnLeft = false;
                        }
                        this.player.lateral = this.player.turnLeft ? this.track.roadUnit / 4L * 20L : -this.track.roadUnit / 4L * 20L;
                        this.player.restartFlag = true;
                        break;
                    case 2:
                        this.player.restartFlag = false;
                        this.player.speed = 0L;
                        this.player.gear = 1;
                        this.player.lateral = 0L;
                        break;
                    default:
                        break;
                }
                this.player.nitroLevel = 0;
            }
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // On the second fade frame the player is queued to restart. For action 1 it goes to
            // the start of the prompt's layer range with its object disabled; for action 2 it goes
            // to the range end with the object enabled.
            if (this.animTicks == 2) {
                switch (this.fadeAction) {
                    case 1:
                        RoadScene.setObjectEnabled(RoadCurve.keyArgs[exitedZone][0] - 48, false);
                        this.player.restartPending = true;
                        this.player.restartPos = this.track.layerCounts[this.promptIndex << 1] * 1048576L;
                        break;
                    case 2:
                        this.player.restartPending = true;
                        this.player.lateral = 0L;
                        this.player.restartPos = this.track.layerCounts[(this.promptIndex << 1) + 1] * 1048576L;
                        RoadScene.setObjectEnabled(RoadCurve.keyArgs[exitedZone][0] - 48, true);
                        break;
                    default:
                        break;
                }
            }
        }
        // Nitro fires only outside zones, prompts, the crash run-out, blinking and the start
        // slide. It needs at least 400 turboFuel, a nitroLevel below 3 and the race running with
        // controls on. The key is consumed even when nitro is refused.
        if (!this.player.inCollision && !this.player.onEdge && !keyPromptShown && !crashing && !this.player.inCollision && !Car.blink && (keys & 0x10000) != 0 && this.startCountdown <= 0) {
            GameCanvasBase.resetKeys();
            if (this.player.turboFuel >= 400 && this.player.nitroLevel < 3 && this.controlsOn && !this.player.isCrashed && Car.raceRunning) {
                this.player.turboCounter = 0;
                if (++nitroUses >= 3) {
                    awardEvent(4);
                }
                if (nitroUses >= 6) {
                    awardEvent(15);
                }
                this.player.nitroLevel++;
                this.player.setNitroLevel(this.player.nitroLevel);
            }
        }
        if (resetRequested && this.player.nitroLevel == 0) {
            addPopup((byte) 2);
            resetRequested = false;
        }
        updateRaceState();
    }

    /**
     * Re-sorts rankOrder, writes each car's place and neighbours, advances the clocks, and on the
     * player's finish fills estimated results for the cars still racing. The frame time is added
     * to every car's checkpoint except crashed cars.
     */
    private void updateRanking(long frameDelta, boolean playerFastest) {
        for (int i = 0; i < this.carCount; i++) {
            for (int j = i + 1; j < this.carCount; j++) {
                // Sort key is pos, or -pos once finishedLap is set, so every finished car sorts
                // after all cars still racing. A finished car at pos 0 gets -1048576 so it cannot
                // tie with an unfinished car at 0.
                long firstKey = this.cars[this.rankOrder[i]].finishedLap ? -this.cars[this.rankOrder[i]].pos : this.cars[this.rankOrder[i]].pos;
                long secondKey = this.cars[this.rankOrder[j]].finishedLap ? -this.cars[this.rankOrder[j]].pos : this.cars[this.rankOrder[j]].pos;
                if (firstKey == 0L && this.cars[this.rankOrder[i]].finishedLap) {
                    firstKey = -1048576L;
                }
                if (secondKey == 0L && this.cars[this.rankOrder[j]].finishedLap) {
                    secondKey = -1048576L;
                }
                // Exchange sort into descending key order: after pass i, rankOrder[i] holds the
                // largest remaining key.
                if (firstKey < secondKey) {
                    int swap = this.rankOrder[i];
                    this.rankOrder[i] = this.rankOrder[j];
                    this.rankOrder[j] = swap;
                }
            }
            if (!this.cars[this.rankOrder[i]].isCrashed) {
                Car car = this.cars[this.rankOrder[i]];
                car.checkpoint = (int) (car.checkpoint + frameDelta);
            }
        }
        for (int i = 0; i < this.carCount; i++) {
            // Place numbers start at 1 for the leader. nextCar is the car one place ahead and
            // prevCar the car one place behind, null at either end.
            this.cars[this.rankOrder[i]].lapCount = i + 1;
            this.cars[this.rankOrder[i]].nextCar = i - 1 < 0 ? null : this.cars[this.rankOrder[i - 1]];
            this.cars[this.rankOrder[i]].prevCar = i + 1 >= this.carCount ? null : this.cars[this.rankOrder[i + 1]];
        }
        if (!this.player.isCrashed) {
            this.raceClock = (int) (this.raceClock + frameDelta);
        }
        // Each AI still racing gets a projected result in slots[i][1] and is then marked crashed,
        // so the projection happens once. With laps the result is raceClock plus the time left at
        // half top speed; e.g. 2000 units left at 100 units per second adds 20000 ms. Without laps
        // it is the distance reached by finishTime.
        if (this.player.isCrashed) {
            // estimate the finishing results of the cars still racing
            for (int i = 0; i < this.carCount; i++) {
                if (i != this.playerIndex && !this.cars[i].isCrashed) {
                    if (this.lapCount > 0) {
                        long progress = getCarProgress(i);
                        long carProg = progress < 0L ? 0L : progress;
                        long raceLength = this.lapCount * this.track.trackLength / 20L;
                        long distLeft = raceLength - carProg;
                        long remainingMs = distLeft * 1000L
                                / (this.cars[i].maxSpeed / 2L * this.cars[i].engineK >> 20);
                        this.stageData.slots[i][1] = this.raceClock + (int) remainingMs;
                    } else {
                        long progress = getCarProgress(i);
                        long carProg = progress < 0L ? 0L : progress;
                        long timeLeft = this.finishTime - this.raceClock;
                        long extraDistance = (this.cars[i].maxSpeed / 2L * this.cars[i].engineK >> 20) * timeLeft / 1000L;
                        this.stageData.slots[i][1] = (int) (carProg + extraDistance >> 20);
                    }
                    this.cars[i].isCrashed = true;
                }
            }
        }
    }

    /**
     * Distance covered by car index, as reported by the car itself.
     */
    private long getCarProgress(int index) {
        return this.cars[index].getDistance();
    }

    /**
     * Pushes apart every overlapping pair of cars and handles the player's rear hits on rivals.
     * Skipped in levelId 0 during collision zones, prompts and the crash run-out.
     */
    private void resolveCollisions(long frameDelta) {
        if (MainCanvas.levelId == 0 && (this.player.inCollision || keyPromptShown || crashing)) {
            return;
        }
        for (int i = 0; i < this.cars.length; i++) {
            for (int j = i + 1; j < this.cars.length; j++) {
                Car first = this.cars[i];
                Car second = this.cars[j];
                if (second != null && first != null) {
                    // Each car is a box: half-length (bodyDepth + bodyHeight)/2 and half-width
                    // bodyWidth/2. The player's width grows by its steering amount, and its centre
                    // shifts half of that toward the steering side.
                    long secondDepth = (second.bodyDepth + second.bodyHeight) / 2L;
                    long secondHalfWidth = second.bodyWidth / 2L;
                    long firstDepth = (first.bodyDepth + first.bodyHeight) / 2L;
                    long firstHalfWidth = first.bodyWidth / 2L;
                    long firstSteer = 0L;
                    if (first == this.player) {
                        firstSteer = firstHalfWidth * Car.steerHalfWidths[Math.abs(first.steerDir)] >> 20;
                        if (first.steerDir < 0) {
                            firstSteer = -firstSteer;
                        }
                    }
                    long firstLateral = first.lateral + firstSteer / 2L;
                    long firstWidth = firstHalfWidth + Math.abs(firstSteer);
                    long secondSteer = 0L;
                    if (second == this.player) {
                        secondSteer = secondHalfWidth * Car.steerHalfWidths[Math.abs(second.steerDir)] >> 20;
                        if (second.steerDir < 0) {
                            secondSteer = -secondSteer;
                        }
                    }
                    long secondLateral = second.lateral + secondSteer / 2L;
                    long secondWidth = secondHalfWidth + Math.abs(secondSteer);
                    long gap = Math.abs(first.pos - second.pos);
                    // Uses the shorter way round the loop: with trackLength 1000, positions 950
                    // and 30 give 920, which becomes 80.
                    if (gap > this.track.trackLength / 2L) {
                        gap = this.track.trackLength - gap;
                    }
                    long sideGap = Math.abs(firstLateral - secondLateral);
                    long overlap = gap - (firstDepth + secondDepth);
                    long sideOverlap = sideGap - (firstWidth + secondWidth);
                    // Both overlaps negative means the boxes intersect.
                    if (overlap < 0L && sideOverlap < 0L && instance.running) {
                        Car other = null;
                        if (first.carType == 0 || second.carType == 0) {
                            Car own;
                            if (first.carType == 0) {
                                own = first;
                                other = second;
                            } else {
                                own = second;
                                other = first;
                            }
                            // Skips an AI rival that has already been wrecked (health 0 or below).
                            if (other == null || other.carType == 1 && other.health <= 0) {
                                continue;
                            }
                            boolean hit = false;
                            // A hit counts only when the rival is at least 20971520 ahead of the
                            // player. In levelId 1 it costs hitDamage; a rival at 0 health pays
                            // popup 1 and is knocked out toward the side away from the player.
                            if (other.pos - own.pos >= 20971520L) {
                                hit = true;
                                if (MainCanvas.levelId == 1) {
                                    other.health -= this.hitDamage;
                                }
                                if (own.lateral < other.lateral) {
                                    if (other.health <= 0) {
                                        addPopup((byte) 1);
                                        setCarState(other, 3);
                                    }
                                } else if (other.health <= 0) {
                                    addPopup((byte) 1);
                                    setCarState(other, 2);
                                }
                            }
                            if (own != null && hit) {
                                own.setAnimState(0);
                            }
                        }
                        long firstGrip = first.getGripScale();
                        long secondGrip = second.getGripScale();
                        if (!first.isCrashed && !second.isCrashed) {
                            first.recovering = true;
                            second.recovering = true;
                            // leadCar is the player's opponent, or null when neither car is the
                            // player.
                            Car.leadCar = other;
                            // When separated more along the road than across it, the car ahead is
                            // moved forward and the other back by the overlap, and the leader
                            // gains speed of 12 × grip × frame step (20-bit fixed point) while the
                            // other loses as much.
                            if (gap > sideGap) {
                                long ahead = (first.pos - second.pos + this.track.trackLength) % this.track.trackLength;
                                if (ahead < this.track.halfLength) {
                                    first.pos = (first.pos - overlap + this.track.trackLength) % this.track.trackLength;
                                    second.pos = (second.pos + overlap + this.track.trackLength) % this.track.trackLength;
                                    first.speed += 12L * firstGrip * frameDelta >> 20;
                                    second.speed -= 12L * secondGrip * frameDelta >> 20;
                                } else {
                                    first.pos = (first.pos + overlap + this.track.trackLength) % this.track.trackLength;
                                    second.pos = (second.pos - overlap + this.track.trackLength) % this.track.trackLength;
                                    first.speed -= 12L * firstGrip * frameDelta >> 20;
                                    second.speed += 12L * secondGrip * frameDelta >> 20;
                                }
                            }
                            // Always moves each car apart sideways by 3/4 of the side overlap.
                            if (first.lateral < second.lateral) {
                                first.lateral += sideOverlap * 3L / 4L;
                                second.lateral -= sideOverlap * 3L / 4L;
                            } else {
                                first.lateral -= sideOverlap * 3L / 4L;
                                second.lateral += sideOverlap * 3L / 4L;
                            }
                        }
                        // Rebuilds world positions from the corrected pos and lateral so rendering
                        // matches.
                        first.worldPos.set(this.track.offsetSide(first.pos, -first.lateral, first.segment));
                        second.worldPos.set(this.track.offsetSide(second.pos, -second.lateral, second.segment));
                    }
                } else {
                    System.out.println("   null  ");
                }
            }
        }
    }

    /**
     * Knocks a rival out: disables it, zeroes its health and sets hasFinished, which hides it from
     * the ranking panel. State 2 steers it right, 3 steers it left and 1 keeps its steering.
     */
    private static void setCarState(Car car, int state) {
        car.enabled = false;
        car.health = 0;
        car.hasFinished = true;
        switch (state) {
            case 1:
                return;
            case 2:
                car.steerRight = true;
                return;
            case 3:
                car.steerRight = false;
                break;
            default:
                break;
        }
    }

    /**
     * Ticks 23..30 draw "3", 16..22 "2", 8..15 "1" and 1..7 the go image; 0 or values over 30 draw
     * nothing.
     */
    private void drawCountdown(Graphics g, int t) {
        if (t > 0 && t <= 7) {
            g.drawImage(this.goImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } else if (t > 7 && t <= 15) {
            GraphicsUtil.drawDigits(g, this.rankingNumImage, "1", screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 10);
        } else if (t > 15 && t <= 22) {
            GraphicsUtil.drawDigits(g, this.rankingNumImage, "2", screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 10);
        } else if (t > 22 && t <= 30) {
            GraphicsUtil.drawDigits(g, this.rankingNumImage, "3", screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER, 10);
        }
    }

    /**
     * Creates the hint view on first use and pauses the race while it shows; once it finishes the
     * view is dropped and the race resumes.
     */
    private void drawHint(Graphics g, int keys) {
        if (this.hintView == null) {
            setPaused(true);
            MainCanvas.choice = 1;
            this.hintView = new RaceView(this.hintType);
        }
        this.hintView.render(g, keys);
        if (this.hintView.finished) {
            this.hintView = null;
            MainCanvas.choice = -1;
            setPaused(false);
        }
    }

    /**
     * Draws everything over the road and drives the per-frame race logic tied to it: countdown,
     * result image, banners and popups, overtakes, key prompts, the crash run-out, the HUD and the
     * hint.
     */
    private void drawRaceFrame(Graphics g, int keys) {
        // The countdown is drawn with the value before the decrement and freezes while paused.
        // When it hits 0 the cars start, the go image is freed and levels 0 and 2 queue their
        // opening hint.
        if (MainCanvas.levelId != 0 && this.countdownTicks > 0) {
            int ticks = this.countdownTicks;
            drawCountdown(g, ticks);
            if (!racePaused) {
                ticks = --this.countdownTicks;
            }
            if (ticks == 0) {
                Car.raceRunning = true;
                this.goImage = null;
                this.raceStarted = true;
                if (MainCanvas.saveData.levelIndex == 0) {
                    this.hintType = 5;
                } else if (MainCanvas.saveData.levelIndex == 2) {
                    this.hintType = 7;
                }
            }
        }
        // Loads the win or lose image once by winState and counts the frames it is shown, which
        // gate finishing in updateRaceState.
        if (this.player.isCrashed) {
            if (this.endImage == null) {
                if (this.winState == 0) {
                    this.endImage = ResourceStore.loadImage("win");
                } else if (this.winState == 1 || this.winState == 2) {
                    this.endImage = ResourceStore.loadImage("lose");
                }
            }
            if (this.endImage != null) {
                g.drawImage(this.endImage, screenWidth >> 1, screenHeight >> 2, Graphics.VCENTER | Graphics.HCENTER);
                this.endTicks++;
            }
        }
        // Moves the context by the negated shake offsets and clears them, so the overlay below is
        // drawn without that displacement.
        if (this.player.nitroLevel != 0 || this.crashAnimPlaying) {
            g.translate(-MainCanvas.shakeX, -MainCanvas.shakeY);
            MainCanvas.shakeX = 0;
            MainCanvas.shakeY = 0;
        }
        drawEventBanner(g);
        drawPopups(g);
        // 45 counts of slipCounter pay a drift popup and start the count again.
        if (this.player.slipCounter >= 45) {
            this.player.slipCounter = 0;
            addPopup((byte) 3);
        }
        if (this.controlsOn) {
            drawCountdown(g, this.startCountdown);
            // A lower place number than last frame is an overtake: a popup each time, and event 8
            // on every fourth.
            if (this.player.lapCount < this.previousPosition) {
                this.overtakeCount++;
                if (this.overtakeCount == 4) {
                    awardEvent(8);
                    this.overtakeCount = 0;
                }
                addPopup((byte) 0);
            }
            this.previousPosition = this.player.lapCount;
            if (keyPromptShown) {
                drawKeyPrompt(g);
                // Keys are ignored for the first 3 prompt frames. After that, the required key
                // advances the prompt and any other key fails it.
                if (this.animTicks >= 3) {
                    if ((keys & this.requiredKey) != 0) {
                        keys = 0;
                        GameCanvasBase.resetKeys();
                        // stepState 1 clears after one key. In stepState 2 the first key draws a
                        // second digit and the next key clears; in stepState 3 two extra digits
                        // are drawn before the third key clears. Each clear restarts the player at
                        // rates[exitedZone*2] with the saved speed, re-enables the zone's object
                        // and raises the next prompt's length, up to 3.
                        switch (this.stepState) {
                            case 1:
                                this.animTicks = this.letterboxHeight;
                                keyPromptShown = false;
                                this.player.restartPending = true;
                                this.player.restartPos = StageDataLoader.rates[exitedZone << 1] * 1048576L;
                                RoadScene.resetSpawn(this.zoneSpawnIndex);
                                this.allowInput = false;
                                this.player.speed = this.player.savedPos;
                                this.fadeAction = 0;
                                this.player.onEdge = false;
                                this.keyImage = null;
                                this.keyNumImage = null;
                                this.lineImages = null;
                                this.keyFrame = 0;
                                RoadScene.setObjectEnabled(RoadCurve.keyArgs[exitedZone][0] - 48, true);
                                this.stepState = 2;
                                this.promptsPassed++;
                                break;
                            case 2:
                                if (this.firstRound) {
                                    this.animTicks = 0;
                                    this.requiredKey = nextPromptKey();
                                    this.keyActive = true;
                                    this.firstRound = false;
                                    break;
                                }
                                this.animTicks = this.letterboxHeight;
                                keyPromptShown = false;
                                this.player.restartPending = true;
                                this.player.restartPos = StageDataLoader.rates[exitedZone << 1] * 1048576L;
                                RoadScene.resetSpawn(this.zoneSpawnIndex);
                                this.allowInput = false;
                                this.player.speed = this.player.savedPos;
                                this.fadeAction = 0;
                                this.player.onEdge = false;
                                this.keyImage = null;
                                this.keyNumImage = null;
                                this.lineImages = null;
                                this.keyFrame = 0;
                                RoadScene.setObjectEnabled(RoadCurve.keyArgs[exitedZone][0] - 48, true);
                                this.stepState = 3;
                                this.firstRound = true;
                                this.secondRound = false;
                                this.thirdRound = false;
                                this.promptsPassed++;
                                break;
                            case 3:
                                if (this.firstRound) {
                                    this.animTicks = 0;
                                    this.requiredKey = nextPromptKey();
                                    this.keyActive = true;
                                    this.firstRound = false;
                                    this.secondRound = true;
                                    this.thirdRound = false;
                                    break;
                                }
                                if (this.secondRound) {
                                    this.animTicks = 0;
                                    this.requiredKey = nextPromptKey();
                                    this.keyActive = true;
                                    this.secondRound = false;
                                    this.thirdRound = true;
                                    break;
                                }
                                if (this.thirdRound) {
                                    this.animTicks = this.letterboxHeight;
                                    keyPromptShown = false;
                                    this.player.restartPending = true;
                                    this.player.restartPos = StageDataLoader.rates[exitedZone << 1] * 1048576L;
                                    RoadScene.resetSpawn(this.zoneSpawnIndex);
                                    this.allowInput = false;
                                    this.player.speed = this.player.savedPos;
                                    this.fadeAction = 0;
                                    this.player.onEdge = false;
                                    this.keyImage = null;
                                    this.lineImages = null;
                                    this.keyNumImage = null;
                                    this.keyFrame = 0;
                                    RoadScene.setObjectEnabled(RoadCurve.keyArgs[exitedZone][0] - 48, true);
                                    this.thirdRound = false;
                                    this.promptsPassed++;
                                    this.stepState = 3;
                                }
                                break;
                            default:
                                break;
                        }
                        if (this.promptsPassed == 4) {
                            awardEvent(9);
                            this.promptsPassed = 0;
                        }
                    } else if (keys != 0) {
                        this.animTicks = 0;
                        this.player.offTrack = true;
                        this.fadeAction = 1;
                        keyPromptShown = false;
                        this.animTicks = 0;
                        this.keyImage = null;
                        this.keyNumImage = null;
                        this.lineImages = null;
                        this.keyFrame = 0;
                        this.stepState = 1;
                        keys = 0;
                        GameCanvasBase.resetKeys();
                    }
                }
            }
            // During the run-out the turn animation faces the chosen side. It plays once the car
            // is slow enough or within 104857600 of the range end, and when it ends a fade to a
            // stop (action 2) follows and pitDone is set.
            if (crashing) {
                if (this.player.turnLeft) {
                    this.player.labelSprite.setAnimation(0);
                } else {
                    this.player.labelSprite.setAnimation(1);
                }
                if (this.player.speed <= 10526900L || this.player.pos >= this.track.layerCounts[(this.promptIndex << 1) + 1] * 1048576L - 104857600L) {
                    this.animTicks = 0;
                    this.crashAnimPlaying = true;
                    this.player.speed = 5526900L;
                    if (this.crashAnimPlaying) {
                        this.player.labelSprite.draw(g, this.player.drawX, this.player.drawY);
                        if (this.player.labelSprite.animationEnded) {
                            crashing = false;
                            this.player.offTrack = true;
                            this.fadeAction = 2;
                            this.animTicks = 0;
                            this.player.restartPending = false;
                            Car.blink = true;
                            this.crashAnimPlaying = false;
                            this.player.restartFlag = false;
                            this.pitDone = true;
                        }
                    }
                }
            }
            // Collision zones show only the letterbox and speed lines, and the full HUD is hidden.
            if (this.player.inCollision) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, this.letterboxHeight);
                g.fillRect(0, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
                if (!crashing) {
                    RoadScene.drawSpeedLines(g);
                }
            } else if (!this.player.onEdge) {
                if (MainCanvas.saveData.levelIndex == 2 || MainCanvas.saveData.levelIndex == 3 || MainCanvas.saveData.levelIndex == 4) {
                    g.drawImage(this.bgBottomImage, 0, this.bgY, Graphics.BOTTOM | Graphics.LEFT);
                }
                drawSpeedometer(g, keys);
                drawRankingPanel(g, screenWidth * 15 >> 4, screenHeight >> 3, 200 * screenHeight / 320);
                g.drawImage(this.nitroTankImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                // The bar's clip width scales with turboFuel out of 1200; e.g. fuel 600 on a 100
                // px image shows 50 px.
                if (this.player.nitroLevel == 0) {
                    if (this.nitroLevelShown != 0) {
                        this.nitroLevelShown = 0;
                    }
                    g.setClip(this.nitroBarX, this.nitroBarY, nitroBarWidth * this.player.turboFuel / 1200, nitroBarHeight);
                    g.drawImage(this.nitroImage, this.nitroBarX, this.nitroBarY, Graphics.TOP | Graphics.LEFT);
                    this.fuelShown = this.player.turboFuel;
                } else {
                    g.setClip(this.nitroBarX, this.nitroBarY, nitroBarWidth * this.player.turboFuel / 1200, nitroBarHeight);
                    g.drawImage(this.nitro1Image, this.nitroBarX, this.nitroBarY, Graphics.TOP | Graphics.LEFT);
                    if (this.nitroLevelShown != this.player.nitroLevel) {
                        this.fuelShown = this.player.turboFuel - 400;
                        this.nitroLevelShown = this.player.nitroLevel;
                    }
                    g.setClip(this.nitroBarX, this.nitroBarY, nitroBarWidth * this.fuelShown / 1200, nitroBarHeight);
                    g.drawImage(this.nitroImage, this.nitroBarX, this.nitroBarY, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // A full tank blinks the overlay image every 10 frames.
                if (this.player.turboFuel == 1200) {
                    this.animTicks++;
                    if (this.animTicks % 10 == 0) {
                        this.blinkOn = !this.blinkOn;
                    }
                    if (this.blinkOn) {
                        g.drawImage(this.nitro2Image, this.nitroBarX, this.nitroBarY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Each free spark respawns at a random x along the bar's bottom. It rises 1 px a
                // frame, zigzagging by its direction, until it leaves the filled part or passes
                // the bar's top.
                for (int i = 0; i < this.sparkX.length; i++) {
                    if (this.sparkX[i] == 0) {
                        this.sparkX[i] = RandomUtil.randRange(this.nitroBarX + 5, this.nitroBarX + nitroBarWidth);
                        this.sparkY[i] = this.nitroBarY + nitroBarHeight - 3;
                        this.sparkDir[i] = RandomUtil.randRange(-1, 1);
                    }
                    if (this.sparkX[i] < this.nitroBarX + nitroBarWidth * this.fuelShown / 1200 - 10 && this.sparkY[i] > this.nitroBarY) {
                        g.setColor(16766976);
                        g.fillRect(this.sparkX[i], this.sparkY[i], 2, 2);
                        this.sparkX[i] -= this.sparkDir[i];
                        this.sparkY[i]--;
                        this.sparkDir[i] = -this.sparkDir[i];
                    } else {
                        this.sparkX[i] = 0;
                    }
                }
            }
            drawHud(g, GameCanvasBase.frameTime);
        }
        if (!this.player.inCollision && !keyPromptShown) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(this.pauseImage, 2, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.shopImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Hints show only outside battleMode 2, on levels up to 4, and after the start slide
        // (levelId 0) or the countdown (other levels).
        if (MainCanvas.battleMode != 2 && this.hintType != 0 && MainCanvas.saveData.levelIndex <= 4 && (MainCanvas.levelId == 0 && this.startCountdown == 0 || MainCanvas.levelId != 0 && this.countdownTicks == 0)) {
            drawHint(g, keys);
        }
    }

    /**
     * Draws an active key prompt: letterbox bars, moving streak lines, the animated key with its
     * digit, and the sign. The prompt fails like a wrong key after (keyArgs[exitedZone][1] - 48) ×
     * 30 unpaused frames, e.g. 60 frames when that value minus 48 is 2.
     */
    private void drawKeyPrompt(Graphics g) {
        if (this.keyActive) {
            if (!racePaused) {
                this.animTicks++;
            }
            if (this.animTicks > (RoadCurve.keyArgs[exitedZone][1] - 48) * 30) {
                this.animTicks = 0;
                this.fadeAction = 1;
                keyPromptShown = false;
                this.player.offTrack = true;
                this.keyImage = null;
                this.keyNumImage = null;
                this.lineImages = null;
                this.keyFrame = 0;
                this.stepState = 1;
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, this.letterboxHeight);
            g.fillRect(0, screenHeight - this.letterboxHeight, screenWidth, this.letterboxHeight);
            // Line images load on first use. The first two streaks stay in the top bar and the
            // other three in the bottom bar.
            if (this.lineImages == null) {
                this.lineImages = new Image[3];
                for (int i = 0; i < this.lineImages.length; i++) {
                    this.lineImages[i] = ResourceStore.loadImage(new StringBuffer().append("line_").append(i + 1).toString());
                }
                for (int i = 0; i < this.linePos.length; i++) {
                    this.linePos[i][0] = MainCanvas.screenWidth;
                    if (i < 2) {
                        this.linePos[i][1] = Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    } else {
                        this.linePos[i][1] = screenHeight - this.letterboxHeight + Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    }
                }
            }
            for (int i = 0; i < this.linePos.length; i++) {
                // A streak at the right edge picks a random variant 1..3 and a factor 1..25;
                // variant 1 moves factor×3 px a frame, 2 moves factor×2 and 3 moves factor. It
                // wraps back to the right edge with a new height once it has left the screen.
                if (this.linePos[i][0] == MainCanvas.screenWidth) {
                    this.lineType[i] = 1 + Math.abs(this.random.nextInt() % 3);
                    int speedFactor = 1 + Math.abs(this.random.nextInt() % 25);
                    if (this.lineType[i] == 1) {
                        this.lineSpeed[i] = speedFactor * 3;
                    } else if (this.lineType[i] == 2) {
                        this.lineSpeed[i] = speedFactor << 1;
                    } else if (this.lineType[i] == 3) {
                        this.lineSpeed[i] = speedFactor;
                    }
                }
                g.drawImage(this.lineImages[this.lineType[i] - 1], this.linePos[i][0], this.linePos[i][1], Graphics.TOP | Graphics.LEFT);
                this.linePos[i][0] -= this.lineSpeed[i];
                if (this.linePos[i][0] <= -this.lineImages[this.lineType[i] - 1].getWidth()) {
                    this.linePos[i][0] = MainCanvas.screenWidth;
                    if (i < 2) {
                        this.linePos[i][1] = Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    } else {
                        this.linePos[i][1] = screenHeight - this.letterboxHeight + Math.abs(this.random.nextInt() % (this.letterboxHeight - 5));
                    }
                }
            }
            int centerX = screenWidth >> 1;
            int centerY = screenHeight - 17;
            if (this.keyImage == null) {
                this.keyImage = ResourceStore.loadImage("key");
                this.keyNumImage = ResourceStore.loadImage("key_num");
            }
            int frame;
            // The key image holds three frames side by side, of which only 0 and 1 are used:
            // keyFrame 1..5 shows frame 0, 6..11 shows frame 1, and after that the counter
            // restarts.
            if (this.keyFrame > 0 && this.keyFrame <= 5) {
                frame = 0;
            } else if (this.keyFrame > 5 && this.keyFrame <= 11) {
                frame = 1;
            } else {
                frame = 0;
                this.keyFrame = 0;
            }
            GraphicsUtil.drawImageAnchored(g, centerX, centerY, this.keyImage, this.keyImage.getWidth() / 3 * frame, 0, this.keyImage.getWidth() / 3, this.keyImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
            this.keyFrame++;
            GraphicsUtil.drawDigits(g, this.keyNumImage, new StringBuffer().append("").append(this.promptDigit).toString(), centerX, centerY, Graphics.VCENTER | Graphics.HCENTER, 10);
            if (this.signImage == null) {
                this.signImage = ResourceStore.loadImage("sign");
            }
            g.drawImage(this.signImage, screenWidth >> 1, 30, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Pays an award event at most once, ever, per id through GameState.awardFlags, which
     * updateRaceState saves. It is suppressed during zones, the crash animation, prompts and the
     * start slide, and queues a banner.
     */
    private void awardEvent(int eventId) {
        if (this.player.inCollision || this.crashAnimPlaying || keyPromptShown || this.startCountdown > 0) {
            return;
        }
        if (GameState.awardFlags[eventId] == 0) {
            GameState.awardFlags[eventId] = 1;
            this.lastEarnings = MainCanvas.raceMoney;
            MainCanvas.raceMoney += eventRewards[eventId];
            int[] info = new int[2];
            info[0] = eventId;
            this.messageQueue.addElement(info);
        }
    }

    /**
     * Queues a money popup, or pays at once for type 4 or when all 20 slots are used. Queued
     * popups pay when their animation ends; awards are suppressed under the same conditions as
     * awardEvent.
     */
    public final void addPopup(byte type) {
        if (this.player.inCollision || this.crashAnimPlaying || keyPromptShown || this.startCountdown > 0) {
            return;
        }
        this.lastEarnings = MainCanvas.raceMoney;
        if (type == 4 || this.popupCount >= this.popupText.length) {
            MainCanvas.raceMoney += popupRewards[type];
            MainCanvas.battleStats[type] += popupRewards[type];
            return;
        }
        this.popupText[this.popupCount] = new StringBuffer().append("+").append(popupRewards[type]).toString();
        this.popupType[this.popupCount] = type;
        this.popupCount++;
    }

    /**
     * Animates live popups by age: 0..19 rise beside their label, 20 sets up a ten-step flight to
     * the money counter, 21..29 fly, and 30 pays out and retires the entry. Once all entries are
     * retired the buffer resets to empty.
     */
    private void drawPopups(Graphics g) {
        if (this.popupHead >= this.popupCount) {
            this.popupCount = 0;
            this.popupHead = 0;
            return;
        }
        for (int i = this.popupHead; i < this.popupCount; i++) {
            if (this.popupAge[i] < 20) {
                GraphicsUtil.drawDigits(g, this.speedNumImage, this.popupText[i], (screenWidth >> 1) + 10, (screenHeight * 3 >> 2) - this.popupAge[i], Graphics.VCENTER | Graphics.HCENTER, 11);
                g.drawImage(this.popupImages[this.popupType[i]], (screenWidth >> 1) - 20, (screenHeight * 3 >> 2) - this.popupAge[i], Graphics.VCENTER | Graphics.HCENTER);
            } else if (this.popupAge[i] == 20) {
                int targetX = 140;
                if (MainCanvas.screenWidth == 320) {
                    targetX = 260;
                } else if (MainCanvas.screenWidth == 240) {
                    targetX = 200;
                }
                // Per-step offsets toward the counter. On a 240×320 screen x goes from 130 to 200
                // in steps of 7, and y from 220 toward 15 in steps of -20 (-205/10 truncates
                // toward zero).
                this.popupDX[i] = (targetX - ((screenWidth >> 1) + 10)) / 10;
                this.popupDY[i] = (15 - ((screenHeight * 3 >> 2) - this.popupAge[i])) / 10;
                this.popupX[i] = (screenWidth >> 1) + 10;
                this.popupY[i] = (screenHeight * 3 >> 2) - this.popupAge[i];
                GraphicsUtil.drawDigits(g, this.speedNumImage, this.popupText[i], this.popupX[i], this.popupY[i], Graphics.VCENTER | Graphics.HCENTER, 11);
            } else if (this.popupAge[i] > 20 && this.popupAge[i] < 30) {
                this.popupX[i] += this.popupDX[i];
                this.popupY[i] += this.popupDY[i];
                GraphicsUtil.drawDigits(g, this.speedNumImage, this.popupText[i], this.popupX[i], this.popupY[i], Graphics.VCENTER | Graphics.HCENTER, 11);
            } else if (this.popupAge[i] == 30) {
                MainCanvas.raceMoney += popupRewards[this.popupType[i]];
                MainCanvas.battleStats[this.popupType[i]] += popupRewards[this.popupType[i]];
                // Advancing popupHead retires the entry. Its age is reset here and then
                // incremented below, which is harmless because retired entries are no longer
                // drawn.
                this.popupHead++;
                this.popupAge[i] = 0;
            }
            if (!racePaused) {
                this.popupAge[i]++;
            }
        }
    }

    /**
     * Shows the first queued event for 57 unpaused frames: it slides in from the left at
     * bannerStep px per frame for 15 frames, holds until 40, slides out to the right until 55 and
     * is dequeued after 56. The queue must be empty before the race can finish.
     */
    private void drawEventBanner(Graphics g) {
        if (this.messageQueue.size() > 0) {
            int[] info = (int[]) this.messageQueue.firstElement();
            int eventId = info[0];
            if (info[1] == 0) {
                info[1] = 1;
            }
            if (!racePaused) {
                this.bannerTicks++;
            }
            String text = new StringBuffer().append(eventNames[eventId]).append(",\u91d1\u94b1+").append(eventRewards[eventId]).toString();
            int textX = 20;
            if (MainCanvas.screenWidth == 320) {
                textX = 80;
            }
            if (this.bannerTicks < 15) {
                g.setColor(2904694);
                g.fillRect(-MainCanvas.screenWidth + this.bannerTicks * this.bannerStep, screenHeight / 2 - 15, MainCanvas.screenWidth, 30);
                g.setColor(16777215);
                g.drawString(text, -MainCanvas.screenWidth + this.bannerTicks * this.bannerStep + textX, screenHeight / 2 - 15 + 4, Graphics.TOP | Graphics.LEFT);
            }
            if (this.bannerTicks >= 15 && this.bannerTicks <= 40) {
                g.setColor(2904694);
                g.fillRect(0, screenHeight / 2 - 15, MainCanvas.screenWidth, 30);
                g.setColor(16777215);
                g.drawString(text, textX + 0, screenHeight / 2 - 15 + 4, Graphics.TOP | Graphics.LEFT);
            }
            if (this.bannerTicks <= 55 && this.bannerTicks > 40) {
                g.setColor(2904694);
                g.fillRect((this.bannerTicks - 40) * this.bannerStep, screenHeight / 2 - 15, MainCanvas.screenWidth, 30);
                g.setColor(16777215);
                g.drawString(text, (this.bannerTicks - 40) * this.bannerStep + textX, screenHeight / 2 - 15 + 4, Graphics.TOP | Graphics.LEFT);
            }
            if (this.bannerTicks == 56) {
                g.setColor(2904694);
                g.fillRect(screenWidth, screenHeight / 2 - 15, MainCanvas.screenWidth, 30);
                g.setColor(16777215);
                g.drawString(text, screenWidth + textX, screenHeight / 2 - 15 + 4, Graphics.TOP | Graphics.LEFT);
            }
            if (this.bannerTicks > 56) {
                this.messageQueue.removeElement(info);
                this.bannerTicks = 0;
            }
        }
    }

    /**
     * Draws the vertical race-progress line with one marker per car still racing, placed by
     * distance. The panel is shifted right by startCountdown so it slides in with the HUD, and the
     * x, y and height arguments are replaced by the line image's own geometry.
     */
    private void drawRankingPanel(Graphics g, int x, int y, int height) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int posY = 0;
        if (this.lineImage == null) {
            this.lineImage = ResourceStore.loadImage("line.png");
            this.posTargetImage = ResourceStore.loadImage("pos_target.png");
            this.posPlayerImage = ResourceStore.loadImage("pos_p.png");
            this.posAiImage = ResourceStore.loadImage("pos_ai.png");
            this.posTargetImage.getWidth();
            this.targetH = this.posTargetImage.getHeight();
            this.posPlayerImage.getWidth();
            this.playerH = this.posPlayerImage.getHeight();
            this.posAiImage.getWidth();
            this.posAiH = this.posAiImage.getHeight();
            // Face icons t0..t(n-1). In levelIndex 4, slot 1 uses t4; battleMode 1 uses t0 and the
            // selected death-race opponent.
            this.carFaceImages = new Image[this.carCount];
            if (MainCanvas.battleMode != 1) {
                for (int i = 0; i < this.carFaceImages.length; i++) {
                    if (i == 1 && MainCanvas.saveData.levelIndex == 4) {
                        this.carFaceImages[1] = ResourceStore.loadImage("t4");
                    } else {
                        this.carFaceImages[i] = ResourceStore.loadImage(new StringBuffer().append("t").append(i).toString());
                    }
                }
            } else {
                this.carFaceImages[0] = ResourceStore.loadImage("t0");
                this.carFaceImages[1] = ResourceStore.loadImage(new StringBuffer().append("t").append(DeathRaceScreen.selectedRaceNo).toString());
            }
        }
        if (this.lineImage != null) {
            height = this.lineImage.getHeight();
            int lineW = this.lineImage.getWidth();
            x = screenWidth - lineW - 2 + this.startCountdown;
            posY = y + height;
            height -= 23;
        }
        g.drawImage(this.lineImage, x, y, Graphics.TOP | Graphics.LEFT);
        long trackLen = this.track.fixedHeight - this.track.fixedWidth;
        int refLapNo = this.player.lapCount;
        int[] lapNos = new int[this.carTotal];
        // Lists place numbers counting down from the player's and wrapping to carTotal at zero;
        // cars are then collected in reverse of that list. E.g. the player 4th of 4 gives 4, 3, 2,
        // 1, collected as places 1, 2, 3, 4.
        for (int ln = 0; ln < lapNos.length; ln++) {
            lapNos[ln] = refLapNo--;
            if (lapNos[ln] <= 0) {
                lapNos[ln] = refLapNo = lapNos.length;
            }
        }
        Car[] rankedCars = new Car[this.carTotal];
        int idx = 0;
        for (int ln = lapNos.length - 1; ln > -1; ln--) {
            for (int c = 0; c < this.cars.length; c++) {
                if (lapNos[ln] == this.cars[c].lapCount) {
                    rankedCars[idx] = this.cars[c];
                    idx++;
                }
            }
        }
        for (int i = 0; i < rankedCars.length; i++) {
            if (!rankedCars[i].hasFinished) {
                long curProg = rankedCars[i].getDistance();
                if (curProg > trackLen) {
                    curProg = trackLen;
                }
                // Marker offset is progress × 20 × height / trackLen, clamped to 0..height and
                // measured up from the line's bottom; e.g. height 100 and progress trackLen/40
                // gives 50 px.
                int drawOff = (int) (curProg * 20L * height / trackLen);
                int lineY = posY - Math.min(Math.max(drawOff, 0), height);
                if (rankedCars[i].enabled) {
                    // The car at the player's place uses the player marker and face 0. Others use
                    // the AI marker when enabled, otherwise the target marker, with the face
                    // chosen by their rank.
                    if (rankedCars[i].lapCount == this.player.lapCount) {
                        g.drawImage(this.posPlayerImage, screenWidth - 10 + this.startCountdown, lineY - 12 - this.playerH / 2, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(this.carFaceImages[0], screenWidth - 10 + this.startCountdown - 10, lineY - 12 - this.playerH / 2 - 10, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        g.drawImage(this.posAiImage, screenWidth - 4 + this.startCountdown, lineY - 12 - this.posAiH / 2, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(this.carFaceImages[rankedCars[i].rank], screenWidth - 4 + this.startCountdown - 10, lineY - 12 - this.playerH / 2 - 10, Graphics.TOP | Graphics.RIGHT);
                    }
                } else if (rankedCars[i].lapCount == this.player.lapCount) {
                    g.drawImage(this.posPlayerImage, screenWidth - 10 + this.startCountdown, lineY - 12 - this.playerH / 2, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(this.carFaceImages[0], screenWidth - 10 + this.startCountdown - 10, lineY - 12 - this.playerH / 2 - 10, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(this.posTargetImage, screenWidth - 4 + this.startCountdown, lineY - 12 - this.targetH / 2, Graphics.TOP | Graphics.RIGHT);
                    g.drawImage(this.carFaceImages[rankedCars[i].rank], screenWidth - 4 + this.startCountdown - 10, lineY - 12 - this.playerH / 2 - 10, Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Draws place, car count, money, the speed dial and gear, and also runs the HUD slide-in
     * countdown and the shift-up input. Only the place, count and money are drawn during collision
     * zones and prompts.
     */
    private void drawSpeedometer(Graphics g, int key) {
        this.speedRaw = Math.abs(this.player.speed * 36L / 10L);
        speedKmh = (int) (this.speedRaw >> 20);
        // The shown speed is (kmh/4) × 9/5; e.g. 200 km/h shows 90.
        int displaySpeed = (speedKmh >> 2) * 9 / 5;
        GraphicsUtil.drawDigits(g, this.rankingNumImage, new StringBuffer().append(this.player.lapCount).append("").toString(), 3, 3, Graphics.TOP | Graphics.LEFT, 10);
        GraphicsUtil.drawDigits(g, this.gearsImage, new StringBuffer().append("/").append(this.carTotal).toString(), 31, 11, Graphics.TOP | Graphics.LEFT, 11);
        int distX = 140;
        if (MainCanvas.screenWidth == 320) {
            distX = 260;
        } else if (MainCanvas.screenWidth == 240) {
            distX = 200;
        }
        g.drawImage(this.dollarImage, distX - 10, 15, Graphics.VCENTER | Graphics.HCENTER);
        GraphicsUtil.drawDigits(g, this.speedNumImage, new StringBuffer().append(MainCanvas.raceMoney).append("").toString(), distX, 15, Graphics.VCENTER | Graphics.HCENTER, 11);
        if (!this.player.inCollision && !this.player.onEdge) {
            long maxSpeedKmh = Math.abs(this.player.maxSpeed * 36L / 10L);
            // The needle sweeps within the current gear's share of top speed. It starts at 3292528
            // at the bottom of the band and falls toward 10485 at its top, clamped between -10485
            // and 3292528. E.g. 25 into a 50-wide band gives 1651507.
            long gearSpan = maxSpeedKmh / this.player.gearCount;
            long needleTarget = 3292528L + -3282043L * (this.speedRaw - (this.player.gear - 1) * gearSpan) / gearSpan;
            needleTarget = Math.max(Math.min(needleTarget, 3292528L), -10485L);
            // Eases a quarter of the remaining gap per frame; only the sentinel value snaps
            // straight to the target.
            if (this.needleAngle == 1099511627776L) {
                this.needleAngle = needleTarget;
            } else {
                this.needleAngle += (needleTarget - this.needleAngle) / 4L;
            }
            int needleLength = this.speedHeight - 10;
            int dialX = screenWidth - this.speedWidth / 2;
            // With controls on, each draw lowers startCountdown toward 0. In levelId 0 reaching 0
            // marks the race started.
            if (this.controlsOn) {
                this.startCountdown--;
                if (this.startCountdown <= 0) {
                    this.startCountdown = 0;
                    if (MainCanvas.levelId == 0) {
                        this.raceStarted = true;
                        this.goImage = null;
                    }
                }
            } else {
                this.startCountdown = 0;
            }
            g.drawImage(this.speedImage, dialX, this.hudY + 8 + this.startCountdown, Graphics.BOTTOM | Graphics.HCENTER);
            long sin = RandomUtil.sinFixed(this.needleAngle);
            long cos = RandomUtil.cosFixed(this.needleAngle);
            // With the needle's integer part at 0 or below, the shift key requests an upshift (and
            // event 10) once the slide is done. The needle colour changes there while gears
            // remain, and the other integer parts each get their own colour.
            if (this.needleAngle >> 20 <= 0L) {
                if ((key & 0x1000) != 0) {
                    if (this.startCountdown <= 0) {
                        this.player.shiftUp = true;
                        awardEvent(10);
                    }
                    GameCanvasBase.resetKeys();
                }
                if (this.startCountdown <= 0 && this.player.gear < this.player.gearCount) {
                    g.setColor(65280);
                } else {
                    g.setColor(16777215);
                }
            } else if (this.needleAngle >> 20 == 3L) {
                g.setColor(16777215);
            } else if (this.needleAngle >> 20 == 2L) {
                g.setColor(16711680);
            } else if (this.needleAngle >> 20 == 1L) {
                g.setColor(16776960);
            }
            // Needle tip from sin and cos of the angle times the needle length. The needle is
            // drawn thick by repeating lines and triangles from three pivots one pixel apart.
            int tipX = dialX + (int) (sin * needleLength >> 20);
            int tipY = this.hudY + this.startCountdown + 2 - (int) (cos * needleLength >> 20);
            g.drawLine(dialX + 15, this.hudY + this.startCountdown, tipX + 1 + 15, tipY);
            g.drawLine(dialX + 15, this.hudY + this.startCountdown, tipX + 15, tipY);
            g.drawLine(dialX + 15, this.hudY + this.startCountdown, tipX - 1 + 15, tipY);
            g.drawLine(dialX + 15, this.hudY + this.startCountdown, tipX + 15, tipY - 1);
            g.drawLine(dialX + 15, this.hudY + this.startCountdown, tipX + 15, tipY);
            g.drawLine(dialX + 15, this.hudY + this.startCountdown, tipX + 15, tipY + 1);
            g.fillTriangle(dialX + 15, this.hudY + this.startCountdown, tipX - 1 + 15, tipY - 1, tipX - 1 + 15, tipY + 1);
            g.fillTriangle(dialX + 15, this.hudY + this.startCountdown, tipX - 1 + 15, tipY - 1, tipX - 1 + 15, tipY + 1);
            g.drawLine(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 1 + 15, tipY);
            g.drawLine(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY);
            g.drawLine(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX - 1 + 15, tipY);
            g.drawLine(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY - 1);
            g.drawLine(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY);
            g.drawLine(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY + 1);
            g.fillTriangle(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX - 1 + 15, tipY - 1, tipX - 1 + 15, tipY + 1);
            g.fillTriangle(dialX - 1 + 15, this.hudY + 1 + this.startCountdown, tipX - 1 + 15, tipY - 1, tipX - 1 + 15, tipY + 1);
            g.drawLine(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 1 + 15, tipY);
            g.drawLine(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY);
            g.drawLine(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX - 1 + 15, tipY);
            g.drawLine(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY - 1);
            g.drawLine(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY);
            g.drawLine(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX + 15, tipY + 1);
            g.fillTriangle(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX - 1 + 15, tipY - 1, tipX - 1 + 15, tipY + 1);
            g.fillTriangle(dialX + 1 + 15, this.hudY + 1 + this.startCountdown, tipX - 1 + 15, tipY - 1, tipX - 1 + 15, tipY + 1);
            int gearX = 197;
            int gearY = 298;
            if (MainCanvas.screenWidth == 320) {
                gearX = 278;
                gearY = 218;
            }
            GraphicsUtil.drawDigits(g, this.gearsImage, new StringBuffer().append("").append(this.player.gear).toString(), gearX, gearY, Graphics.TOP | Graphics.LEFT, 11);
            int digitsX = 148;
            int digitsY = 305;
            if (MainCanvas.screenWidth == 320) {
                digitsX = 230;
                digitsY = 226;
            }
            GraphicsUtil.drawDigits(g, this.speedNumImage, new StringBuffer().append(displaySpeed).append("").toString(), digitsX, digitsY, Graphics.TOP | Graphics.LEFT, 11);
        }
    }

    /**
     * Steps every registered body with the frame's fixed-point step, then tracks which zone the
     * player is in. In levelId 0, leaving a zone with code 49 opens a key prompt; inside zones,
     * code 48 sets the level number, 49 starts a collision zone and 50 sets the gear and may
     * enable controls.
     */
    private void updateTrackEvents(long dt) {
        for (int i = this.minActiveIndex; i <= this.maxActiveIndex; i++) {
            PhysicsBody body;
            if ((body = this.activeSprites[i]) != null) {
                body.onStep(dt);
            }
        }
        // Entering a shifted range after being outside it records the current spawn index, which a
        // cleared prompt later passes to resetSpawn.
        int rangeIdx = RoadCurve.rangeIndexShifted(this.player.pos >> 20);
        if (this.lastShiftedZone != -1 && rangeIdx == -1) {
            this.outsideZone = true;
        }
        this.lastShiftedZone = rangeIdx;
        if (rangeIdx != -1 && this.outsideZone) {
            this.zoneSpawnIndex = RoadScene.spawnIndex;
            this.outsideZone = false;
        }
        if (MainCanvas.levelId == 0) {
            if (this.allowInput) {
                if (RoadCurve.hasKeys) {
                    zoneIndex = RoadCurve.rangeIndex(this.player.pos >> 20);
                    // A zone to outside transition records exitedZone. If the zone has code 49,
                    // the next prompt's key is drawn, the sub-round flags for stepState 2 or 3 are
                    // reset and promptIndex moves to the next layer pair.
                    if (lastZone != -1 && zoneIndex == -1) {
                        if (RoadCurve.charCodes[lastZone] == 49) {
                            this.player.onEdge = true;
                            this.player.inCollision = false;
                            this.requiredKey = nextPromptKey();
                            this.keyActive = true;
                            if (this.stepState == 2) {
                                this.firstRound = true;
                            }
                            if (this.stepState == 3) {
                                this.firstRound = true;
                                this.secondRound = false;
                                this.thirdRound = false;
                            }
                            keyPromptShown = true;
                            this.animTicks = 0;
                            this.promptIndex++;
                        }
                        exitedZone = lastZone;
                    }
                    lastZone = zoneIndex;
                }
                if (zoneIndex != -1) {
                    switch (RoadCurve.charCodes[zoneIndex]) {
                        case 48:
                            RoadScene.levelNumber = RoadCurve.keyArgs[zoneIndex][0];
                            break;
                        case 49:
                            if (MainCanvas.saveData.levelIndex == 1 && !this.warnedOnce) {
                                this.hintType = 4;
                                this.warnedOnce = true;
                            }
                            this.player.inCollision = true;
                            RoadScene.setObjectEnabled(RoadCurve.keyArgs[zoneIndex][0] - 48, true);
                            break;
                        // A first argument of 49 enables controls in gear 1; any other value
                        // forces gear 6.
                        case 50:
                            if (RoadCurve.keyArgs[zoneIndex][0] == 49) {
                                this.controlsOn = true;
                                this.player.gear = 1;
                                break;
                            }
                            this.player.gear = 6;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Zone handling stays off after a prompt until the player passes the end of that
            // prompt's layer range.
            if (this.promptIndex != -1 && this.player.pos >= this.track.layerCounts[(this.promptIndex << 1) + 1] * 1048576L && !this.allowInput) {
                this.allowInput = true;
            }
        }
    }

    /**
     * Draws a new prompt digit that differs from the last one, with a drawn 5 replaced by 2, and
     * returns the key mask for that digit.
     */
    private int nextPromptKey() {
        do {
            this.promptDigit = RandomUtil.randomBelow(9);
            if (this.promptDigit == 5) {
                this.promptDigit = 2;
            }
        } while (this.promptDigit == this.prevPromptDigit);
        this.prevPromptDigit = this.promptDigit;
        int mappedKey = -1;
        switch (this.promptDigit) {
            case 0:
                mappedKey = 109;
                break;
            case 1:
                mappedKey = 114;
                break;
            case 2:
                mappedKey = 4096;
                break;
            case 3:
                mappedKey = 121;
                break;
            case 4:
                mappedKey = 16384;
                break;
            case 5:
                mappedKey = 65536;
                break;
            case 6:
                mappedKey = 32768;
                break;
            case 7:
                mappedKey = 118;
                break;
            case 8:
                mappedKey = 8192;
                break;
            case 9:
                mappedKey = 110;
                break;
            default:
                break;
        }
        return mappedKey;
    }

    /**
     * Delegates to AnimationLoader.loadImage with a null argument.
     */
    public final Image[] loadImages(String path, int frameWidth, int frameHeight) {
        return AnimationLoader.loadImage(null);
    }

    /**
     * Delegates to AnimationLoader.loadCropped, passing null, srcY, rows, cols and tileW.
     */
    public final Image[] loadImageTiles(String path, int srcX, int srcY, int rows, int cols, int tileW, int tileH) {
        return AnimationLoader.loadCropped(null, srcY, rows, cols, tileW);
    }
}
