package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

public class TranscoderPacketSorterHolder
{
	public Object extraData;
	public Object fragmentList;
	public Object packetTimecode;
	public int packetType;

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int param2, Object param3, Map<String, IAMFPacketExtraData> frameExtraData)
	{
	}

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int param2, long param3, Object param4)
	{
	}

	public void addFragment(Object headerData, int param2, int param3)
	{
	}
}
