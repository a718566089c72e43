/*
 * Supplies the loading screen's bar images and a small bold system font, all loaded when the
 * object is created. It also serves as the ImageLoader for the loading animation, mapping its one
 * .anu path to a PNG.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LoadingScreenLoader implements ImageLoader {
    public Image loadingBarBg = ResourceStore.loadImage("loadingbar_bg");
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public Image loadingBar = ResourceStore.loadImage("loadingbar");

    /**
     * Only "/loading.anu" has an image; any other path maps to null.
     */
    private static String mapPath(String path) {
        String mapped = null;
        if (path.equals("/loading.anu")) {
            mapped = "/loading.png";
        }
        return mapped;
    }

    public final Image[] loadImages(String path, int bank, int mask) {
        return AnimationLoader.loadImage(mapPath(path));
    }

    public final Image[] loadImageTiles(String path, int unused, int x, int y, int width, int height, int flags) {
        return AnimationLoader.loadCropped(mapPath(path), x, y, width, height);
    }
}
