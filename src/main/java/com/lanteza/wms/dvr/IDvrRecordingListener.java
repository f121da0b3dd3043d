package com.lanteza.wms.dvr;

/**
 * Told by a DVR stream manager about the recording state of its stores (the MBR alignments listen).
 */
public interface IDvrRecordingListener
{
	void recordingStarted(IDvrStreamStore store);
	void recordingPaused(IDvrStreamStore store);
	void recordingResumed(IDvrStreamStore store);
	void recordingReset(IDvrStreamStore store);
	void recordingStopped(IDvrStreamStore store);
	/**
	 * Carries the time map record in force after the reset.
	 */
	void timeReset(IDvrStreamStore store, long fromTimeCode, long toTimeCode, TimeMapRecord timeMapEntry);
}
