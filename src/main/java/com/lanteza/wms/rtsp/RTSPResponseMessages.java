package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

// the RTSP responses to one request, written in order into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage responseMessage = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	// the connection is closed after the responses are sent
	public void setIsDidClose(boolean didClose)
	{
		// Ignored without a response message, because there is no connection to flag.
		if (responseMessage != null)
			responseMessage.setDidClose(didClose);
	}

	/**
	 * Writes nothing without a response message; otherwise every message goes to the same output
	 * stream in the order it was added.
	 */
	public void serialize()
	{
		if (responseMessage == null)
			return;
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
