package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the SMS network. MicroEmulator's Connector.open("sms://...")
 * creates this class by name. It sends nothing anywhere: each message is
 * recorded as one line on standard output, "SMS to <address>: <text>".
 */
public class Connection implements MessageConnection, ConnectionImplementation
{
	private String url;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		url = name;
		return this;
	}

	public Message newMessage(String type)
	{
		if (!TEXT_MESSAGE.equals(type))
		{
			throw new IllegalArgumentException(type);
		}
		final String[] fields = { url, null };
		return new TextMessage()
		{
			public void setAddress(String address)
			{
				fields[0] = address;
			}

			public String getAddress()
			{
				return fields[0];
			}

			public void setPayloadText(String text)
			{
				fields[1] = text;
			}

			public String getPayloadText()
			{
				return fields[1];
			}
		};
	}

	public void send(Message message) throws IOException
	{
		if (url == null)
		{
			throw new IOException("closed");
		}
		String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
		System.out.println("SMS to " + message.getAddress() + ": " + text);
	}

	public void close()
	{
		url = null;
	}
}
