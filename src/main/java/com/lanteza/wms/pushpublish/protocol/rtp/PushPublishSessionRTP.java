package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * A push-publish session of a RTP publisher (session type 2).
 */
public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		super();
		// Type 2 marks RTP; the RTMP session uses 1.
		this.type = 2;
	}
}
