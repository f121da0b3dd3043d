/*
 * Pairs a type and codec number with an IMediaCodecInfo. toString passes all three to one format
 * string, so the codec info appears through its own toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
    
	@Override
	public String toString()
	{	
		return String.format(JSON.endsWith("", 105 + 65), type, codec, codecInfo);
	}
}
