/*
 * Billing stand-in: JSR 120 (Wireless Messaging API) is supplied by the phone, and neither a
 * package registry nor MicroEmulator has it. Only what ActivationScreen uses; not shipped in the game jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
