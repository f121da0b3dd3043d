/*
 * Collects SIP response messages in the order they are added. serialize writes them in that same
 * order to the output stream of one RTMP response message, and toString joins their text the same
 * way.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the SIP responses to one request, written in order into the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void serialize()
	{
		// With no response message there is no stream to write to. serialize then writes nothing,
		// and the collected messages stay in the list.
		if (responseMessage == null)
			return;
		// Each message is appended to the same output stream, so list order becomes output order.
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
