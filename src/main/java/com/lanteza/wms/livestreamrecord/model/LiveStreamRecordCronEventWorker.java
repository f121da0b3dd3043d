package com.lanteza.wms.livestreamrecord.model;

/**
 * Run on the virtual host's thread pool when a recorder's segment schedule fires: starts a new segment.
 */
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private final ILiveStreamRecord recorder;

	public LiveStreamRecordCronEventWorker(ILiveStreamRecord recorder)
	{
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		// The split itself is done by the recorder; this worker adds no timing of its own.
		recorder.splitRecordingNow();
	}
}
