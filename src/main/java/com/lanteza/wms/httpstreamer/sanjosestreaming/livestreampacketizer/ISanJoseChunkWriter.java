/*
 * Declares an HDS chunk writer. startChunk takes a stream mode, codecs and a timecode; then come
 * addToChunk and endChunk. It also takes codec info and metadata, has a reset, and reports
 * per-media packetize flags.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	void addToChunk(SanJosePacketHolder holder);
	void endChunk(long timecode);
	boolean isPacketizeAudio();
	boolean isPacketizeData();
	boolean isPacketizeVideo();
	void resetStream();
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	void setMetaData(SanJosePacketHolder holder);
	void startChunk(int chunkStreamMode, int chunkVideoCodec, int chunkAudioCodec, long timecode);
}
