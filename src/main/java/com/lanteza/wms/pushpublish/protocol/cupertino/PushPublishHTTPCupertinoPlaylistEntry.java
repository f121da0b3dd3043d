package com.lanteza.wms.pushpublish.protocol.cupertino;

/**
 * One pushed HLS chunk-list entry: the tag lines that go before the media name, and its id.
 */
public class PushPublishHTTPCupertinoPlaylistEntry
{
	public long chunkListId = 0;
	public boolean delete = false;
	public String playlistHeader = null;
	public String playlistChunkDescription = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkKey = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public String playlistChunkMediaName = null;
	/**
	 * Tag fields stay null until set; playlistDuration is a double, so fractional chunk durations
	 * are kept.
	 */
	public double playlistDuration = 0;
}
