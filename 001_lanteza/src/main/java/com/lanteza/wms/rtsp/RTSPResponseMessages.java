package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

public class RTSPResponseMessages
{
	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
	}

	public void addMessage(RTSPResponseMessage responseMessage)
	{
	}

	public int getMessageCount()
	{
		return 0;
	}

	public void serialize()
	{
	}

	public void setIsDidClose(boolean param1)
	{
	}
}
