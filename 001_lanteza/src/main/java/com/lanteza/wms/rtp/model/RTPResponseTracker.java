package com.lanteza.wms.rtp.model;

public class RTPResponseTracker
{
	public void decPacketCount()
	{
	}

	public void decRemaingSize(long wrote)
	{
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getRemaining()
	{
		return 0;
	}

	public void incPacketCount()
	{
	}

	public long incTotalSize(int limit)
	{
		return 0;
	}

	public void setCompleteTime(long param1)
	{
	}

	public void setSendTime(long param1)
	{
	}
}
