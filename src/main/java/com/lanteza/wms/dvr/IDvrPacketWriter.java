/*
 * Declares a writer that reports which of audio, video and data it can record and takes audio and
 * video codec info. It builds chunks with startChunk, addToChunk and endChunk, and sends
 * onMetaData packets with a packet timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	void addToChunk(DvrPacketHolder packetHolder);
	boolean canRecordAudio();
	boolean canRecordData();
	boolean canRecordVideo();
	void endChunk(long videoEndTimecode, long endTimecodeExpected);
	void sendOnMetadata(long packetTimecode, AMFPacket amfPacket);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	void startChunk(int chunkIndex, int videoCodec, int audioCodec, long packetTimecode, long chunkStart90);
}
