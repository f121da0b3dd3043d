/*
 * Supplies the session description of an RTP pull to a media caster. init and doIdle take the
 * caster, getSessionDescriptionData fetches the description for a URI, and sessionStart and
 * sessionStop are told about each RTPSession.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	boolean doIdle(MediaCaster mediaCaster);
	RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String uri, int quietMode, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);
	void init(MediaCaster mediaCaster);
	void sessionStart(RTPSession rtpSession);
	void sessionStop(RTPSession rtpSession);
}
