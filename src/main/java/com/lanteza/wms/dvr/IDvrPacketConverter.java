/*
 * Builds DvrChunk objects from a DvrPacketHolder for audio, video and data, given a DVR start in
 * milliseconds, a sequence number and a duration; the onMetaData variant takes an absolute
 * timecode and one AMF packet instead.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	DvrChunk createDvrAudioChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder holder);
	DvrChunk createDvrDataChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder holder);
	DvrChunk createDvrOnMetadataChunk(long dvrStartMS, long absTimecode, AMFPacket onMetaDataPacket);
	DvrChunk createDvrVideoChunk(long dvrStartMS, int sequenceNumber, int durationMS, DvrPacketHolder holder);
}
