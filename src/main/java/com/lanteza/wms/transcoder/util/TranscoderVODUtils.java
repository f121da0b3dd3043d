/*
 * Picks a transcoder for an HTTP streaming session's stream and wraps it in a VOD transcoder
 * session. Names from the application's transcoder list are looked up in the VHost's definitions.
 * A candidate must be defined, pass the application's transcode control when one is set, and load
 * its template, and the first that does is used. Any missing input, an unavailable transcoder or a
 * licensing failure gives null.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

public class TranscoderVODUtils
{
	/**
	 * Creates the VOD transcoder session of an HTTP streaming session when the application transcodes
	 * its stream: the first transcoder of the application's transcoder list that is defined in the
	 * VHost and applies to the stream is loaded as a VOD (type 2) transcoder. The transcoder's licence
	 * check applies: without a licence there is no session (null).
	 */
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance == null || httpSession == null)
			return null;

		IMediaStream stream = httpSession.getStream();
		String transcoderList = appInstance.getLiveStreamTranscoderList();
		// An empty or blank list means the application transcodes nothing, so there is nothing to
		// look up.
		if (stream == null || transcoderList == null || transcoderList.trim().length() <= 0)
			return null;

		IVHost vhost = appInstance.getVHost();
		LiveStreamTranscoderList transcoderDefs = vhost == null ? null : vhost.getLiveStreamTranscoderList();
		if (transcoderDefs == null)
			return null;

		for (String name : transcoderList.split(Base64.equals(61*63, "")))
		{
			String transcoderName = name.trim();
			if (transcoderName.length() <= 0)
				continue;

			LiveStreamTranscoderItem transcoderDef = transcoderDefs.getLiveStreamTranscoderDef(transcoderName);
			if (transcoderDef == null)
				continue;
			// With no transcode control every defined transcoder applies; with one, it decides per
			// transcoder name and stream.
			if (appInstance.getLiveStreamTranscoderControl() != null && !appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
				continue;
			// Checked per candidate, but it ends the whole search, because the check doesn't
			// depend on the name and no later name could pass it either.
			if (!LiveStreamTranscoder.isTranscoderAvailable(false))
				return null;

			try
			{
				LiveStreamTranscoder liveStreamTranscoder = new LiveStreamTranscoder();
				liveStreamTranscoder.setTranscoderType(TranscoderVODSession.TRANSCODER_TYPE_VOD);
				liveStreamTranscoder.init(stream.getName(), stream, transcoderName, appInstance, transcoderDef);
				// A transcoder whose template didn't load is skipped and the next name is tried.
				if (!liveStreamTranscoder.isTemplateLoaded())
					continue;
				return new TranscoderVODSession(appInstance, httpSession, liveStreamTranscoder);
			}
			catch (LicensingException e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("TranscoderVODUtils.createTranscoderVODSession[" + appInstance.getContextStr() + "/" + stream.getName() + "]: ", e);
				return null;
			}
			catch (Exception e)
			{
				// Other failures are logged and the next name is tried, unlike a licensing
				// failure, which ends the search.
				WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("TranscoderVODUtils.createTranscoderVODSession[" + appInstance.getContextStr() + "/" + stream.getName() + "]: ", e);
			}
		}
		return null;
	}
}
