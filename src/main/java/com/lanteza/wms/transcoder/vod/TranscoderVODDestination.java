package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

/**
 * One rendition of a VOD transcoder session: the template destination it comes from, its video
 * frame size worked out for the source, whether it carries audio only, and the encoder's codec
 * config (AVCC) once it has been asked for.
 */
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;
	private boolean audioOnly = false;
	/**
	 * Set lazily by TranscoderVODSession.getVideoTranscoderAVCCBytes; null until an encoder has
	 * produced it.
	 */
	private byte[] videoCodecConfig = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination, TranscoderVideoFrameSizeHolder videoFrameSizeHolder, boolean audioOnly)
	{
		this.streamDestination = streamDestination;
		this.videoFrameSizeHolder = videoFrameSizeHolder;
		this.audioOnly = audioOnly;
	}

	public String getName()
	{
		return streamDestination == null ? null : streamDestination.getName();
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

	/**
	 * Access is synchronized so a config set on one thread is seen on others. Two threads may both
	 * compute it, and the later set wins.
	 */
	public synchronized byte[] getVideoCodecConfig()
	{
		return videoCodecConfig;
	}

	public synchronized void setVideoCodecConfig(byte[] videoCodecConfig)
	{
		this.videoCodecConfig = videoCodecConfig;
	}
}
