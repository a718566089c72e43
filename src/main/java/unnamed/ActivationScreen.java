package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Scene 16: the SMS purchase of one item (0 full-version activation, 1 police car, 2 money, 3 special skill).
 * Confirm (left soft / FIRE) sends the order's SMS; back (right soft) closes. Only a sent SMS applies the purchase.
 */
public final class ActivationScreen implements Runnable {
	// per item: the purchase state (GameState.purchaseState[i]) that marks it bought
	public static int[] unlockTargets = { 1, 1, 1, 1 };
	// the police car was just bought: a retried race uses it (ResultScreen); the car select clears it
	public static boolean activated;
	public boolean finished;
	private int item;
	private String title;
	private String text;
	private PaymentOrder order;
	private ActivationListener listener;
	// 0 asking, 1 sending, 2 sent, 3 send failed
	volatile int state;

	public ActivationScreen(int item, GameCanvasBase canvas, MIDlet midlet, String cpId, String gameId, String actionCode,
			String machineCode, int money, String title, String body, String hotline) {
		this.item = item;
		this.title = title;
		try {
			// If createOrder throws, order stays null. The text then shows the fixed fallback
			// charge line, and a confirm ends in state 3 because run reads order first.
			order = SmsPaymentHelper.createOrder(cpId, gameId, actionCode, machineCode, money);
		} catch (Exception e) {
			order = null;
		}
		text = new StringBuffer().append(body).append("\n").append(order != null ? order.chargeHint : "\u8ba1\u8d39\u4fe1\u606f\u65e0\u6cd5\u8bfb\u53d6")
				.append("\n\u5ba2\u670d\u7535\u8bdd\uff1a").append(hotline).toString();
	}

	public void setListener(ActivationListener listener) {
		this.listener = listener;
	}

	public void render(Graphics g, int keys) {
		// State 2 comes from the send thread. The purchase is applied here, on the frame thread,
		// and never from run.
		if (state == 2) {
			if (listener != null) {
				listener.purchased(item);
			}
			close(true);
			return;
		}
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(0x2C5276);
		g.fillRect(8, 24, w - 16, h - 56);
		g.setColor(0xFFFFFF);
		g.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.drawString(title, w / 2, 30, 17);
		g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		GraphicsUtil.drawText(g, 16, 52, w - 32, h - 112, text);
		// While sending, no soft keys are drawn or read, so a second confirm cannot start another
		// send thread.
		if (state == 1) {
			g.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d\u2026\u2026", w / 2, h - 52, 17);
			return;
		}
		if (state == 3) {
			g.drawString("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u672a\u8d2d\u4e70", w / 2, h - 52, 17);
		}
		g.drawString("\u786e\u8ba4", 2, h - 2, 36);
		g.drawString("\u8fd4\u56de", w - 2, h - 2, 40);
		// Keys are still read in state 3, so a failed send can be confirmed again and retried.
		if ((keys & 0x410000) != 0) {
			GameCanvasBase.resetKeys();
			state = 1;
			new Thread(this).start();
		} else if ((keys & 0x800000) != 0) {
			GameCanvasBase.resetKeys();
			close(false);
		}
	}

	// sends the order's SMS; the purchase is applied by render on the next frame
	public void run() {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + order.chargeNumber);
			// All chargeCount messages must be sent for state 2. A failure on any one of them
			// gives state 3, even if earlier messages went out.
			for (int i = 0; i < order.chargeCount; i++) {
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(order.chargeContent);
				conn.send(msg);
			}
			state = 2;
		} catch (Exception e) {
			state = 3;
		}
		try {
			conn.close();
		} catch (Exception e) {
		}
	}

	private void close(boolean paid) {
		if (MainCanvas.nextScene == 16) {
			// opened by a screen that asked for scene 16 next (death races, shop): go back to it
			MainCanvas.nextScene = MainCanvas.battle != null ? (byte) -1 : (byte) 30;
		} else if (!paid && item == 0 && MainCanvas.nextScene == -1) {
			// the activation asked at a race start: that race can't go on
			MainCanvas.releaseBattle();
			// The race is dropped. battleMode 1 goes to scene 30, 2 to scene 6, and any other mode
			// to scene 7.
			MainCanvas.nextScene = (byte) (MainCanvas.battleMode == 1 ? 30 : MainCanvas.battleMode == 2 ? 6 : 7);
		}
		finished = true;
	}
}
