/*
 * Entry point: the first startApp builds the MainCanvas, shows it and runs it on its own thread;
 * later startApp calls only show it again, and destroyApp calls GameCanvasBase.stop.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvasBase;
import unnamed.MainCanvas;

public class MainMidlet extends MIDlet {
	public static MainMidlet instance;
	private MainCanvas canvas;

	public MainMidlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after each resume, so only the first call creates the canvas and
		// starts its thread.
		if (canvas == null) {
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvasBase.stop();
	}
}
