package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.vhost.VHost;

public class TranscoderVODContext
{
	public TranscoderVODContext(VHost param1)
	{
	}

	public void doWatchdog()
	{
	}

	public void releaseEncoder(TranscoderVODEncoder param1)
	{
	}

	public void shutdown()
	{
	}
}
