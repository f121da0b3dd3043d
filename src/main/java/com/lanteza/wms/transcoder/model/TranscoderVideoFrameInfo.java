package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * What a source video frame carries besides its pictures, kept by timecode until the encoded frame
 * goes out: its SEI NAL units (captions) and the packet's extra data.
 */
public class TranscoderVideoFrameInfo
{
	private TranscoderDecodedFrame frame = null;
	private List<IPacketFragment> seiNALUnits = null;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public TranscoderVideoFrameInfo(TranscoderDecodedFrame frame)
	{
		this.frame = frame;
	}

	public List<IPacketFragment> getSEINALUnits()
	{
		return seiNALUnits;
	}

	public void setSEINALUnits(List<IPacketFragment> seiNALUnits)
	{
		this.seiNALUnits = seiNALUnits;
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	/**
	 * The cast is unchecked and nothing is checked here; a value that is not an
	 * IAMFPacketExtraData fails only when read back from the returned map.
	 */
	@SuppressWarnings("unchecked")
	public void setExtraData(Map<String, ?> extraData)
	{
		this.extraData = (Map<String, IAMFPacketExtraData>)extraData;
	}
}
