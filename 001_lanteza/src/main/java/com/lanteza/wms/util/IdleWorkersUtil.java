package com.lanteza.wms.util;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.security.ModuleRTMPAuthenticate;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;

public class IdleWorkersUtil
{
	public void addIdleWorkerListener(IIdleWorkerNotify notify)
	{
	}

	public void halt()
	{
	}

	public void registerIdleClient(RTPIdleHandler rtpIdleHandler)
	{
	}

	public void registerIdleClient(IIdleNotify param1)
	{
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify notify)
	{
	}

	public void setMinimumWaitTime(int param1)
	{
	}

	public void setPollFreq(int param1)
	{
	}

	public void setWorkerCount(int param1)
	{
	}

	public void start()
	{
	}

	public void unregisterIdleClient(HTTPStreamerContext param1)
	{
	}

	public void unregisterIdleClient(RTPIdleHandler idleHandler)
	{
	}

	public void unregisterIdleClient(ModuleCoreSecurity param1)
	{
	}

	public void unregisterIdleClient(ModuleRTMPAuthenticate param1)
	{
	}

	public void unregisterIdleClient(LiveStreamDvrRecorderBase param1)
	{
	}

	public void unregisterIdleClient(LiveStreamPacketizerBase param1)
	{
	}
}
