/*
 * Runs a map screen for choosing a track: city markers sit on a pre-rendered background, the
 * player moves a focus between them with keys or taps, and the selected track's icon, description,
 * best time and name are shown. The constructor calls init once; init loads every image and
 * animation, bakes the three scene layers into offscreen images, and then switches to state 1.
 * Each frame the caller invokes render, which draws through drawScene and then passes the key bits
 * to handleKeys; handlePointer is a separate entry point for taps. A focus change sets
 * transitioning, and drawScene then slides the left and right panels out and back in over 2 *
 * animSteps frames, reloading the track icon at the midpoint. Confirming an unlocked track writes
 * the party and level into the shared GameState, saves dialogueSeen, and sets exitRequested and
 * MainCanvas.nextScene for the caller to act on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also acts as the ImageLoader for its own animations: passing this to
 * AnimationLoader.loadAnimation makes the loader call back into loadImages or loadImageTiles,
 * which map each animation's image index to a PNG through resolveImagePath.
 */
public final class TrackSelectScene implements ImageLoader {
    private GameState gameState;
    private String[] sceneFileNames; // animation file paths
    private int[][] scenePositions; // scenePositions[layer][x,y]
    /**
     * Row 0 belongs to the background, which never moves; rows 1 and 2 drive the left and right
     * panels, and the difference between hidden and shown x, divided by animSteps, gives
     * sceneSpeeds.
     */
    private int[][] sceneTargetPositions; // [layer][hidden x, shown x]
    /**
     * Slide frame counter running from 0 to 2 * animSteps; it starts equal to animSteps, so the
     * first frame after construction takes the midpoint branch, loads the icon and slides the
     * panels in.
     */
    private int animStep;
    private int animSteps;
    private int[] sceneSpeeds; // scene move speeds
    private Image[] sceneImages; // pre-rendered scene layers
    private Image trackIcon; // icon of the selected track
    private Image cityImage; // city icon
    private Image lockedCityImage;
    private PositionedSprite focusSprite;
    /**
     * Rows are indexed by gameState.selectedTrack, not by focusIndex; handleKeys and handlePointer
     * translate between the two.
     */
    private int[][] hotspotPositions; // per track: crosshair lines {x1, y1, x2, y2, x3, y3, x4, y4}; city at (x3, y1)
    /**
     * Position in the left-to-right order of the city markers: 0 is track 3, 1 is 4, 2 is 2, 3 is
     * 0 and 4 is 1, which sorts the tracks by crosshair x (30, 102, 181, 198, 202 at width 240).
     */
    public int focusIndex; // current number of city
    private boolean transitioning; // transitions are going on
    /**
     * While this is false during a transition, drawScene drops trackIcon and clears the font cache
     * on every frame; it becomes true when the icon loads at the midpoint and false again when the
     * slide ends.
     */
    private boolean trackIconShown; // whether the icon of the newly selected track has been loaded
    private Image cityNameImage;
    private int cityNameWidth;
    private int cityNameFrameHeight;
    private int blinkFrame;
    private Image speedNumImage;
    private Image dollarImage;
    private Image exclamationImage;
    /**
     * 0 draws the loading message, 1 is the interactive map, and 2 is the dimmed map with the
     * locked banner; change it through setState so that alphaBlock is loaded or released.
     */
    private int state; // scene states
    private Image alphaBlock;

    /**
     * Set when a soft-key animation completes after confirm or back; MainCanvas.nextScene is
     * written at the same time.
     */
    public boolean exitRequested;
    private PositionedSprite leftSoftKey;
    private PositionedSprite rightSoftKey;
    /**
     * Set by handleKeys; drawScene runs the action only once the matching soft-key animation
     * reaches its last frame.
     */
    private boolean confirmPressed;
    private boolean backPressed;
    /**
     * For each track, index 0 is the race type label and index 1 the one-line description.
     */
    private static String[][] raceDescriptions;

    /**
     * These fields hold the 240-wide layout. init, which runs last, overwrites positions and
     * hotspots for a 320-wide screen and computes sceneSpeeds from them, so these assignments must
     * come first.
     */
    public TrackSelectScene(GameState gameState) {
        this.sceneFileNames = new String[] { "UI_SceneBg.anu", "UI_SceneLeft.anu", "UI_SceneRight.anu" };
        this.scenePositions = new int[][] { new int[0], { -136, 180 }, { 240, 180 } };
        this.sceneTargetPositions = new int[][] { { 0, 0 }, { -136, -6 }, { 240, 140 } };
        this.sceneSpeeds = new int[3];
        this.animStep = 4;
        this.animSteps = 4;
        this.hotspotPositions = new int[][] { { 0, 93, 240, 93, 198, 39, 198, 166 },
                { 0, 142, 240, 142, 202, 39, 202, 166 }, { 0, 95, 240, 95, 181, 39, 181, 166 },
                { 0, 128, 240, 128, 30, 39, 30, 166 }, { 0, 134, 240, 134, 102, 39, 102, 166 } };
        this.gameState = gameState;
        this.init();
    }

    /**
     * Input is handled after drawing, so a key takes visible effect on the next frame. drawScene
     * also advances the slide and the soft-key actions, so render must be called once per frame.
     */
    public final void render(final Graphics graphics, final int keys) {
        switch (this.state) {
            case 0: {
                // Clears the full screen to black and centres the loading message.
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("装载中……", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 1: {
                this.drawScene(graphics);
                this.handleKeys(keys);
                break;
            }
            case 2: {
                int barY = 100;
                if (MainCanvas.screenWidth == 240) {    //barY表示提示条距上边框距离，屏幕宽240时为130，否则为100
                    barY = 130;
                }
                this.drawScene(graphics);
                // Dims the whole scene with the alphaBlock tile before drawing the banner; the
                // tile exists only in state 2 because setState loads it there.
                GraphicsUtil.tileImage(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, this.alphaBlock);
                graphics.setColor(2904694);
                graphics.fillRect(0, barY, MainCanvas.screenWidth, 30);
                graphics.setColor(16777215);
                graphics.drawString("本关卡尚未解锁", MainCanvas.screenWidth / 2, barY + 5, Graphics.TOP | Graphics.HCENTER);
                this.handleKeys(keys);
                break;
            }
        }
    }

    /**
     * Draws a full frame and also advances per-frame state: the soft-key animations and the
     * actions they trigger, the panel slide, the focus sprite and the blink counter. Draw order
     * sets what ends up on top: background, soft keys, panels, crosshair, track info, city
     * markers, focus sprite, marks, money.
     */
    private void drawScene(final Graphics graphics) {
        graphics.drawImage(this.sceneImages[0], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        this.leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight - 9);
        this.rightSoftKey.drawAt(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
        if (this.confirmPressed) {
            // The action fires only after the soft-key animation has reached its last frame, so
            // the press animation plays first; advance() runs every frame while the flag stays
            // set.
            if (this.leftSoftKey.frame >= this.leftSoftKey.frameCount - 1) {
                // An unlockFlags value of 0 means locked; any other value lets the race start.
                if (this.gameState.unlockFlags[this.gameState.selectedTrack] != 0) {
                    this.exitRequested = true;
                    // Copies the track's roster into partyMembers starting at index 1; index 0 and
                    // entries past the roster length keep their values.
                    for (int i = 0; i < GameState.partyRoster[this.gameState.selectedTrack].length; ++i) {
                        MainCanvas.partyMembers[i + 1] = GameState.partyRoster[this.gameState.selectedTrack][i];
                    }
                    this.gameState.levelIndex = this.gameState.selectedTrack;
                    // The first entry into a track goes to scene 29 and marks dialogueSeen; later
                    // entries go to scene 15. The array is then written to the "ff7_data" store.
                    if (this.gameState.dialogueSeen[this.gameState.selectedTrack] == 1) {
                        MainCanvas.nextScene = 15;
                    }
                    else {
                        MainCanvas.nextScene = 29;
                        this.gameState.dialogueSeen[this.gameState.selectedTrack] = 1;
                    }
                    ResourceStore.setInts("ff7_data", 10, this.gameState.dialogueSeen);
                }
                else {
                    // Locked: show the banner and rewind the confirm state and the soft-key frame,
                    // so the player can confirm again after dismissing it.
                    this.setState(2);
                    this.confirmPressed = false;
                    this.leftSoftKey.setFrame(0);
                }
            }
            this.leftSoftKey.advance();
        }
        if (this.backPressed) {
            // Back works the same way: once the right soft-key animation finishes, it requests
            // scene 6.
            if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
                MainCanvas.nextScene = 6;
                this.exitRequested = true;
            }
            this.rightSoftKey.advance();
        }

        // 根据动画步数先滑出再滑入左右面板
        if (this.animStep > 0 && this.animStep < this.animSteps) {
            for (int i = 1; i < 3; ++i) {
                this.scenePositions[i][0] += this.sceneSpeeds[i];
            }
        }
        else if (this.animStep == this.animSteps) {
            for (int i = 1; i < 3; ++i) {
                this.sceneSpeeds[i] = -this.sceneSpeeds[i];
                this.scenePositions[i][0] = this.sceneTargetPositions[i][0];
            }
            if (this.gameState.unlockFlags[this.gameState.selectedTrack] != 0) {
                // Locked tracks load an icon from a separate set, keyed by the same track number.
                this.trackIcon = ResourceStore.loadImage("track_icon" + this.gameState.selectedTrack);
                this.trackIconShown = true;
            }
            else {
                this.trackIcon = ResourceStore.loadImage("track_locked" + this.gameState.selectedTrack);
                this.trackIconShown = true;
            }
        }
        else if (this.animStep > this.animSteps && this.animStep < 2 * this.animSteps) {
            for (int i = 1; i < 3; ++i) {
                this.scenePositions[i][0] += this.sceneSpeeds[i];
            }
        }
        else if (this.animStep == 2 * this.animSteps) {
            for (int i = 1; i < 3; ++i) {
                this.sceneSpeeds[i] = -this.sceneSpeeds[i];
                this.scenePositions[i][0] = this.sceneTargetPositions[i][1];
            }
            this.transitioning = false;
            this.animStep = 0;
            this.trackIconShown = false;
        }
        for (int i = 1; i < 3; ++i) {
            graphics.drawImage(this.sceneImages[i], this.scenePositions[i][0], this.scenePositions[i][1], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(11141375);
        // Crosshair for the selected track: entries 0–3 give the horizontal line and entries 4–7
        // the vertical line through its city.
        graphics.drawLine(this.hotspotPositions[this.gameState.selectedTrack][0], this.hotspotPositions[this.gameState.selectedTrack][1], this.hotspotPositions[this.gameState.selectedTrack][2], this.hotspotPositions[this.gameState.selectedTrack][3]);
        graphics.drawLine(this.hotspotPositions[this.gameState.selectedTrack][4], this.hotspotPositions[this.gameState.selectedTrack][5], this.hotspotPositions[this.gameState.selectedTrack][6], this.hotspotPositions[this.gameState.selectedTrack][7]);

        // 描述文本框
        if (!this.transitioning && this.trackIcon != null) {
            // The info block stays hidden during the slide and until an icon has loaded; its
            // coordinates change only on a 320-wide screen.
            int iconX = 190;
            int iconY = 215;
            if (MainCanvas.screenWidth == 320) {
                iconX = 235;
                iconY = 160;
            }
            graphics.drawImage(this.trackIcon, iconX, iconY, Graphics.VCENTER | Graphics.HCENTER);
            int[][] textPositions = { { 15, 185 }, { 15, 205 }, { 15, 235 } };
            if (MainCanvas.screenWidth == 320) {
                textPositions = new int[][] { { 15, 135 }, { 15, 155 }, { 15, 185 } };
            }
            // The description needs unlockFlags to be exactly 1, while starting a race only needs
            // a nonzero flag.
            if (this.gameState.unlockFlags[this.gameState.selectedTrack] == 1) {
                for (int line = 0; line < 2; ++line) {
                    int boxHeight = 20;
                    if (line == 1) {
                        boxHeight = 30;
                    }
                    MainCanvas.bitmapFont.drawWrappedCached(graphics, TrackSelectScene.raceDescriptions[this.gameState.selectedTrack][line], textPositions[line][0], textPositions[line][1], 106, boxHeight, true, 16777215, 20);
                }
            }
            else {
                MainCanvas.bitmapFont.drawWrappedCached(graphics, "尚未解锁", textPositions[1][0], textPositions[1][1], 60, 20, true, 16777215, 20);
            }
            int recordLabelX = 150;
            int recordLabelY = 235;
            if (MainCanvas.screenWidth == 320) {
                recordLabelX = 195;
                recordLabelY = 185;
            }
            MainCanvas.bitmapFont.drawWrappedCached(graphics, "赛道记录", recordLabelX, recordLabelY, 60, 20, false, 16760640, 20);
            int recordX = 150;
            int recordY = 250;
            if (MainCanvas.screenWidth == 320) {
                recordX = 195;
                recordY = 200;
            }
            // A best time of exactly 180000 counts as no record and shows a dashed placeholder;
            // any other value goes through formatTime.
            if (this.gameState.bestTimes[this.gameState.selectedTrack] == 180000) {
                MainCanvas.bitmapFont.drawWrappedCached(graphics, "--:--:--", recordX, recordY, 90, 20, false, 16760640, 20);
            }
            else {
                MainCanvas.bitmapFont.drawWrappedCached(graphics, "" + this.formatTime(this.gameState.bestTimes[this.gameState.selectedTrack]), recordX, recordY, 90, 20, false, 16760640, 20);
            }
            int cityNameY = 150;
            if (MainCanvas.screenWidth == 320) {
                cityNameY = 107;
            }
            // city_name is a vertical strip of cityNameFrameHeight-tall frames, one per track; the
            // source y selects the frame for selectedTrack.
            GraphicsUtil.drawImageAnchored(graphics, 5, cityNameY, this.cityNameImage, 0, this.cityNameFrameHeight * this.gameState.selectedTrack, this.cityNameWidth, this.cityNameFrameHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.transitioning) {
            // animStep advances once per drawn frame while transitioning, so a slide lasts 2 *
            // animSteps frames.
            ++this.animStep;
            if (!this.trackIconShown) {
                // Before the midpoint the old icon and cached text are dropped, so the previous
                // track's info cannot reappear.
                this.trackIcon = null;
                MainCanvas.bitmapFont.imageCache.clear();
            }
        }

        // 绘制地图按钮
        for (int i = 0; i < this.gameState.stageCount - GameState.deathRaceCount; ++i) {
            if (this.gameState.unlockFlags[i] == 0) {
                graphics.drawImage(this.lockedCityImage, this.hotspotPositions[i][4], this.hotspotPositions[i][1], Graphics.VCENTER | Graphics.HCENTER);
            }
            else {
                graphics.drawImage(this.cityImage, this.hotspotPositions[i][4], this.hotspotPositions[i][1], Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // The focus sprite sits on the selected city; while transitioning, its sequence and
        // loopFrame are reset to 0 on every frame before it advances.
        this.focusSprite.drawAt(graphics, this.hotspotPositions[this.gameState.selectedTrack][4], this.hotspotPositions[this.gameState.selectedTrack][1]);
        if (this.transitioning) {
            this.focusSprite.setSequence(0);
            this.focusSprite.loopFrame = 0;
        }
        this.focusSprite.advance();

        // 绘制未完成赛道提示“！”
        int[][] markPositions = { { 213, 92 }, { 215, 141 }, { 168, 94 }, { 43, 127 }, { 113, 133 } };
        if (MainCanvas.screenWidth == 320) {
            markPositions = new int[][] { { 284, 66 }, { 287, 102 }, { 242, 67 }, { 50, 87 }, { 139, 101 } };
        }
        for (int i = 0; i < this.gameState.stageCount - GameState.deathRaceCount; ++i) {
            // A mark appears on unlocked tracks whose dialogueSeen is still 0, meaning they have
            // not yet been entered through the confirm path.
            if (this.gameState.dialogueSeen[i] == 0 && this.gameState.unlockFlags[i] == 1) {
                int markFrame = 0;
                // blinkFrame is one counter shared by all marks and increases after each mark
                // drawn. With a single mark, values 1–5 give frame 0, 6–11 give frame 1, and 12
                // (or 0) resets, making a 12-frame blink; with more marks it cycles faster.
                if (this.blinkFrame > 0 && this.blinkFrame <= 5) {
                    markFrame = 0;
                }
                else if (this.blinkFrame > 5 && this.blinkFrame <= 11) {
                    markFrame = 1;
                }
                else {
                    markFrame = 0;
                    this.blinkFrame = 0;
                }
                // exclamation_mark holds two frames side by side; markFrame picks the left or
                // right half.
                GraphicsUtil.drawImageAnchored(graphics, markPositions[i][0], markPositions[i][1], this.exclamationImage, this.exclamationImage.getWidth() / 2 * markFrame, 0, this.exclamationImage.getWidth() / 2, this.exclamationImage.getHeight(), Graphics.VCENTER | Graphics.HCENTER);
                ++this.blinkFrame;
            }
        }

        // 绘制金钱
        if (MainCanvas.screenWidth == 240) {
            graphics.drawImage(this.dollarImage, 150, 283, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawDigits(graphics, this.speedNumImage, "" + this.gameState.money, 165, 285, Graphics.TOP | Graphics.LEFT, 11);
        }
    }

    /**
     * 赛道选择场景动画初始化【滚动动画】
     * - 动画加载(scene, left, right)
     * - 行动路线初始化
     * - 赛道图标、列表加载
     */
    private void init() {
        // Starts in transition so the first frames slide the panels in and load the first icon.
        this.transitioning = true;
        // Each row is {width, height, x offset, y offset} of a layer's offscreen image; the
        // offsets shift the screen-centred sprite so its content lands inside the smaller image.
        int[][] layerSizes = { { 240, 320, 0, 0 }, { 136, 90, 49, 115 }, { 106, 90, 66, 116 } };
        if (MainCanvas.screenWidth == 320) {
            this.scenePositions = new int[][] { new int[0], { -156, 130 }, { 320, 130 } };
            this.sceneTargetPositions = new int[][] { { 0, 0 }, { -156, 0 }, { 320, 170 } };
            this.hotspotPositions = new int[][] { { 0, 66, 320, 66, 270, 30, 270, 123 }, { 0, 104, 320, 104, 277, 30, 277, 123 }, { 0, 69, 320, 69, 253, 30, 253, 123 }, { 0, 88, 320, 88, 37, 30, 37, 123 }, { 0, 102, 320, 102, 130, 30, 130, 123 } };
            layerSizes = new int[][] { { 320, 240, 0, 0 }, { 156, 90, 79, 77 }, { 157, 90, 84, 75 } };
        }
        this.sceneImages = new Image[3];
        for (int i = 0; i < this.sceneImages.length; ++i) {
            final AnimData sceneAnim = AnimationLoader.loadAnimation("/" + this.sceneFileNames[i], true, this);
            final PositionedSprite positionedSprite = new PositionedSprite(sceneAnim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
            positionedSprite.setSequence(0);
            positionedSprite.loopFrame = -1;
            // Each layer is painted once into a mutable image, so drawScene only draws three
            // images per frame. Example for the left layer at width 240: posX = 120 - 49 = 71.
            this.sceneImages[i] = Image.createImage(layerSizes[i][0], layerSizes[i][1]);
            final Graphics graphics = this.sceneImages[i].getGraphics();
            if (i != 0) {
                positionedSprite.posX = MainCanvas.screenWidth / 2 - layerSizes[i][2];
                positionedSprite.posY = MainCanvas.screenHeight / 2 - layerSizes[i][3];
            }
            positionedSprite.paint(graphics);
            // Soft-key labels are written into the background image, so they need no text drawing
            // on each frame.
            if (i == 0) {
                int confirmY = 306;
                if (MainCanvas.screenWidth == 320) {
                    confirmY = 226;
                }
                MainCanvas.bitmapFont.drawWrapped(graphics, "确定", 26, confirmY, 40, 14, false, 16777215);
                int backX = 190;
                int backY = 306;
                if (MainCanvas.screenWidth == 320) {
                    backX = 270;
                    backY = 226;
                }
                MainCanvas.bitmapFont.drawWrapped(graphics, "返回", backX, backY, 40, 14, false, 16777215);
            }
        }

        // left && right softkey panel animation
        final AnimData leftSoftAnim = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        this.leftSoftKey = new PositionedSprite(leftSoftAnim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.leftSoftKey.setSequence(0);
        this.leftSoftKey.loopFrame = -1;
        final AnimData rightSoftAnim = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        this.rightSoftKey = new PositionedSprite(rightSoftAnim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.rightSoftKey.setSequence(0);
        this.rightSoftKey.loopFrame = -1;

        // Speed is (hidden x - shown x) / animSteps with integer division: 0 for the background,
        // and -32 and 25 for the panels at width 240.
        for (int i = 0; i < this.sceneSpeeds.length; ++i) {
            this.sceneSpeeds[i] = (this.sceneTargetPositions[i][0] - this.sceneTargetPositions[i][1]) / this.animSteps;
        }
        this.cityImage = ResourceStore.loadImage("city");
        this.lockedCityImage = ResourceStore.loadImage("city_locked");
        final AnimData focusAnim = AnimationLoader.loadAnimation("/focus_city.anu", true, this);
        this.focusSprite = new PositionedSprite(focusAnim, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.cityNameImage = ResourceStore.loadImage("city_name");
        this.cityNameWidth = this.cityNameImage.getWidth();
        // The city_name strip must hold exactly five equal frames, one per track.
        this.cityNameFrameHeight = this.cityNameImage.getHeight() / 5;
        this.speedNumImage = ResourceStore.loadImage("speed_num");
        this.dollarImage = ResourceStore.loadImage("dollar_1");
        this.exclamationImage = ResourceStore.loadImage("exclamation_mark");
        // Entering state 1 through setState also leaves alphaBlock null.
        this.setState(1);
    }

    /**
     * keys is a bitmask. Each mask that matches calls GameCanvasBase.resetKeys before acting, and
     * several masks can match in one call.
     */
    private void handleKeys(final int keys) {
        switch (this.state) {
            case 1: {
                // Steps the focus back with wraparound: from 0 it jumps to the last city,
                // stageCount - deathRaceCount - 1. Resetting blinkFrame restarts the marks' blink.
                if ((keys & 0x4000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.blinkFrame = 0;
                    if (this.focusIndex <= 0) {
                        this.focusIndex = this.gameState.stageCount - GameState.deathRaceCount - 1;
                    }
                    else {
                        --this.focusIndex;
                    }
                    this.transitioning = true;
                    // Maps focus order to a track number (see focusIndex); an index outside 0–4
                    // leaves selectedTrack unchanged.
                    switch (this.focusIndex) {
                        case 0: {
                            this.gameState.selectedTrack = 3;
                            break;
                        }
                        case 1: {
                            this.gameState.selectedTrack = 4;
                            break;
                        }
                        case 2: {
                            this.gameState.selectedTrack = 2;
                            break;
                        }
                        case 3: {
                            this.gameState.selectedTrack = 0;
                            break;
                        }
                        case 4: {
                            this.gameState.selectedTrack = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                if ((keys & 0x8000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.blinkFrame = 0;
                    // Steps the focus forward, wrapping from the last city back to 0, with the
                    // same mapping as above.
                    if (this.focusIndex >= this.gameState.stageCount - GameState.deathRaceCount - 1) {
                        this.focusIndex = 0;
                    }
                    else {
                        ++this.focusIndex;
                    }
                    this.transitioning = true;
                    switch (this.focusIndex) {
                        case 0: {
                            this.gameState.selectedTrack = 3;
                            break;
                        }
                        case 1: {
                            this.gameState.selectedTrack = 4;
                            break;
                        }
                        case 2: {
                            this.gameState.selectedTrack = 2;
                            break;
                        }
                        case 3: {
                            this.gameState.selectedTrack = 0;
                            break;
                        }
                        case 4: {
                            this.gameState.selectedTrack = 1;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Each of these two masks combines two key bits, and either bit triggers the
                // action; confirm is checked first, so both flags can be set in one call.
                if ((keys & 0x410000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.confirmPressed = true;
                }
                if ((keys & 0xA00000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.backPressed = true;
                    return;
                }
                break;
            }
            case 2: {
                // Only 0x10000 dismisses the locked banner; handlePointer sends this same value,
                // so any tap dismisses it too.
                if ((keys & 0x10000) != 0x0) {
                    GameCanvasBase.resetKeys();
                    this.setState(1);
                }
                break;
            }
        }
    }

    /**
     * Hit-tests each city marker with an open ±6-pixel box around (hotspot[4], hotspot[1]),
     * checked in focus order, then sets selectedTrack from focusIndex. A tap on no marker still
     * runs the switch, which reapplies the current focus without starting a transition.
     */
    public final void handlePointer(final int x, final int y) {
        if (this.state == 1) {
            // Example at width 240: track 3's marker is at (30, 128), so a tap counts when 24 < x
            // < 36 and 122 < y < 134.
            if (x > this.hotspotPositions[3][4] - 6 && x < this.hotspotPositions[3][4] + 6 && y > this.hotspotPositions[3][1] - 6 && y < this.hotspotPositions[3][1] + 6) {
                this.focusIndex = 0;
                this.transitioning = true;
            }
            else if (x > this.hotspotPositions[4][4] - 6 && x < this.hotspotPositions[4][4] + 6 && y > this.hotspotPositions[4][1] - 6 && y < this.hotspotPositions[4][1] + 6) {
                this.focusIndex = 1;
                this.transitioning = true;
            }
            else if (x > this.hotspotPositions[2][4] - 6 && x < this.hotspotPositions[2][4] + 6 && y > this.hotspotPositions[2][1] - 6 && y < this.hotspotPositions[2][1] + 6) {
                this.focusIndex = 2;
                this.transitioning = true;
            }
            else if (x > this.hotspotPositions[0][4] - 6 && x < this.hotspotPositions[0][4] + 6 && y > this.hotspotPositions[0][1] - 6 && y < this.hotspotPositions[0][1] + 6) {
                this.focusIndex = 3;
                this.transitioning = true;
            }
            else if (x > this.hotspotPositions[1][4] - 6 && x < this.hotspotPositions[1][4] + 6 && y > this.hotspotPositions[1][1] - 6 && y < this.hotspotPositions[1][1] + 6) {
                this.focusIndex = 4;
                this.transitioning = true;
            }
            switch (this.focusIndex) {
                case 0: {
                    this.gameState.selectedTrack = 3;
                    return;
                }
                case 1: {
                    this.gameState.selectedTrack = 4;
                    return;
                }
                case 2: {
                    this.gameState.selectedTrack = 2;
                    return;
                }
                case 3: {
                    this.gameState.selectedTrack = 0;
                    return;
                }
                case 4: {
                    this.gameState.selectedTrack = 1;
                    return;
                }
            }
        }
        else if (this.state == 2) {
            // 65536 is 0x10000, the one mask handleKeys accepts in state 2.
            this.handleKeys(65536);
        }
    }

    /**
     * State 2 loads the dimming tile and state 1 drops it; any other state leaves alphaBlock
     * unchanged.
     */
    private void setState(final int state) {
        this.state = state;
        if (state == 2) {
            this.alphaBlock = ResourceStore.loadImage("alpha_block");
        }
        else if (state == 1) {
            this.alphaBlock = null;
        }
    }

    /**
     * Formats milliseconds as mm:ss:hh. For example, 83456 gives 1 minute, 23 seconds and 45
     * hundredths, so "01:23:45". Zero or negative input returns "00:00:00", and minutes above 99
     * print with three digits.
     */
    private String formatTime(final int millis) {
        final String separator = ":";
        final StringBuffer sb = new StringBuffer();
        if (millis <= 0) {
            return "00:00:00";
        }
        final String minutes = twoDigits(millis / 1000 / 60);
        final String seconds = twoDigits(millis / 1000 % 60);
        final String hundredths = twoDigits(millis / 10 % 100);
        sb.append(minutes);
        sb.append(separator);
        sb.append(seconds);
        sb.append(separator);
        sb.append(hundredths);
        return sb.toString();
    }

    /**
     * Pads 0–9 with a leading zero; a negative value is turned into its absolute value first.
     */
    private static String twoDigits(int value) {
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Maps an animation file and its image index to a PNG resource path. Both soft-key animations
     * share softkey.png, and any file or index not listed yields null.
     */
    private static String resolveImagePath(final String animPath, final int imageIndex) {
        String imagePath = null;
        if (!animPath.equals("/UI_RightSoft.anu") && !animPath.equals("/UI_LeftSoft.anu")) {
            if (animPath.equals("/UI_SceneBg.anu")) {
                switch (imageIndex) {
                    case 1: {
                        imagePath = "/Map_Bg.png";
                        break;
                    }
                    case 2: {
                        imagePath = "/UI_Module.png";
                        break;
                    }
                    case 3: {
                        imagePath = "/UI_Title.png";
                        break;
                    }
                    case 0: {
                        imagePath = "/ui_screenbg.png";
                        break;
                    }
                }
            }
            else if (animPath.equals("/UI_SceneRight.anu")) {
                imagePath = "/UI_Title.png";
            }
            else if (animPath.equals("/UI_SceneLeft.anu")) {
                switch (imageIndex) {
                    case 0: {
                        imagePath = "/UI_Module.png";
                        break;
                    }
                    case 1: {
                        imagePath = "/UI_Title.png";
                        break;
                    }
                }
            }
            else if (animPath.equals("/focus_city.anu")) {
                imagePath = "/focus_city.png";
            }
        }
        else {
            imagePath = "/softkey.png";
        }
        return imagePath;
    }

    /**
     * ImageLoader callback invoked by AnimationLoader; the last parameter is not used.
     */
    public final Image[] loadImages(final String animPath, final int imageIndex, final int ignored) {
        return AnimationLoader.loadImage(resolveImagePath(animPath, imageIndex));
    }

    /**
     * Cropping variant of the callback: loads the given rectangle of the resolved PNG.
     */
    public final Image[] loadImageTiles(final String animPath, final int imageIndex, final int cropX, final int cropY, final int cropWidth, final int cropHeight, final int ignored) {
        return AnimationLoader.loadCropped(resolveImagePath(animPath, imageIndex), cropX, cropY, cropWidth, cropHeight);
    }

    static {
        // Rows are indexed by track number, matching hotspotPositions and the city_name strip.
        TrackSelectScene.raceDescriptions = new String[][] { { "追逐赛", "不要留情，追上对手并且撞飞他们吧" }, { "矿洞赛", "根据提示迅速反应，你才能逃出生天" }, { "竞速赛", "轰死油门，把你的对手统统甩掉" }, { "追逐赛", "全力冲刺，让他们知道我们的厉害" }, { "竞速赛", "唯有抓住一线希望才能冲破鬼门关" } };
    }
}
