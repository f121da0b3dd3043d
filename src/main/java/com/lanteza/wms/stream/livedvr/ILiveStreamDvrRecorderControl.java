/*
 * Decides, per recorder name and stream, whether the stream is DVR-recorded.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
