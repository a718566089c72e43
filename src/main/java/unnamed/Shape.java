package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** An image of a .m2d model: PNG bytes decoded to ARGB pixels, turned into an Image for script ops 6/7. */
public final class Shape {
	public Image body;
	public int[] intTable;
	public int[] header;
	public boolean flag;
	private static Hashtable cache = new Hashtable();

	/** data: the PNG file as Latin-1 chars; equal data share one Shape. */
	public static Shape create(String data) {
		Shape shape = (Shape)cache.get(data);
		if (shape == null) {
			byte[] bytes = new byte[data.length()];
			for (int i = 0; i < bytes.length; ++i) {
				bytes[i] = (byte)data.charAt(i);
			}
			Image image = Image.createImage(bytes, 0, bytes.length);
			shape = new Shape();
			shape.header = new int[]{image.getWidth(), image.getHeight()};
			shape.intTable = new int[shape.header[0] * shape.header[1]];
			image.getRGB(shape.intTable, 0, shape.header[0], 0, 0, shape.header[0], shape.header[1]);
			shape.flag = true;
			cache.put(data, shape);
		}
		return shape;
	}

	/** The Image of a shape's pixels, built once per shape (keyed by its header). */
	public static Image create(int[] pixels, int[] header, boolean alpha) {
		Image image = (Image)cache.get(header);
		if (image == null) {
			image = Image.createRGBImage(pixels, header[0], header[1], alpha);
			cache.put(header, image);
		}
		return image;
	}

	public static void clearCache() {
		cache.clear();
	}
}
