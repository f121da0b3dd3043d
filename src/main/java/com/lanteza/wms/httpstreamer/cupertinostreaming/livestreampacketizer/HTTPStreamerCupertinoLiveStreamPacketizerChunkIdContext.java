package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * What a chunk id handler is told about a new live chunk: its internal index and start timecode (ms).
 */
public class HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext
{
	/**
	 * The packetizer fills both fields before calling onAssignChunkId, and the handler only reads
	 * them.
	 */
	private long chunkIndex = 0;
	private long timecode = 0;

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public void setChunkIndex(long chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
