/*
 * Animated sprite whose position is held in public fields that getX and getY report. drawAt moves
 * the sprite, resets fadePercent to 0 and paints it there, and move then offsets from that spot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PositionedSprite extends AnimatedSprite {
	public int posX;
	public int posY;

	public PositionedSprite(AnimData animData, int x, int y) {
		super(animData);
		posX = x;
		posY = y;
	}

	public final byte getTransform() {
		return 0;
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	public final void move(int x, int y) {
		posX += x;
		posY += y;
	}

	public final void drawAt(Graphics g, int x, int y) {
		posX = x;
		posY = y;
		fadePercent = 0;
		paint(g);
	}
}
