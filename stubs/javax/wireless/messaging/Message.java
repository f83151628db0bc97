/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the member
 * that the game calls. The emulator offers no sms:// connection, so no message is ever sent.
 */
package javax.wireless.messaging;

public interface Message {

	void setAddress(String address);
}
