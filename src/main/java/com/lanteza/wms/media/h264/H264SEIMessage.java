package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private int payloadType = 0;
	private byte[] payloadBuffer = null;
	private int payloadOffset = 0;
	private int payloadLen = 0;
	private int seiUnitID = -1;

	public H264SEIMessage(int payloadType, byte[] payloadBuffer, int payloadOffset, int payloadLen)
	{
		this.payloadType = payloadType;
		this.payloadBuffer = payloadBuffer;
		this.payloadOffset = payloadOffset;
		this.payloadLen = payloadLen;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}

	public int getPayloadOffset()
	{
		return payloadOffset;
	}

	public int getPayloadType()
	{
		return payloadType;
	}

	public void setSEIUnitID(int seiUnitID)
	{
		this.seiUnitID = seiUnitID;
	}
}
