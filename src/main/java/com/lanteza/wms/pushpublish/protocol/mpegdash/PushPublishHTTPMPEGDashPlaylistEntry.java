package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

/**
 * One pushed DASH segment entry (chunkListId -1 for an init segment).
 */
public class PushPublishHTTPMPEGDashPlaylistEntry
{
	public MPEGDashDashChunk chunk = null;
	/**
	 * Held as an int, while the HLS entry keeps its chunkListId as a long.
	 */
	public int chunkListId = 0;
	public boolean delete = false;
	public String playlistChunkMediaName = null;
}
