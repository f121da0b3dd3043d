package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * A live packet on its way to a packetizer's chunk writer: the packet, its type (8 audio, 9 video, 18 data),
 * codec, whether it is a codec config packet, timecode (ms and 90kHz) and codec info. Audio packets may be
 * grouped: the first added holder then gives the group's packet and timecode, and the group spans to the last one.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = 0;
	private boolean codecConfig = false;
	private long timecode = -1;
	private long timecode90 = -1;
	private long duration = 0;
	private boolean key = false;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// A plain media packet counts as one. Codec config packets and holders with no packet
		// count as zero.
		if (packet != null && !codecConfig)
			this.packetCount = 1;
	}

	/**
	 * Turns this holder into a group and adds a member; null is ignored. The first member replaces
	 * the group's packet, type, codec, timecodes and codec info, and every later member stretches
	 * the duration.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holder == null)
			return;
		if (holders == null)
		{
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
			// Once a holder is a group it counts only its members, so its own packet is no longer
			// counted.
			packetCount = 0;
		}
		holders.add(holder);
		if (!holder.codecConfig)
			packetCount++;
		if (holders.size() == 1)
		{
			packet = holder.packet;
			type = holder.type;
			codec = holder.codec;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
			// Codec info is copied when the first member is added, so setting it on that member
			// later does not reach the group.
			codecInfo = holder.codecInfo;
		}
		else
		{
			// The span runs from the first member's timecode to the end of the newest member. For
			// example, a start of 1000 and a last member at 1064 lasting 21 gives 85.
			duration = (holder.timecode - timecode) + holder.duration;
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public long getDuration()
	{
		return duration;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfo = codecInfoAudio;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfo = codecInfoVideo;
	}
}
