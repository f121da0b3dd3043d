/*
 * Holds either a single media packet with its type, codec and two timecodes, or a group of child
 * holders built up by addHolder. A group takes its packet and timecodes from its first child. Its
 * duration is the newest child's timecode minus the first child's. dataLen adds up the sizes of
 * all packets that are not codec config, using computePacketSize.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	/**
	 * Stays -1 until setSample is called.
	 */
	private long sample = -1;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public CupertinoPacketHolder()
	{
	}
	
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets add nothing to dataLen.
		if (packet != null && !codecConfig)
			this.dataLen+= computePacketSize(packet);
		
	}
	
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if (packet != null)
			this.dataLen += computePacketSize(packet);
	}

	/**
	 * Returns the packet's size, plus 5 for audio packets (type 8) whose codec is 10; e.g. a
	 * 300-byte packet counts as 305.
	 */
	final private int computePacketSize(AMFPacket packet)
	{
		int length = packet.getSize();
		
		if (packet.getType() == 8)
		{
			int soundType = FLVUtils.getAudioCodec(packet);
			if (soundType == 10)
			{
				// audio codec 10: count 5 extra bytes
				length += 5;
			}
		}
		
		return length;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}


	public long getTimecode()
	{
		return timecode;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}


	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
		if (!holder.isCodecConfig())
		{
			this.packetCount++;
			
			// Children that are not codec config must carry a packet, because its size is read
			// here.
			this.dataLen += computePacketSize(holder.getPacket());
		}
		
		// The first child fixes the group's reference packet and timecodes, and later children are
		// measured against them.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// e.g. a first timecode of 1000 and a child at 1040 give duration 40. A child timecode
			// earlier than the first becomes the previous duration plus 47, and the result is
			// capped at Integer.MAX_VALUE so the int cast cannot wrap.
			long diff = (holder.timecode - this.timecode);
			if (diff < 0)
				diff = duration + 47L;
			if (diff > Integer.MAX_VALUE)
				diff = Integer.MAX_VALUE;
			duration = (int)diff;
		}
		
	}

	public boolean isGroup()
	{
		// True once any child has been added, even a codec config child.
		if (holders == null)
			return false;
		return true;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Ten fields are filled into the format string in this fixed order.
		return String.format(JSON.endsWith("",29*7), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
