/*
 * Options menu with a single entry that draws its own background, title, soft-key bar and animated
 * selection highlight. The constructor loads the images and the arrow and soft-key animations,
 * passing itself as the ImageLoader so loadImages and loadImageTiles can map each animation file
 * to a shared PNG. It also picks layout positions by screen width. The caller invokes draw each
 * frame with the key mask, and draw ends by running handleKeys. Choosing the entry, by key or tap,
 * sets the MainCanvas scene fields and finished; the return key plays the soft-key animation and
 * then finishes with nextScene 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScreen implements ImageLoader {

	/**
	 * aOptions.length bounds the loops in draw and handlePointer, so iOptionPos and arrowPos need
	 * at least as many rows as there are entries.
	 */
	private static String[] aOptions = new String[]{"清除记录"};


	private int iSelectedOption;
	private int iBlinkCounter;

	private Image iBackground;
	private Image iTitle;

	private PositionedSprite iArrowLeft;
	private PositionedSprite iArrowRight;
	private PositionedSprite iSoftKey;

	private Image iSoftKeyBar;

	private int[][] iOptionPos;


	private boolean iReturnRequested;
	public boolean finished;

	public OptionsScreen() {
		iTitle = ResourceStore.loadImage("options_title");
		iArrowLeft = new PositionedSprite(AnimationLoader.loadAnimation("/arrow_left.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		iArrowLeft.setSequence(0);
		iArrowLeft.loopFrame = 0;
		iArrowRight = new PositionedSprite(AnimationLoader.loadAnimation("/arrow_right.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		iArrowRight.setSequence(0);
		iArrowRight.loopFrame = 0;
		// Each row is {x, y} for one option; at width 320 the first option moves to (125, 90), and
		// width 240 replaces both rows.
		iOptionPos = new int[][]{{50, 90}, {65, 125}};
		if (MainCanvas.screenWidth == 320) {
			iOptionPos[0][0] = 125;
			iOptionPos[1][0] = 140;
		} else if (MainCanvas.screenWidth == 240) {
			iOptionPos = new int[][]{{80, 135}, {93, 165}};
		}


		iSoftKey = new PositionedSprite(AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		iSoftKey.setSequence(0);
		iSoftKey.loopFrame = -1;

		iBackground = ResourceStore.loadImage("ui_screenbg");
		Image bar = ResourceStore.loadImage("softkeybg");
		iSoftKeyBar = Image.createImage(83, 16);
		Graphics g = iSoftKeyBar.getGraphics();
		GraphicsUtil.drawImageRegion(g, bar, 0, 0, bar.getWidth(), bar.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Right-aligns the label so it ends 20 px before the bar's right edge: x = 83 - 20 - text
		// width.
		MainCanvas.bitmapFont.drawWrapped(g, "返回", iSoftKeyBar.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("返回"), 2, 40, iSoftKeyBar.getHeight() - 2, false, 0xFFFFFF);
	}

	public final void draw(Graphics g, int mask) {
		g.drawImage(iBackground, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		int titleY = 22;
		if (MainCanvas.screenWidth == 240) {
			titleY = 30;
		}
		g.drawImage(iTitle, MainCanvas.screenWidth / 2, titleY, Graphics.VCENTER | Graphics.HCENTER);
		g.drawImage(iSoftKeyBar, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
		iSoftKey.drawAt(g, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
		if (iReturnRequested) {
			// The frame is checked before advancing, so the last soft-key frame is drawn once
			// before the screen finishes.
			if (iSoftKey.frame >= iSoftKey.frameCount - 1) {
				MainCanvas.nextScene = 6;
				finished = true;
			}
			iSoftKey.advance();
		}

		// draw options
		for (int i = 0; i < aOptions.length; i++) {
			MainCanvas.bitmapFont.drawWrappedCached(g, aOptions[i], iOptionPos[i][0],
					iOptionPos[i][1], 50, 20, true, 0xFFFFFF, 0x14);


			if (iSelectedOption == i) {
				int y = iOptionPos[i][1];


				int lineColor0 = 0x0482FC;
				int lineColor1 = 0x4CEEFC;
				// colours swap during the second half of the blink cycle
				if (iBlinkCounter >= 15 && iBlinkCounter < 30) {
					int tmp = lineColor0;
					lineColor0 = lineColor1;
					lineColor1 = tmp;
				}

				// Two lines just above the text row at y-6 and y-4 and two below at y+22 and y+24;
				// the outer pair uses lineColor0 and the inner pair uses lineColor1.
				int lineOffsets[] = {-6, -4, 20 + 2, 20 + 4};
				int lineEnd = MainCanvas.screenWidth;
				for (int j = 0; j < 4; j++) {
					if (j == 0 || j == 3) {
						g.setColor(lineColor0);
					} else {
						g.setColor(lineColor1);
					}
					g.drawLine(0, y + lineOffsets[j], lineEnd, y + lineOffsets[j]);
				}

				iBlinkCounter++;
				if (iBlinkCounter == 30) {
					iBlinkCounter = 0;
				}

				// Each row is {leftX, leftY, rightX, rightY} and is indexed by the selected
				// option; at width 320 the right arrow sits at x 305.
				int[][] arrowPos = new int[][]{{30, 100, 155, 100}, {30, 134, 155, 134}};
				if (MainCanvas.screenWidth == 320) {
					arrowPos[0][2] = 305;
					arrowPos[1][2] = 305;
				} else if (MainCanvas.screenWidth == 240) {
					arrowPos = new int[][]{{15, 145, 225, 145}, {15, 175, 225, 175}};
				}
				iArrowLeft.drawAt(g, arrowPos[iSelectedOption][0], arrowPos[iSelectedOption][1]);
				iArrowRight.drawAt(g, arrowPos[iSelectedOption][2], arrowPos[iSelectedOption][3]);
				iArrowLeft.advance();
				iArrowRight.advance();

			}
		}

		// Input is read after the frame is painted, so a selection takes effect from the next
		// frame.
		handleKeys(mask);
	}

	private void handleKeys(int keyStates) {
		// 0x10000 is the bit updateKeyState sets for the FIRE action and for key code 103;
		// resetKeys clears all held bits so one press triggers once.
		if ((keyStates & 0x10000) != 0) {
			GameCanvasBase.resetKeys();
			if (iSelectedOption == 0) { // clear records
				MainCanvas.partyBackScene = 8;
				MainCanvas.partyIndex = 2;
				MainCanvas.nextScene = 18;
				finished = true;
			}
		}
		// 0x800000 is the held bit for key code -7.
		if ((keyStates & 0x800000) != 0) {
			GameCanvasBase.resetKeys();
			iReturnRequested = true;
		}
	}

	/**
	 * Rows are 30 px tall and start 6 px above the first option's y. For example, at width 320
	 * rowsTop is 84, so row 0 takes y from 85 to 113. On the selected row, taps within 30 px of
	 * either edge pass the LEFT or RIGHT bit to handleKeys. Other taps on row 0 while it is
	 * selected trigger the clear-records scene.
	 */
	public final void handlePointer(int x, int y) {
		int keyHalfH = 6;
		int rowsTop = iOptionPos[0][1] - keyHalfH;
		for (int i = 0; i < aOptions.length; i++) {
			if (y > rowsTop + i * 30
					&& y < rowsTop + (i + 1) * 30) {
				if (x > 0 && x < 30 && i == iSelectedOption) {
					handleKeys(16384);
				} else if (x > MainCanvas.screenWidth - 30
						&& x < MainCanvas.screenWidth && i == iSelectedOption) {
					handleKeys(32768);
				} else {
					if (iSelectedOption == 0 && i == 0) {
						MainCanvas.partyBackScene = 8;
						MainCanvas.partyIndex = 2;
						MainCanvas.nextScene = 18;
						finished = true;
					}
					iSelectedOption = i;
					// Empties the font's image cache after a tap changes the selection.
					MainCanvas.bitmapFont.imageCache.clear();
				}
			}
		}
	}

		/**
		 * Both arrow animations share /arrow.png and both soft-key animations share /softkey.png;
		 * any other name returns null.
		 */
		private static String imagePath(String anu) {
			String path = null;
			if (anu.equals("/arrow_left.anu") || anu.equals("/arrow_right.anu")) {
				path = "/arrow.png";
			} else if (anu.equals("/UI_RightSoft.anu") || anu.equals("/UI_LeftSoft.anu")) {
				path = "/softkey.png";
			}
			return path;
		}

		public final Image[] loadImages(String anu, int group, int mode) {
			// group and mode are ignored; the whole image is loaded by path.
			return AnimationLoader.loadImage(imagePath(anu));
		}


		public final Image[] loadImageTiles(String anu, int group, int x, int y, int w, int h, int mode) {
			// Loads only the x, y, w, h region of the mapped image.
			return AnimationLoader.loadCropped(imagePath(anu), x, y, w, h);
		}
}
