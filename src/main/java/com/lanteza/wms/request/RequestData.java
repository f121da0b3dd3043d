/*
 * Carries one received block, its length, its channel and a packet list exactly as the constructor
 * got them. Every field is final and each getter returns the stored reference.
 */
package com.lanteza.wms.request;

import org.apache.mina.common.ByteBuffer;

import java.util.List;

/**
 * A block of received RTMP bytes queued for a client's worker thread.
 */
public class RequestData
{
	private final ByteBuffer bytes;
	private final int size;
	private final int channelId;
	private final List amfPacketStore;

	public RequestData(ByteBuffer bytes, int size, int channelId, List amfPacketStore)
	{
		this.bytes = bytes;
		this.size = size;
		this.channelId = channelId;
		this.amfPacketStore = amfPacketStore;
	}

	public ByteBuffer getBytes()
	{
		return bytes;
	}

	public int getSize()
	{
		return size;
	}

	public int getChannelId()
	{
		return channelId;
	}

	public List getAmfPacketStore()
	{
		return amfPacketStore;
	}
}
