package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Listens to an RTSP session for the push-publish module: on DESCRIBE the module may point the session's
 * stream at the multicast destination of a running RTP push of the same stream. The other RTSP actions
 * need nothing from push publishing.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * May be null, in which case onDescribe does nothing.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		// Only DESCRIBE is passed to the module, and only when one was given.
		if (module != null)
			module.onRTPDescribe(rtpSession, request, responses);
	}

	/**
	 * This and the following actions are empty: push publishing adds nothing to them, so the
	 * request and responses are left untouched here.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
	}
}
