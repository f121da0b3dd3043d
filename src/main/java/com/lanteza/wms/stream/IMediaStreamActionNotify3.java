/*
 * Adds callbacks for a stream's codec information, with one method for the audio track and one for
 * the video track.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify
{
	void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfo);
	void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfo);
}
