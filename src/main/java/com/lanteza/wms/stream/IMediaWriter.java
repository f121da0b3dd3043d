/*
 * Contract for writing a stream out. Packets arrive as parallel lists of audio, video and data
 * buffers and timecodes, plus cue-point packets. Flags mark completion and whether to close once
 * complete, and metadata can be added by key.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	long getDuration();
	void putMetaData(String key, AMFData value);
	void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	void setParent(IMediaStream stream);
	void setVersionFile(boolean versionFile);
	void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List fileOnCuePointPackets, boolean complete, boolean closeOnComplete);
}
