package javax.wireless.messaging;

/** Stand-in for WMA (JSR 120), which MicroEmulator does not hold: a message carrying text. */
public interface TextMessage extends Message
{
	void setPayloadText(String text);

	String getPayloadText();
}
