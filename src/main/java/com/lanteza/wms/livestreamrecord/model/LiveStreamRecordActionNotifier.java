package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;

/**
 * Listens to the recorded stream: when it is (re)published the recorder opens its file, when it is unpublished the
 * recorder closes it.
 */
public class LiveStreamRecordActionNotifier implements IMediaStreamActionNotify
{
	private final ILiveStreamRecord recorder;

	public LiveStreamRecordActionNotifier(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		// A republish reopens the file on the same recorder, with no new startRecording.
		recorder.onPublish();
	}

	@Override
	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
	{
		recorder.onUnPublish();
	}

	/**
	 * Only publish and unpublish matter for recording; the playback events do nothing.
	 */
	@Override
	public void onPause(IMediaStream stream, boolean isPause, double location)
	{
	}

	@Override
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset)
	{
	}

	@Override
	public void onSeek(IMediaStream stream, double location)
	{
	}

	@Override
	public void onStop(IMediaStream stream)
	{
	}
}
