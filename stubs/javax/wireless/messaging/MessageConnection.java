package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** Stand-in for WMA (JSR 120), which MicroEmulator does not hold: a connection that sends messages. */
public interface MessageConnection extends Connection
{
	String TEXT_MESSAGE = "text";

	/**
	 * Unlike WMA, this stub has no receive, listener or addressed newMessage.
	 */
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
