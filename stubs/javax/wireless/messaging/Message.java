/*
 * Billing stand-in: JSR 120 (Wireless Messaging API) is supplied by the phone, and neither a
 * package registry nor MicroEmulator has it. Only what ActivationScreen uses; not shipped in the game jar.
 */
package javax.wireless.messaging;

public interface Message {
}
