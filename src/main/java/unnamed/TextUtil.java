/*
 * Measures a string's pixel width by adding up each character's width in the font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextUtil {
	public static int measureWidth(String text, Font font) {
		int w = 0;
		for (int i = 0; i < text.length(); i++) {
			w += font.charWidth(text.charAt(i));
		}
		return w;
	}
}
