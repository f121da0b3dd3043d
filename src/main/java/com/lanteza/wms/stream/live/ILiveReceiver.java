/*
 * Declares the receiving side of a live stream. Packets enter per track through the add data
 * calls, each given a buffer, offset, length, packet size and timecode. Codec config packets and
 * extra data are added separately, and flush, trim, close and shutdown act on what is held.
 * Extending IMediaStreamMetaDataProvider, a receiver also serves metadata. Getters expose codec
 * ids, config packets looked up by timecode, the last key frame and packet, and the packets to
 * play.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

/**
 * The receiving side of a live stream (LiveReceiver and its Null/repeater variants), as used by MediaStreamLiveAbstract.
 */
public interface ILiveReceiver extends IMediaStreamMetaDataProvider
{
	void addAudioCodecConfigPacket(long timecode, AMFPacket audioCodecConfigPacket);
	void addAudioData(byte[] buf, int offset, int len, int packetSize, long absoluteTC);
	void addAudioExtraData(Map<String,IAMFPacketExtraData> extraData);
	void addDataData(byte[] buf, int offset, int len, int packetSize, long timecode);
	void addDataExtraData(Map<String,IAMFPacketExtraData> extraData);
	void addVideoCodecConfigPacket(long timecode, AMFPacket videoCodecConfigPacket);
	void addVideoData(byte[] buf, int offset, int len, int packetSize, long absoluteTC);
	void addVideoExtraData(Map<String,IAMFPacketExtraData> extraData);
	void close();
	void flush();
	AMFPacket getAudioCodecConfigPacket(long timecode);
	int getAudioCodecId();
	int getAudioMissing(int defaultValue);
	int getDataMissing(int defaultValue);
	long getFirstPacketTC();
	/**
	 * Per track there are three timecode getters: last received, last flushed and last sent.
	 * Overall flush values (time, timecode, RT timecode) sit beside them, as do the first, last
	 * and maximum packet timecodes.
	 */
	long getLastFlushAudioTC();
	long getLastFlushDataTC();
	long getLastFlushRTTimecode();
	long getLastFlushTime();
	long getLastFlushTimecode();
	long getLastFlushVideoTC();
	AMFPacket getLastKeyFrame();
	AMFPacket getLastPacket();
	long getLastPacketTC();
	long getLastReceivedAudioTC();
	long getLastReceivedDataTC();
	long getLastReceivedVideoTC();
	long getLastSentAudioTC();
	long getLastSentDataTC();
	long getLastSentVideoTC();
	ILiveStreamPacketizer getLiveStreamPacketizer(String sid);
	long getMaxTimecode();
	int getPacketCount();
	List<AMFPacket> getPlayPackets();
	long getTimecodeOffset();
	AMFPacket getVideoCodecConfigPacket(long timecode);
	int getVideoCodecId();
	int getVideoMissing(int defaultValue);
	void init(IMediaStream stream);
	boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo);
	void resetTimecodes();
	void setAudioCodecId(int audioCodecId);
	void setMaximumLiveLatency(int latency);
	void setMaximumPacketsPerSecond(int maximumPacketsPerSecond);
	void setSrc(int src);
	void setVideoCodecId(int videoCodecId);
	void shutdown();
	void startAudioPacket();
	void startDataPacket();
	void startVideoPacket();
	void trim();
	void updateLoggingValues();
}
