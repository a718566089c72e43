/*
 * Shows three purchasable items as a vertical list with arrows around the selected row. Up/down or
 * a tap picks a row. The confirm and back keys only set a pending flag, and paint commits each one
 * only once its soft-key animation has played to the last frame. Confirming leaves finished set
 * with nextScene 16 and selectedIndex set to the item. Backing out leaves finished set with
 * nextScene still at the -1 the constructor wrote.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene 31, despite the name the in-race game shop (the race's right soft key, the pause menu's 游戏商店).
// An item opens the purchase (scene 16) with MainCanvas.selectedIndex = its ActivationScreen item;
// back leaves nextScene at -1 and MainCanvas goes back to the race or the pause menu (MainCanvas.subState).
public final class EndingScreen implements ImageLoader {
	// ActivationScreen items 1..3 (MainCanvas.setScene(16) titles)
	private static final String[] items = { "\u5f00\u542f\u5929\u738b\u8b66\u8f66", "\u8d2d\u4e70\u91d1\u94b1", "\u7279\u6b8a\u6280\u80fd" };
	public boolean finished;
	private int selection;
	private boolean actionPending;
	private boolean backPending;
	private Image okImage;
	private Image backImage;
	private PositionedSprite leftArrow;
	private PositionedSprite rightArrow;
	private PositionedSprite leftSoftKey;
	private PositionedSprite rightSoftKey;

	public EndingScreen(int origin) {
		Image bar = ResourceStore.loadImage("softkeybg");
		okImage = Image.createImage(83, 16);
		Graphics g = okImage.getGraphics();
		// The bar is anchored at its bottom-right, so its right end meets the right edge of the
		// 83x16 image.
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
		// Set here so that backing out, which never touches nextScene, returns to where the shop
		// was opened from.
		MainCanvas.nextScene = -1;
	}

	private PositionedSprite sprite(String anu, int loop) {
		PositionedSprite s = new PositionedSprite(AnimationLoader.loadAnimation(anu, true, this), MainCanvas.screenWidth / 2,
				MainCanvas.screenHeight / 2);
		s.setSequence(0);
		s.loopFrame = loop;
		return s;
	}

	public final void paint(Graphics g, int keys) {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawString("\u6e38\u620f\u5546\u5e97", w / 2, 14, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(okImage, 0, h - 1, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(backImage, w, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
		leftSoftKey.drawAt(g, 8, h - 9);
		rightSoftKey.drawAt(g, w - 8, h - 9);
		for (int i = 0; i < items.length; i++) {
			g.drawString(items[i], w / 2, 59 + i * 35, Graphics.TOP | Graphics.HCENTER);
		}
		// Arrow x depends on the screen width, with three layouts: 320, 240 and anything else. The
		// y, 67 + 35 per row, sits 8 pixels below the top of the selected item's text.
		leftArrow.drawAt(g, w == 320 ? 95 : 35, 67 + selection * 35);
		rightArrow.drawAt(g, w == 320 ? 225 : w == 240 ? 205 : 140, 67 + selection * 35);
		leftArrow.advance();
		rightArrow.advance();
		if ((keys & 0x1000) != 0) {
			GameCanvasBase.resetKeys();
			// Adding length - 1 before the modulo wraps upward: from row 0 this gives (0 + 3 - 1)
			// % 3 = 2.
			selection = (selection + items.length - 1) % items.length;
		}
		if ((keys & 0x2000) != 0) {
			GameCanvasBase.resetKeys();
			selection = (selection + 1) % items.length;
		}
		if ((keys & 0x410000) != 0) {
			GameCanvasBase.resetKeys();
			actionPending = true;
		}
		// The back mask covers the right soft key bit plus one more key bit.
		if ((keys & 0xA00000) != 0) {
			GameCanvasBase.resetKeys();
			backPending = true;
		}
		// A pending confirm takes precedence over a pending back. The sprite keeps advancing each
		// frame until its last frame is reached.
		if (actionPending) {
			if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
				// Rows 0..2 become ActivationScreen items 1..3. Item 0, the full-version
				// activation, cannot be picked here.
				MainCanvas.selectedIndex = selection + 1;
				MainCanvas.nextScene = 16;
				// the purchase returns straight to the race, so a race paused by the pause menu runs on
				RaceScene.setPaused(false);
				finished = true;
			}
			leftSoftKey.advance();
		} else if (backPending) {
			if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
				finished = true;
			}
			rightSoftKey.advance();
		}
	}

	// a tap on an item picks and buys it
	public final void handlePointer(int y) {
		// The bounds are exclusive, so y from 60 to 163 hits a row. For example, y = 100 gives
		// (100 - 59) / 35 = 1, the second item.
		if (y > 59 && y < 59 + items.length * 35) {
			selection = (y - 59) / 35;
			actionPending = true;
		}
	}

	/**
	 * Both arrows share one image, and both soft keys share another. Unknown names give null.
	 */
	private static String imagePath(String anu) {
		if (anu.equals("/arrow_left.anu") || anu.equals("/arrow_right.anu")) {
			return "/arrow.png";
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
