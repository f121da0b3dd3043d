package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass of the playlist player: the RTMP chunk size, the timecode
 * to stop at (maxTC, 0 = no limit), whether audio is skipped or filtered and which video frame types
 * pass (videoFilter bit mask: 1 key frames, 2 inter frames, 4 disposable inter frames; 7 = all).
 */
public class PlaylistWriteControl
{
	public static final int VIDEOFILTER_ALL = 7;

	/**
	 * Not touched by reset, so it lasts across passes.
	 */
	private int chunkSize = 128;
	/**
	 * 0 means no limit.
	 */
	private long maxTC = 0;
	private boolean skipAudio = false;
	private boolean audioFilter = false;
	private int videoFilter = VIDEOFILTER_ALL;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	public void reset()
	{
		maxTC = 0;
		skipAudio = false;
		audioFilter = false;
		videoFilter = VIDEOFILTER_ALL;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}

	/**
	 * @param firstByte first byte of an FLV video packet (frame type in bits 4-7)
	 * @return true if the frame type passes the video filter
	 */
	public boolean testVideoFrame(int firstByte)
	{
		// Reads bits 4-5 of the first byte. Example: 0x17 gives 1 and is tested against bit 1 (key
		// frames); 0x27 gives 2 and is tested against bit 2.
		int frameType = (firstByte & 0x30) >> 4;
		// Frame type 0 has no filter bit and always passes.
		if (frameType < 1)
			return true;
		// Frame type 3 maps to bit 4, the disposable inter frames.
		int bit = 1 << (frameType - 1);
		return (videoFilter & bit) != 0;
	}
}
