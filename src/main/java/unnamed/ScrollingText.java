package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText {

	public int scrollOffset;
	public boolean scrollDone = false;
	public String lastText = "";
	public String[] lines = new String[100];
	public int lineCount;
	public Font font = Font.getFont(0,0,8);
	public int scrollSpeed;
	public boolean redraw;

	public void drawScrollingText(Graphics g, String text, int x, int y, int h) {
		if (scrollDone) {
			redraw = true;
			return;
		}

		y = 10;
		x = 10;
		int w = MainCanvas.screenWidth2 - 20;
		if (font.stringWidth(text) >= w) {
			g.setFont(font);
			if (!lastText.equals(text)) {
				scrollOffset = 0;
				int lp = 0;
				int i = 0;
				int l = 0;
				int n = 0;
				boolean e = false;
				for (; i <= text.length(); i++) {
					lp = font.stringWidth(text.substring(l, i));
					if (lp > w) {
						i--;
					}
					if (i < text.length()) {
						e = text.substring(i, i + 1).equals("\n");
					}
					if (lp >= w || e) {
						lines[n++] = text.substring(l, i);
						l = i;
					}
					if (e) {
						l++;
					}
				}
				if (lp < w && i > l + 1) {
					lines[n++] = text.substring(l, i - 1);
				}
				lineCount = n;
				lastText = text;
			}
			g.setClip(x, y, w, h);
			int offx = scrollOffset + h;
			for (int i = 0; i < lineCount; i++) {
				if (y + i * (font.getHeight() + 1) + offx >= y
						- font.getHeight()
						&& y + i * (font.getHeight() + 1) + offx <= y + h) {
					int fd = Math.abs(y + i * (font.getHeight() + 1) + offx
							- (y + h / 2));
					if (fd > h / 2) {
						fd = h / 2;
					}
					int c = 512 - fd * 512 / (h / 2);
					if (c > 255) {
						c = 255;
					}

					g.setColor((c << 16) + (c << 8) + c);
					g.drawString(lines[i], x, y + i * (font.getHeight() + 1)
							+ offx, Graphics.TOP | Graphics.LEFT);
				}
			}
			scrollOffset--;
			if (lineCount * (font.getHeight() + 1) + offx < 0) {
				scrollOffset = 0;
				scrollDone = true;
				g.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
			} else {
				g.setClip(0, 0, MainCanvas.screenWidth2, MainCanvas.screenHeight2);
			}
		} else {
			g.drawString(text, x + w / 2, y + h / 2, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	public void handleKey(int keyStates) {
		if ((keyStates & 0x6d) != 0) {
			GameCanvasBase.resetKeys();
			redraw = true;
		}

	}
}
