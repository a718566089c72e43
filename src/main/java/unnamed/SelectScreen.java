/*
 * Draws the menu each frame and, after a key press and the pressed soft key's animation, picks an
 * item and records the scene to go to. update draws the background, the logo, the translucent
 * panel, five rows, the blinking guide lines, the arrows and the soft keys, then hands the keys to
 * handleKeys. handleKeys only moves the selection or sets a pending flag. choose runs from update
 * once the soft-key animation ends; it sets MainCanvas.nextScene, battleMode or pendingChoice and
 * marks the screen finished. A quick race also picks its stage, car and opponents here and counts
 * itself in the save.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene 6, the main menu: a list on a right-hand panel, the selected item centred (y 110-128),
// UP/DOWN arrows above and below it (the taps at MainCanvas.pointerPressed case 6).
public final class SelectScreen implements ImageLoader {
	/**
	 * Indexed in step with targets; the last item is the one the right soft key chooses.
	 */
	private static final String[] items = { "\u5267\u60c5\u6a21\u5f0f", "\u6b7b\u4ea1\u6a21\u5f0f", "\u5feb\u901f\u6bd4\u8d5b",
			"\u6539\u88c5", "\u8363\u8a89", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa" };
	// the scene each item opens; story is 12 or 24, quick race -1 (see choose)
	private static final byte[] targets = { 12, 30, -1, 28, 10, 8, 9, 20, 27, 27 };
	/**
	 * Vertical distance between the listed items.
	 */
	private static final int ROW = 26;
	public boolean finished;
	/**
	 * Public so a caller may change it; the panel's left edge and centre are recomputed from it
	 * each frame.
	 */
	public int panelWidth = 120;
	private GameState save;
	private int selection;
	private int blinkCounter;
	/**
	 * 0 means no recent move, 1 a move up and 2 a move down; it picks which arrow is nudged.
	 */
	private int scrollDirection;
	private int pulseCounter;
	private boolean actionPending;
	private boolean exitPending;
	private Image background;
	private Image logo;
	private Image alphaBlock;
	private Image okImage;
	private Image exitImage;
	private PositionedSprite upArrow;
	private PositionedSprite downArrow;
	private PositionedSprite leftSoftKey;
	private PositionedSprite rightSoftKey;

	public SelectScreen(GameState save) {
		this.save = save;
		background = ResourceStore.loadImage("ui_screenbg");
		logo = ResourceStore.loadImage("gamelogo");
		alphaBlock = ResourceStore.loadImage("alpha_block");
		Image bar = ResourceStore.loadImage("softkeybg");
		okImage = Image.createImage(83, 16);
		Graphics g = okImage.getGraphics();
		g.drawImage(bar, okImage.getWidth(), okImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		MainCanvas.bitmapFont.drawWrapped(g, "\u786e\u5b9a", 20, 2, okImage.getWidth() - 20, okImage.getHeight() - 2, false, 0xFFFFFF);
		exitImage = Image.createImage(83, 16);
		g = exitImage.getGraphics();
		GraphicsUtil.drawImageRegion(g, bar, 0, 0, bar.getWidth(), bar.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		MainCanvas.bitmapFont.drawWrapped(g, "\u9000\u51fa", exitImage.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("\u9000\u51fa"), 2, 40,
				exitImage.getHeight() - 2, false, 0xFFFFFF);
		upArrow = sprite("/arrow_up.anu", 0);
		downArrow = sprite("/arrow_down.anu", 0);
		leftSoftKey = sprite("/UI_LeftSoft.anu", -1);
		rightSoftKey = sprite("/UI_RightSoft.anu", -1);
	}

	private PositionedSprite sprite(String anu, int loop) {
		PositionedSprite s = new PositionedSprite(AnimationLoader.loadAnimation(anu, true, this), MainCanvas.screenWidth / 2,
				MainCanvas.screenHeight / 2);
		s.setSequence(0);
		s.loopFrame = loop;
		return s;
	}

	public final void update(Graphics g, int keys) {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		int panelX = w - panelWidth;
		int centerX = panelX + panelWidth / 2;
		g.drawImage(background, w / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(logo, panelX / 2, h / 2, Graphics.VCENTER | Graphics.HCENTER);
		GraphicsUtil.tileImage(g, panelX, 0, panelWidth, h, alphaBlock);
		// the selected item at y 110, two neighbours on either side, wrapping round
		for (int i = -2; i <= 2; i++) {
			g.setColor(i == 0 ? 0xFFFFFF : 0x8CA0B4);
			// Adding items.length keeps the index non-negative. With selection 0, i = -2 gives (0
			// - 2 + 10) % 10 = 8, so items 8 and 9 show above item 0.
			g.drawString(items[(selection + i + items.length) % items.length], centerX, 112 + i * ROW, Graphics.TOP | Graphics.HCENTER);
		}
		int lineA = 0x0482FC;
		int lineB = 0x4CEEFC;
		// blinkCounter runs from 0 to 29, so the two colours swap every 15 frames.
		if (blinkCounter >= 15) {
			lineA = 0x4CEEFC;
			lineB = 0x0482FC;
		}
		// Two pairs of lines, at y 104/106 and 132/134, bracket the selected row.
		int[] offsets = { -6, -4, 22, 24 };
		for (int j = 0; j < 4; j++) {
			g.setColor(j == 0 || j == 3 ? lineA : lineB);
			g.drawLine(panelX, 110 + offsets[j], w, 110 + offsets[j]);
		}
		blinkCounter = (blinkCounter + 1) % 30;
		// the arrow of the last move is nudged for two frames, as in HelpScreen
		int upY = 35;
		int downY = 200;
		if (scrollDirection != 0) {
			if (scrollDirection == 1) {
				upY -= 5;
			} else {
				downY += 5;
			}
			// The counter clears scrollDirection after a few frames, so the nudge ends with no
			// further input.
			if (++pulseCounter > 2) {
				scrollDirection = 0;
				pulseCounter = 0;
			}
		}
		upArrow.drawAt(g, centerX, upY);
		downArrow.drawAt(g, centerX, downY);
		upArrow.advance();
		downArrow.advance();
		g.drawImage(okImage, 0, h - 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(exitImage, w, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
		leftSoftKey.drawAt(g, 8, h - 9);
		rightSoftKey.drawAt(g, w - 8, h - 9);
		// Action is checked before exit, so it wins if both were set.
		if (actionPending) {
			if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
				choose(selection);
			}
			leftSoftKey.advance();
		} else if (exitPending) {
			if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
				// The right soft key does the same as choosing the last item.
				choose(items.length - 1);
			}
			rightSoftKey.advance();
		}
		// Called after drawing, so a key changes what is shown only on the next frame.
		handleKeys(keys);
	}

	public final void handleKeys(int keys) {
		// Once a choice is pending, keys are ignored, so the selection cannot change while the
		// soft key animates.
		if (actionPending || exitPending) {
			return;
		}
		if ((keys & 0x1000) != 0) {
			GameCanvasBase.resetKeys();
			// Adding items.length - 1 before the modulo wraps item 0 up to item 9.
			selection = (selection + items.length - 1) % items.length;
			scrollDirection = 1;
		}
		if ((keys & 0x2000) != 0) {
			GameCanvasBase.resetKeys();
			selection = (selection + 1) % items.length;
			scrollDirection = 2;
		}
		if ((keys & 0x410000) != 0) {
			GameCanvasBase.resetKeys();
			actionPending = true;
		}
		if ((keys & 0x800000) != 0) {
			GameCanvasBase.resetKeys();
			exitPending = true;
		}
	}

	private void choose(int item) {
		// The table gives the default scene; the cases below only adjust it or set extra state.
		MainCanvas.nextScene = targets[item];
		switch (item) {
		case 0:
			MainCanvas.battleMode = 0;
			// A save whose introWatched is non-zero goes to scene 24 instead of 12.
			if (save.introWatched != 0) {
				MainCanvas.nextScene = 24;
			}
			break;
		case 1:
			MainCanvas.battleMode = 1;
			break;
		case 2:
			startQuickRace();
			break;
		// Items 8 and 9 both open scene 27 and differ only in pendingChoice.
		case 8:
			MainCanvas.pendingChoice = 0;
			break;
		case 9:
			MainCanvas.pendingChoice = 1;
			break;
		}
		finished = true;
	}

	// a race on a random unlocked story stage with a random owned car and that stage's opponents;
	// the trial counts these races (MainCanvas asks for activation from the second one)
	private void startQuickRace() {
		MainCanvas.battleMode = 2;
		// Sized to every stage but filled only with unlocked story stages; count says how many
		// entries are valid.
		int[] open = new int[save.stageCount];
		int count = 0;
		// The last GameState.deathRaceCount stages are left out, so only story stages can be
		// drawn.
		for (int i = 0; i < save.stageCount - GameState.deathRaceCount; i++) {
			if (save.unlockFlags[i] != 0) {
				open[count++] = i;
			}
		}
		// With no unlocked stage, random(0) returns 0 and open[0] is still 0, so stage 0 is used.
		save.levelIndex = open[RandomUtil.random(count)];
		// The array's last element is used as the number of leading entries to draw a car from.
		MainCanvas.partyMembers[0] = save.ownedCars[RandomUtil.random(save.ownedCars[save.ownedCars.length - 1])];
		// Slot 0 holds the player's car, and the stage's roster fills the slots after it.
		for (int i = 0; i < GameState.partyRoster[save.levelIndex].length; i++) {
			MainCanvas.partyMembers[i + 1] = GameState.partyRoster[save.levelIndex][i];
		}
		save.rankLevel++;
		// Written to record 14 at once, so the count outlasts the session even if nothing else is
		// saved.
		ResourceStore.setInt("ff7_data", 14, save.rankLevel);
	}

	private static String imagePath(String anu) {
		if (anu.equals("/arrow_up.anu") || anu.equals("/arrow_down.anu")) {
			// Both arrows share one image.
			return "/arrow_down.png";
		}
		return anu.equals("/UI_LeftSoft.anu") || anu.equals("/UI_RightSoft.anu") ? "/softkey.png" : null;
	}

	public final Image[] loadImages(String anu, int group, int mode) {
		return AnimationLoader.loadImage(imagePath(anu));
	}

	public final Image[] loadImageTiles(String anu, int group, int x, int y, int w, int h, int mode) {
		return AnimationLoader.loadCropped(imagePath(anu), x, y, w, h);
	}
}
