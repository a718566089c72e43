/*
 * Runs a car upgrade shop as a small state machine: an intro animation over the car menu (0), the
 * car menu (1), the part browser (2), a buy confirmation (3), and an already-owned or
 * not-enough-money notice (4, 5). render draws and advances the current state each frame, and
 * handleKeys and handlePointer turn input into changes of state or selection. A state change
 * always calls exitState on the old state, sets state, then calls initState, so each state's
 * assets are loaded and released in pairs. A purchase raises one stat of the chosen car in the
 * shared GameState, charges its price, and writes money and flags to the record store.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides drawing the shop, the class serves as the ImageLoader passed to AnimationLoader, which
 * maps each .anu animation file to the PNG that holds its frames.
 */
public final class InfoScreen implements ImageLoader {
    /**
     * Two prerendered buffers built in initState for state 2: index 0 is a full-screen background
     * with the soft-key labels baked in, and index 1 is the side panel that drawScene draws twice.
     */
    private Image[] images;
    /**
     * Animation files rendered into images[0] and images[1], in that order.
     */
    private String[] animFiles = {"UI_RefitBg.anu", "UI_RefitRight.anu"};
    /**
     * Current top-left x,y of the two sliding panels at indices 1 and 2; index 0 is an empty
     * placeholder so panel indices line up with images and slideSteps.
     */
    private int[][] slidePositions = {
            new int[0],
            {-106, 180},
            {240, 180}
    };
    /**
     * For each panel, {start x, end x} of the slide, not an x,y pair; drawScene jumps to the start
     * at frame slideFrames and lands on the end at 2 * slideFrames.
     */
    private int[][] targetPositions = {
            {0, 0},
            {-96, 0},
            {240, 114}
    };
    /**
     * Per-panel x change per frame, (start - end) / slideFrames, with integer division; the sign
     * is flipped at the start and again at the end of each slide.
     */
    private int[] slideSteps = new int[3];
    /**
     * Frame counter for the slide, advanced once per drawScene call while slideState is not 0.
     */
    private int slideFrame = 4;
    /**
     * Number of frames in each half of the slide timeline.
     */
    private int slideFrames = 4;
    /**
     * 3 while the panels slide in after initState, 0 once the slide has ended; part details and
     * level rows are drawn only at 0.
     */
    private int slideState;

    /**
     * Shared game state holding money and per-car base and growth stats; changed directly when a
     * purchase is confirmed.
     */
    private GameState saveData;
    /**
     * Current screen: 0 intro, 1 car menu, 2 part browser, 3 buy confirmation, 4 already
     * installed, 5 not enough money.
     */
    private int state;
    private CarSelectMenu menu;
    private RaceView intro;

    private Image fittingsImage;
    private Image fittingsCheckedImage;
    private int slotWidth;
    private int slotHeight;
    private int selectedPart;
    private Image fittingsLevelImage;
    private Image fittingsLevelCheckedImage;
    private int levelWidth;
    private int levelHeight;
    private int selectedRow;
    private Image barEndpointImage;
    private Image barImage;
    private Image growBarEndpointImage;
    private Image growBarImage;
    private PositionedSprite arrowLeft;
    private PositionedSprite arrowRight;
    private Image carImage;
    private Image background;
    private Image propertyNumImage;
    private Image speedNumImage;
    private Image dollarImage;
    /**
     * Cycles 0 to 49; for an uninstalled upgrade, frames 0 to 24 show the preview value and frames
     * 25 to 49 show the current one, so the affected bar blinks.
     */
    private int growFrame;
    /**
     * Highlighted choice in the confirmation: 0 is the first line (no), 1 the second (yes).
     */
    private int choiceIndex;
    /**
     * Car chosen in the menu; read from the menu when state 1 exits, then used to load the car
     * picture and to index every stat and flag array.
     */
    private int carIndex;

    /**
     * Cleared on every construction.
     */
    public static boolean closeRequested = false;

    /**
     * Static, so it outlives instances: only the first InfoScreen ever built starts at the intro,
     * and later ones go straight to the car menu.
     */
    private static boolean initialized = false;
    private PositionedSprite leftSoftkey;
    private PositionedSprite rightSoftkey;
    /**
     * Set by the buy key; drawScene waits for the left soft-key animation to reach its last frame
     * before opening a dialog.
     */
    private boolean buyPending;
    /**
     * Set by the back key; drawScene waits for the right soft-key animation to end before going
     * back to the car menu.
     */
    private boolean backPending;
    /**
     * One row per part: column 0 is the index of the stat the part raises (0 to 3), and columns 1
     * to 3 are the percentage of that stat's growth value added by level rows 0 to 2.
     */
    public static final int[][] upgradeTable = {
            {2, 10, 15, 20},
            {3, 50, 100, 150},
            {0, 9, 11, 15},
            {1, 2, 5, 8},
            {1, 2, 4, 6},
            {0, 3, 5, 7},
            {2, 8, 15, 22}
    };
    /**
     * Price of each part at level rows 0 to 2; row order matches upgradeTable and upgradeTexts.
     */
    private static int[][] priceTable = {
            {1500, 2000, 2500},
            {2000, 5000, 8000},
            {3000, 6000, 9000},
            {2000, 4000, 6500},
            {1000, 3000, 5500},
            {1500, 2500, 4000},
            {1000, 2000, 3000}
    };
    /**
     * Per part, the name drawn in outlined text and the description drawn wrapped in the detail
     * area.
     */
    private static String[][] upgradeTexts = {
            {"轮胎", "升级轮胎可以使漂移更稳定"},
            {"液氮", "升级液氮可以使液氮增长速度更快"},
            {"引擎", "升级引擎可令赛车的极限速度得到极大提升"},
            {"制动器", "升级制动器可令赛车的加速度得到很大提升"},
            {"变速器", "升级变速器可令赛车的加速度加快"},
            {"车悬", "升级车悬可令赛车的最大速度得到小幅提升"},
            {"配重", "升级车体材质可令赛车漂移时间更长"}
    };

    /**
     * Resets the shared scroll offset and the close flag, then picks the starting state before
     * initState loads its assets.
     */
    public InfoScreen(GameState saveData) {
        closeRequested = false;
        GraphicsUtil.scrollOffset = 0;
        this.saveData = saveData;
        // state defaults to 0, so only the first construction, before initialized is set, plays
        // the intro.
        if (initialized) {
            state = 1;
        }
        initState();
        initialized = true;
    }

    /**
     * Called once per frame with the current key bits; each state draws itself and, where noted,
     * also handles input in the same call.
     */
    public final void render(Graphics graphics, int keys) {
        switch (state) {
            // The menu is painted with keys 0 so it shows behind the intro without reacting to
            // input, then the tiled background image is laid over it before the intro draws.
            case 0 -> {
                menu.paint(graphics, 0);
                GraphicsUtil.tileImage(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, background);
                intro.render(graphics, keys);
                // exitState runs before state changes so it releases the intro, not the menu.
                if (intro.finished) {
                    exitState();
                    state = 1;
                    initState();
                }
            }
            // When the menu finishes, exitState copies the chosen car into carIndex before the
            // menu is dropped, and only then does initState for state 2 load the car picture by
            // that index.
            case 1 -> {
                menu.paint(graphics, keys);
                if (menu.finished) {
                    exitState();
                    state = 2;
                    initState();
                }
            }
            // States 2 to 5 all redraw the full part browser, so its assets stay loaded from state
            // 2 until back is pressed.
            case 2 -> {
                drawScene(graphics);
                handleKeys(keys);
            }
            // The dialog is the browser with the tiled background over it, a band, a title and two
            // choices; the arrow sits at y 110 beside the first line for choice 0 and at 145
            // beside the second for choice 1.
            case 3 -> {
                drawScene(graphics);
                GraphicsUtil.tileImage(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, background);
                graphics.setColor(2904694);
                graphics.fillRect(0, 60, MainCanvas.screenWidth, 100);
                int buttonY = 145;
                if (choiceIndex == 0) {
                    buttonY = 110;
                }
                graphics.setColor(16777215);
                graphics.drawString("确认购买", MainCanvas.screenWidth / 2, 65, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("否", MainCanvas.screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("是", MainCanvas.screenWidth / 2, 135, Graphics.TOP | Graphics.HCENTER);
                arrowRight.drawAt(graphics, 50, buttonY);
                handleKeys(keys);
            }
            // State 4 shows the already-installed message and state 5 the not-enough-money
            // message; any confirm key or tap returns to state 2.
            case 4, 5 -> {
                int bandY = 100;
                // The 240-wide layout places the band lower, at y 130 instead of 100.
                if (MainCanvas.screenWidth == 240) {
                    bandY = 130;
                }
                drawScene(graphics);
                GraphicsUtil.tileImage(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, background);
                graphics.setColor(2904694);
                graphics.fillRect(0, bandY, MainCanvas.screenWidth, 30);
                graphics.setColor(16777215);
                String message = "您已经购买此部件";
                if (state == 5) {
                    message = "您的金钱不足";
                }
                graphics.drawString(message, MainCanvas.screenWidth / 2, bandY + 5, Graphics.TOP | Graphics.HCENTER);
                handleKeys(keys);
            }
        }
    }

    /**
     * Draws the part browser and also moves its animations forward: the panel slide, the blinking
     * stat bar, the arrow and soft-key sprites, and the pending buy or back actions.
     */
    private void drawScene(Graphics graphics) {
        graphics.drawImage(images[0], MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        leftSoftkey.drawAt(graphics, 8, MainCanvas.screenHeight - 9);
        rightSoftkey.drawAt(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
        // Only the 240-wide layout shows the car picture, which initState loads only for that
        // width.
        if (MainCanvas.screenWidth == 240) {
            graphics.drawImage(carImage, 66, 100, Graphics.VCENTER | Graphics.HCENTER);
        }
        // Slide timeline with slideFrames = 4 on the 240 layout, steps -24 and 31: at frame 4 the
        // steps flip to 24 and -31 and panels jump to x -96 and 240; frames 5 to 7 move them to
        // -24 and 147; at frame 8 the steps flip back, panels land on 0 and 114, and slideState
        // and slideFrame reset to 0.
        if (slideFrame > 0 && slideFrame < slideFrames) {
            for (int idx = 1; idx < 3; idx++) {
                slidePositions[idx][0] += slideSteps[idx];
            }
        } else if (slideFrame == slideFrames) {
            for (int idx = 1; idx < 3; idx++) {
                slideSteps[idx] = -slideSteps[idx];
                slidePositions[idx][0] = targetPositions[idx][0];
            }
        } else if (slideFrame > slideFrames && slideFrame < 2 * slideFrames) {
            for (int idx = 1; idx < 3; idx++) {
                slidePositions[idx][0] += slideSteps[idx];
            }
        } else if (slideFrame == 2 * slideFrames) {
            for (int idx = 1; idx < 3; idx++) {
                slideSteps[idx] = -slideSteps[idx];
                slidePositions[idx][0] = targetPositions[idx][1];
            }
            slideState = 0;
            slideFrame = 0;
        }
        int regionW = 106;
        int regionH = 90;
        if (MainCanvas.screenWidth == 320) {
            regionW = 120;
            regionH = 97;
        }
        // Transform 2 is Sprite.TRANS_MIRROR, so panel 1 is a mirrored crop of the same panel
        // image that panel 2 shows in full.
        graphics.drawRegion(images[1], 0, 0, regionW, regionH,
                2, slidePositions[1][0], slidePositions[1][1], Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[1], slidePositions[2][0], slidePositions[2][1], Graphics.TOP | Graphics.LEFT);
        // Part details are held back until the slide ends so the text does not draw over moving
        // panels.
        if (slideState == 0) {
            int nameX = 140;
            int nameY = 185;
            if (MainCanvas.screenWidth == 320) {
                nameX = 195;
                nameY = 125;
            }
            GraphicsUtil.drawOutlinedText(graphics, upgradeTexts[selectedPart][0], nameX, nameY, 20, 0, 320764);
            int statusX = 200;
            int statusY = 180;
            if (MainCanvas.screenWidth == 320) {
                statusX = 265;
                statusY = 130;
            }
            // Flags are stored per car as 3 entries per part, so part 2, row 1 uses index 2 * 3 +
            // 1 = 7.
            if (GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] == 0) {
                MainCanvas.bitmapFont.drawWrappedCached(graphics, "未安装", statusX, statusY, 45, 32, true, 16570948, 20);
            } else {
                MainCanvas.bitmapFont.drawWrappedCached(graphics, "已安装", statusX, statusY, 45, 32, true, 327172, 20);
            }
            int descX = 120;
            int descY = 198;
            if (MainCanvas.screenWidth == 320) {
                descX = 185;
                descY = 148;
            }
            MainCanvas.bitmapFont.drawWrappedCached(graphics, upgradeTexts[selectedPart][1], descX, descY, 112, 60, true, 16777215, 20);
            int priceIconX = 140;
            int priceIconY = 250;
            if (MainCanvas.screenWidth == 320) {
                priceIconX = 220;
                priceIconY = 197;
            }
            graphics.drawImage(dollarImage, priceIconX, priceIconY, Graphics.TOP | Graphics.LEFT);
            int priceX = 150;
            int priceY = 250;
            if (MainCanvas.screenWidth == 320) {
                priceX = 230;
                priceY = 197;
            }
            // Price of the selected part at the selected level row, prefixed with the dollar icon
            // drawn above.
            MainCanvas.bitmapFont.drawWrappedCached(graphics, "" + priceTable[selectedPart][selectedRow], priceX, priceY, 50, 20, true, 16777215, 20);
        }
        // Once slideState reaches 0 the frame counter stops, so the slide branches above stay idle
        // until initState runs again.
        if (slideState != 0) {
            slideFrame++;
        }
        // Four stat bars follow; rows 0 to 3 show stat columns 0, 3, 1 and 2. A bar's width is
        // value * image width / 100, so stats read as percentages of a full bar.
        if (carIndex != -1) {
            // Each entry is the bottom-left anchor of one stat bar; the 320 layout arranges them
            // as two columns of two.
            int[][] rows = {{161, 51}, {161, 77}, {161, 103}, {161, 129}};
            if (MainCanvas.screenWidth == 320) {
                rows = new int[][]{{65, 60}, {223, 60}, {65, 85}, {223, 85}};
            }
            // Only the bar whose stat the selected part raises, and only while that level row is
            // not installed, alternates between the preview and the current value.
            if (upgradeTable[selectedPart][0] == 0) {
                if (GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] == 0) {
                    if (growFrame >= 0 && growFrame < 25) {
                        // Preview value is base + growth * percent / 100 in integer math; for
                        // example base 40, growth 30 and a 10 percent row give 40 + 3 = 43, a
                        // 43-pixel bar on a 100-pixel image.
                        int barWidth = (saveData.baseValues[carIndex][0] + saveData.growthValues[carIndex][0] * upgradeTable[selectedPart][selectedRow + 1] / 100) * growBarImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[0][0], rows[0][1], growBarImage, 0, 0, barWidth, growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(growBarEndpointImage, rows[0][0] + barWidth, rows[0][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + (saveData.baseValues[carIndex][0] + saveData.growthValues[carIndex][0] * upgradeTable[selectedPart][selectedRow + 1] / 100),
                                rows[0][0] + 56, rows[0][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    } else if (growFrame >= 25 && growFrame < 50) {
                        // Second half of the blink cycle: the normal bar at the current base
                        // value.
                        int barWidth = saveData.baseValues[carIndex][0] * barImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[0][0], rows[0][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(barEndpointImage, rows[0][0] + barWidth, rows[0][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][0], rows[0][0] + 56, rows[0][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    }
                } else {
                    // This level row is already installed, so only the current value is shown,
                    // with no preview.
                    int barWidth = saveData.baseValues[carIndex][0] * barImage.getWidth() / 100;
                    GraphicsUtil.drawImageAnchored(graphics, rows[0][0], rows[0][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(barEndpointImage, rows[0][0] + barWidth, rows[0][1], Graphics.BOTTOM | Graphics.LEFT);
                    GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][0], rows[0][0] + 56, rows[0][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                }
            } else {
                // The selected part raises some other stat, so this bar shows only its current
                // value.
                int barWidth = saveData.baseValues[carIndex][0] * barImage.getWidth() / 100;
                GraphicsUtil.drawImageAnchored(graphics, rows[0][0], rows[0][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(barEndpointImage, rows[0][0] + barWidth, rows[0][1], Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][0], rows[0][0] + 56, rows[0][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
            }
            // Same preview logic for stat column 3, drawn in bar row 1.
            if (upgradeTable[selectedPart][0] == 3) {
                if (GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] == 0) {
                    if (growFrame >= 0 && growFrame < 25) {
                        int barWidth = (saveData.baseValues[carIndex][3] + saveData.growthValues[carIndex][3] * upgradeTable[selectedPart][selectedRow + 1] / 100) * growBarImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[1][0], rows[1][1], growBarImage, 0, 0, barWidth, growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(growBarEndpointImage, rows[1][0] + barWidth, rows[1][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + (saveData.baseValues[carIndex][3] + saveData.growthValues[carIndex][3] * upgradeTable[selectedPart][selectedRow + 1] / 100),
                                rows[1][0] + 56, rows[1][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    } else if (growFrame >= 25 && growFrame < 50) {
                        int barWidth = saveData.baseValues[carIndex][3] * barImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[1][0], rows[1][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(barEndpointImage, rows[1][0] + barWidth, rows[1][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][3], rows[1][0] + 56, rows[1][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    }
                } else {
                    int barWidth = saveData.baseValues[carIndex][3] * barImage.getWidth() / 100;
                    GraphicsUtil.drawImageAnchored(graphics, rows[1][0], rows[1][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(barEndpointImage, rows[1][0] + barWidth, rows[1][1], Graphics.BOTTOM | Graphics.LEFT);
                    GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][3], rows[1][0] + 56, rows[1][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                }
            } else {
                int barWidth = saveData.baseValues[carIndex][3] * barImage.getWidth() / 100;
                GraphicsUtil.drawImageAnchored(graphics, rows[1][0], rows[1][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(barEndpointImage, rows[1][0] + barWidth, rows[1][1], Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][3], rows[1][0] + 56, rows[1][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
            }
            // Same preview logic for stat column 1, drawn in bar row 2.
            if (upgradeTable[selectedPart][0] == 1) {
                if (GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] == 0) {
                    if (growFrame >= 0 && growFrame < 25) {
                        int barWidth = (saveData.baseValues[carIndex][1] + saveData.growthValues[carIndex][1] * upgradeTable[selectedPart][selectedRow + 1] / 100) * growBarImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[2][0], rows[2][1], growBarImage, 0, 0, barWidth, growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(growBarEndpointImage, rows[2][0] + barWidth, rows[2][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + (saveData.baseValues[carIndex][1] + saveData.growthValues[carIndex][1] * upgradeTable[selectedPart][selectedRow + 1] / 100),
                                rows[2][0] + 56, rows[2][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    } else if (growFrame >= 25 && growFrame < 50) {
                        int barWidth = saveData.baseValues[carIndex][1] * barImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[2][0], rows[2][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(barEndpointImage, rows[2][0] + barWidth, rows[2][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][1], rows[2][0] + 56, rows[2][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    }
                } else {
                    int barWidth = saveData.baseValues[carIndex][1] * barImage.getWidth() / 100;
                    GraphicsUtil.drawImageAnchored(graphics, rows[2][0], rows[2][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(barEndpointImage, rows[2][0] + barWidth, rows[2][1], Graphics.BOTTOM | Graphics.LEFT);
                    GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][1], rows[2][0] + 56, rows[2][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                }
            } else {
                int barWidth = saveData.baseValues[carIndex][1] * barImage.getWidth() / 100;
                GraphicsUtil.drawImageAnchored(graphics, rows[2][0], rows[2][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(barEndpointImage, rows[2][0] + barWidth, rows[2][1], Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][1], rows[2][0] + 56, rows[2][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
            }
            // Same preview logic for stat column 2, drawn in bar row 3.
            if (upgradeTable[selectedPart][0] == 2) {
                if (GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] == 0) {
                    if (growFrame >= 0 && growFrame < 25) {
                        int barWidth = (saveData.baseValues[carIndex][2] + saveData.growthValues[carIndex][2] * upgradeTable[selectedPart][selectedRow + 1] / 100) * growBarImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[3][0], rows[3][1], growBarImage, 0, 0, barWidth, growBarImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(growBarEndpointImage, rows[3][0] + barWidth, rows[3][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + (saveData.baseValues[carIndex][2] + saveData.growthValues[carIndex][2] * upgradeTable[selectedPart][selectedRow + 1] / 100),
                                rows[3][0] + 56, rows[3][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    } else if (growFrame >= 25 && growFrame < 50) {
                        int barWidth = saveData.baseValues[carIndex][2] * barImage.getWidth() / 100;
                        GraphicsUtil.drawImageAnchored(graphics, rows[3][0], rows[3][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                        graphics.drawImage(barEndpointImage, rows[3][0] + barWidth, rows[3][1], Graphics.BOTTOM | Graphics.LEFT);
                        GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][2], rows[3][0] + 56, rows[3][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                    }
                } else {
                    int barWidth = saveData.baseValues[carIndex][2] * barImage.getWidth() / 100;
                    GraphicsUtil.drawImageAnchored(graphics, rows[3][0], rows[3][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawImage(barEndpointImage, rows[3][0] + barWidth, rows[3][1], Graphics.BOTTOM | Graphics.LEFT);
                    GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][2], rows[3][0] + 56, rows[3][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
                }
            } else {
                int barWidth = saveData.baseValues[carIndex][2] * barImage.getWidth() / 100;
                GraphicsUtil.drawImageAnchored(graphics, rows[3][0], rows[3][1], barImage, 0, 0, barWidth, barImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(barEndpointImage, rows[3][0] + barWidth, rows[3][1], Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawDigits(graphics, propertyNumImage, "" + saveData.baseValues[carIndex][2], rows[3][0] + 56, rows[3][1] + 2, Graphics.BOTTOM | Graphics.LEFT, 10);
            }
            // growFrame advances only when carIndex is not -1, and wraps at 50 so the two 25-frame
            // halves repeat.
            growFrame++;
            if (growFrame == 50) {
                growFrame = 0;
            }
        }
        // Part carousel: five slots centered on the selected part.
        int slotY = 146;
        if (MainCanvas.screenWidth == 320) {
            slotY = 92;
        }
        // Offsets -2 to 2 around the selected part; adding 7 before % 7 keeps the index in 0 to 6,
        // so part 0 shows parts 5, 6, 0, 1, 2.
        int frameOffset = -2;
        for (int slot = 0; slot < 5; slot++) {
            int part = selectedPart + frameOffset;
            int shownPart = (part + 7) % 7;
            // The fittings image is a strip of 7 equal frames, and slotWidth is one frame's width.
            GraphicsUtil.drawImageAnchored(graphics, 40 + slot * slotWidth, slotY, fittingsImage, shownPart * slotWidth, 0, slotWidth, slotHeight, Graphics.TOP | Graphics.LEFT);
            frameOffset++;
        }
        // The checked frame for the selected part is laid over the middle slot, slot 2.
        GraphicsUtil.drawImageAnchored(graphics, 40 + 2 * slotWidth, slotY, fittingsCheckedImage, selectedPart * slotWidth, 0, slotWidth, slotHeight, Graphics.TOP | Graphics.LEFT);
        int iconX = 10;
        int iconY = 185;
        if (MainCanvas.screenWidth == 320) {
            iconX = 15;
            iconY = 134;
        }
        // Level rows are spaced one icon height plus 5 pixels apart; handlePointer uses the same
        // step for its hit boxes.
        int rowStep = 5 + levelHeight;
        // Three level rows labeled set 1 to 3, all using the selected part's icon, then the
        // checked icon drawn over the selected row.
        if (slideState == 0) {
            for (int n = 0; n < 3; n++) {
                GraphicsUtil.drawImageAnchored(graphics, iconX, iconY, fittingsLevelImage, selectedPart * levelWidth, 0, levelWidth, levelHeight, Graphics.TOP | Graphics.LEFT);
                MainCanvas.bitmapFont.drawWrappedCached(graphics, "套装" + (n + 1), iconX + 35, iconY - 3, 45, 32, true, 16777215, 20);
                iconY += rowStep;
            }
            int baseY = 185;
            if (MainCanvas.screenWidth == 320) {
                baseY = 134;
            }
            GraphicsUtil.drawImageAnchored(graphics, iconX, baseY + selectedRow * rowStep, fittingsLevelCheckedImage, selectedPart * levelWidth, 0, levelWidth, levelHeight, Graphics.TOP | Graphics.LEFT);
        }
        // Each arrow has two x positions; index 1 is the resting one, and index 0 is used while
        // the slide for slideState 1 or 2 is in progress.
        int[] leftArrowXs = {10, 15};
        int[] rightArrowXs = {230, 225};
        int arrowY = 160;
        if (MainCanvas.screenWidth == 320) {
            arrowY = 108;
        }
        int arrowLeftX = leftArrowXs[1];
        int arrowRightX = rightArrowXs[1];
        // With slideFrames 4 and slideState 1, the left arrow is drawn at x 10 from frame 4 and
        // set back to 15 at frame 7.
        if (slideState == 1) {
            if (slideFrame == slideFrames) {
                arrowLeftX = leftArrowXs[0];
            } else if (slideFrame == 2 * slideFrames - 1) {
                arrowLeftX = leftArrowXs[1];
            }
        } else if (slideState == 2) {
            if (slideFrame == slideFrames) {
                arrowRightX = rightArrowXs[0];
            } else if (slideFrame == 2 * slideFrames - 1) {
                arrowRightX = rightArrowXs[1];
            }
        }
        arrowLeft.drawAt(graphics, arrowLeftX, arrowY);
        arrowRight.drawAt(graphics, arrowRightX, arrowY);
        // Advance the arrow animations after drawing so the next frame shows the following step.
        arrowLeft.advance();
        arrowRight.advance();
        int dollarX = 150;
        int dollarY = 283;
        if (MainCanvas.screenWidth == 320) {
            dollarX = 240;
            dollarY = 100;
        }
        graphics.drawImage(dollarImage, dollarX, dollarY, Graphics.TOP | Graphics.LEFT);
        int moneyX = 165;
        int moneyY = 285;
        if (MainCanvas.screenWidth == 320) {
            moneyX = 255;
            moneyY = 102;
        }
        // Player money is drawn with the digit image next to a dollar icon.
        GraphicsUtil.drawDigits(graphics, speedNumImage, "" + saveData.money, moneyX, moneyY, Graphics.TOP | Graphics.LEFT, 11);
        // The buy decision waits until the left soft-key animation has reached its last frame, so
        // the press animation plays out first.
        if (buyPending) {
            if (leftSoftkey.getFrame() >= leftSoftkey.getFrameCount() - 1) {
                // Installed row → state 4; money below price → state 5; otherwise → state 3. With
                // 1800 money and a 2000 price the result is 5. exitState is not called, so the
                // browser assets stay loaded behind the dialog.
                if (GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] == 0) {
                    if (saveData.money < priceTable[selectedPart][selectedRow]) {
                        setState(5);
                    } else {
                        setState(3);
                    }
                } else {
                    setState(4);
                }
                // Loads the tiled background the dialog states draw; the animation is then rewound
                // for the next press.
                initState();
                buyPending = false;
                leftSoftkey.setFrame(0);
            }
            leftSoftkey.advance();
        }
        // Back also waits for the right soft-key animation to end, then releases the browser
        // assets and rebuilds the car menu.
        if (backPending) {
            if (rightSoftkey.getFrame() >= rightSoftkey.getFrameCount() - 1) {
                exitState();
                setState(1);
                initState();
                backPending = false;
            }
            rightSoftkey.advance();
        }
    }

    /**
     * Loads the assets for the current state; it relies on exitState having released the previous
     * state's assets first.
     */
    private void initState() {
        switch (state) {
            // No break after case 0: it falls through to load the tiled background, which the
            // intro state draws over the menu.
            case 0: {
                intro = new RaceView(1);
                menu = new CarSelectMenu(saveData, true);
            }
            case 3:
            case 4:
            case 5:
                background = ResourceStore.loadImage("alpha_block");
                break;
            // On a return from the browser, the menu was set to null when state 1 last exited, so
            // it is rebuilt here.
            case 1:
                if (menu == null) {
                    menu = new CarSelectMenu(saveData, true);
                    return;
                }
                break;
            // Entering the browser resets the slide to its entry frame and the selection to part
            // 0, row 0, then builds every image it draws.
            case 2:
                slideState = 3;
                slideFrame = slideFrames;
                selectedRow = 0;
                selectedPart = 0;
                // Each entry is {buffer width, buffer height, x, y}: the x,y is the screen point
                // of the centered animation that lands at the buffer's origin. Width 240 is the
                // 320-tall layout and 320 the 240-tall one.
                int[][] rects = {{240, 320, 0, 0}, {126, 90, 58, 115}};
                if (MainCanvas.screenWidth == 320) {
                    rects = new int[][]{{320, 240, 0, 0}, {181, 97, 70, 72}};
                    slidePositions = new int[][]{new int[0], {-120, 125}, {320, 125}};
                    targetPositions = new int[][]{{0, 0}, {-120, 0}, {320, 160}};
                }
                // Each animation is painted once into an offscreen image, so drawScene draws plain
                // images instead of replaying animations.
                images = new Image[2];
                for (int idx = 0; idx < images.length; idx++) {
                    AnimData bundle = AnimationLoader.loadAnimation("/" + animFiles[idx], true, this);
                    PositionedSprite sprite;
                    (sprite = new PositionedSprite(bundle, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2)).setSequence(0);
                    sprite.loopFrame = -1;
                    images[idx] = Image.createImage(rects[idx][0], rects[idx][1]);
                    Graphics graphics = images[idx].getGraphics();
                    // Shifting the sprite left and up by the rect offset leaves only the part of
                    // the animation from that screen point onward in the smaller panel buffer.
                    if (idx != 0) {
                        int offsetX = MainCanvas.screenWidth / 2 - rects[idx][2];
                        sprite.posX = offsetX;
                        int offsetY = MainCanvas.screenHeight / 2 - rects[idx][3];
                        sprite.posY = offsetY;
                    }
                    sprite.paint(graphics);
                    // The OK and back labels are written into the background buffer once, in
                    // screen coordinates for each layout.
                    if (idx == 0) {
                        int okY = 306;
                        if (MainCanvas.screenWidth == 320) {
                            okY = 226;
                        }
                        MainCanvas.bitmapFont.drawWrapped(graphics, "确定", 26, okY, 40, 14, false, 16777215);
                        int backX = 190;
                        int backY = 306;
                        if (MainCanvas.screenWidth == 320) {
                            backX = 270;
                            backY = 226;
                        }
                        MainCanvas.bitmapFont.drawWrapped(graphics, "返回", backX, backY, 40, 14, false, 16777215);
                    }
                }
                // Steps come from start minus end of the slide; on the 240 layout they are 0, (-96
                // - 0) / 4 = -24 and (240 - 114) / 4 = 31. Index 0 uses {0, 0} and stays 0.
                for (int idx = 0; idx < slideSteps.length; idx++) {
                    slideSteps[idx] = (targetPositions[idx][0] - targetPositions[idx][1]) / slideFrames;
                }
                AnimData leftBundle = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
                arrowLeft = new PositionedSprite(leftBundle, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
                arrowLeft.setSequence(0);
                arrowLeft.loopFrame = 0;
                AnimData rightBundle = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
                arrowRight = new PositionedSprite(rightBundle, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
                arrowRight.setSequence(0);
                arrowRight.loopFrame = 0;
                fittingsImage = ResourceStore.loadImage("fittings");
                fittingsCheckedImage = ResourceStore.loadImage("fittings_checked");
                // Both strips hold 7 frames, one per part, matching the 7 rows of the tables.
                slotWidth = fittingsImage.getWidth() / 7;
                slotHeight = fittingsImage.getHeight();
                fittingsLevelImage = ResourceStore.loadImage("fittingslevel");
                fittingsLevelCheckedImage = ResourceStore.loadImage("fittingslevel_c");
                levelWidth = fittingsLevelImage.getWidth() / 7;
                levelHeight = fittingsLevelImage.getHeight();
                barImage = ResourceStore.loadImage("bar");
                barEndpointImage = ResourceStore.loadImage("bar_endpoint");
                growBarImage = ResourceStore.loadImage("growbar");
                growBarEndpointImage = ResourceStore.loadImage("growbar_endpoint");
                // The car picture is loaded only for the 240 layout, matching the check in
                // drawScene, and depends on carIndex being set before this runs.
                if (MainCanvas.screenWidth == 240) {
                    carImage = ResourceStore.loadImage("sv" + carIndex);
                }
                propertyNumImage = ResourceStore.loadImage("property_num");
                speedNumImage = ResourceStore.loadImage("speed_num");
                dollarImage = ResourceStore.loadImage("dollar_1");
                AnimData leftSoftBundle = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
                leftSoftkey = new PositionedSprite(leftSoftBundle, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
                leftSoftkey.setSequence(0);
                leftSoftkey.loopFrame = -1;
                AnimData rightSoftBundle = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
                rightSoftkey = new PositionedSprite(rightSoftBundle, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
                rightSoftkey.setSequence(0);
                rightSoftkey.loopFrame = -1;
                // return here skips the shared default break; nothing else is loaded for state 2.
                return;
            default:
                break;
        }
    }

    /**
     * Releases what the current state owns; render and the back path call it before changing state
     * so the right case runs.
     */
    private void exitState() {
        switch (state) {
            case 0:
                intro = null;
                return;
            case 1: {
                // The selected car must be read before the menu is dropped; initState for state 2
                // uses it right away.
                carIndex = menu.getSelectedCarId();
                MainCanvas.bitmapFont.imageCache.clear();
                menu = null;
                return;
            }
            // Drops the browser's images and arrows; the soft-key sprites and background are left
            // as they are.
            case 2:
                images = null;
                dollarImage = null;
                speedNumImage = null;
                propertyNumImage = null;
                carImage = null;
                growBarImage = null;
                growBarEndpointImage = null;
                barImage = null;
                barEndpointImage = null;
                fittingsLevelCheckedImage = null;
                fittingsLevelImage = null;
                fittingsCheckedImage = null;
                fittingsImage = null;
                arrowRight = null;
                arrowLeft = null;
                MainCanvas.bitmapFont.imageCache.clear();
                return;
            // Dialog exit drops the tiled background and resets the choice, so the next
            // confirmation again starts on the first line.
            case 3:
            case 4:
            case 5:
                background = null;
                choiceIndex = 0;
                break;
            default:
                break;
        }
    }

    private void setState(int newState) {
        state = newState;
    }

    /**
     * Handles key bits for states 2 to 5; handlePointer also calls it with single bits to reuse
     * the same actions for taps.
     */
    private void handleKeys(int keys) {
        switch (state) {
            case 2:
                // Changing part wraps 0 to 6 in both directions and resets the level row; the font
                // cache used by the cached text draws is cleared so the new part's text is
                // rendered fresh.
                if ((keys & 16384) != 0) {
                    MainCanvas.bitmapFont.imageCache.clear();
                    GameCanvasBase.resetKeys();
                    if (selectedPart <= 0) {
                        selectedPart = 6;
                    } else {
                        selectedPart--;
                    }
                    selectedRow = 0;
                }
                if ((keys & 32768) != 0) {
                    MainCanvas.bitmapFont.imageCache.clear();
                    GameCanvasBase.resetKeys();
                    if (selectedPart >= 6) {
                        selectedPart = 0;
                    } else {
                        selectedPart++;
                    }
                    selectedRow = 0;
                }
                // Level row wraps within 0 to 2; the font cache is not cleared here.
                if ((keys & 4096) != 0) {
                    GameCanvasBase.resetKeys();
                    if (selectedRow <= 0) {
                        selectedRow = 2;
                    } else {
                        selectedRow--;
                    }
                }
                if ((keys & 8192) != 0) {
                    GameCanvasBase.resetKeys();
                    if (selectedRow >= 2) {
                        selectedRow = 0;
                    } else {
                        selectedRow++;
                    }
                }
                // These masks test several key bits at once; any matching key only sets a pending
                // flag, and drawScene finishes the action once the soft-key animation ends.
                if ((keys & 10485760) != 0) {
                    GameCanvasBase.resetKeys();
                    backPending = true;
                }
                if ((keys & 4259840) != 0) {
                    GameCanvasBase.resetKeys();
                    buyPending = true;
                    return;
                }
                break;
            // Both keys toggle between the two choices, since there are only two.
            case 3:
                if ((keys & 4096) != 0) {
                    GameCanvasBase.resetKeys();
                    choiceIndex = choiceIndex == 0 ? 1 : 0;
                }
                if ((keys & 8192) != 0) {
                    GameCanvasBase.resetKeys();
                    choiceIndex = choiceIndex == 0 ? 1 : 0;
                }
                // Confirming with choice 1 (the yes line) buys; choice 0 just closes the dialog.
                // Either way state 2 resumes without initState, because its assets were never
                // released.
                if ((keys & 65536) != 0) {
                    GameCanvasBase.resetKeys();
                    if (choiceIndex == 1) {
                        // Adds growth * percent / 100 of the stat's growth to its base; for
                        // example growth 30 at 15 percent adds 4 after integer division.
                        saveData.baseValues[carIndex][upgradeTable[selectedPart][0]] = saveData.baseValues[carIndex][upgradeTable[selectedPart][0]]
                                + saveData.growthValues[carIndex][upgradeTable[selectedPart][0]] * upgradeTable[selectedPart][selectedRow + 1] / 100;
                        GameState.upgradeFlags[carIndex][selectedPart * 3 + selectedRow] = 1;
                        saveData.money -= priceTable[selectedPart][selectedRow];
                        // Money and the full flag table are written to the record store so the
                        // purchase persists; the base stat change is not written here.
                        ResourceStore.setInt("ff7_data", 8, saveData.money);
                        ResourceStore.setRecords("ff7_data", 11, GameState.upgradeFlags);
                    }
                    exitState();
                    state = 2;
                    return;
                }
                break;
            // Any confirm key dismisses the notice and returns to the browser.
            case 4:
            case 5:
                if ((keys & 65536) != 0) {
                    GameCanvasBase.resetKeys();
                    exitState();
                    state = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps taps to the same actions as keys; states 0 and 1 pass taps to the intro or menu.
     */
    public final void handlePointer(int x, int y) {
        switch (state) {
            case 0:
                intro.handlePointer(x, y);
                return;
            case 1:
                menu.handlePointer(x, y);
                return;
            case 2:
                int arrowY = 145;
                int rightEdge = MainCanvas.screenWidth;
                int rowX = 10;
                int rowY = 185;
                // The 320 layout moves the arrow band and level rows, and its right arrow hit box
                // ends at x 240.
                if (MainCanvas.screenWidth == 320) {
                    arrowY = 93;
                    rightEdge = 240;
                    rowX = 15;
                    rowY = 134;
                }
                // Arrow hit boxes are 35 pixels wide and 30 tall, and act like the part-change
                // keys.
                if (x > 0 && x < 35 && y > arrowY && y < arrowY + 30) {
                    handleKeys(16384);
                    return;
                }
                if (x > rightEdge - 35 && x < rightEdge && y > arrowY && y < arrowY + 30) {
                    handleKeys(32768);
                    return;
                }
                // Level row hit boxes use strict bounds and the same spacing as the drawing; with
                // rowY 185 and a 20-pixel icon, row 1 covers y 211 to 229.
                int rowStep = 5 + levelHeight;
                if (x > rowX && x < rowX + levelWidth && y > rowY && y < rowY + levelHeight) {
                    selectedRow = 0;
                    return;
                }
                if (x > rowX && x < rowX + levelWidth && y > rowStep + rowY && y < rowStep + rowY + levelHeight) {
                    selectedRow = 1;
                    return;
                }
                if (x > rowX && x < rowX + levelWidth && y > rowY + (rowStep << 1) && y < rowY + (rowStep << 1) + levelHeight) {
                    selectedRow = 2;
                    return;
                }
                return;
            case 3:
                // Tapping the first line when it is already selected confirms it; otherwise the
                // tap toggles to it, so the first tap selects and a second tap confirms.
                if (y > 100 && y < 130) {
                    if (choiceIndex == 0) {
                        handleKeys(65536);
                        return;
                    }
                    handleKeys(4096);
                    return;
                }
                // Same two-tap behaviour for the second line, the yes choice that buys.
                if (y > 140 && y < 170) {
                    if (choiceIndex == 1) {
                        handleKeys(65536);
                        return;
                    }
                    handleKeys(8192);
                }
                return;
            // Any tap dismisses a notice.
            case 4:
            case 5:
                handleKeys(65536);
                return;
            default:
                return;
        }
    }

    /**
     * Returns the PNG that holds an animation's frames; variant picks one of the four images of
     * the refit background. Unknown paths, or variants outside 0 to 3 for that file, give null.
     */
    private static String resolveImagePath(String path, int variant) {
        String resolved = null;
        if (!path.equals("/arrow_left.anu") && !path.equals("/arrow_right.anu")) {
            if (!path.equals("/UI_RightSoft.anu") && !path.equals("/UI_LeftSoft.anu")) {
                if (!path.equals("/arrow_up.anu") && !path.equals("/arrow_down.anu")) {
                    if (path.equals("/UI_RefitBg.anu")) {
                        switch (variant) {
                            case 0 -> resolved = "/ui_screenbg.png";
                            case 1 -> resolved = "/Refit_Bg.png";
                            case 2 -> resolved = "/UI_Module.png";
                            case 3 -> resolved = "/UI_Title.png";
                        }
                    } else if (path.equals("/UI_RefitRight.anu")) {
                        resolved = "/UI_Title.png";
                    }
                } else {
                    resolved = "/arrow_down.png";
                }
            } else {
                resolved = "/softkey.png";
            }
        } else {
            resolved = "/arrow.png";
        }
        return resolved;
    }

    /**
     * ImageLoader callback: loads the whole PNG chosen for the animation file and variant; mode is
     * not used.
     */
    public final Image[] loadImages(String path, int variant, int mode) {
        return AnimationLoader.loadImage(resolveImagePath(path, variant));
    }

    /**
     * ImageLoader callback: loads only the given rectangle of the chosen PNG; mode is not used.
     */
    public final Image[] loadImageTiles(String path, int variant, int x, int y, int width, int height, int mode) {
        return AnimationLoader.loadCropped(resolveImagePath(path, variant), x, y, width, height);
    }
}
