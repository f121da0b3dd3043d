package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;

/**
 * A live receiver that keeps no packets: it only tracks how many bytes of the packet being
 * received have arrived (per type), so the stream can tell its reader how much is missing.
 * Repeater receivers (HTTP streamer origin/edge, DVR repeater) extend it and consume the data themselves.
 */
public class NullLiveReceiver extends LiveReceiver
{
	/**
	 * Bytes received so far of the current packet, per type. They are reset to 0 on init, close
	 * and timecode reset.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		resetLevels();
	}

	@Override
	public void close()
	{
		super.close();
		resetLevels();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		resetLevels();
	}

	protected void resetLevels()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	@Override
	public int getAudioMissing(int packetSize)
	{
		return packetSize - audioLevel;
	}

	@Override
	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	@Override
	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	/**
	 * Bytes are counted, not stored. Example: packetSize 1000 with chunks of 400 and 400 leaves
	 * the level at 800 (200 missing). A further 200 reaches 1000 and resets it to 0. An
	 * overshooting chunk also resets to 0.
	 */
	@Override
	public void addAudioData(byte[] buf, int offset, int len, int packetSize, long absoluteTC)
	{
		audioLevel += len;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	@Override
	public void addVideoData(byte[] buf, int offset, int len, int packetSize, long absoluteTC)
	{
		videoLevel += len;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	@Override
	public void addDataData(byte[] buf, int offset, int len, int packetSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}
}
