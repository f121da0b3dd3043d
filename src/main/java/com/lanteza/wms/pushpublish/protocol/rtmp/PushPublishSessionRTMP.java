package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

/**
 * A push-publish session of a RTMP publisher (session type 1).
 */
public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		super();
		// Type 1 marks RTMP; the RTP session uses 2.
		this.type = 1;
	}
}
