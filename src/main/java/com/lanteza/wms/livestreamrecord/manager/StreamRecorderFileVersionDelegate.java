package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/**
 * The file version delegate of the stream recorders: the file-template naming of LiveStreamRecordFileVersionDelegate,
 * taking its values from an IStreamRecorder.
 */
@SuppressWarnings("deprecation")
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder streamRecorder)
	{
		// Each value is read from the recorder when the name is built, so the name follows its
		// current start time and segment number.
		return createFileName(streamRecorder.getBaseFilePath(), streamRecorder.getStreamName(), streamRecorder.getStartTime(), streamRecorder.getSegmentNumber(), streamRecorder.isVersionFile());
	}
}
