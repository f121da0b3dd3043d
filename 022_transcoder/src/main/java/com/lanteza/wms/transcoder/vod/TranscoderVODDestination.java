package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

public class TranscoderVODDestination
{
	public TranscoderStreamDestination getStreamDestination()
	{
		return null;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return null;
	}

	public boolean isAudioOnly()
	{
		return false;
	}
}
