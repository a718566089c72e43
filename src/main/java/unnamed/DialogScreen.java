/*
 * Builds the page's text lines and pre-renders its title and footer images once, in the
 * constructor, then loads three sprites whose images come through the ImageLoader methods below.
 * handleKeys changes only scrollOffset, scrollDirection and backPending; the drawing code reads
 * these, and it decides when backPending ends the page.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scene 20, the About page: a text page like HelpScreen, drawn by MainCanvas.drawDialogScreen.
// The text is the MIDlet's name, version and vendor (which MainCanvas' constructor reads) and the hotline.
public final class DialogScreen implements ImageLoader {
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Image background;
	public Image title;
	public Image footer;
	public PositionedSprite rightSoftKey;
	public PositionedSprite upArrow;
	public PositionedSprite downArrow;
	public boolean backPending;
	public boolean finished;
	/**
	 * Top of the text clip area. The text scrolls between this and clipHeight pixels below it.
	 */
	public int clipY = 65;
	public int margin = 5;
	public int clipHeight;
	public int lineCount;
	public int lineHeight;
	public int scrollOffset;
	public String[] lines;
	public int scrollDirection;
	public int pulseCounter;

	public DialogScreen() {
		lineHeight = font.getHeight();
		// Leaves 36 pixels for the footer. For example, a 320-pixel-high screen gives 320 - 36 -
		// 65 = 219.
		clipHeight = MainCanvas.screenHeight - 36 - clipY;
		String[][] info = { { "\u6e38\u620f\u540d\u79f0\uff1a", "MIDlet-Name" }, { "\u7248\u672c\uff1a", "MIDlet-Version" },
				{ "\u5f00\u53d1\u5546\uff1a", "MIDlet-Vendor" } };
		// One line per label/property pair, plus a final line for the hotline.
		lines = new String[info.length + 1];
		for (int i = 0; i < info.length; i++) {
			String value = GameCanvasBase.midlet.getAppProperty(info[i][1]);
			// A property the MIDlet does not declare leaves the label on its own rather than
			// printing "null".
			lines[i] = info[i][0] + (value != null ? value : "");
		}
		lines[info.length] = "\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000";
		lineCount = lines.length;
		background = ResourceStore.loadImage("ui_screenbg");
		// "关于" on the piece of the background that the title covers (drawn centred at y 22)
		title = Image.createImage(60, 20);
		Graphics g = title.getGraphics();
		g.drawImage(background, 30, MainCanvas.screenHeight / 2 - 12, Graphics.VCENTER | Graphics.HCENTER);
		MainCanvas.bitmapFont.drawWrapped(g, "\u5173\u4e8e", 30 - MainCanvas.bitmapFont.measureWidth("\u5173\u4e8e") / 2, 0, 40, 20, true, 0xFFFFFF);
		Image bar = ResourceStore.loadImage("softkeybg");
		footer = Image.createImage(83, 16);
		g = footer.getGraphics();
		GraphicsUtil.drawImageRegion(g, bar, 0, 0, bar.getWidth(), bar.getHeight(), 2, 0, 0, Graphics.TOP | Graphics.LEFT);
		MainCanvas.bitmapFont.drawWrapped(g, "\u8fd4\u56de", footer.getWidth() - 20 - MainCanvas.bitmapFont.measureWidth("\u8fd4\u56de"), 2, 40,
				footer.getHeight() - 2, false, 0xFFFFFF);
		rightSoftKey = sprite("/UI_RightSoft.anu", -1);
		upArrow = sprite("/arrow_up.anu", 0);
		downArrow = sprite("/arrow_down.anu", 0);
	}

	private PositionedSprite sprite(String anu, int loop) {
		PositionedSprite s = new PositionedSprite(AnimationLoader.loadAnimation(anu, true, this), MainCanvas.screenWidth / 2,
				MainCanvas.screenHeight / 2);
		s.setSequence(0);
		s.loopFrame = loop;
		return s;
	}

	// as HelpScreen.handleKeys: UP/DOWN scroll a page, the right soft key starts the way back
	public final void handleKeys(int keys) {
		// A page is the clip height rounded down to whole lines. With clipHeight 219 and
		// lineHeight 16, the step is 13 * 16 = 208, so no line is cut at the bottom.
		int step = clipHeight / lineHeight * lineHeight;
		if ((keys & 0x1000) != 0) {
			GameCanvasBase.resetKeys();
			// The offset only ever moves in whole steps from 0, so paging up stops exactly at 0.
			if (scrollOffset > 0) {
				scrollOffset -= step;
			}
			scrollDirection = 1;
		}
		if ((keys & 0x2000) != 0) {
			GameCanvasBase.resetKeys();
			// Scrolls down only if another page starts before the text ends. Four lines of 16
			// pixels make 64, and 0 + 208 is not below 64, so this short page never scrolls.
			if (scrollOffset + step < lineCount * lineHeight) {
				scrollOffset += step;
			}
			scrollDirection = 2;
		}
		if ((keys & 0x800000) != 0) {
			GameCanvasBase.resetKeys();
			backPending = true;
		}
		// The confirm keys do nothing here. They are only cleared, so a held key cannot act on the
		// next scene.
		if ((keys & 0x410000) != 0) {
			GameCanvasBase.resetKeys();
		}
	}

	/**
	 * Both arrows share one image, and the soft key has its own. Any other name gives null.
	 */
	private static String imagePath(String anu) {
		if (anu.equals("/arrow_up.anu") || anu.equals("/arrow_down.anu")) {
			return "/arrow_down.png";
		}
		return anu.equals("/UI_RightSoft.anu") ? "/softkey.png" : null;
	}

	/**
	 * group and mode are not needed, since each animation has a single image.
	 */
	public final Image[] loadImages(String anu, int group, int mode) {
		return AnimationLoader.loadImage(imagePath(anu));
	}

	public final Image[] loadImageTiles(String anu, int group, int x, int y, int w, int h, int mode) {
		return AnimationLoader.loadCropped(imagePath(anu), x, y, w, h);
	}
}
