/*
 * Builds a two-option selector screen from two arrow animations, a soft-key animation, a screen
 * background and an 83 by 16 soft-key image with a label drawn on it. As the ImageLoader for its
 * own animations, it maps each .anu path to one PNG and crops regions from it. handleInput turns
 * key bits into a selection toggle or a pending action.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrowSoftKeys implements ImageLoader {
    public PositionedSprite arrowLeft;
    public PositionedSprite arrowRight;
    public Image screenBackground;
    public Image softKeyBackground;
    public int selectedIndex;
    /**
     * Draw positions of the two options as x,y pairs. They are replaced entirely for 240-wide
     * screens; for 320-wide screens only the x values change.
     */
    public int[][] positions = {{60, 103}, {60, 132}};
    public boolean finished;
    public PositionedSprite leftSoftKey;
    public boolean actionPending;
    public int blinkCounter;

    public ArrowSoftKeys() {
        // Passing true makes loadAnimation call loadImageTiles on this object once per region, so
        // the PNG is cropped rather than used whole.
        AnimData leftData = AnimationLoader.loadAnimation("/arrow_left.anu", true, this);
        this.arrowLeft = new PositionedSprite(leftData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.arrowLeft.setSequence(0);
        this.arrowLeft.loopFrame = 0;
        AnimData rightData = AnimationLoader.loadAnimation("/arrow_right.anu", true, this);
        this.arrowRight = new PositionedSprite(rightData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.arrowRight.setSequence(0);
        this.arrowRight.loopFrame = 0;
        this.screenBackground = ResourceStore.loadImage("ui_screenbg");
        Image skinSoftKey = ResourceStore.loadImage("softkeybg");
        this.softKeyBackground = Image.createImage(83, 16);
        Graphics g = this.softKeyBackground.getGraphics();
        // The skin is anchored at the image's bottom-right corner, and the label is then drawn on
        // top of it.
        g.drawImage(skinSoftKey, this.softKeyBackground.getWidth(), this.softKeyBackground.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
        MainCanvas.bitmapFont.drawWrapped(g, "确定", 20, 2, this.softKeyBackground.getWidth() - 20, this.softKeyBackground.getHeight() - 2, false, 16777215);
        AnimData softKeyData = AnimationLoader.loadAnimation("/UI_LeftSoft.anu", true, this);
        this.leftSoftKey = new PositionedSprite(softKeyData, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2);
        this.leftSoftKey.setSequence(0);
        this.leftSoftKey.loopFrame = -1;
        if (MainCanvas.screenWidth == 240) {
            this.positions = new int[][]{{96, 182}, {96, 210}};
        } else if (MainCanvas.screenWidth == 320) {
            this.positions[0][0] = 132;
            this.positions[1][0] = 132;
        }
    }

    public void handleInput(int keys) {
        // 4259840 is 4194304 plus 65536, so it includes the bit that ExitDialog checks first.
        // Either bit only sets actionPending here.
        if ((keys & 4259840) != 0) {
            GameCanvasBase.resetKeys();
            this.actionPending = true;
        }
        // This mask and 8192 both flip selectedIndex between 0 and 1, since there are only two
        // options.
        if ((keys & 4096) != 0) {
            this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
            GameCanvasBase.resetKeys();
        }
        if ((keys & 8192) != 0) {
            this.selectedIndex = this.selectedIndex == 0 ? 1 : 0;
            GameCanvasBase.resetKeys();
        }
    }

    /**
     * Each of these animations takes its images from a single PNG; any other path maps to null.
     */
    private static String mapPath(String path) {
        String mapped = null;
        if (path.equals("/arrow_left.anu") || path.equals("/arrow_right.anu")) {
            mapped = "/arrow.png";
        } else if (path.equals("/UI_LeftSoft.anu")) {
            mapped = "/softkey.png";
        }
        return mapped;
    }

    /**
     * The bank and mask arguments are ignored, and the whole mapped image is returned.
     */
    public final Image[] loadImages(String path, int bank, int mask) {
        return AnimationLoader.loadImage(mapPath(path));
    }

    public final Image[] loadImageTiles(String path, int unused, int x, int y, int width, int height, int flags) {
        return AnimationLoader.loadCropped(mapPath(path), x, y, width, height);
    }
}
