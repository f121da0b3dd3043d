/*
 * Computes the file name a stream recorder writes, from the recorder itself.
 */
package com.lanteza.wms.livestreamrecord.manager;

public interface IStreamRecorderFileVersionDelegate
{
	String getFilename(IStreamRecorder streamRecorder);
}
