package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;

/**
 * A DASH segment to push: media or init segment, audio or video track.
 */
public class PushPublishHTTPMPEGDashOutputItemChunk extends PushPublishHTTPOutputItemChunk
{
	/**
	 * With the defaults left alone, this describes a media segment, not an init segment.
	 */
	public boolean isInitSegment = false;
	public int type = 0;
}
