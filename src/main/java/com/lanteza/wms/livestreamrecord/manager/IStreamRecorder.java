/*
 * Declares one recorder of a live stream: its application instance, stream and parameters; the
 * file path, size, duration, segment settings and state of what is being written; and the create,
 * start, split, stop and switch actions. Listeners are registered through
 * IStreamRecorderActionNotify. The actual writing can be handed to an ILiveStreamRecord set with
 * setInternalRecorder.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

public interface IStreamRecorder
{
	IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify recorderNotify);
	void createRecorder();
	IApplicationInstance getAppInstance();
	String getBaseFilePath();
	long getCurrentDuration();
	String getCurrentFile();
	long getCurrentSize();
	DateTime getEndTime();
	String getErrorString();
	String getFileFormat();
	String getFilePath();
	/**
	 * StreamRecorderFileVersionDelegate and StreamRecorderSimpleFileVersionDelegate implement this
	 * and build names from this interface's own getters.
	 */
	IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	StreamRecorderParameters getRecorderParams();
	int getRecorderState();
	String getRecorderStateString();
	long getSegmentDuration();
	int getSegmentNumber();
	CrontabEvent getSegmentSchedule();
	String getSegmentScheduleString();
	long getSegmentSize();
	String getSegmentationType();
	DateTime getStartTime();
	IMediaStream getStream();
	String getStreamName();
	String getVersioningOption();
	boolean isAppendFile();
	boolean isMoveFirstVideoFrameToZero();
	boolean isRecordData();
	boolean isSplitOnTcDiscontinuity();
	boolean isStartOnKeyFrame();
	boolean isVersionFile();
	boolean removeListener(IStreamRecorderActionNotify recorderNotify);
	void setInternalRecorder(ILiveStreamRecord internalRecorder);
	void setStream(IMediaStream stream);
	void splitRecorder();
	void startRecorder();
	void stopRecorder();
	void switchRecorder(IMediaStream stream);
}
