/*
 * Callback that supplies images, whole or cropped, for an animation path and image set.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
   Image[] loadImages(String path, int imageSet, int mode);

   Image[] loadImageTiles(String path, int imageSet, int x, int y, int width, int height, int mode);
}
