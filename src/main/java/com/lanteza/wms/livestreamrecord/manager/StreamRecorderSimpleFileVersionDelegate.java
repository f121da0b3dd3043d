package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * The simple file version delegate of the stream recorders: versions the base file as
 * LiveStreamRecordSimpleFileVersionDelegate does, taking the path from an IStreamRecorder.
 */
@SuppressWarnings("deprecation")
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder streamRecorder)
	{
		// Only the base path is passed; stream name, start time and segment number play no part in
		// the name.
		return createFileName(streamRecorder.getBaseFilePath());
	}
}
