package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Drives an RTP session's idle work from the vhost's idle workers, at the session's idle frequency.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private final RTPSession rtpSession;
	private long lastIdle = 0;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTimestamp)
	{
		int frequency = rtpSession.getIdleFrequency();
		// A frequency of 0 or less runs the idle work on every call. currentTimestamp and
		// frequency must use the same unit.
		if (frequency > 0 && currentTimestamp - lastIdle < frequency)
			return;
		lastIdle = currentTimestamp;
		rtpSession.doIdle();
	}
}
