/*
 * Asks one yes/no question on a black screen and acts on the answer only after the pressed soft
 * key's animation has played out. The constructor bakes the two soft-key captions onto copies of
 * the shared bar image and builds four sprites whose images this class supplies through its
 * ImageLoader methods. Each render call draws the frame, reads the key bits and turns a key or a
 * tap into a pending flag. answer then sets MainCanvas.nextScene and finished, which the caller
 * reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene 18: the yes/no confirm before the save is wiped, drawn like MenuScreen's confirm.
// Both callers ("清除记录" in OptionsScreen, "重新开始" in scene 24) pass type 2, the wipe.
// Yes wipes "ff7_data" but for what was bought and the trial's count (records 13 and 14), and loads a fresh
// save (a restart goes on to the story intro); no goes back to MainCanvas.partyBackScene.
public final class PartyScreen implements ImageLoader {
	/**
	 * Drawn top to bottom at rowY: rows[0] is the question, and rows[1] and rows[2] are the
	 * answers that selection 0 and 1 point at, 1 being yes.
	 */
	private static final String[] rows = { "\u6e05\u9664\u6240\u6709\u8bb0\u5f55\uff0c\u662f\u5426\u786e\u5b9a\uff1f", "\u5426", "\u662f" };
	public boolean finished;
	/**
	 * Always 0 or 1, since render flips it with 1 - selection; it indexes arrowY.
	 */
	private int selection;
	private boolean actionPending;
	private boolean backPending;
	private Image okImage;
	private Image backImage;
	private PositionedSprite leftArrow;
	private PositionedSprite rightArrow;
	private PositionedSprite leftSoftKey;
	private PositionedSprite rightSoftKey;

	public PartyScreen(int type, GameState save) {
		Image bar = ResourceStore.loadImage("softkeybg");
		okImage = Image.createImage(83, 16);
		Graphics g = okImage.getGraphics();
		// The bar is anchored at the image's bottom-right corner, so any part larger than 83x16 is
		// cut off at the left and top.
		g.drawImage(bar, okImage.getWidth(), okImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		MainCanvas.bitmapFont.drawWrapped(g, "\u786e\u5b9a", 20, 2, okImage.getWidth() - 20, okImage.getHeight() - 2, false, 0xFFFFFF);
		backImage = Image.createImage(83, 16);
		g = backImage.getGraphics();
		GraphicsUtil.drawImageRegion(g, bar, 0, 0, bar.getWidth(), bar.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		MainCanvas.bitmapFont.drawWrapped(g, "\u8fd4\u56de", backImage.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("\u8fd4\u56de"), 2, 40,
				backImage.getHeight() - 2, false, 0xFFFFFF);
		leftArrow = sprite("/arrow_left.anu", 0);
		rightArrow = sprite("/arrow_right.anu", 0);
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

	public final void render(Graphics g, int keys) {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.drawImage(okImage, 0, h - 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(backImage, w, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
		leftSoftKey.drawAt(g, 8, h - 9);
		rightSoftKey.drawAt(g, w - 8, h - 9);
		int[] rowY = { 59, 94, 129 };
		g.setColor(0xFFFFFF);
		for (int i = 0; i < rows.length; i++) {
			g.drawString(rows[i], w / 2, rowY[i], Graphics.TOP | Graphics.HCENTER);
		}
		int[] arrowY = { 105, 141 };
		// The arrows sit beside the chosen answer, with their x fixed per screen width: 320, 240
		// or any other.
		leftArrow.drawAt(g, w == 320 ? 95 : 35, arrowY[selection]);
		rightArrow.drawAt(g, w == 320 ? 225 : w == 240 ? 205 : 140, arrowY[selection]);
		leftArrow.advance();
		rightArrow.advance();
		// Either of these bits flips between the two answers, because there are only two.
		if ((keys & 0x3000) != 0) {
			GameCanvasBase.resetKeys();
			selection = 1 - selection;
		}
		if ((keys & 0x410000) != 0) {
			GameCanvasBase.resetKeys();
			actionPending = true;
		}
		if ((keys & 0xA00000) != 0) {
			GameCanvasBase.resetKeys();
			backPending = true;
		}
		// Action wins over back if both are pending. The answer waits until that soft key's
		// animation reaches its last frame, and advance runs after the check, so the last frame is
		// drawn first.
		if (actionPending) {
			if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
				answer(selection == 1);
			}
			leftSoftKey.advance();
		} else if (backPending) {
			if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
				answer(false);
			}
			rightSoftKey.advance();
		}
	}

	// a tap on 否 or 是 picks it and confirms
	public final void handlePointer(int y) {
		// Rows are 35 pixels tall from y 95. For example, y 130 gives (130 - 94) / 35 = 1, which
		// is yes, and y 100 gives 0, which is no.
		if (y > 94 && y < 164) {
			selection = (y - 94) / 35;
			actionPending = true;
		}
	}

	private void answer(boolean yes) {
		MainCanvas.nextScene = MainCanvas.partyBackScene;
		if (yes) {
			// The old save is held before the reset because load then builds a fresh one with
			// defaults. Its purchase state and race count are copied over and written back to
			// records 13 and 14, so the next load sees them as well.
			GameState old = MainCanvas.saveData;
			ResourceStore.resetRecordStore("ff7_data");
			MainCanvas.saveData = GameState.load();
			MainCanvas.saveData.activationState = old.activationState;
			MainCanvas.saveData.rankLevel = old.rankLevel;
			ResourceStore.setInts("ff7_data", 13, old.activationState);
			ResourceStore.setInt("ff7_data", 14, old.rankLevel);
			if (MainCanvas.partyBackScene == 24) {
				MainCanvas.nextScene = 12;
			}
		}
		finished = true;
	}

	private static String imagePath(String anu) {
		if (anu.equals("/arrow_left.anu") || anu.equals("/arrow_right.anu")) {
			return "/arrow.png";
		}
		// Any other name gives null; only the four sprites made in the constructor come through
		// here.
		return anu.equals("/UI_LeftSoft.anu") || anu.equals("/UI_RightSoft.anu") ? "/softkey.png" : null;
	}

	/**
	 * group and mode are not used.
	 */
	public final Image[] loadImages(String anu, int group, int mode) {
		return AnimationLoader.loadImage(imagePath(anu));
	}

	public final Image[] loadImageTiles(String anu, int group, int x, int y, int w, int h, int mode) {
		return AnimationLoader.loadCropped(imagePath(anu), x, y, w, h);
	}
}
