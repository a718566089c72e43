package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoader {
   Image[] loadImages(String path, int part, int mode);

   Image[] loadImageTiles(String path, int part, int x, int y, int width, int height, int mode);
}
