package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

public class TranscoderVideoFrameInfo
{
	public TranscoderVideoFrameInfo(TranscoderDecodedFrame thisFrame)
	{
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return null;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return null;
	}

	public void setExtraData(Map<String, Object> m)
	{
	}

	public void setSEINALUnits(List<byte[]> seiNalUnitList)
	{
	}
}
