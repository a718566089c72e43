/*
 * Billing stand-in for the "sms://" protocol of JSR 120. MicroEmulator's Connector.open looks up
 * org.microemu.cldc.<protocol>.Connection by name; without this class "sms://" fails with
 * ConnectionNotFoundException. No SMS leaves the machine and nothing is ever charged: every send
 * fails with an IOException (the purchase stays unpaid). Only a test's own code may set `paid`.
 * Not shipped in the game jar: a phone supplies its own JSR 120.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	/** Set only by a test: makes send() answer as a paid SMS. */
	public static boolean paid;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		return new Connection();
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			public void setPayloadText(String data) {
			}
		};
	}

	public void send(Message msg) throws IOException {
		if (!paid) {
			throw new IOException("billing stand-in: no SMS service, not paid");
		}
	}

	public void close() {
	}
}
