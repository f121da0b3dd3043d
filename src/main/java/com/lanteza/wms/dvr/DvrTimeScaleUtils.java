/*
 * Turns a playlist request given in packet or UTC time into one in DVR time through the store's
 * time map, and leaves DVR-time requests alone.
 */
package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	/**
	 * Converts a playlist request given in packet or UTC time into DVR time, using the store's time map.
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		IDvrTimeMap timeMap = null;
		if (dvrStreamStore != null && dvrStreamStore.getManifest() != null)
			timeMap = dvrStreamStore.getManifest().getTimeMap();
		return convertToDvrTimeScale(timeMap, dvrPlaylistRequest);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (dvrPlaylistRequest == null)
			return null;
		IDvrConstants.DvrTimeScale fromScale = dvrPlaylistRequest.getTimeScale();
		// Returns the same request object when it is already in DVR time, has no scale, or has no
		// time map available.
		if (fromScale == null || fromScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return dvrPlaylistRequest;

		// Only the start and, when one was specified, the end are set on the new request.
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		long start = timeMap.toDvr(dvrPlaylistRequest.getPlaylistStart(), fromScale);
		// A negative converted time is clamped to 0.
		dvrRequest.setPlaylistStart(start < 0 ? 0 : start);
		if (dvrPlaylistRequest.hasSpecifiedEnd())
		{
			long end = timeMap.toDvr(dvrPlaylistRequest.getPlaylistEnd(), fromScale);
			dvrRequest.setPlaylistEnd(end < 0 ? 0 : end);
		}
		return dvrRequest;
	}
}
