/*
 * Draws the end-of-race result screen: a panel slides in, five per-row amounts count up one after
 * another, then a total and the money balance, followed by an optional record badge with a
 * one-time shake and an optional reward-car overlay. Both constructors record the outcome and call
 * loadResources, which pre-renders the background, panel and buttons into off-screen images and
 * gets animation images through the ImageLoader callbacks and getImagePath. Each paint call draws
 * one frame, advances every counter and then passes the key bits to handleKeys. handleKeys only
 * sets flags, which later paint calls act on once a soft-key animation reaches its last frame.
 * Leaving sets MainCanvas.nextScene and finished, while phase 1 swaps in a scrolling text that
 * closes the screen once it has scrolled out.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen implements ImageLoader {
    /**
     * Animated left soft key. A left press plays its frames, and the left action runs only when
     * the last frame is reached.
     */
    private PositionedSprite leftSoftKey;
    private PositionedSprite rightSoftKey;
    /**
     * Built only after a loss outside battle mode 2. When it is null, paint ignores right presses
     * entirely.
     */
    private Image returnButton;
    /**
     * Chooses the badge image and the label baked into the background, and decides where a left
     * press leads.
     */
    private boolean won;
    /**
     * Set by the first constructor only when won and ownResult beats bestResult, and always set by
     * the battle constructor. Paint shows recordBadge only when this is true.
     */
    private boolean hasRecord;
    /**
     * Times passed through MainCanvas.formatTime. A lower ownResult than bestResult counts as a
     * new record.
     */
    private int ownResult;
    private int bestResult;
    private Image resultBadge;
    private Image recordBadge;
    /**
     * Panel x position. It starts at minus the panel width, so the panel is fully off-screen left,
     * and rises by 55 per frame to 0. With the 226-wide panel it goes -171, -116, -61, -6, then is
     * clamped to 0 on the fifth frame.
     */
    private int slideOffset;
    private Image panel;
    private Image background;
    private int panelY = 40;
    /**
     * Per-row amounts to count up to. Rows 0 to 4 are indexed, so the array needs at least five
     * entries.
     */
    private int[] targets;
    private int targetTotal;
    /**
     * Frames painted in phase 0. It paces the row counting (every third frame) and the record
     * badge drop.
     */
    private int frameCount;
    /**
     * Values currently drawn for each row. They climb towards targets and end up equal to them.
     */
    private int[] displayedValues = new int[5];
    private int displayedTotal;
    private int displayedMoney;
    private boolean[] countDone = new boolean[5];
    /**
     * Number of rows drawn so far. It starts at 1, grows by one each time a row finishes counting,
     * and is capped at 5.
     */
    private int shownRows = 1;
    private Image speedNumImage;
    private Image resultNumImage;
    private Image dollarImage1;
    private Image dollarImage2;
    /**
     * -1 means no reward car, so the overlay images are never loaded and a left press skips the
     * overlay.
     */
    private int rewardCarId = -1;
    /**
     * Shared with other code. Set to the reward car when its images load, and reset to -1 when a
     * lost race is left.
     */
    public static int lastRewardCar = -1;
    private GameState gameState;
    /**
     * Set once the car image has slid to the screen centre. From then on, a right press confirms
     * and leaves the screen.
     */
    private boolean newCarArrived;
    /**
     * Set by the first completed left press after a win with a reward car. It switches on the car
     * overlay instead of leaving.
     */
    private boolean newCarShown;
    /**
     * Once true, all counters jump to their final values on each frame. Set when the money counter
     * arrives, or by the skip key bit.
     */
    private boolean allScored;
    private boolean leftPressed;
    private boolean rightPressed;
    /**
     * Set when the screen has chosen MainCanvas.nextScene and reset the race money and battle
     * statistics.
     */
    public boolean finished;
    private int carsX;
    private int carsY;
    private Image slotImage;
    private Image carsImage;
    private Image confirmButton;
    private Image alphaBlockImage;
    private Font font;
    /**
     * Text that lines were last split from. Splitting is redone only when a different string is
     * passed.
     */
    private String lastText = "";
    /**
     * Wrapped lines of the scrolling text. It holds at most 100 entries.
     */
    private String[] lines = new String[100];
    private int lineCount;
    /**
     * Pixels the text has moved up. It decreases by one per frame.
     */
    private int scrollPos;
    private boolean textFinished = false;
    private boolean shaking;
    /**
     * Shake step last acted on. A change in the computed step triggers exactly one shake frame.
     */
    private int lastShakeIndex;
    private int shakeOffsetX = 0;
    private int shakeOffsetY = 0;
    /**
     * 0 shows the results and 1 shows the scrolling text. Phase 1 is entered only from the left
     * action after level index 4, the first time.
     */
    private int phase = 0;

    static {
        String[] labels = {"\u8d85\u8d8a", "\u6467\u6bc1", "\u6db2\u6c2e", "\u6f02\u79fb", "\u7834\u8bb0\u5f55"};
    }

    /**
     * Constructor for races with times. It derives hasRecord from the two times and starts the
     * money counter at the balance before this race's total.
     */
    public ResultScreen(boolean won, int ownResult, int bestResult, int[] targets, int targetTotal, int rewardCarId, GameState gameState) {
        this.gameState = gameState;
        this.won = won;
        this.ownResult = ownResult;
        this.bestResult = bestResult;
        if (ownResult < bestResult && won) {
            this.hasRecord = true;
        }
        this.targets = targets;
        this.targetTotal = targetTotal;
        // With money at 0 the counter starts at 0. Otherwise it starts targetTotal below the
        // balance, so it counts up by exactly the winnings. For example, money 1000 and total 300
        // start it at 700, and it reaches 1000 after six +50 frames.
        if (gameState.money == 0) {
            this.displayedMoney = 0;
        } else {
            this.displayedMoney = gameState.money - targetTotal;
        }
        this.rewardCarId = rewardCarId;
        this.loadResources();
    }

    /**
     * Constructor for battle results. It always shows a badge and, in battle mode 1, updates the
     * persisted win/loss tally for this stage before loading resources.
     */
    public ResultScreen(boolean won, int[] targets, int targetTotal, GameState gameState) {
        this.gameState = gameState;
        this.won = won;
        this.targets = targets;
        this.targetTotal = targetTotal;
        this.hasRecord = true;
        if (MainCanvas.battleMode == 1) {
            if (won) {
                // The row index counts the stage's position among the last deathRaceCount stages.
                // Column 0 holds wins and column 1 holds losses, each capped at 10.
                gameState.deathRaceResults[gameState.levelIndex - (gameState.stageCount - GameState.deathRaceCount)][0]++;
                if (gameState.deathRaceResults[gameState.levelIndex - (gameState.stageCount - GameState.deathRaceCount)][0] >= 10) {
                    gameState.deathRaceResults[gameState.levelIndex - (gameState.stageCount - GameState.deathRaceCount)][0] = 10;
                }
            } else {
                gameState.deathRaceResults[gameState.levelIndex - (gameState.stageCount - GameState.deathRaceCount)][1]++;
                if (gameState.deathRaceResults[gameState.levelIndex - (gameState.stageCount - GameState.deathRaceCount)][1] >= 10) {
                    gameState.deathRaceResults[gameState.levelIndex - (gameState.stageCount - GameState.deathRaceCount)][1] = 10;
                }
            }

            // Persists the whole tally table right away, so the count survives even if the screen
            // is left abnormally.
            ResourceStore.setRecords("ff7_data", 12, gameState.deathRaceResults);
        }

        this.loadResources();
    }

    /**
     * Draws one frame of the current phase and then handles the keys. All animation advances once
     * per call, so the speed follows the caller's frame rate.
     */
    public final void paint(Graphics graphics, int keys) {
        switch (this.phase) {
        case 0:
            ++this.frameCount;
            // Applies the shake offset chosen on the previous frame. The offset is 5 on the frame
            // after the badge lands and 0 otherwise.
            graphics.translate(this.shakeOffsetX, this.shakeOffsetY);
            graphics.drawImage(this.background, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            this.slideOffset += 55;
            if (this.slideOffset >= 0) {
                this.slideOffset = 0;
            }

            graphics.drawImage(this.panel, this.slideOffset, this.panelY, Graphics.TOP | Graphics.LEFT);
            // Badge, text and counters appear only after the panel has fully slid in.
            if (this.slideOffset == 0) {
                int badgeX = 110;
                int badgeY = 71;
                if (MainCanvas.screenWidth == 320) {
                    badgeX = MainCanvas.screenWidth / 2;
                    badgeY = 64;
                }

                graphics.drawImage(this.resultBadge, badgeX, badgeY, Graphics.VCENTER | Graphics.HCENTER);
                // The times are printed only in battle mode 0 on a 240-wide screen. The 320 layout
                // has no slot for them.
                if (MainCanvas.battleMode == 0 && MainCanvas.screenWidth == 240) {
                    MainCanvas.bitmapFont.drawWrappedCached(graphics, "\u5b8c\u8d5b\u6210\u7ee9:", 50, 85, 65, 15, true, 16777215, 20);
                    MainCanvas.bitmapFont.drawWrappedCached(graphics, MainCanvas.formatTime(this.ownResult), 120, 85, 65, 15, true, 16541188, 20);
                    MainCanvas.bitmapFont.drawWrappedCached(graphics, "\u8d5b\u9053\u8bb0\u5f55:", 50, 105, 65, 15, true, 16777215, 20);
                    MainCanvas.bitmapFont.drawWrappedCached(graphics, MainCanvas.formatTime(this.bestResult), 120, 105, 65, 15, true, 327164, 20);
                }

                int rowY = 135;
                int[][] positions = null;
                if (MainCanvas.screenWidth == 320) {
                    // Row positions for the 320-wide layout, as two columns of three rows. On a
                    // 240-wide screen the rows stack vertically 19 px apart from y 135.
                    positions = new int[][]{{98, 102}, {248, 102}, {98, 128}, {248, 128}, {98, 154}};
                }

                // Count each row up in turn; the next row starts once the previous one is done
                for (int row = 0; row < this.shownRows; ++row) {
                    // Because shownRows is incremented inside the loop, a row that finishes makes
                    // the next row start on the same frame. A target of 100 takes four +25 steps,
                    // about twelve frames.
                    if (!this.allScored) {
                        if (!this.countDone[row]) {
                            if (this.frameCount % 3 == 0) {
                                this.displayedValues[row] += 25;
                            }

                            if (this.displayedValues[row] >= this.targets[row]) {
                                this.displayedValues[row] = this.targets[row];
                                this.countDone[row] = true;
                                ++this.shownRows;
                                if (this.shownRows >= 5) {
                                    this.shownRows = 5;
                                }
                            }
                        }
                    } else {
                        // In skip mode the first iteration raises the loop bound to 5, so all rows
                        // fill in a single frame.
                        this.shownRows = 5;
                        this.displayedValues[row] = this.targets[row];
                        this.countDone[row] = true;
                    }

                    if (MainCanvas.screenWidth == 240) {
                        graphics.drawImage(this.dollarImage1, 152, rowY - 2, Graphics.TOP | Graphics.RIGHT);
                        GraphicsUtil.drawDigits(graphics, this.speedNumImage, "" + this.displayedValues[row] + "", 152, rowY, Graphics.TOP | Graphics.LEFT, 11);
                        rowY += 19;
                    } else if (MainCanvas.screenWidth == 320) {
                        graphics.drawImage(this.dollarImage1, positions[row][0], positions[row][1] - 2, Graphics.TOP | Graphics.RIGHT);
                        GraphicsUtil.drawDigits(graphics, this.speedNumImage, "" + this.displayedValues[row] + "", positions[row][0], positions[row][1], Graphics.TOP | Graphics.LEFT, 11);
                    }
                }

                // Total and money appear only after all five rows are shown. The total climbs by
                // 50 per frame up to targetTotal.
                if (this.shownRows == 5) {
                    int totalX = 145;
                    int totalY = 232;
                    if (MainCanvas.screenWidth == 320) {
                        totalX = 248;
                        totalY = 154;
                    }

                    if (!this.allScored) {
                        this.displayedTotal += 50;
                        if (this.displayedTotal >= this.targetTotal) {
                            this.displayedTotal = this.targetTotal;
                        }
                    } else {
                        this.displayedTotal = this.targetTotal;
                    }

                    graphics.drawImage(this.dollarImage2, totalX, totalY - 2, Graphics.TOP | Graphics.RIGHT);
                    GraphicsUtil.drawDigits(graphics, this.resultNumImage, "" + this.displayedTotal + "", totalX, totalY, Graphics.TOP | Graphics.LEFT, 10);
                    int moneyX = 150;
                    int moneyY = 285;
                    if (MainCanvas.screenWidth == 320) {
                        moneyX = 230;
                        moneyY = 202;
                    }

                    // Money climbs by 50 per frame up to the current balance. Reaching it ends all
                    // counting by setting allScored, which also lets the left key work.
                    if (!this.allScored) {
                        this.displayedMoney += 50;
                        if (this.displayedMoney >= this.gameState.money) {
                            this.displayedMoney = this.gameState.money;
                            this.allScored = true;
                        }
                    } else {
                        this.displayedMoney = this.gameState.money;
                    }

                    // Caps the shown balance at six digits so it fits beside the dollar sign.
                    if (this.displayedMoney >= 999999) {
                        this.displayedMoney = 999999;
                    }

                    graphics.drawImage(this.dollarImage1, moneyX, moneyY - 2, Graphics.TOP | Graphics.RIGHT);
                    GraphicsUtil.drawDigits(graphics, this.speedNumImage, "" + this.displayedMoney + "", moneyX, moneyY, Graphics.TOP | Graphics.LEFT, 11);
                }

                if (this.hasRecord && this.frameCount > 8 && this.recordBadge != null) {
                    // The badge drops in, and the screen shakes once when it lands
                    int shakeIndex = 0;
                    int[] offsets = {-1000, -140, -80, 5, 0};
                    // The drop starts at frame 20. Offsets -1000, -140 and -80 keep the badge
                    // hidden, because only offsets of 0 or more are drawn. It appears at frame 23
                    // at offset 5 and settles at 0 from frame 24 on, at x 150 and y 75 on a
                    // 240-wide screen.
                    int step = this.frameCount - 20;
                    if (step < 0) {
                        step = 0;
                    }

                    int offset;
                    if (step >= offsets.length) {
                        offset = offsets[offsets.length - 1];
                    } else {
                        offset = offsets[step];
                    }

                    // The shake step becomes 1 from frame 23. The change from 0 sets a 5 px offset
                    // for one frame, and the next frame clears it.
                    if (step >= offsets.length - 2) {
                        ++shakeIndex;
                    }

                    int recordX = 200 + offset / 2;
                    int recordY = offset + 75;
                    if (MainCanvas.screenWidth == 240) {
                        recordX = 150 + offset / 2;
                        recordY = offset + 75;
                    }

                    if (offset >= 0) {
                        graphics.drawImage(this.recordBadge, recordX, recordY, Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (this.shaking) {
                        this.shaking = false;
                        this.shakeOffsetY = 0;
                        this.shakeOffsetX = 0;
                    }

                    if (shakeIndex != this.lastShakeIndex) {
                        this.shaking = true;
                        this.lastShakeIndex = shakeIndex;
                        this.shakeOffsetY = 5;
                        this.shakeOffsetX = 5;
                    }
                }

                this.leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight - 9);
                if (this.returnButton != null) {
                    graphics.drawImage(this.returnButton, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    this.rightSoftKey.drawAt(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
                    // The right action waits for the key animation to play through. It then leaves
                    // to scene 7 in battle mode 0 or scene 30 in battle mode 1.
                    if (this.rightPressed) {
                        if (this.rightSoftKey.frame >= this.rightSoftKey.frameCount - 1) {
                            this.rightPressed = false;
                            this.rightSoftKey.setFrame(0);
                            this.finished = true;
                            MainCanvas.raceMoney = 0;

                            for (int i = 0; i < MainCanvas.battleStats.length; ++i) {
                                MainCanvas.battleStats[i] = 0;
                            }

                            if (MainCanvas.battleMode == 0) {
                                MainCanvas.nextScene = 7;
                            } else if (MainCanvas.battleMode == 1) {
                                MainCanvas.nextScene = 30;
                            }
                        }

                        this.rightSoftKey.advance();
                    }
                }

                // The left action also waits for the last animation frame, then chooses the next
                // scene from battleMode, won and the reward car.
                if (this.leftPressed) {
                    if (this.leftSoftKey.frame >= this.leftSoftKey.getFrameCount() - 1) {
                        this.leftPressed = false;
                        this.leftSoftKey.setFrame(0);
                        if (MainCanvas.battleMode == 0) {
                            if (this.won) {
                                if (this.rewardCarId != -1) {
                                    // The first completed press after a win with a reward car only
                                    // opens the overlay. Returning here skips advance and the
                                    // finish block below. Later presses never reach here, because
                                    // handleKeys stops setting leftPressed once newCarShown is
                                    // true.
                                    if (!this.newCarShown) {
                                        this.newCarShown = true;
                                        return;
                                    }

                                    if (this.newCarShown && !this.newCarArrived) {
                                        return;
                                    }
                                } else if (this.gameState.levelIndex == 4 && this.gameState.endingShown == 0) {
                                    this.phase = 1;
                                    this.scrollPos = 0;
                                    this.gameState.endingShown = 1;
                                    ResourceStore.setInt("ff7_data", 6, this.gameState.endingShown);
                                } else {
                                    MainCanvas.nextScene = 7;
                                }
                            } else {
                                // A loss clears the next scene, stops audio and forgets the reward
                                // car.
                                MainCanvas.nextScene = -1;
                                MainCanvas.audio.stop();
                                lastRewardCar = -1;
                                if (ActivationScreen.activated) {
                                    MainCanvas.partyMembers[0] = 6;
                                }
                            }
                        } else if (MainCanvas.battleMode == 2) {
                            MainCanvas.nextScene = 6;
                        } else if (MainCanvas.battleMode == 1) {
                            if (this.won) {
                                MainCanvas.nextScene = 30;
                            } else {
                                MainCanvas.nextScene = -1;
                                MainCanvas.audio.stop();
                                lastRewardCar = -1;
                                if (ActivationScreen.activated) {
                                    MainCanvas.partyMembers[0] = 6;
                                }
                            }
                        }

                        // Finishes only if the ending text was not started, so phase 1 keeps the
                        // screen alive.
                        if (this.phase == 0) {
                            this.finished = true;
                            MainCanvas.raceMoney = 0;

                            for (int i = 0; i < MainCanvas.battleStats.length; ++i) {
                                MainCanvas.battleStats[i] = 0;
                            }
                        }
                    }

                    this.leftSoftKey.advance();
                }

                // Car overlay. It darkens the screen with the tiled alpha image, draws a band, and
                // slides the car in from the left by 10 or 15 px per frame until it is centred.
                // With a 100-wide image on a 240-wide screen it starts at -50 and arrives after 17
                // frames. The confirm button is drawn only then.
                if (this.newCarShown && this.shownRows >= 5) {
                    int bandY = 80;
                    if (MainCanvas.screenWidth == 240) {
                        bandY = 120;
                    }

                    GraphicsUtil.tileImage(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight, this.alphaBlockImage);
                    graphics.setColor(2904694);
                    graphics.fillRect(0, bandY, MainCanvas.screenWidth, 80);
                    graphics.drawImage(this.carsImage, this.carsX, this.carsY, Graphics.VCENTER | Graphics.HCENTER);
                    graphics.drawImage(this.slotImage, this.carsX, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    int speed = 10;
                    if (MainCanvas.screenWidth == 320) {
                        speed = 15;
                    }

                    this.carsX += speed;
                    if (this.carsX >= MainCanvas.screenWidth / 2) {
                        this.carsX = MainCanvas.screenWidth / 2;
                        this.newCarArrived = true;
                        graphics.drawImage(this.confirmButton, MainCanvas.screenWidth, bandY + 80, Graphics.TOP | Graphics.RIGHT);
                        this.leftSoftKey.drawAt(graphics, MainCanvas.screenWidth - this.confirmButton.getWidth() + 8, bandY + 80 + 8);
                    }
                }
            }
            break;
        case 1:
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // The text is wrapped and scrolled inside a 240 px high area starting 40 px from the
            // top. The x, y and width arguments given here are not used by the method.
            this.drawScrollingText(graphics, "\u65af\u9ea6\u5c14\u50cf\u4e00\u9053\u84dd\u8272\u7684\u95ea\u7535\u5954\u9a70\u5728\u6b7b\u4ea1\u7684\u5927\u6865\u4e0a\u3002\u8fd9\u9053\u95ea\u7535\u6700\u7ec8\u5212\u7834\u4e4c\u4e91\uff0c\u968f\u7740\u5927\u6865\u4e0b\u70b8\u5f39\u7684\u5f15\u7206\uff0c\u4ed6\u7ec8\u4e8e\u7c89\u788e\u4e86\u6700\u5927\u7684\u5730\u4e0b\u72c2\u98d9\u7ec4\u7ec7\uff01\u5f53\u5409\u5c14\u5728\u8def\u9014\u4e2d\u9010\u6e10\u9192\u6765\uff0c\u5f53\u5979\u518d\u6b21\u770b\u5230\u5fc3\u7231\u7684\u4eba\uff0c\u6cea\u6c34\u4e0d\u4f4f\u5730\u4ece\u5409\u5c14\u90a3\u5f20\u5584\u826f\u800c\u53c8\u7f8e\u4e3d\u7684\u8138\u4e0a\u6d41\u843d\u4e0b\u6765\u3002\u968f\u540e\u4e8c\u4eba\u56de\u5230\u4e45\u4e45\u7a7a\u5c45\u7684\u5bb6\u4e2d\uff0c\u53d1\u73b0\u6d88\u5931\u5df2\u591a\u65e5\u7684\u7236\u4eb2\u4e1c\u5c3c\u5728\u5bb6\u4e2d\uff0c\u6b63\u5f53\u4e00\u5bb6\u4eba\u4e3e\u676f\u6b22\u5e86\u56e2\u5706\u4e4b\u9645\uff0c\u4e00\u58f0\u67aa\u54cd\u6253\u7834\u4e86\u548c\u8c10\u7684\u5bb6\u5ead\u6d3e\u5bf9\uff0c\u4e1c\u5c3c\u6025\u5fd9\u51fa\u53bb\uff0c\u4e00\u4e2a\u4eba\u624b\u4e2d\u63e1\u7740\u4e00\u5c01\u5df2\u88ab\u4ed6\u7684\u8840\u6db2\u6d78\u6e7f\u7684\u4fe1\u4ef6\uff0c\u4e1c\u5c3c\u5728\u62c6\u5f00\u4fe1\u540e\u8138\u8272\u663e\u5f97\u5f02\u5e38\u82cd\u767d\uff0c\u56de\u5230\u5bb6\u4e2d\u4ed6\u548c\u5409\u5c14\u4e0e\u65af\u9ea6\u5c14\u7b80\u5355\u4ea4\u4ee3\u51e0\u53e5\u4e4b\u540e\u3002\u4fbf\u518d\u4e00\u6b21\u5306\u5306\u7684\u79bb\u5f00\u3002\u96be\u9053\u4e00\u8f6e\u65b0\u7684\u5371\u673a\u6b63\u5728\u6084\u7136\u915d\u917f\uff1f", 20, 40, 240);
            break;
        default:
            break;
        }

        this.handleKeys(keys);
    }

    /**
     * Turns key bits into flags or immediate actions. Keys are reset after each handled bit so the
     * same press is not handled again on the next frame.
     */
    private void handleKeys(int keys) {
        switch (this.phase) {
        case 0:
            // This bit skips the counting animation by setting allScored. It has no effect once
            // counting is over.
            if ((keys & 65536) != 0 && !this.allScored) {
                this.allScored = true;
                GameCanvasBase.resetKeys();
            }

            // The left key is ignored until counting is over. The compound condition holds only
            // while newCarShown is false, so it starts the left animation before the overlay opens
            // and does nothing afterwards.
            if ((keys & 4194304) != 0) {
                GameCanvasBase.resetKeys();
                if (!this.allScored) {
                    return;
                }

                if ((!this.newCarShown || !this.newCarArrived) && (!this.newCarShown || this.newCarArrived)) {
                    this.leftPressed = true;
                }
            }

            // After the reward car has arrived, the right key confirms and leaves to scene 7 at
            // once. Otherwise it starts the right-key animation, which paint acts on only when
            // returnButton exists.
            if ((keys & 8388608) != 0) {
                if (this.newCarShown && this.newCarArrived) {
                    MainCanvas.nextScene = 7;
                    this.finished = true;
                    MainCanvas.raceMoney = 0;

                    for (int i = 0; i < MainCanvas.battleStats.length; ++i) {
                        MainCanvas.battleStats[i] = 0;
                    }
                } else {
                    this.rightPressed = true;
                }

                GameCanvasBase.resetKeys();
                return;
            }
            break;
        case 1:
            // In the ending text, this key skips the rest and leaves to scene 7.
            if ((keys & 4194304) != 0) {
                GameCanvasBase.resetKeys();
                this.finished = true;
                MainCanvas.raceMoney = 0;

                for (int i = 0; i < MainCanvas.battleStats.length; ++i) {
                    MainCanvas.battleStats[i] = 0;
                }

                MainCanvas.nextScene = 7;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Selection action. It skips the counting if that is still running, and confirms the reward
     * car once it has arrived, by passing the same key bits to handleKeys.
     */
    public final void onSelect() {
        if (this.phase == 0) {
            if (!this.allScored) {
                this.handleKeys(65536);
            }

            if (this.newCarShown && this.newCarArrived) {
                this.handleKeys(8388608);
            }
        }
    }

    /**
     * Builds every image once. Background and panel are rendered a single time from their
     * animations into off-screen images, so paint only blits them. It also sets slideOffset,
     * chooses the badges and prepares the reward-car overlay when rewardCarId is set.
     */
    private void loadResources() {
        AnimData bgData = AnimationLoader.loadAnimation("/UI_ResultBg.anu", false, this);
        AnimatedSprite bgSprite = new PositionedSprite(bgData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        bgSprite.setSequence(0);
        bgSprite.loopFrame = -1;
        this.background = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        Graphics bgGraphics = this.background.getGraphics();
        bgSprite.paint(bgGraphics);
        int labelY = 306;
        if (MainCanvas.screenWidth == 320) {
            labelY = 226;
        }

        // The left label is drawn into the background image, so it cannot change later. After a
        // loss, a right-side button is also built from the mirrored soft-key background, with its
        // text right-aligned 20 px from the edge.
        if (MainCanvas.battleMode != 2) {
            if (this.won) {
                MainCanvas.bitmapFont.drawWrapped(bgGraphics, "\u7ee7\u7eed", 26, labelY, 40, 14, false, 16777215);
            } else {
                MainCanvas.bitmapFont.drawWrapped(bgGraphics, "\u91cd\u8d5b", 26, labelY, 40, 14, false, 16777215);
                Image softKeyBg = ResourceStore.loadImage("softkeybg");
                this.returnButton = Image.createImage(83, 16);
                Graphics buttonGraphics = this.returnButton.getGraphics();
                buttonGraphics.drawRegion(softKeyBg, 0, 0, softKeyBg.getWidth(), softKeyBg.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
                MainCanvas.bitmapFont.drawWrapped(buttonGraphics, "\u8fd4\u56de", this.returnButton.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("\u8fd4\u56de"), 2, 40, this.returnButton.getHeight() - 2, false, 16777215);
            }
        } else {
            MainCanvas.bitmapFont.drawWrapped(bgGraphics, "\u8fd4\u56de", 26, labelY, 40, 14, false, 16777215);
        }

        AnimData leftData = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        this.leftSoftKey = new PositionedSprite(leftData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.leftSoftKey.setSequence(0);
        this.leftSoftKey.loopFrame = -1;
        AnimData rightData = AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this);
        this.rightSoftKey = new PositionedSprite(rightData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.rightSoftKey.setSequence(0);
        this.rightSoftKey.loopFrame = -1;
        AnimData panelData = AnimationLoader.loadAnimation("/UI_Result.anu", false, this);
        PositionedSprite panelSprite = new PositionedSprite(panelData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        panelSprite.setSequence(0);
        panelSprite.loopFrame = -1;
        int panelWidth = 226;
        int panelHeight = 218;
        int offsetX = 8;
        int offsetY = 52;
        if (MainCanvas.screenWidth == 320) {
            panelWidth = 302;
            panelHeight = 146;
            offsetX = 10;
            offsetY = 47;
        }

        this.panel = Image.createImage(panelWidth, panelHeight);
        Graphics panelGraphics = this.panel.getGraphics();
        // The sprite is positioned so the panel part of the full-screen layout lands inside the
        // smaller image. It is 226x218 with offset 8,52, or 302x146 with offset 10,47 on a
        // 320-wide screen.
        panelSprite.posX = MainCanvas.screenWidth / 2 - offsetX;
        panelSprite.posY = MainCanvas.screenHeight / 2 - offsetY;
        panelSprite.paint(panelGraphics);
        this.slideOffset = -this.panel.getWidth();
        if (this.won) {
            this.resultBadge = ResourceStore.loadImage("win");
        } else {
            this.resultBadge = ResourceStore.loadImage("lose");
        }

        // Battle mode 0 shows a badge only for a new record, and mode 1 always shows a win or loss
        // badge. Other modes leave recordBadge null, so paint skips the drop.
        if (MainCanvas.battleMode == 0) {
            if (this.hasRecord) {
                this.recordBadge = ResourceStore.loadImage("breakrecord");
            }
        } else if (MainCanvas.battleMode == 1) {
            if (this.won) {
                this.recordBadge = ResourceStore.loadImage("death_win");
            } else {
                this.recordBadge = ResourceStore.loadImage("death_lose");
            }
        }

        this.speedNumImage = ResourceStore.loadImage("speed_num");
        this.resultNumImage = ResourceStore.loadImage("result_num");
        this.dollarImage1 = ResourceStore.loadImage("dollar_1");
        this.dollarImage2 = ResourceStore.loadImage("dollar_2");
        // Reward-car images are loaded only when a car is granted. The car starts half its width
        // left of the screen, and the confirm button is pre-rendered with its text 20 px from the
        // left.
        if (this.rewardCarId != -1) {
            this.slotImage = ResourceStore.loadImage("sv" + this.rewardCarId);
            this.carsImage = ResourceStore.loadImage("getcars");
            this.alphaBlockImage = ResourceStore.loadImage("alpha_block");
            this.carsX = -this.carsImage.getWidth() / 2;
            this.carsY = MainCanvas.screenHeight / 2 - this.slotImage.getHeight() / 2 - 15;
            this.confirmButton = Image.createImage(83, 16);
            Graphics confirmGraphics = this.confirmButton.getGraphics();
            confirmGraphics.drawImage(ResourceStore.loadImage("softkeybg"), this.confirmButton.getWidth(), this.confirmButton.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            MainCanvas.bitmapFont.drawWrapped(confirmGraphics, "\u786e\u5b9a", 20, 2, this.confirmButton.getWidth() - 20, this.confirmButton.getHeight() - 2, false, 16777215);
            lastRewardCar = this.rewardCarId;
        }

        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Draws one frame of the ending text. When the previous frame finished the scroll, it finishes
     * the screen instead, leaving to scene 7.
     */
    private void drawScrollingText(Graphics graphics, String text, int x, int y, int width) {
        if (this.textFinished) {
            this.finished = true;
            MainCanvas.raceMoney = 0;

            for (int i = 0; i < MainCanvas.battleStats.length; ++i) {
                MainCanvas.battleStats[i] = 0;
            }

            MainCanvas.nextScene = 7;
            return;
        }

        int areaWidth = MainCanvas.screenWidth - 40;
        int areaHeight = 240;
        int top = 40;
        int left = 20;
        int lineHeight = this.font.getHeight();
        boolean done;
        // Text narrower than the area is drawn centred and never finishes scrolling, so only a key
        // press leaves.
        if (this.font.stringWidth(text) >= areaWidth) {
            graphics.setFont(this.font);
            if (!this.lastText.equals(text)) {
                // Break the text into lines that fit the area width
                this.scrollPos = 0;
                int lineWidth = 0;
                int end = 0;
                int start = 0;
                int count = 0;
                boolean newline = false;
                // Grows the substring one character at a time. When it gets too wide, end steps
                // back one, and the line up to there is stored while the too-wide width is still
                // in lineWidth. A newline also ends a line, and start skips past it.
                for (; end <= text.length(); end++) {
                    if ((lineWidth = this.font.stringWidth(text.substring(start, end))) > areaWidth) {
                        end--;
                    }

                    if (end < text.length()) {
                        newline = text.substring(end, end + 1).equals("\n");
                    }

                    if (lineWidth >= areaWidth || newline) {
                        this.lines[count] = text.substring(start, end);
                        start = end;
                        count++;
                    }

                    if (newline) {
                        start++;
                    }
                }

                // Stores the remaining tail. After the loop, end is length plus one, so end - 1
                // reaches the end of the string.
                if (lineWidth < areaWidth && end > start + 1) {
                    this.lines[count] = text.substring(start, end - 1);
                    count++;
                }

                this.lineCount = count;
                this.lastText = text;
            }

            graphics.setClip(left, top, areaWidth, areaHeight);
            // Lines start below the bottom of the area and rise one pixel per frame as scrollPos
            // decreases. Each line is 1 px taller than the font height.
            int baseY = this.scrollPos + areaHeight;
            for (int line = 0; line < this.lineCount; line++) {
                int lineY = top + line * (lineHeight + 1) + baseY;
                if (lineY >= top - lineHeight && lineY <= top + areaHeight) {
                    // Lines are brightest in the middle of the area and fade towards the edges
                    int distance = Math.abs(lineY - (top + areaHeight / 2));
                    int half = areaHeight / 2;
                    if (distance > half) {
                        distance = half;
                    }

                    // Brightness is 512 at the centre and falls linearly to 0 at the area edges,
                    // clamped to 255. With half 120, distances up to 60 are full white, 90 gives
                    // 128 and 120 gives 0.
                    int level = 512 - distance * 512 / half;
                    if (level >= 255) {
                        level = 255;
                    }

                    graphics.setColor((level << 16) + (level << 8) + level);
                    graphics.drawString(this.lines[line], left, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }

            this.scrollPos--;
            // Once the whole block has moved past the point where this sum turns negative, the
            // scroll is done. The next call then finishes the screen.
            if (this.lineCount * (lineHeight + 1) + baseY < 0) {
                this.scrollPos = 0;
                done = true;
            } else {
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                done = false;
            }
        } else {
            graphics.drawString(text, left + areaWidth / 2, top + areaHeight / 2, Graphics.TOP | Graphics.HCENTER);
            done = false;
        }

        this.textFinished = done;
    }

    /**
     * Maps an animation file and image index to the PNG it uses. Both soft keys share one image,
     * and any unmatched name or index gives null.
     */
    private static String getImagePath(String path, int index) {
        String filename = null;
        if (!path.equals("/UI_RightSoft.anu") && !path.equals("/UI_LeftSoft.anu")) {
           if (path.equals("/UI_ResultBg.anu")) {
              switch(index) {
              case 0:
                 filename = "/ui_screenbg.png";
                 break;
              case 1:
                 filename = "/UI_Module.png";
                 break;
              case 2:
                 filename = "/UI_Title.png";
              }
           } else if (path.equals("/UI_Result.anu")) {
              switch(index) {
              case 0:
                 filename = "/UI_Module.png";
                 break;
              case 1:
                 filename = "/UI_Title.png";
              }
           }
        } else {
           filename = "/softkey.png";
        }

        return filename;
     }

    /**
     * ImageLoader callback used while loadResources loads animations. It resolves the path by name
     * and index, and does not use the mode argument.
     */
    public final Image[] loadImages(String animationName, int imageIndex, int mode) {
        String imagePath = getImagePath(animationName, imageIndex);
        return AnimationLoader.loadImage(imagePath);
    }

    /**
     * Same path lookup as loadImages, but loads only the given rectangle of the image.
     */
    public final Image[] loadImageTiles(String animationName, int imageIndex, int x, int y, int width, int height, int mode) {
        String imagePath = getImagePath(animationName, imageIndex);
        return AnimationLoader.loadCropped(imagePath, x, y, width, height);
    }

}
