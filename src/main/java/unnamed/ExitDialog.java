/*
 * Draws a full-screen dialog whose message lines and right soft-key label depend on
 * MainCanvas.pendingChoice (0 or 1). Its two soft keys are handled inside the same paint call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExitDialog {
    private static String[][] messages = {new String[]{"你确定要访问游戏频道", "并退出游戏吗？"}, new String[]{"更多精彩游戏", "尽在游戏频道", "00000000000000000000"}};
    private Image background;
    public boolean exitRequested;

    public ExitDialog() {
        this.background = ResourceStore.loadImage("last");
    }

    public final void paint(Graphics g, int keys) {
        g.drawImage(this.background, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(16777215);
        int y = (MainCanvas.screenHeight / 2) - 50;
        // Lines start 50 pixels above the screen centre and step down 30 pixels each.
        for (int i = 0; i < messages[MainCanvas.pendingChoice].length; i++) {
            g.drawString(messages[MainCanvas.pendingChoice][i], MainCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += 30;
        }
        g.setColor(16777215);
        g.drawString("确定", 0, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(16777215);
        String label = "返回";
        if (MainCanvas.pendingChoice == 1) {
            label = "退出";
        }
        g.drawString(label, MainCanvas.screenWidth, MainCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        // The platform request runs first and any exception from it is swallowed; stop runs in
        // every case through finally.
        if ((4194304 & keys) != 0) {
            GameCanvasBase.resetKeys();
            try {
                GameCanvasBase.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
            } finally {
                GameCanvasBase.stop();
            }
        }
        if ((8388608 & keys) != 0) {
            GameCanvasBase.resetKeys();
            // Choice 0 sets exitRequested and requests scene 6; choice 1 stops.
            if (MainCanvas.pendingChoice == 0) {
                this.exitRequested = true;
                MainCanvas.nextScene = 6;
            } else if (MainCanvas.pendingChoice == 1) {
                GameCanvasBase.stop();
            }
        }
    }
}
