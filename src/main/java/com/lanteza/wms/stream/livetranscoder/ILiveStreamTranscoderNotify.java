/*
 * Callbacks for the creation, initialisation and destruction of a live stream transcoder, each
 * given the transcoder and its stream.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderNotify
{
	void onLiveStreamTranscoderCreate(ILiveStreamTranscoder ltc, IMediaStream stream);
	void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder ltc, IMediaStream stream);
	void onLiveStreamTranscoderInit(ILiveStreamTranscoder ltc, IMediaStream stream);
}
