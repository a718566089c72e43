package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// DramaScene's story dialogue: the texts in order with their speakers, typed out a
// character a frame (DramaScene.render advances lineIndex/charIndex, handleInput the index).
public final class DialogPlayer {
	private static final int VISIBLE_LINES = 5;
	public ObjectList texts = new ObjectList();
	public ObjectList speakers = new ObjectList();
	public String currentText = "";
	public int index;
	// one empty line until the first text is wrapped, so a key during the opening slide skips nothing
	public String[] lines = new String[1];
	public int wrapWidth;
	public int lineIndex;
	public int lineLength;
	public int charIndex;
	public boolean lineEnded;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public DialogPlayer() {
		// Wraps at 140 pixels on 320-wide screens and at 110 on all others.
		wrapWidth = MainCanvas.screenWidth == 320 ? 140 : 110;
	}

	public final void add(String speaker, String text, Object extra) {
		speakers.add(speaker);
		texts.add(text);
	}

	public final String[] wrapText(String text, int width) {
		Vector rows = new Vector();
		int start = 0;
		// Greedy by pixel width: once chars start..i-1 overflow, the row ends before char i-1,
		// which begins the next row. An empty text gives one empty row.
		for (int i = 1; i <= text.length(); i++) {
			if (font.substringWidth(text, start, i - start) > width) {
				rows.addElement(text.substring(start, i - 1));
				start = i - 1;
			}
		}
		rows.addElement(text.substring(start));
		String[] result = new String[rows.size()];
		rows.copyInto(result);
		return result;
	}

	// the finished lines and the part typed so far of the current one; the last few only
	public final void drawText(Graphics g, int x, int y) {
		g.setFont(font);
		// Shows at most VISIBLE_LINES rows ending at lineIndex, clamped to the last row. For
		// example, lineIndex 7 draws rows 3 to 7.
		int first = Math.max(0, Math.min(lineIndex, lines.length - 1) - VISIBLE_LINES + 1);
		for (int i = first; i <= lineIndex && i < lines.length; i++) {
			String row = i < lineIndex ? lines[i] : lines[i].substring(0, Math.min(charIndex, lines[i].length()));
			g.drawString(row, x, y + (i - first) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	// the last text is shown in full
	public final boolean isDone() {
		// lineIndex is past the last wrapped row, so the whole text has been typed.
		return index >= texts.getSize() - 1 && lineIndex >= lines.length;
	}

	public final void dispose() {
		texts = null;
		speakers = null;
		lines = null;
	}
}
