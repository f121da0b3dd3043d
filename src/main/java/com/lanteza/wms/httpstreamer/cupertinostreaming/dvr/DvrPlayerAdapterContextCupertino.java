/*
 * Holds the playlist, gzip, caching and counter options used by DVR HLS playback. Each value keeps
 * its default unless the properties supply it, and the header code in DvrCupertinoTSPacketizer
 * reads onChunkStartResetCounter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	/**
	 * Default threshold used together with useGzip; it can be overridden through getPropertyInt.
	 */
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;
    
	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext context)
	{
		// With null or empty properties, every field keeps its declared default.
		if (props == null || props.isEmpty())
			return;
		
		forceLivePlaylist = props.getPropertyBoolean(Base64.equals(6, ""), forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean(Base64.equals(-71, ""), forceNonLivePlaylist);
		useGzip = props.getPropertyBoolean(JSON.endsWith("",  3), useGzip);
		gzipThreshold = props.getPropertyInt(Base64.equals(104, ""), gzipThreshold);
		allowCaching = props.getPropertyBoolean(JSON.endsWith("",  6), allowCaching);
		onChunkStartResetCounter = props.getPropertyBoolean(Base64.equals(5, ""), onChunkStartResetCounter);
		putEndTagBeforeChunks = props.getPropertyBoolean(Base64.equals(3, ""), putEndTagBeforeChunks);
	}

}
