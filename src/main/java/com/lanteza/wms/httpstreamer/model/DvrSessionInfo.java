/*
 * Holds the DVR state of one session: the DVR manager id, the application instance, the current
 * playlist request and alignment id, a first chunk index, and a map from base stream names to
 * versioned stream names. getStreamVersionName reads that map. When asked to, it fills a missing
 * entry by finding the default streaming store through DvrStreamManagerUtils, then stores the
 * result so later calls skip the lookup.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	protected String                       playlistAlignmentId;
	protected DvrPlaylistRequest           playlistRequest;

	private String                         dvrManagerId;
	/**
	 * Keys are base stream names and values are versioned names. The constructor copies the given
	 * entries into this map, so later changes to the caller's map do not show here.
	 */
	protected Map<String,String>           baseToVersionMapping = new HashMap<String,String>();
	protected IApplicationInstance         appInstance;
	private long                           firstChunkIndex = 0;
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String,String> baseToVersionMapping)
	{
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String,String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// A null mapping leaves the map empty instead of failing.
		if (baseToVersionMapping != null)
		{
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}
	
	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	/**
	 * Matches on values, not keys, so it scans every versioned name in the map.
	 */
	public boolean hasStreamVersion(String streamVersionName)
	{
		return baseToVersionMapping.containsValue(streamVersionName);
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String baseStreamName, String versionedStreamName)
	{
		this.baseToVersionMapping.put(baseStreamName, versionedStreamName);
	}
	
	public String getStreamVersionName(String baseStreamName, boolean lookup)
	{
		String versionedStreamName = baseToVersionMapping.get(baseStreamName);
		// With lookup false, an unmapped name returns null and the stream manager is never asked.
		if (lookup && versionedStreamName == null)
		{
			IDvrStreamStore defaultStreamingStore = findStreamStore(baseStreamName);
			if (defaultStreamingStore != null)
			{
				versionedStreamName = defaultStreamingStore.getStreamName();
				// Stores the name it found. When no store exists nothing is stored, so each later
				// call with lookup true tries again.
				this.putStreamVersionMapping(baseStreamName, versionedStreamName);
			}
		}
		return versionedStreamName;
	}

	private final IDvrStreamStore findStreamStore(String baseStreamName)
	{
		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, baseStreamName, false);
		// Returns null when no manager is found for this DVR manager id and stream.
		return dvrStreamManager == null ? null : dvrStreamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		// The format string is fetched at run time. The arguments follow field order, and the
		// index is boxed as a Long.
		return String.format(
				JSON.endsWith("", 52 - 29),
				dvrManagerId,
				playlistRequest,
				playlistAlignmentId,
				baseToVersionMapping,
				Long.valueOf(firstChunkIndex)
		);
	}
}
