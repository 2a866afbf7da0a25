package javax.wireless.messaging;

/** Stand-in for WMA (JSR 120), which MicroEmulator does not hold: a message with its address. */
public interface Message
{
	void setAddress(String address);

	String getAddress();
}
