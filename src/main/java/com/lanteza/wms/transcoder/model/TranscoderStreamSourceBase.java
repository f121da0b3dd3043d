package com.lanteza.wms.transcoder.model;

/**
 * Common part of a transcoder source (audio, video, data): the decoder implementation and whether a
 * stop line is due in the log (set once the decoder logged its start).
 */
public class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcoderStream = null;
	/**
	 * Holds one of the TranscoderStream decoding implementation values, and stays at the default
	 * until setImplementation.
	 */
	protected int implementation = TranscoderStream.DECODING_IMPLEMENTATION_DEFAULT;
	protected boolean logStop = false;

	/**
	 * Only stores the two references; a subclass override calls this first.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public TranscoderStream getTranscoderStream()
	{
		return transcoderStream;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
