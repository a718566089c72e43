/*
 * Static image helpers: reading an image's pixels as ARGB ints, building an image from such ints
 * with alpha, and nearest-neighbour scaling that uses both.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtil  {


    private static int bufferSize;
    private static int[] buffer;


    static {
        bufferSize = 0;
        long eighthOfMemory;
        if ((eighthOfMemory = Runtime.getRuntime().totalMemory() / 8L) < bufferSize << 2) {
            bufferSize = (int)(eighthOfMemory / 4L);
        }

        buffer = new int[bufferSize / 8];
    }


    public static int[] getPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for(int i = 0; i < pixels.length; ++i) {
            // Opaque white (-1, all bits set) becomes 0x00FFFFFF, fully transparent white, so
            // white areas turn transparent once the pixels go back through createImage.
            if (pixels[i] == -1) {
                pixels[i] = 16777215;
            }
        }

        return pixels;
    }

    static Image createImage(int[] pixels, int width, int height) {
        return Image.createRGBImage(pixels, width, height, true);
    }

    /** Nearest-neighbour scaling using 16.16 fixed-point steps. */
    public static Image scale(Image image, int targetWidth, int targetHeight, int mode) {
        int sourceWidth = image.getWidth();
        int sourceHeight = image.getHeight();
        int[] target = new int[targetWidth * targetHeight];
        int[] source = getPixels(image);
        // Step per target pixel in 16.16 fixed point: scaling 100 pixels down to 50 gives 2 << 16,
        // which samples every second source pixel; a target size of 0 throws ArithmeticException.
        int stepX = (sourceWidth << 16) / targetWidth;
        int stepY = (sourceHeight << 16) / targetHeight;
        int sourceY = 0;

        for(int row = 0; row < targetHeight; ++row) {
            int targetRow = row * targetWidth;
            // The integer part of sourceY picks the source row, and it is read before the step is
            // added so that the first target row maps to source row 0.
            int sourceRow = (sourceY >> 16) * sourceWidth;
            sourceY += stepY;
            int sourceX = 0;

            for(int column = 0; column < targetWidth; ++column) {
                target[column + targetRow] = source[(sourceX >> 16) + sourceRow];
                sourceX += stepX;
            }
        }

        return createImage(target, targetWidth, targetHeight);
    }
}
