/*
 * Interface for building a chunk in steps: startChunk opens it with the stream mode, codecs and
 * start timecodes, addToChunk takes packets, endChunk closes it, and the isPacketize methods
 * report which tracks it takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	void addToChunk(CupertinoPacketHolder packetHolder);
	void endChunk(long timecode);
	boolean isPacketizeAudio();
	boolean isPacketizeData();
	boolean isPacketizeVideo();
	void resetStream();
	void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	void startChunk(int streamMode, int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, long timecode, long timecode90);
}
