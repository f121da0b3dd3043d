package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

public interface ILiveStreamTranscoderActionNotify
{
	void onCalculateSourceAudioBitrate(LiveStreamTranscoder param1, long audioBitrate);
	void onCalculateSourceVideoBitrate(LiveStreamTranscoder param1, long videoBitrate);
	void onInitAfterLoadTemplate(LiveStreamTranscoder param1);
	void onInitBeforeLoadTemplate(LiveStreamTranscoder param1);
	void onInitStart(LiveStreamTranscoder param1, String transcoderName, String configName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoder);
	void onInitStop(LiveStreamTranscoder param1);
	void onRegisterStreamNameGroup(LiveStreamTranscoder param1, TranscoderStreamNameGroup streamNameGroup);
	void onResetStream(LiveStreamTranscoder param1);
	void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder param1, MediaCodecInfoAudio codecInfo);
	void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder param1, TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio codecInfo);
	void onSessionAudioEncodeCreate(LiveStreamTranscoder param1, TranscoderSessionAudioEncode audioEncode);
	void onSessionAudioEncodeInit(LiveStreamTranscoder param1, TranscoderSessionAudioEncode audioEncode);
	void onSessionAudioEncodeSetup(LiveStreamTranscoder param1, TranscoderSessionAudioEncode audioEncode);
	void onSessionDataEncodeCreate(LiveStreamTranscoder param1, TranscoderSessionDataEncode dataEncode);
	void onSessionDataEncodeInit(LiveStreamTranscoder param1, TranscoderSessionDataEncode dataEncode);
	void onSessionDestinationCreate(LiveStreamTranscoder param1, TranscoderSessionDestination destination);
	void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder param1, MediaCodecInfoVideo codecInfo);
	void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder param1, TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo codecInfo);
	void onSessionVideoEncodeCreate(LiveStreamTranscoder param1, TranscoderSessionVideoEncode videoEncode);
	void onSessionVideoEncodeInit(LiveStreamTranscoder param1, TranscoderSessionVideoEncode videoEncode);
	void onSessionVideoEncodeSetup(LiveStreamTranscoder param1, TranscoderSessionVideoEncode videoEncode);
	void onShutdownStart(LiveStreamTranscoder param1);
	void onShutdownStop(LiveStreamTranscoder param1);
	void onUnregisterStreamNameGroup(LiveStreamTranscoder param1, TranscoderStreamNameGroup streamNameGroup);
}
