package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private MediaCodecInfoAudio codecInfo;

	public TranscoderSessionAudioEncode(String sessionId)
	{
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setAudioPrivateData(byte[] privateData)
	{
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
	}

	public void setLock(Object param1)
	{
	}

	public void setSetup(boolean param1)
	{
	}
}
