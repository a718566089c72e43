package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Modal hint pop-up: a panel of text with an OK button, closed by FIRE, the right soft key or a tap on OK. */
public final class RaceView {

	/** Per type: title, then text lines. */
	private static final String[][] hints = {
		{ "死亡模式", "左右键选择挑战,确定键进入", "未解锁的挑战要花金钱解锁" },
		{ "改装", "先选一辆车,左右键选部件", "上下键选套装,确定键购买" },
		{ "奖项", "左右键浏览所有奖项", "比赛中达成条件即得奖金" },
		{ "矿洞赛", "限定时间内冲出矿洞", "出现按键提示时快按对应键" },
		{ "按键提示", "按下屏幕上显示的按键", "按错或超时就会撞车绕路" },
		{ "追逐赛", "撞击对手直到全部击溃", "别让对手领先太远" },
		{ "操作", "左右键转向,下键刹车", "液氮满时按确定键加速" },
		{ "竞速赛", "超越所有对手", "第一个冲过终点才能获胜" } };
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public boolean finished;
	private final String[] lines;

	public RaceView(int type) {
		// type indexes hints directly, so it must be 0 to 7 or the constructor throws
		// ArrayIndexOutOfBoundsException.
		this.lines = hints[type];
	}

	public final void render(Graphics g, int keys) {
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		// Row pitch is the font height plus a 6 px gap; the title sits at y 52 and each text line
		// one pitch lower.
		int lineH = font.getHeight() + 6;
		g.setClip(0, 0, w, h);
		g.setFont(font);
		g.setColor(0x2C5276);
		g.fillRect(20, 40, w - 40, 185);
		g.setColor(0xFFFFFF);
		g.drawRect(20, 40, w - 41, 184);
		for (int i = 0; i < this.lines.length; i++) {
			g.setColor(i == 0 ? 0xFFCC00 : 0xFFFFFF);
			g.drawString(this.lines[i], w / 2, 52 + i * lineH, Graphics.TOP | Graphics.HCENTER);
		}
		// OK button, where MainCanvas turns a tap into FIRE
		g.setColor(0xFFFFFF);
		g.drawRect(w - 100, 189, 70, 30);
		g.drawString("确定", w - 65, 195, Graphics.TOP | Graphics.HCENTER);
		// The keys are reset before finished is set, so the press that closes the pop-up is
		// cleared along with it.
		if ((keys & 0x810000) != 0) {
			GameCanvasBase.resetKeys();
			this.finished = true;
		}
	}

	public final void handlePointer(int x, int y) {
		// The tap area is a little larger than the drawn button (x w-100..w-30, y 189..219): it
		// has no right edge and takes y 186 to 224.
		if (x > MainCanvas.screenWidth - 100 && y > 185 && y < 225) {
			this.finished = true;
		}
	}
}
