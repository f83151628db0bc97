/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * that the game calls. Connector.open("sms://...") finds no such connection in the emulator.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
