package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The card shown once a race has loaded: race type, goal and "press OK"; MainCanvas starts the race on FIRE. */
public final class TitleScreen {

	private static final String[] raceNames = { "矿洞赛", "追逐赛", "竞速赛" };
	private static final String[] goals = { "在限定时间内冲出矿洞", "撞毁所有对手", "第一个冲过终点" };
	private int ticks;

	public final void render(Graphics g) {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.setColor(0xFFCC00);
		// levelId indexes both arrays, so it must be 0, 1 or 2.
		g.drawString(raceNames[MainCanvas.levelId], w / 2, h / 3, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor(0xFFFFFF);
		g.drawString(goals[MainCanvas.levelId], w / 2, h / 2, Graphics.TOP | Graphics.HCENTER);
		// The prompt blinks: shown while ticks/10 is even, i.e. 10 frames on, 10 off.
		if ((++this.ticks / 10 & 1) == 0) {
			g.drawString("请按确定键开始", w / 2, h - h / 8, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
