/*
 * Contract for writing a live packetizer's chunks. startChunk opens a chunk with its type, codecs,
 * start timecode, repeater context and CENC info, addToChunk takes packet holders, and endChunk
 * closes the chunk at a timecode. The isPacketize and isValid methods report which tracks and
 * codecs the writer accepts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	void addToChunk(LiveStreamPacketizerPacketHolder packetHolder);
	void endChunk(long startTimecode);
	boolean isPacketizeAudio();
	boolean isPacketizeData();
	boolean isPacketizeVideo();
	boolean isValidAudioCodec(int codecId);
	boolean isValidVideoCodec(int codecId);
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	void startChunk(int chunkType, int videoCodecId, int audioCodecId, long startTimecode, String repeaterContext, CencInfo encInfo);
}
