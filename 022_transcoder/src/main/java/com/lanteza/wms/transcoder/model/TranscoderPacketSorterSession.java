package com.lanteza.wms.transcoder.model;

public class TranscoderPacketSorterSession
{
	public TranscoderPacketSorterSession(TranscoderSession param1)
	{
	}

	public void addAudioPacket(String name, TranscoderPacketSorterHolder packetSorterPacket)
	{
	}

	public void addAudioSubmitTimecode(long param1)
	{
	}

	public void addDataPacket(String destinationName, TranscoderPacketSorterHolder packetSorterData)
	{
	}

	public void addDataSubmitTimecode(long now)
	{
	}

	public void addVideoPacket(String destinationName, TranscoderPacketSorterHolder packetSorterHolder)
	{
	}

	public void addVideoSubmitTimecode(long param1)
	{
	}

	public void setBufferSize(int param1)
	{
	}

	public void setDaemon(boolean param1)
	{
	}

	public void setFlushInterval(int param1)
	{
	}

	public void setName(String param1)
	{
	}

	public void setSorterName(String sorterName)
	{
	}

	public void shutdown()
	{
	}

	public void start()
	{
	}
}
