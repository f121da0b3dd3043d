/*
 * Computes the file name for an ILiveStreamRecord from the recorder itself.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordFileVersionDelegate
{
	String getFilename(ILiveStreamRecord instance);
}
