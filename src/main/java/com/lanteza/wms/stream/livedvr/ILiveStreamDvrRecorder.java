/*
 * Contract of a live stream DVR recorder that records a stream in chunks marked by startChunk and
 * endChunk. It also has getAndSetStartStream, startStream, handlePacket and resetStream with the
 * same signatures as ILiveStreamPacketizer, whose runner calls startStream only when the stream
 * swapped in differs from the one returned.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;

public interface ILiveStreamDvrRecorder
{
	void endChunk(long videoEndTimecode, long endTimecodeExpected);
	IApplicationInstance getAppInstance();
	LicenseHolder getLicenseHolder();
	void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	void sendOnMetadata(long packetTimecode, AMFPacket amfPacket);
	void setDvrRecorderId(int idx);
	void shutdown();
	IMediaStream getAndSetStartStream(IMediaStream stream);
	void startStream(IMediaStream stream);
	void handlePacket(IMediaStream stream, AMFPacket packet);
	void resetStream(IMediaStream stream);
	void startChunk(int chunkIndex, int videoCodec, int audioCodec, long packetTimecode, long chunkStart90);
}
