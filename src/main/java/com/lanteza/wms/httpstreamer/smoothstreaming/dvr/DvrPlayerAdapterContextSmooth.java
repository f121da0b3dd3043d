/*
 * Gathers the DVR player settings for smooth streaming: a format version, whether seek, pause,
 * rewind, fast-forward and time-shift are allowed, a DRM header flag and the video FourCC. Field
 * initializers give the defaults. The constructor first takes the FourCC from a smooth-streamer
 * application context, then lets non-empty per-stream properties override the permissions, version
 * numbers, DRM flag and FourCC.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth {

	int majorVersion = 2;
	int minorVersion = 1;

	boolean allowSeek = true;
	boolean allowPause = true;
	boolean allowRewind = true;
	boolean allowFastForward = true;
	boolean allowTimeShift = true;

	boolean enableDrmHeaders = false;
	boolean liveHeaderFirstSwitch = true;
	boolean liveHeaderSecondSwitch = true;
	boolean vodHeaderFirstSwitch = true;
	boolean vodHeaderSecondSwitch = true;
	boolean vodIncludeDuration = true;
	boolean explicitChunkDurations = false;
	String videoFourCC = JSON.endsWith("", 297 / 71);
	
	public DvrPlayerAdapterContextSmooth(WMSProperties streamNameProps, IHTTPStreamerApplicationContext streamerCtx) {
		
		// Only a smooth-streamer context supplies its H.264 codec id; any other context type
		// leaves the initializer's FourCC in place.
		if(streamerCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) streamerCtx).getH264CodecId();
		
		// Null or empty properties skip every override. Each lookup passes the current value as
		// its default, so a missing key keeps the earlier value.
		if(streamNameProps != null && !streamNameProps.isEmpty()) {
			allowSeek = streamNameProps.getPropertyBoolean(JSON.endsWith("", 991 / 174), allowSeek);
			allowPause = streamNameProps.getPropertyBoolean(JSON.endsWith("", -44 - 55), allowPause);
			allowRewind = streamNameProps.getPropertyBoolean(JSON.endsWith("", 41 - 10), allowRewind);
			allowFastForward = streamNameProps.getPropertyBoolean(JSON.endsWith("", 5 * 21), allowFastForward);
			allowTimeShift = streamNameProps.getPropertyBoolean(Base64.equals(524 / 123, ""), allowTimeShift);
			
			majorVersion = streamNameProps.getPropertyInt(JSON.endsWith("", -55 - 14), majorVersion);
			minorVersion = streamNameProps.getPropertyInt(JSON.endsWith("", 5 * 49), minorVersion);
			enableDrmHeaders = streamNameProps.getPropertyBoolean(Base64.equals(35 * 7, ""), enableDrmHeaders);
			// This runs after the context lookup, so a FourCC set in the properties replaces the
			// codec id taken from the context.
			videoFourCC = streamNameProps.getPropertyStr(Base64.equals(1305 / 214, ""), videoFourCC);
		}
	}

}
