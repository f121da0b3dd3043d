/*
 * Builds default DVR playlist requests. For one store the request runs from its first entry to its
 * last recorded entry, converted to the chosen time scale. For several stores the per-store
 * defaults are combined. The getDvrPlaylistRequest methods ignore their parameters and return
 * these defaults in DVR time, and getDvrProperties reads the application instance's DVR
 * properties.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Base of the delegates that turn a DVR playlist request's query parameters into a DvrPlaylistRequest.
 * Without parameters the request covers all that a store holds: from its first entry, to its last one
 * when it no longer records live, else open ended.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		// Without a store or a manifest, the request carries only the time scale.
		if (streamStore == null || streamStore.getManifest() == null)
			return request;

		IDvrManifest manifest = streamStore.getManifest();
		// The bounds come from the video channel, or from audio when the store has no video.
		int channel = streamStore.hasVideo() ? DvrManifestBase.CHANNEL_VIDEO : DvrManifestBase.CHANNEL_AUDIO;
		DvrManifestEntry first = manifest.getFirstEntry(channel);
		DvrManifestEntry last = manifest.getLastRecordedEntry(channel);
		if (first == null)
			return request;

		IDvrTimeMap timeMap = manifest.getTimeMap();
		request.setPlaylistStart(fromDvrTime(timeMap, first.getStartTimecode(), timeScale));
		// A live store, or one with no last recorded entry, leaves the end unset.
		if (!streamStore.isLive() && last != null)
			request.setPlaylistEnd(fromDvrTime(timeMap, last.getStopTimecode(), timeScale));
		return request;
	}

	/**
	 * The span that all the stores hold: the latest start and, when none is live, the earliest end.
	 */
	public DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStoreList)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (streamStoreList == null || streamStoreList.isEmpty())
			return request;

		long start = 0;
		long end = -1;
		boolean isLive = false;
		// The first flag makes the first store's start count even when it is 0; an end of -1 means
		// no end has been seen yet.
		boolean first = true;
		for (IDvrStreamStore streamStore : streamStoreList)
		{
			DvrPlaylistRequest storeRequest = getDefaultPlaylistRequest(timeScale, streamStore);
			if (first || storeRequest.getPlaylistStart() > start)
				start = storeRequest.getPlaylistStart();
			// Any live store makes the combined request open ended, so the ends of the other
			// stores are then not used.
			if (storeRequest.isLiveRequest())
				isLive = true;
			else if (end < 0 || storeRequest.getPlaylistEnd() < end)
				end = storeRequest.getPlaylistEnd();
			first = false;
		}
		request.setPlaylistStart(start);
		// Math.max keeps the end from preceding the start: spans 0-100 and 150-300 give start 150
		// and end 150.
		if (!isLive && end > -1)
			request.setPlaylistEnd(Math.max(start, end));
		return request;
	}

	protected long fromDvrTime(IDvrTimeMap timeMap, long dvrTime, IDvrConstants.DvrTimeScale timeScale)
	{
		// DVR_TIME, or a missing map or scale, returns the time unchanged.
		if (timeMap == null || timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return dvrTime;
		long value = (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME) ? timeMap.dvrToUtc(dvrTime) : timeMap.dvrToPt(dvrTime);
		// A negative conversion result falls back to the DVR time.
		return value < 0 ? dvrTime : value;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> requestParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStoreList, Map<String, String> requestParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStoreList);
	}

	public WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// A missing context, instance or properties object gives a new empty WMSProperties.
		WMSProperties result = new WMSProperties();
		if (appContext == null)
			return result;
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null || appInstance.getDvrProperties() == null)
			return result;
		return appInstance.getDvrProperties();
	}
}
