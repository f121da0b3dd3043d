package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

public class SIPResponseMessages
{
	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
	}

	public void addMessage(SIPResponseMessage response)
	{
	}

	public int getMessageCount()
	{
		return 0;
	}

	public void serialize()
	{
	}
}
