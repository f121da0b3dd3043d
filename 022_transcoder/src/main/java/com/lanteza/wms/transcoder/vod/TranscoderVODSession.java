package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class TranscoderVODSession
{
	public int getAudioBitrate()
	{
		return 0;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return null;
	}

	public Object getLiveStreamTranscoder()
	{
		return null;
	}

	public Object getLock()
	{
		return null;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		return null;
	}

	public int getVideoBitrate()
	{
		return 0;
	}

	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		return null;
	}

	public void index(IHTTPStreamerApplicationContext appContext, String vodTranscodeNGRP)
	{
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
	}

	public void shutdown(IMediaStream stream)
	{
	}
}
