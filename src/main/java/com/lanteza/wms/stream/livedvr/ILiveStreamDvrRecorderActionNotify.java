/*
 * Callbacks for the creation and initialisation of a live stream DVR recorder, both given the
 * stream name, and for its destruction.
 */
package com.lanteza.wms.stream.livedvr;

public interface ILiveStreamDvrRecorderActionNotify
{
	void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);
	void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);
	void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);
}
