/*
 * Draws a string at a fixed inset, centred once if it fits within screen width minus 20. Otherwise
 * the string is wrapped into lines that scroll up one pixel per call, with each line shaded by its
 * distance from the clip's vertical centre. Wrapping is redone only when the text differs from
 * lastText. finished is set on the call after scrolling ends, or when handleKey sees a bit of
 * 0x6d.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {

	public int scrollOffset;
	public boolean scrollDone = false;
	public String lastText = "";
	public String[] lines = new String[100];
	public int lineCount;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public int hintBlinkCounter;
	public boolean finished;

	public void drawScrollingText(Graphics g, String text, int x, int y, int h) {
		if (scrollDone) {
			finished = true;
			return;
		}

		// The x and y arguments are always overridden to 10.
		y = 10;
		x = 10;
		int w = MainCanvas.screenWidth - 20;
		if (font.stringWidth(text) >= w) {
			g.setFont(font);
			if (!lastText.equals(text)) {
				scrollOffset = 0;
				int lineWidth = 0;
				int i = 0;
				int start = 0;
				int count = 0;
				boolean newline = false;
				// A line breaks where its width reaches w or at a newline, and the newline
				// character itself is skipped; lines holds at most 100 entries.
				for (; i <= text.length(); i++) {
					lineWidth = font.stringWidth(text.substring(start, i));
					if (lineWidth > w) {
						i--;
					}
					if (i < text.length()) {
						newline = text.substring(i, i + 1).equals("\n");
					}
					if (lineWidth >= w || newline) {
						lines[count++] = text.substring(start, i);
						start = i;
					}
					if (newline) {
						start++;
					}
				}
				if (lineWidth < w && i > start + 1) {
					lines[count++] = text.substring(start, i - 1);
				}
				lineCount = count;
				lastText = text;
			}
			g.setClip(x, y, w, h);
			// Lines start h below the top, so the text enters from the bottom of the clip.
			int offsetY = scrollOffset + h;
			for (int i = 0; i < lineCount; i++) {
				if (y + i * (font.getHeight() + 1) + offsetY >= y
						- font.getHeight()
						&& y + i * (font.getHeight() + 1) + offsetY <= y + h) {
					int distance = Math.abs(y + i * (font.getHeight() + 1) + offsetY
							- (y + h / 2));
					if (distance > h / 2) {
						distance = h / 2;
					}
					// Distance 0 gives 512, clamped to 255 (white), and distance h/2 gives 0; for
					// example, h 100 and distance 40 gives 512 - 409 = 103.
					int shade = 512 - distance * 512 / (h / 2);
					if (shade > 255) {
						shade = 255;
					}

					g.setColor((shade << 16) + (shade << 8) + shade);
					g.drawString(lines[i], x, y + i * (font.getHeight() + 1)
							+ offsetY, Graphics.TOP | Graphics.LEFT);
				}
			}
			scrollOffset--;
			// Scrolling stops once the last line has moved above the top of the clip.
			if (lineCount * (font.getHeight() + 1) + offsetY < 0) {
				scrollOffset = 0;
				scrollDone = true;
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else {
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			}
		} else {
			g.drawString(text, x + w / 2, y + h / 2, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	public void handleKey(int keyStates) {
		if ((keyStates & 0x6d) != 0) {
			GameCanvasBase.resetKeys();
			finished = true;
		}

	}
}
