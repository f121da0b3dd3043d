package com.lanteza.wms.stream;

/**
 * Result of IMediaReader.seek: the timecode requested, the position/timecode found (all tracks), and
 * the key-frame position/timecode found for video (for readers with a video track).
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	/**
	 * All result timecodes start equal to the requested one, so a seek that sets nothing reports
	 * the requested position.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
		this.resultVideoTimecode = searchTimecode;
	}

	/**
	 * @param streamPos position found
	 * @param resultTimecode timecode at that position
	 * @param packetType packet type the position was found on (8 audio, 9 video); not needed by the players
	 * @param trackCount number of tracks the seek had to align; not needed by the players
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int packetType, int trackCount)
	{
		// packetType and trackCount are accepted but not stored; the video position and video
		// timecode come only from their own setters.
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
	}

	public long getSearchTimecode()
	{
		return searchTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
