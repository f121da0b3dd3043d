/*
 * Callbacks for a transcoder's init, shutdown, stream reset, stream name group changes, source
 * bitrate calculations and per-session events. Every callback takes the transcoder as its first
 * argument. Audio and video encodes report create, init, setup and codec info, while decodes
 * report only codec info.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Listener for the life cycle and codec events of a LiveStreamTranscoder (register with addActionListener).
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * The calculated source bitrate arrives as a long.
	 */
	void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long audioBitrate);
	void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long videoBitrate);
	void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);
	void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);
	/**
	 * The only callback given the transcoder name, configuration name, application instance and
	 * configuration item.
	 */
	void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String transcoderName, String configName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem);
	void onInitStop(LiveStreamTranscoder liveStreamTranscoder);
	void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
	void onResetStream(LiveStreamTranscoder liveStreamTranscoder);
	void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfo);
	/**
	 * Encode codec info callbacks pass both the encode session and its codec info.
	 */
	void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio codecInfo);
	void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode audioEncode);
	void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode audioEncode);
	void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode audioEncode);
	/**
	 * Data encodes get create and init callbacks, but no setup or codec info.
	 */
	void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode dataEncode);
	void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode dataEncode);
	/**
	 * Destinations get only a create callback.
	 */
	void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination destination);
	/**
	 * Decode codec info callbacks carry no session object, only the codec info.
	 */
	void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfo);
	void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo codecInfo);
	void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode videoEncode);
	void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode videoEncode);
	void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode videoEncode);
	void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);
	void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);
	void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}
