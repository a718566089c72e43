/*
 * Runs a pause menu as a small state machine: state 0 is the five-item menu, 7 a yes/no
 * confirmation for restarting the race or going to the main menu, 4 a help screen, and 3 a switch
 * to another scene. paint draws the current state and reads the key bitmask in the same pass,
 * while pointerPressed only moves the selection. A confirm or back press starts a soft-key
 * animation, and the action runs only once that animation reaches its last frame. Resources are
 * released before leaving for help and reloaded on return. The class also serves as the
 * ImageLoader that maps its animation files to image sheets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements ImageLoader
{
	private PositionedSprite leftArrow;
	private PositionedSprite rightArrow;
	/**
	 * 0 menu, 7 confirmation, 4 help, 3 after switching to scene 31; paint handles only 0, 7 and
	 * 4.
	 */
	private int state;
	/**
	 * Highlighted row: 0 to 4 in the menu, 0 (no) or 1 (yes) in the confirmation.
	 */
	private int selection;
	private Image okImage;
	private Image backImage;
	public boolean finished;
	/**
	 * Action the confirmation carries out on yes: 0 restarts the race, 1 goes to the main menu.
	 */
	private int choice = -1;
	private PositionedSprite leftSoftKey;
	private PositionedSprite rightSoftKey;
	/**
	 * Set by a confirm press; the chosen action waits until the left soft-key animation has
	 * finished.
	 */
	private boolean actionPending;
	/**
	 * Set by a back press; handled like actionPending, but with the right soft key.
	 */
	private boolean rightKeyPressed;
	private Image titleImage;
	private HelpScreen helpScreen;
	/**
	 * Menu rows: return to game, restart race, game shop, help, main menu.
	 */
	private static String[] menuItems;
	/**
	 * Confirmation title, then the options no and yes, which selection 0 and 1 point at.
	 */
	private static String[] confirmItems;
	
	static
	{
		MenuScreen.menuItems = new String[] { "返回游戏", "重新比赛", "游戏商店", "帮助信息", "回主菜单"};
		MenuScreen.confirmItems = new String[] { "是否确定", "否", "是" };
	}
	
	public MenuScreen() {
		super();
		loadResources();
	}
	
	/**
	 * keys is a bitmask: 0x1000 moves up, 0x2000 moves down, 0x410000 confirms and 0xA00000 goes
	 * back. Each handled press calls GameCanvasBase.resetKeys.
	 */
	public final void paint(final Graphics graphics, final int keys) {
		switch (state) {
			case 4: {
				helpScreen.paint(graphics, keys);
				if (helpScreen.finished) {
					// Help resources are dropped while state is still 4; setState(0) then reloads
					// the menu's resources because the old state is 4.
					releaseResources();
					setState(0);
					return;
				}
				break;
			}
			case 0: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				int titleY = 22;
				if(MainCanvas.screenWidth == 240){
					titleY = 40;
				}
				graphics.drawImage(titleImage, MainCanvas.screenWidth / 2, titleY, Graphics.VCENTER | Graphics.HCENTER);
				graphics.drawImage(okImage, 0, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawImage(backImage, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight - 9);
				rightSoftKey.drawAt(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
				int[] itemYs = { 59, 84, 109, 134, 159 };
				if(MainCanvas.screenWidth==240){
					itemYs = new int[] { 79, 104, 129, 154, 179 };
				}
				for (int i = 0; i < MenuScreen.menuItems.length; ++i) {
					graphics.setColor(16777215);
					graphics.drawString(MenuScreen.menuItems[i], MainCanvas.screenWidth / 2, itemYs[i], Graphics.TOP | Graphics.HCENTER);
				}
				int[] arrowYs = { 67, 92, 117, 142, 167 };
				int leftArrowX = 35;
				int rightArrowX = 140;
				// A 320-wide screen moves both arrows right. A 240-wide one moves the right arrow,
				// and moves the rows down to match itemYs.
				if(MainCanvas.screenWidth==320){
					leftArrowX = 95;
					rightArrowX = 225;
				}else if(MainCanvas.screenWidth==240){
					rightArrowX = 205;
					arrowYs = new int[] { 90, 115, 140, 165, 190 };
				}
				leftArrow.drawAt(graphics, leftArrowX, arrowYs[selection]);
				rightArrow.drawAt(graphics, rightArrowX, arrowYs[selection]);
				leftArrow.advance();
				rightArrow.advance();
				if ((keys & 0x1000) != 0x0) {
					GameCanvasBase.resetKeys();
					--selection;
					MainCanvas.bitmapFont.imageCache.clear();
					// Selection wraps: up from row 0 goes to row 4, and down from row 4 goes to
					// row 0.
					if (selection < 0) {
						selection = MenuScreen.menuItems.length - 1;
					}
				}
				if ((keys & 0x2000) != 0x0) {
					GameCanvasBase.resetKeys();
					++selection;
					MainCanvas.bitmapFont.imageCache.clear();
					if (selection > MenuScreen.menuItems.length - 1) {
						selection = 0;
					}
				}
				if ((keys & 0x410000) != 0x0) {
					GameCanvasBase.resetKeys();
					actionPending = true;
					// Only restart and main menu need confirming, and choice records which of them
					// the confirmation will perform.
					switch (selection) {
					case 1: {
							choice = 0;
							break;
						}
					case 4: {
							choice = 1;
							break;
						}
					}
				}
				if ((keys & 0xA00000) != 0x0) {
					GameCanvasBase.resetKeys();
					rightKeyPressed = true;
				}
				if (actionPending) {
					// The soft key's loopFrame is -1, so its frame stays at the last index once
					// played, which marks the press animation as done.
					if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
						switch (selection) {
						case 0: {
								RaceScene.setPaused(false);
								MainCanvas.resetPending = true;
								finished = true;
								break;
							}
						case 1: case 4: {
								// setState(7) resets selection to 0, so the confirmation opens on
								// no.
								setState(7);
								break;
							}
						case 2: {
								// Menu resources are released while state is still 0; the soft
								// keys become null, and setState's reset of them is skipped.
								releaseResources();
								setState(3);
								break;
							}
						case 3: {
								releaseResources();
								setState(4);
								break;
							}
						}
					}
					// Needed because the shop and help branches above have already released the
					// soft keys.
					if (leftSoftKey != null) {
						leftSoftKey.advance();
					}
				}
				if (rightKeyPressed) {
					if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
						RaceScene.setPaused(false);
						finished = true;
					}
					rightSoftKey.advance();
					return;
				}
				break;
			}
			case 7: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				graphics.drawImage(okImage, 0, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawImage(backImage, MainCanvas.screenWidth, MainCanvas.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
				leftSoftKey.drawAt(graphics, 8, MainCanvas.screenHeight - 9);
				rightSoftKey.drawAt(graphics, MainCanvas.screenWidth - 8, MainCanvas.screenHeight - 9);
				final int[] confirmYs = { 59, 94, 129 };
				for (int i = 0; i < MenuScreen.confirmItems.length; ++i) {
					graphics.setColor(16777215);
					graphics.drawString(MenuScreen.confirmItems[i], MainCanvas.screenWidth / 2, confirmYs[i], Graphics.TOP | Graphics.HCENTER);
				}
				final int[] confirmArrowYs = { 105, 141 };
				int leftArrowX = 35;
				int rightArrowX = 140;
				if(MainCanvas.screenWidth==320){
					leftArrowX = 95;
					rightArrowX = 225;
				}else if(MainCanvas.screenWidth==240){
					rightArrowX = 205;
				}
				// Selection 0 or 1 places the arrows beside no or yes.
				leftArrow.drawAt(graphics, leftArrowX, confirmArrowYs[selection]);
				rightArrow.drawAt(graphics, rightArrowX, confirmArrowYs[selection]);
				leftArrow.advance();
				rightArrow.advance();
				if ((keys & 0x1000) != 0x0) {
					GameCanvasBase.resetKeys();
					--selection;
					if (selection < 0) {
						selection = 1;
					}
				}
				if ((keys & 0x2000) != 0x0) {
					GameCanvasBase.resetKeys();
					++selection;
					if (selection > 1) {
						selection = 0;
					}
				}
				if ((keys & 0x410000) != 0x0) {
					GameCanvasBase.resetKeys();
					actionPending = true;
				}
				if ((keys & 0xA00000) != 0x0) {
					GameCanvasBase.resetKeys();
					rightKeyPressed = true;
				}
				if (actionPending) {
					if (leftSoftKey.frame >= leftSoftKey.frameCount - 1) {
						// Yes carries out the stored choice; no goes back to the menu.
						if (selection == 1) {
							if (choice == 0) {
								MainCanvas.progress = 0;
								MainCanvas.releaseBattle();
								finished = true;
							}
							else {
								if (choice == 1) {
									MainCanvas.setScene((byte) 6);
									MainCanvas.releaseBattle();
									finished = true;
								}
							}
						}
						else {
							
							setState(0);
						}
					}
					leftSoftKey.advance();
				}
				if (rightKeyPressed) {
					if (rightSoftKey.frame >= rightSoftKey.frameCount - 1) {
						// Back from the confirmation returns to the menu rather than closing it.
						setState(0);
					}
					rightSoftKey.advance();
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Taps only change the highlighted row; activating it still needs a confirm key press. Rows
	 * are hit-tested as bands starting just below each row's text y.
	 */
	public final void pointerPressed(final int x, final int y) {
		switch (state) {
			case 4: {
				helpScreen.onPointerPressed(x, y);
				return;
			}
			case 7: {
				int[]confirmYs = {94,129};
				// Covers the two options only, skipping the title; each band is 35 pixels tall and
				// lies between x 35 and 205.
				for(int i=0;i<confirmItems.length-1;i++){
					if(x>35 && x<205 && y>confirmYs[i] && y<confirmYs[i]+35){
						selection=i;
					}
				}
				break;
			}
			case 0: {
				int[]itemYs = {59,84,109,134,159};
				if(MainCanvas.screenWidth==240){
					itemYs = new int[]{79,104,129,154,179};
				}
				for(int i=0;i<menuItems.length;i++){
					// Menu bands are 25 pixels tall, matching the row spacing, and leave out 35
					// pixels at each side.
					if(x>35 && x<MainCanvas.screenWidth-35 && y>itemYs[i] && y<itemYs[i]+25){
						selection=i;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Drops what the current state holds: the help screen in state 4, the menu images and sprites
	 * in 0 or 7.
	 */
	private void releaseResources() {
		switch (state) {
		case 4: {
				helpScreen = null;
				break;
			}
		case 7: case 0: {
				leftSoftKey = null;
				rightSoftKey = null;
				leftArrow = null;
				rightArrow = null;
				titleImage = null;
				okImage = null;
				backImage = null;
				break;
			}
		}
	}

	private void loadResources() {
		titleImage = ResourceStore.loadImage("pause_title");
		final Image softKeyBg = ResourceStore.loadImage("softkeybg");
		
		// Builds the left soft-key label: the background is anchored to the bottom-right of an 83
		// by 16 image, and the OK text is drawn from x 20.
		okImage = Image.createImage(83, 16);
		Graphics graphics = okImage.getGraphics();
		graphics.drawImage(softKeyBg, okImage.getWidth(), okImage.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
		MainCanvas.bitmapFont.drawWrapped(graphics, "确定", 20, 2, okImage.getWidth() - 20, okImage.getHeight() - 2, false, 16777215);
			
		backImage = Image.createImage(83, 16);
		graphics = backImage.getGraphics();
		GraphicsUtil.drawImageRegion(graphics, softKeyBg, 0, 0, softKeyBg.getWidth(), softKeyBg.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		// The back text is right-aligned by measuring its width and placing it 20 pixels from the
		// right edge.
		MainCanvas.bitmapFont.drawWrapped(graphics, "返回", backImage.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("返回"), 2, 40, backImage.getHeight() - 2, false, 16777215);
		
		// Sprites start at the screen centre but are drawn through drawAt at coordinates given in
		// paint. Soft keys play once (loopFrame -1) while arrows keep cycling (loopFrame 0).
		leftSoftKey = new PositionedSprite(AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		leftSoftKey.setSequence(0);
		leftSoftKey.loopFrame = -1;
		rightSoftKey = new PositionedSprite(AnimationLoader.loadAnimation("/UI_RightSoft.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		rightSoftKey.setSequence(0);
		rightSoftKey.loopFrame = -1;
		leftArrow = new PositionedSprite(AnimationLoader.loadAnimation("/arrow_left.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		leftArrow.setSequence(0);
		leftArrow.loopFrame = 0;
		rightArrow = new PositionedSprite(AnimationLoader.loadAnimation("/arrow_right.anu", true, this), MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
		rightArrow.setSequence(0);
		rightArrow.loopFrame = 0;
	}
	
	/**
	 * Resets selection and pending presses, restarts both soft-key animations, then does the entry
	 * work for the new state. this.state is assigned last, so the checks inside still see the
	 * state being left.
	 */
	private void setState(final int state) {
		selection = 0;
		rightKeyPressed = false;
		actionPending = false;
		if (leftSoftKey != null) {
			leftSoftKey.setSequence(0);
			leftSoftKey.loopFrame = -1;
			rightSoftKey.setSequence(0);
			rightSoftKey.loopFrame = -1;
		}
		switch (state) {
			case 0: {
				if (this.state == 4) {
					loadResources();
					break;
				}
				break;
			}
			case 4: {
				helpScreen = new HelpScreen(true);
				break;
			}
			case 3: {
				// Switches the canvas to scene 31 with subState 1 and marks the menu finished.
				MainCanvas.subState = 1;
				MainCanvas.setScene((byte) 31);
				finished = true;
				break;
			}
		}
		this.state = state;
	}
	
	/**
	 * Maps each known animation file to its image sheet; any other path becomes null before it is
	 * handed to AnimationLoader.loadImage. part and mode are unused.
	 */
	public final Image[] loadImages(String path, int part, int mode) {
			if (path.equals("/arrow_left.anu") || path.equals("/arrow_right.anu")) {
				path = "/arrow.png";
			}
			else {
				if (path.equals("/UI_RightSoft.anu") || path.equals("/UI_LeftSoft.anu")) {
					path = "/softkey.png";
				}
				else {
					path = null;
				}
			}
		return AnimationLoader.loadImage(path);
	}
	
	/**
	 * Same path mapping as loadImages, but loads only the given rectangle of the sheet.
	 */
	public final Image[] loadImageTiles(String path, int part, int x, int y, int width, int height, int mode) {
			if (path.equals("/arrow_left.anu") || path.equals("/arrow_right.anu")) {
				path = "/arrow.png";
			}
			else {
				if (path.equals("/UI_RightSoft.anu") || path.equals("/UI_LeftSoft.anu")) {
					path = "/softkey.png";
				}
				else {
					path = null;
				}
			}
		return AnimationLoader.loadCropped(path, x, y, width, height);
	}
}
