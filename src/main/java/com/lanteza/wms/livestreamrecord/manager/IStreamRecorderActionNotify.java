/*
 * Callback interface for the life of a stream recorder: one method per action (create, start,
 * split, stop, switch to another stream) and per segment start and end, each given the recorder.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;

public interface IStreamRecorderActionNotify
{
	void onCreateRecorder(IStreamRecorder recorder);
	void onSegmentEnd(IStreamRecorder recorder);
	void onSegmentStart(IStreamRecorder recorder);
	void onSplitRecorder(IStreamRecorder recorder);
	void onStartRecorder(IStreamRecorder recorder);
	void onStopRecorder(IStreamRecorder recorder);
	void onSwitchRecorder(IStreamRecorder recorder, IMediaStream stream);
}
