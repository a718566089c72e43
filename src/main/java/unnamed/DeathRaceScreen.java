package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Death race selection/info screen.
 * States: 0=loading, 1=intro anim, 2=car selection list, 3=confirm purchase, 4=not enough money, 5=unlock animation
 */
public final class DeathRaceScreen implements ImageLoader {

    // === UI resources ===
    private Image[] images;

    // Animation files drawn into the screen buffers, and top panel layout [x, y]
    private String[] animFiles = {
            "UI_DeathBg.anu",   // [0] background
            "UI_RefitRight.anu" // [1] top panel
    };
    /**
     * Row 0 is empty because the slide loops only touch rows 1 and 2, each stored as {x, y}.
     */
    private int[][] panelPositions = {new int[0], new int[]{-106, 40}, new int[]{240, 40}};

    // Slide targets for top panels
    private int[][] panelTargets = {
            {0, 0},        // bg (static)
            {-106, 0},     // top panel left (slides in)
            {240, 114}     // top panel right (slides in)
    };

    /**
     * Filled in loadResources from panelTargets. The sign flips at the end of each half of the
     * slide.
     */
    private int[] panelSpeeds = new int[3]; // pixels per frame for slide animation
    /**
     * Starts at animSteps, not 0, so the first slide begins at its midpoint.
     */
    private int animStep = 4;          // slide animation frame counter
    private int animSteps = 4;         // number of frames for slide animation
    private int scrollState;        // 0=idle, 1=scroll left, 2=scroll right, 3=loading
    private int screenState;        // top-level screen state (see class description)
    private boolean atMidpoint;           // true once the slide animation has reached its midpoint

    // Arrow buttons (left/right scroll)
    private PositionedSprite leftArrow;
    private PositionedSprite rightArrow;
    private PositionedSprite unlockAnim; // unlock animation sprite
    // === Car selection state ===
    private int selectedIndex; // currently highlighted car (0-3)

    // === UI images ===
    private Image lockImage;          // small_lock for locked cars
    private Image flashImage;          // scroll flash overlay
    private Image resultImage;         // success/fail overlay
    private Image unlockImageA;        // unlock effect frame A
    private Image unlockImageB;        // unlock effect frame B

    private Image headBoxImage;        // headbox (car head card frame)
    private Image headAlphaMask;          // headalphamask (overlay on the non-center slots)
    private Image[] headImages = new Image[GameState.deathRaceCount]; // car head thumbnails
    private Image gearsNumImage;       // gears_num (bitmap font for gear count)
    private Image speedNumImage;       // speed_num (bitmap font for numbers)
    private Image dollarImage;         // dollar_1

    private GameState carData; // car unlock/race result data
    private RaceView introAnim;

    public boolean screenChangePending; // signals that a scene change is requested

    // === Bitmap font renderers ===
    private BitmapFont deathFont;       // deathfont.dat (race info text)
    private Image deathResultImage; // death_result (bitmap font for result labels)
    private Image nameBgImage;      // name_bg (name panel background)

    private Image roleNameImage;    // role_name (name strip, one row per race)
    private Image carNameImage;     // car_name (car name strip, 4 rows)
    private Image resultImageB;     // second result overlay
    private Image resultNumImage;   // result_num (bitmap font for success/fail counts)

    private Image alphaBlockImage;  // alpha_block (semi-transparent black overlay for dialogs)
    // === Confirm dialog state ===
    private int confirmChoice; // 0=cancel, 1=confirm in confirm dialog
    // === Static data ===
    public static int selectedRaceNo; // race chosen for the next scene (1-4)
    // === Configuration ===
    private boolean raceConfirming; // left soft key pressed — awaiting its animation
    private boolean exitRequested; // right soft key pressed — awaiting its animation
    // Soft keys
    private PositionedSprite leftSoftKey;
    private PositionedSprite rightSoftKey;
    private int race1Hits = 5;  // hit count for race 1's win condition
    private int race4Hits = 8;  // hit count for race 4's win condition
    public static int requiredHits; // hits needed to win race 1, 0 for the other races (RaceScene sizes the hit damage by it)
    private int flashTimer;     // flash animation counter
    private int loopCount;      // flash loop count (reset to 0 after 6)
    // Race text data: [raceIndex][type] — type 0=race mode, 1=win condition, 2=character info
    private static String[][] raceTexts = {
            {   // Race 1
                    "追逐赛",
                    "撞击5次对手",
                    "疾风社的成员，人如其名，脾气暴躁，喜欢死亡飞车。"
            },
            {   // Race 2
                    "矿洞赛",
                    "第一个到达终点",
                    "疾风社第一美女，为人谨慎，喜欢金钱。"
            },
            {   // Race 3
                    "竞速赛",
                    "领先对方20秒以上",
                    "邪恶组织疾风社的高级成员，冷酷无情，但车技一流！"
            },
            {   // Race 4
                    "矿洞赛",
                    "没有失误，第一个到达终点",
                    "疾风社社长，妄想利用地下赛车称霸赛车道的野心家。"
            }
    };
    // Race costs [raceIndex]
    private static int[] raceCosts = {500, 1500, 3000, 5000};

    /**
     * Constructor.
     * Loads the bitmap font from "/deathfont.dat" (used for race text rendering),
     * stores the GameState reference, loads resources, and marks as initialized.
     *
     * @param carData car unlock/race result data (required)
     */
    public DeathRaceScreen(GameState carData) {
        this.carData = carData;
        this.deathFont = new BitmapFont("/deathfont.dat");
        loadResources();
        // Set after loadResources, which reads it, so only the first instance plays the intro. The
        // field is static, so every later instance goes straight to the car list.
        initialized = true;
    }

    /**
     * Renders the screen based on current screenState.
     * States: 0=loading, 1=intro animation, 2=car list selection,
     *         3=confirm purchase dialog, 4=not enough money, 5=unlock animation.
     *
     * @param g       Graphics context
     * @param keyMask pressed-key bitmask
     */
    public final void render(Graphics g, int keyMask) {
        switch (screenState) {
            case 0: // Loading screen
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("装载中……", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                return;

            case 1: // ── Intro animation ──
                drawScreen(g);
                introAnim.render(g, keyMask);
                if (introAnim.finished) {
                    // Release before the state change, because releaseResources frees by the
                    // current state (here the intro animation).
                    releaseResources();
                    setState(2);
                }
                return;

            case 4: // ── Not enough money ──
                drawScreen(g);
                GraphicsUtil.tileImage(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, alphaBlockImage);
                g.setColor(0x2C5276);
                g.fillRect(0, 100, MainCanvas.screenWidth, 30);
                g.setColor(0xFFFFFF);
                g.drawString("您的金钱不足", MainCanvas.screenWidth / 2, 105, Graphics.TOP | Graphics.HCENTER);
                handleKeys(keyMask);
                return;

            case 2: // ── Car selection main screen ──
            // States 2 and 5 share drawing, but handleKeys ignores state 5, so key input does
            // nothing during the unlock animation.
            case 5:
                drawScreen(g);
                handleKeys(keyMask);
                return;

            case 3: // ── Confirm purchase dialog ──
                drawScreen(g);
                GraphicsUtil.tileImage(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, alphaBlockImage);
                g.setColor(0x2C5276);
                g.fillRect(0, 60, MainCanvas.screenWidth, 100);
                g.setColor(0xFFFFFF);
                g.drawString("确认解锁", MainCanvas.screenWidth / 2, 65, Graphics.TOP | Graphics.HCENTER);
                g.drawString("否", MainCanvas.screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
                g.drawString("是", MainCanvas.screenWidth / 2, 135, Graphics.TOP | Graphics.HCENTER);
                int arrowY = 145;
                // The cursor sits beside 否 (y 100) for choice 0 and beside 是 (y 135) for choice 1.
                if (confirmChoice == 0) arrowY = 110;
                rightArrow.drawAt(g, 50, arrowY);
                handleKeys(keyMask);
                return;

        }
    }

    /**
     * Draws the full car selection screen:
     * background, top panels, scroll arrows, car carousel (5 visible slots),
     * locked overlays, selected car info panel (stats, race info, earnings),
     * and soft key buttons.
     * Handles slide animation logic between scroll states.
     *
     * @param g Graphics context
     */
    private void drawScreen(Graphics g) {
        // Draw background
        g.drawImage(images[0], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);

        // Soft keys at bottom
        leftSoftKey.drawAt(g, 8, MainCanvas.screenHeight - 9);
        rightSoftKey.drawAt(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);

        // Left soft key: act once its press animation has finished
        if (raceConfirming) {
            // Acts only once the press animation shows its last frame. The check runs before
            // advance, so that frame has already been drawn above.
            if (leftSoftKey.getFrame() >= leftSoftKey.getFrameCount() - 1) {
                // The death races occupy the last deathRaceCount entries of unlockFlags. For
                // example, with stageCount 10 and four races, selectedIndex 0 maps to entry 6.
                int unlockIdx = carData.stageCount - GameState.deathRaceCount + selectedIndex;
                if (carData.unlockFlags[unlockIdx] != 0) {
                    // Already unlocked: select the car and switch scene
                    carData.levelIndex = unlockIdx;
                    // Copies the chosen level's roster into partyMembers starting at slot 1. Slot
                    // 0 is left as it is, so partyMembers needs one more slot than the roster.
                    for (int i = 0; i < GameState.partyRoster[carData.levelIndex].length; i++) {
                        MainCanvas.partyMembers[i + 1] = GameState.partyRoster[carData.levelIndex][i];
                    }
                    deathFont.clear();
                    MainCanvas.nextScene = 15;
                    selectedRaceNo = selectedIndex + 1; // 1-indexed race number
                    // Hit-count bonus only for car slot 5
                    if (unlockIdx == 5) {
                        requiredHits = race1Hits;
                    } else {
                        requiredHits = 0;
                    }
                    screenChangePending = true;
                } else {
                    // Not unlocked: open confirm purchase dialog
                    setState(3);
                    loadResources(); // reload for confirm dialog UI
                    // Clearing the flag and rewinding the key keeps this branch from reopening the
                    // dialog on the next frame.
                    raceConfirming = false;
                    leftSoftKey.setFrame(0); // reset for next visit

                }
            }
            leftSoftKey.advance();
        }
        // Right soft key: leave once its press animation has finished
        if (exitRequested) {
            // Same rule as the left key: leave only after the press animation reaches its last
            // frame.
            if (rightSoftKey.getFrame() >= rightSoftKey.getFrameCount() - 1) {
                deathFont.clear();
                MainCanvas.nextScene = 6;
                screenChangePending = true;
            }
            rightSoftKey.advance();
        }

        // Top panels slide animation
        if (animStep <= 0 || animStep >= animSteps) {
            if (animStep == animSteps) {
                for (int i = 1; i < 3; i++) {
                    panelSpeeds[i] = -panelSpeeds[i];
                    // This snap makes up for integer truncation. Three steps of -26 from 0 reach
                    // only -78, so panel 1 is set to -106 here. The sign flip then sends it back
                    // in.
                    panelPositions[i][0] = panelTargets[i][0];
                }
                atMidpoint = true;
            } else if (animStep > animSteps && animStep < 2 * animSteps) {
                for (int i = 1; i < 3; i++) {
                    panelPositions[i][0] += panelSpeeds[i];
                }
            } else if (animStep == 2 * animSteps) {
                for (int i = 1; i < 3; i++) {
                    panelSpeeds[i] = -panelSpeeds[i];
                    // The panels snap to their resting x and the sign flips back, so the next
                    // scroll starts by moving outward again.
                    panelPositions[i][0] = panelTargets[i][1];
                }
                scrollState = 0;
                animStep = 0;
                atMidpoint = false;
            }
        } else {
            for (int i = 1; i < 3; i++) {
                panelPositions[i][0] += panelSpeeds[i];
            }
        }

        // Scroll state transitions
        if (scrollState != 0) {
            animStep++;
            // The font cache and overlays are dropped only in the slide-out half. The overlay
            // block below needs flashImage, so it stays hidden for the rest of the scroll.
            if (!atMidpoint) {
                MainCanvas.bitmapFont.clear();
                resultImageB = null;
                resultImage = null;
                flashImage = null;
            }
        }

        // Flash and name overlays
        if (scrollState == 0 && flashImage != null) {
            // Bottom-anchored on the panel's last row, for example 40 + 90 - 1 = 129 on the
            // 240-wide layout.
            int flashAlignY = panelPositions[1][1] + images[1].getHeight() - 1;
            if (screenState != 5) {
                g.drawImage(flashImage, 0, flashAlignY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                // In state 5 a flash cycle lasts 11 frames: the image shows on frames 1 to 5, and
                // the counter resets once it passes 10. Six cycles (66 frames) end the unlock
                // state.
                flashTimer++;
                if (flashTimer > 0 && flashTimer <= 5) {
                    g.drawImage(flashImage, 0, flashAlignY, Graphics.BOTTOM | Graphics.LEFT);
                } else if (flashTimer > 5 && flashTimer <= 10) {
                    g.drawImage(null, 0, flashAlignY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            int nameX = 0;
            int nameY = 110;
            if (MainCanvas.screenWidth == 360) nameY = 125;
            g.drawImage(nameBgImage, nameX + 45, nameY, Graphics.VCENTER | Graphics.HCENTER);
            // Draw the selected row of role_name
            GraphicsUtil.drawImageAnchored(g, 45, nameY, roleNameImage,
                    0, (roleNameImage.getHeight() / GameState.deathRaceCount) * selectedIndex, roleNameImage.getWidth(), roleNameImage.getHeight() / GameState.deathRaceCount, Graphics.VCENTER | Graphics.HCENTER);

            // Success/fail overlay (right panel)
            int resultX = 180;
            int resultY = 95;
            if (MainCanvas.screenWidth == 360) {
                resultX = 272;
                resultY = 200;
            }
            if (screenState != 5) {
                g.drawImage(resultImage, resultX, resultY, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                if (flashTimer > 0 && flashTimer <= 5) {
                    g.drawImage(resultImage, resultX, resultY, Graphics.VCENTER | Graphics.HCENTER);
                } else if (flashTimer > 5 && flashTimer <= 10) {
                    g.drawImage(null, resultX, resultY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    flashTimer = 0;
                    loopCount++;
                    if (loopCount >= 6) {
                        resultImage = null;
                        flashImage = null;
                        releaseResources();
                        setState(2);
                        loopCount = 0;
                    }
                }
            }

            // Additional name display (right panel)
            nameX = 180;
            nameY = 60;
            if (MainCanvas.screenWidth == 360) {
                nameX = 270;
                nameY = 125;
            }
            g.drawImage(nameBgImage, nameX, nameY, Graphics.VCENTER | Graphics.HCENTER);
            // car_name is cut into 4 equal rows whatever deathRaceCount is, whereas role_name
            // above is cut into deathRaceCount rows. An 80-px strip gives 20-px rows, with row
            // selectedIndex starting at y = 20 * selectedIndex.
            GraphicsUtil.drawImageAnchored(g, nameX + 25, nameY, carNameImage,
                    0, (carNameImage.getHeight() / 4) * selectedIndex, carNameImage.getWidth(), carNameImage.getHeight() / 4, Graphics.VCENTER | Graphics.HCENTER);

            g.drawImage(null, nameX - 30, nameY, Graphics.VCENTER | Graphics.HCENTER);

        }

        // ---- Draw scroll arrows ----
        int[] leftXset = {10, 15};
        int[] rightXset = {230, 225};
        int arrowY = 160;
        if (MainCanvas.screenWidth == 320) {
            leftXset = new int[]{30, 35};
            rightXset = new int[]{290, 285};
            arrowY = 75;
        }

        int leftXInd = 1;
        int rightXInd = 1;
        // During a scroll, the arrow on that side is drawn 5 px further out only on the midpoint
        // frame (animStep == animSteps). animStep has already been incremented above.
        if (scrollState == 1) {
            if (animStep == animSteps) {
                leftXInd = 0;
            } else if (animStep == 2 * animSteps - 1) {
                leftXInd = 1;
            }
        } else if (scrollState == 2) {
            if (animStep == animSteps) {
                rightXInd = 0;
            } else if (animStep == 2 * animSteps - 1) {
                rightXInd = 1;
            }
        }

        leftArrow.drawAt(g, leftXset[leftXInd], arrowY);
        rightArrow.drawAt(g, rightXset[rightXInd], arrowY);
        leftArrow.advance();
        rightArrow.advance();

        // ---- Draw car carousel: 5 slots centered on the middle slot (selectedIndex) ----
        int slot0X = 50;
        int headY = 160;
        // The center card sits at slot0X + 2 * slotGap, which is 50 + 2 * slotGap on the 240-wide
        // layout.
        int slotGap = 4 + headBoxImage.getWidth();  // spacing between car head boxes + margins
        if (MainCanvas.screenWidth == 320) {
            slot0X = 80;
            headY = 75;
            slotGap = 10 + headBoxImage.getWidth();
        }
        int slotOffset = -2; // slot index offset from center
        for (int i = 0; i < 5; i++) {
            // Adding deathRaceCount keeps the index non-negative, because Java's % keeps the sign
            // of the left operand. With four races and selectedIndex 0, the five slots show cars
            // 2, 3, 0, 1, 2.
            int carIdx = (selectedIndex + slotOffset + GameState.deathRaceCount) % GameState.deathRaceCount;
            g.drawImage(headBoxImage, slot0X + i * slotGap, headY, Graphics.VCENTER | Graphics.HCENTER);  // draw car head box
            g.drawImage(headImages[carIdx], slot0X + i * slotGap, headY, Graphics.VCENTER | Graphics.HCENTER); // draw car head
            // Slot 2 is the center slot (offset 0) and is left undimmed.
            if (i != 2) {
                g.drawImage(headAlphaMask, slot0X + i * slotGap, headY, Graphics.VCENTER | Graphics.HCENTER); // dim the non-center slots
            }
            // Draw lock icon on locked cars
            if (carData.unlockFlags[carIdx + (carData.stageCount - GameState.deathRaceCount)] == 0) {
                // Center slot: lock unless screenState==5 (unlock animation)
                if (i != 2 || screenState != 5) {
                    g.drawImage(lockImage, slot0X + i * slotGap, headY, Graphics.TOP | Graphics.LEFT); // draw lock icon
                }
            }
            slotOffset++;
        }

        // ---- Draw car info panel ----
        // Race type (title)
        int titleX = 21;
        int titleY = 198;
        if (MainCanvas.screenWidth == 320) {
            titleX = 25;
            titleY = 113;
        }
        deathFont.drawWrappedCached(g, "比赛模式：" + raceTexts[selectedIndex][0],
                titleX, titleY, 130, 14, false, 0xFFFFFF, 20);
        // Win condition
        titleY = 220;
        if (MainCanvas.screenWidth == 320) titleY = 139;
        deathFont.drawWrappedCached(g, "胜利条件：" + raceTexts[selectedIndex][1],
                titleX, titleY, 210, 14, false, 0xFFFFFF, 20);
        // Character info
        titleY = 242;
        if (MainCanvas.screenWidth == 320) titleY = 161;
        deathFont.drawWrappedCached(g, "人物简介：", titleX, titleY, 60, 14, false, 0xFFFFFF, 20);
        deathFont.drawWrappedCached(g, raceTexts[selectedIndex][2],
                titleX + 60, titleY, 150, 28, false, 0xFFFFFF, 20);

        // Locked: draw "所需金钱：" + cost number; Unlocked: draw race result stats
        int infoX = 130;
        int infoY = 200;
        if (MainCanvas.screenWidth == 320) {
            infoX = 205;
            infoY = 109;
        }
        // A locked race shows its price. An unlocked race shows its two deathRaceResults counts,
        // labelled by the top half of death_result for [0] and the bottom half for [1].
        if (carData.unlockFlags[selectedIndex + (carData.stageCount - GameState.deathRaceCount)] == 0) {
            deathFont.drawWrappedCached(g, "所需金钱：", infoX, infoY, 60, 14, false, 0xFFFFFF, 20);
            GraphicsUtil.drawDigits(g, gearsNumImage, raceCosts[selectedIndex] + "", infoX + 60, infoY, Graphics.TOP | Graphics.LEFT, 11);
        } else {
            GraphicsUtil.drawImageAnchored(g, infoX, infoY, deathResultImage, 0, 0, deathResultImage.getWidth(), deathResultImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawDigits(g, resultNumImage, carData.deathRaceResults[selectedIndex][0] + "", infoX + 20, infoY + 1, Graphics.TOP | Graphics.LEFT, 10);
            GraphicsUtil.drawImageAnchored(g, infoX + 45, infoY, deathResultImage, 0, deathResultImage.getHeight() / 2, deathResultImage.getWidth(), deathResultImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawDigits(g, speedNumImage, carData.deathRaceResults[selectedIndex][1] + "", infoX + 65, infoY + 1, Graphics.TOP | Graphics.LEFT, 11);
        }

        infoX = 150;
        infoY = 283;
        if (MainCanvas.screenWidth == 320) {
            infoX = 210;
            infoY = 200;
        }
        // $ symbol
        g.drawImage(dollarImage, infoX, infoY, Graphics.TOP | Graphics.LEFT);
        // money
        infoX = 165;
        infoY = 285;
        if (MainCanvas.screenWidth == 320) {
            infoX = 225;
            infoY = 202;
        }
        GraphicsUtil.drawDigits(g, speedNumImage, carData.money + "", infoX, infoY, Graphics.TOP | Graphics.LEFT, 11);

        // ---- Unlock animation ----
        if (screenState == 5) {
            int unlockX = 127;
            int unlockY = 170;
            if (MainCanvas.screenWidth == 320) {
                unlockX = 167;
                unlockY = 84;
            }
            unlockAnim.drawAt(g, unlockX, unlockY);
            unlockAnim.advance();
            // The unlock state ends once its animation reaches the last frame. Resources are
            // released before the state changes.
            if (unlockAnim.getFrame() >= unlockAnim.getFrameCount() - 1) {
                releaseResources();
                setState(2); // back to car list
            }
        }
    }

    /**
     * Handles keyboard input.
     * In state 2 (car list): left/right arrows scroll carousel, soft keys select or exit.
     * In state 3 (confirm dialog): up/down switches cancel/confirm, OK confirms/cancels.
     * In state 4 (not enough money): OK dismisses.
     *
     * @param keyCode key bitmask
     */
    private void handleKeys(int keyCode) {
        switch (screenState) {
            case 2: // Car list: left/right to scroll, soft keys to select or exit
                // A scroll starts only when idle, so a press during a slide or the entry slide
                // (scrollState 3) is dropped. The soft keys are not gated this way.
                if ((keyCode & 0x4000) != 0 && scrollState == 0) {
                    // Left arrow: scroll to previous car
                    GameCanvasBase.resetKeys();
                    // The info panel text is drawn through deathFont's cache, which is cleared
                    // whenever the selection changes.
                    deathFont.imageCache.clear();
                    scrollState = 1;
                    if (selectedIndex <= 0) {
                        selectedIndex = GameState.deathRaceCount - 1;
                    } else selectedIndex--;
                }
                if ((keyCode & 0x8000) != 0 && scrollState == 0) {
                    // Right arrow: scroll to next car
                    GameCanvasBase.resetKeys();
                    deathFont.imageCache.clear();
                    scrollState = 2;
                    if (selectedIndex >= GameState.deathRaceCount - 1) {
                        selectedIndex = 0;
                    } else selectedIndex++;
                }
                if ((keyCode & 0xA00000) != 0) {
                    // Right soft key: exit
                    GameCanvasBase.resetKeys();
                    exitRequested = true;
                }

                if ((keyCode & 0x410000) != 0) {
                    // Left soft key: confirm car selection
                    GameCanvasBase.resetKeys();
                    raceConfirming = true;
                }
                break;

            case 3: // Confirm purchase dialog: up/down to switch, OK to confirm
                // There are only two choices, so up and down both just toggle.
                if ((keyCode & 0x1000) != 0) {
                    // Up: toggle choice
                    GameCanvasBase.resetKeys();
                    confirmChoice = confirmChoice == 0 ? 1 : 0;
                }
                if ((keyCode & 0x2000) != 0) {
                    // Down: toggle choice
                    GameCanvasBase.resetKeys();
                    confirmChoice = confirmChoice == 0 ? 1 : 0;
                }
                if ((keyCode & 0x10000) != 0) {
                    // OK: confirm or cancel
                    GameCanvasBase.resetKeys();
                    if (confirmChoice == 1) {
                        // User selected "Yes"
                        if (carData.money < raceCosts[selectedIndex]) {
                            // Not enough money
                            if (MainCanvas.saveData.activationState[0] != ActivationScreen.unlockTargets[0]) {
                                setState(4); // not enough money screen
                                loadResources();
                            } else {
                                MainCanvas.nextScene = 16;
                                MainCanvas.selectedIndex = 3;
                                screenChangePending = true;
                            }
                        } else {
                            // Sufficient money: deduct cost and unlock car
                            carData.money -= raceCosts[selectedIndex];
                            carData.unlockFlags[carData.stageCount - GameState.deathRaceCount + selectedIndex] = 1;

                            // Save [3]=unlockFlags, [8]=money
                            ResourceStore.setInt("ff7_data",8, carData.money);
                            ResourceStore.setRecord("ff7_data",3, carData.unlockFlags);
                            // releaseResources acts on the current state. It runs while still in
                            // state 3, which drops the overlay and resets confirmChoice. Only then
                            // does the state switch to 5, whose animation loadResources loads
                            // next.
                            releaseResources();
                            setState(5); // unlock animation
                            loadResources();

                        }
                    } else {
                        // User selected "No"
                        releaseResources();
                        setState(2); // back to car list
                    }
                }
                break;

            case 4: // Not enough money: OK to dismiss
                if ((keyCode & 0x10000) != 0) {
                    GameCanvasBase.resetKeys();
                    releaseResources();
                    setState(2); // back to car list
                }
                break;

        }
    }

    /**
     * Handles touch-pointer events, delegating to intro animation (state 1) or car list navigation.
     *
     * @param x screen X coordinate
     * @param y screen Y coordinate
     */
    public final void handlePointer(int x, int y) {
        switch (screenState) {
            case 1: // Intro animation
                introAnim.handlePointer(x, y);
                return;

            case 2: // Car list — arrow buttons/directions
                // Touch boxes are 35×30 with exclusive bounds. arrowY becomes 285 on 360-wide
                // screens and 60 on 320-wide screens.
                int arrowY = 145;
                int leftX = 0;
                int rightX = MainCanvas.screenWidth - 35;
                int centerX = 105;
                if (MainCanvas.screenWidth == 360) {
                    arrowY = 285;
                }
                if (MainCanvas.screenWidth == 320) {
                    arrowY = 60;
                    leftX = 20;
                    rightX = 265;
                    centerX = 162;
                }
                // Left arrow → scroll left
                if (x > leftX && x < leftX + 35 && y > arrowY && y < arrowY + 30) {
                    handleKeys(0x4000);
                    return;
                }
                // Right arrow → scroll right
                if (x > rightX && x < rightX + 35 && y > arrowY && y < arrowY + 30) {
                    handleKeys(0x8000);
                    return;
                }
                // Center select → left soft key
                if (x > centerX && x < centerX + 35 && y > arrowY && y < arrowY + 30) {
                    // A tap on the center box acts as the left soft key and runs the same
                    // select-or-unlock flow.
                    handleKeys(0x410000);
                }
                return;

            // A tap on the other answer only moves the cursor and returns. A tap outside both
            // bands (y 101-129 and 141-169) is ignored.
            case 3: {  // Confirm purchase — touch "否"/"是"
                if (y > 100 && y < 130) {
                    if (confirmChoice != 0) {
                        handleKeys(0x1000);
                        return;
                    }
                } else if (y > 140 && y < 170) {
                    if (confirmChoice != 1) {
                        handleKeys(0x2000);
                        return;
                    }
                } else {
                    return;
                }
                // Touch on the already selected answer → confirm (OK)
            }
            // Reached only by falling through from case 3, where a tap on the answer that is
            // already selected is sent as OK, so a second tap confirms it. In state 4 any touch
            // dismisses.
            case 4: // Not enough money — any touch dismisses
                handleKeys(0x10000);
            default:
        }
    }

    /**
     * Loads resources for the current screenState.
     * States 0-2: load background art, top panels, arrows, UI images and soft keys,
     * then switch to the intro (first visit) or the car list.
     * States 3/4: load the dialog overlay.
     * State 5: load the unlock animation.
     */
    private void loadResources() {
        switch (screenState) {
            case 3:
            case 4:
                alphaBlockImage = ResourceStore.loadImage("alpha_block");
                return;
            case 5:
                AnimData unlockFile;
                unlockFile = AnimationLoader.loadAnimation("/death_unLock.anu", true, this);
                this.unlockAnim = new PositionedSprite(unlockFile, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
                this.unlockAnim.setSequence(0);
                unlockAnim.loopFrame = -1;
                return;

        }
        // scrollState 3 makes drawScreen run the slide from animStep. animStep starts at
        // animSteps, so on entry only the slide-in half plays. Scroll keys are ignored until the
        // slide ends and sets scrollState back to 0.
        scrollState = 3;
        // Each row is {width, height, x offset, y offset}. Row 0 is the background and row 1 the
        // top panel.
        int[][] imgSize = {
                {240, 320, 0, 0},      // bg image: 240×320
                {126, 90, 58, 115}     // top panel: 126×90, offset (58, 115)
        };
        // The 320-wide layout is landscape, with a 320×240 background and its own panel start
        // positions and slide targets.
        if (MainCanvas.screenWidth == 320) {
            imgSize = new int[][]{
                    {320, 240, 0, 0},       // bg image: 320×240
                    {181, 97, 70, 72},      // top panel: 181×97, offset (70, 72)
            };
            panelPositions = new int[][]{new int[0], {-120, 40}, {320, 40}};
            panelTargets = new int[][]{{0, 0}, {-120, 0}, {320, 160}};
        }
        // Create image buffers and draw static layers
        images = new Image[2];
        for (int i = 0; i < images.length; i++) {
            AnimData animFile = AnimationLoader.loadAnimation("/" + animFiles[i], true, this);
            PositionedSprite sprite;
            (sprite = new PositionedSprite(animFile, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2)).setSequence(0);
            sprite.loopFrame = -1;
            images[i] = Image.createImage(imgSize[i][0], imgSize[i][1]);
            Graphics imageGraphics = images[i].getGraphics();
            if (i != 0) {
                // The panel sprite is offset from the buffer center. On the 240-wide layout that
                // is 120 - 58 = 62 and 160 - 115 = 45.
                sprite.posX = MainCanvas.screenWidth / 2 - imgSize[i][2];
                sprite.posY = MainCanvas.screenHeight / 2 - imgSize[i][3];
            }
            sprite.paint(imageGraphics);
            // The soft key labels are drawn into the background buffer, so they are drawn once per
            // load rather than every frame.
            if (i == 0) {
                int okY = 306;
                if (MainCanvas.screenWidth == 320) {
                    okY = 226;
                }
                MainCanvas.bitmapFont.drawWrapped(imageGraphics, "确定", 26, okY, 40, 14, false, 0xFFFFFF);
                int backX = 190;
                int backY = 306;
                if (MainCanvas.screenWidth == 320) {
                    backX = 270;
                    backY = 226;
                }
                MainCanvas.bitmapFont.drawWrapped(imageGraphics, "返回", backX, backY, 40, 14, false, 0xFFFFFF);
            }
        }
        // Calculate top panel slide speed
        for (int i = 0; i < panelSpeeds.length; i++) {
            // On the 240-wide layout, panel 1 gets (-106 - 0) / 4 = -26 and panel 2 gets (240 -
            // 114) / 4 = 31. The dropped remainder is made up by the snaps in drawScreen. On the
            // 320-wide layout the values are -30 and 40 exactly. This must run after the 320-wide
            // targets are swapped in above.
            panelSpeeds[i] = (panelTargets[i][0] - panelTargets[i][1]) / animSteps;
        }
        AnimData arrowFile;
        arrowFile = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
        leftArrow = new PositionedSprite(arrowFile, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        leftArrow.setSequence(0);
        leftArrow.loopFrame = 0;
        arrowFile = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
        rightArrow = new PositionedSprite(arrowFile, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        rightArrow.setSequence(0);
        rightArrow.loopFrame = 0;

        lockImage = ResourceStore.loadImage("small_lock");
        headBoxImage = ResourceStore.loadImage("headbox");

        headAlphaMask = ResourceStore.loadImage("headalphamask");
        for (int headIndex = 0; headIndex < headImages.length; headIndex++) {
            headImages[headIndex] = ResourceStore.loadImage("t" + (headIndex + 1));
        }
        gearsNumImage = ResourceStore.loadImage("gears_num");
        speedNumImage = ResourceStore.loadImage("speed_num");
        dollarImage = ResourceStore.loadImage("dollar_1");
        deathResultImage = ResourceStore.loadImage("death_result");
        nameBgImage = ResourceStore.loadImage("name_bg");
        roleNameImage = ResourceStore.loadImage("role_name");
        carNameImage = ResourceStore.loadImage("car_name");
        resultNumImage = ResourceStore.loadImage("result_num");

        AnimData softKeyFile;
        softKeyFile = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        leftSoftKey = new PositionedSprite(softKeyFile, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        leftSoftKey.setSequence(0);
        leftSoftKey.loopFrame = -1;

        softKeyFile = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        rightSoftKey = new PositionedSprite(softKeyFile, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        rightSoftKey.setSequence(0);
        rightSoftKey.loopFrame = -1;

        // Update races 1 and 4 win condition text from their results
        if (carData.deathRaceResults[0][0] > 0) {
            // race1Hits is 5 plus the first result count capped at 3 (1 gives 6, 3 or more gives
            // 8). race4Hits below is 8 plus the same cap. raceTexts is static, so the rewritten
            // text stays for later instances.
            if (carData.deathRaceResults[0][0] == 1) race1Hits = 6;
            else if (carData.deathRaceResults[0][0] == 2) race1Hits = 7;
            else if (carData.deathRaceResults[0][0] >= 3) race1Hits = 8;
            raceTexts[0][1] = "撞击" + race1Hits + "次对手";
        }
        if (carData.deathRaceResults[3][0] > 0) {
            if (carData.deathRaceResults[3][0] == 1) race4Hits = 9;
            else if (carData.deathRaceResults[3][0] == 2) race4Hits = 10;
            else if (carData.deathRaceResults[3][0] >= 3) race4Hits = 11;
            raceTexts[3][1] = "撞击" + race4Hits + "次对手";
        }

        if (!initialized) {
            // First entry: show intro animation
            introAnim = new RaceView(0);
            setState(1);

        } else {
            setState(2);
        }
    }

    /**
     * Releases resources based on the current screenState.
     * State 1: clears intro animation object.
     * State 3-4: clears confirm panel / not-enough-money resources.
     * State 5: releases unlock animation, unlock tip images.
     * Others: no-op.
     */
    private void releaseResources() {
        if (screenState == 1) {
            introAnim = null;
        } else if (screenState == 3 || screenState == 4) {
            alphaBlockImage = null;
            // Resetting confirmChoice makes every confirm dialog open with the cursor on 否.
            confirmChoice = 0;
        } else if (screenState == 5) {
            unlockAnim = null;
            unlockImageA = null;
            unlockImageB = null;
        }
    }

    /**
     * Sets the current screen state.
     * @param newState the new state value (0=loading, 1=intro, 2=car list,
     *                 3=confirm dialog, 4=not enough money, 5=unlock animation)
     */
    private void setState(int newState) {
        screenState = newState;
    }

    // Maps an animation file and image index to the PNG it uses; null if not known
    private static String mapImagePath(String filePath, int index) {
        String result = null;
        if (filePath.equals("/UI_DeathBg.anu")) {
            switch (index) {
                case 0:
                    result = "/ui_screenbg.png";
                    break;
                case 1:
                    result = "/UI_Module.png";
                    break;
                case 2:
                    result = "/UI_Title.png";
                    break;
            }
        } else if (filePath.equals("/UI_RefitRight.anu")) {
            result = "/UI_Title.png";
        } else if (filePath.equals("/arrow_left.anu") || filePath.equals("/arrow_right.anu")) {
            result = "/arrow.png";
        } else if (filePath.equals("/UI_Obj.anu")) {
            result = "/UI_Title.png";
        } else if (filePath.equals("/death_unLock.anu")) {
            result = "/small_lock.png";
        } else if (filePath.equals("/UI_RightSoft.anu") || filePath.equals("/UI_LeftSoft.anu")) {
            result = "/softkey.png";
        }
        return result;
    }

    public final Image[] loadImages(String filePath, int index, int mode) {
        // The animation's own path is replaced by the mapped PNG before loading. mode is not used.
        filePath = DeathRaceScreen.mapImagePath(filePath, index);
        return AnimationLoader.loadImage(filePath);
    }

    public final Image[] loadImageTiles(String filePath, int index, int x, int y, int width, int height, int mode) {
        filePath = DeathRaceScreen.mapImagePath(filePath, index);
        return AnimationLoader.loadCropped(filePath, x, y, width, height);
    }

    // === Static state ===
    private static boolean initialized;
}
