/*
 * Declares the recorder that writes a live stream to files. It covers settings (append,
 * versioning, data recording, key-frame start, first-frame shift, split on timecode
 * discontinuity), segmentation by duration, size or cron schedule, file naming through a version
 * delegate, and segment listeners. It is driven from outside by shown classes:
 * LiveStreamRecordActionNotifier calls onPublish and onUnPublish, LiveStreamRecorderWorker calls
 * work repeatedly and then workStop, and LiveStreamRecordCronEventWorker calls splitRecordingNow.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

import java.util.Map;

public interface ILiveStreamRecord
{
	ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	String getBaseFilePath();
	long getCurrentDuration();
	String getCurrentFile();
	long getCurrentSize();
	String getErrorString();
	String getFilePath();
	ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	int getRecorderState();
	long getSegmentDuration();
	int getSegmentNumber();
	CrontabEvent getSegmentSchedule();
	long getSegmentSize();
	int getSplitType();
	DateTime getStartTime();
	String getStreamName();
	Object getWriteLock();
	void init(IApplicationInstance appInstance);
	/**
	 * The second form also links the recorder to the IStreamRecorder that owns it.
	 */
	void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	boolean isAppendFile();
	boolean isMoveFirstVideoFrameToZero();
	boolean isRecordData();
	boolean isSplitOnTcDiscontinuity();
	boolean isStartOnKeyFrame();
	boolean isVersionFile();
	void onCronEvent(CrontabEvent event);
	/**
	 * Called by LiveStreamRecordActionNotifier when the recorded stream is published or
	 * republished.
	 */
	void onPublish();
	void onUnPublish();
	boolean removeListener(ILiveStreamRecordNotify listener);
	void setDebug(boolean debug);
	void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate);
	void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	void setRecordData(boolean recordData);
	void setSegmentDuration(long newSegDuration);
	void setSegmentSize(long newSegSize);
	void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);
	void setStartOnKeyFrame(boolean startOnKeyFrame);
	void setVersionFile(boolean versionFile);
	/**
	 * Called by LiveStreamRecordCronEventWorker when the segment schedule fires.
	 */
	void splitRecordingNow();
	void startRecording(IMediaStream s, boolean splitOnTcDiscontinuity);
	void startRecording(IMediaStream s, String fileName, boolean splitOnTcDiscontinuity);
	void startRecording(IMediaStream s, String fileName, boolean splitOnTcDiscontinuity, Map<String, Object> options);
	/**
	 * The fullest of the startRecording overloads. The shorter ones omit the file name, options or
	 * split type.
	 */
	void startRecording(IMediaStream s, String fileName, boolean splitOnTcDiscontinuity, Map<String, Object> options, int splitType);
	void startRecordingSegmentByDuration(IMediaStream s, String fileName, Map<String, Object> options, long segmentDuration);
	void startRecordingSegmentBySchedule(IMediaStream s, String fileName, Map<String, Object> options, String scheduleText);
	void startRecordingSegmentBySize(IMediaStream s, String fileName, Map<String, Object> options, long segmentSize);
	void stopRecording();
	/**
	 * LiveStreamRecorderWorker calls this about every 50 ms until quit, then calls workStop once
	 * on its own thread.
	 */
	void work();
	void workStop();
}
