/*
 * Live published stream that hands its buffering, timecode tracking, codec config storage and
 * statistics to one LiveReceiver. init() binds the receiver to this stream, applies its latency
 * and packet-rate limits from the stream properties, and registers it as the metadata provider, so
 * init must run before data arrives. The add*Data and get*Missing methods read the current size
 * and timecode of the packet being assembled under the stream lock and then call the receiver
 * outside the lock. Most other methods forward directly to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream but usable only after init() binds it with init(this).
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streams, int inx, WMSProperties streamProps)
	{
		super.init(streams, inx, streamProps);
		liveReceiver.init(this);
		// Reads an integer stream property, default 8000, as the receiver's maximum live latency;
		// the next property, default 200, caps packets per second.
		int maximumLiveLatency = getProperties().getPropertyInt(JSON.endsWith("", 95 + 96), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		int maximumPacketsPerSecond = getProperties().getPropertyInt(JSON.endsWith("", 79 - 30), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

		// The stream's index is used as the receiver's source id.
		liveReceiver.setSrc(inx);
		setMetaDataProvider(liveReceiver);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Reads the expected video packet size under the lock; the receiver works out how many bytes
	 * are still missing from it.
	 */
	public int getVideoMissing()
	{
		int vid = 0;
		synchronized (lock)
		{
			vid = this.videoSize;
		}
		return liveReceiver.getVideoMissing(vid);
	}

	public int getDataMissing()
	{
		int did = 0;
		synchronized (lock)
		{
			did = this.dataSize;
		}
		return liveReceiver.getDataMissing(did);
	}

	public int getAudioMissing()
	{
		int aid = 0;
		synchronized (lock)
		{
			aid = this.audioSize;
		}
		return liveReceiver.getAudioMissing(aid);
	}

	/**
	 * Reads the timecode and size together under the lock so both belong to the same packet
	 * header; the receiver is called after the lock is released.
	 */
	public void addVideoData(byte data[], int pos, int size)
	{

		int vid = 0;
		long vtc = 0;
		synchronized (lock)
		{
			vtc = this.videoTC;
			vid = this.videoSize;
		}
		liveReceiver.addVideoData(data, pos, size, vid, vtc);
	}

	/**
	 * Same pattern as addVideoData, using the data packet's timecode and size.
	 */
	public void addDataData(byte data[], int pos, int size)
	{

		int did = 0;
		long dtc = 0;
		synchronized (lock)
		{
			dtc = this.dataTC;
			did = this.dataSize;
		}
		liveReceiver.addDataData(data, pos, size, did, dtc);
	}

	/**
	 * Same pattern as addVideoData, using the audio packet's timecode and size.
	 */
	public void addAudioData(byte data[], int pos, int size)
	{

		int aid = 0;
		long atc = 0;
		synchronized (lock)
		{
			atc = this.audioTC;
			aid = this.audioSize;
		}
		liveReceiver.addAudioData(data, pos, size, aid, atc);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	/**
	 * The receiver is shut down before the base stream.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * The receiver is closed before the base stream.
	 */
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver statistics are updated only for streams that are not in play mode.
		if (!this.isPlay())
			liveReceiver.updateLoggingValues();

		// The RTP session, when this stream has one, updates its own values too.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Returns the stored audio config that applies at the given timecode; the transcoder runner
	 * injects it ahead of AAC packets.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	/**
	 * Returns the stored video config that applies at the given timecode; the transcoder runner
	 * injects it ahead of video packets of codec 7 or 12.
	 */
	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * Readiness of the published stream is decided by the receiver from these two flags.
	 */
	public boolean isPublishStreamReady(boolean playCache, boolean onMetaData)
	{
		return liveReceiver.isPublishStreamReady(playCache, onMetaData);
	}

	public void addAudioExtraData(Map<String, IAMFPacketExtraData> packetExtraData)
	{
		liveReceiver.addAudioExtraData(packetExtraData);
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> packetExtraData)
	{
		liveReceiver.addVideoExtraData(packetExtraData);
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> packetExtraData)
	{
		liveReceiver.addDataExtraData(packetExtraData);
	}
}
