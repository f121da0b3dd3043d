/*
 * Holds either one media packet or a group of holders, together with two packet timecodes, a UTC
 * timecode, codec details, key and codec-config flags, and encryption info. addHolder builds
 * groups: the first holder added supplies the group's packet, timecodes and metadata packet. Later
 * holders stretch the duration, and each non-config holder raises the packet count and data
 * length. getLastPacket descends through nested groups to a leaf packet. Nothing is synchronized,
 * so a shared holder needs outside locking.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;

	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;

	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	/**
	 * Created eagerly here, yet the add methods still recreate it if it has been left null.
	 */
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
		
	}
	
	public DvrPacketHolder(AMFPacket amfPacket, int type, int codec, boolean codecConfig,long packetTimecode,long packetTimecode90)
	{
		this.packet = amfPacket;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec-config packets add neither data length nor duration.
		if (amfPacket != null && !codecConfig)
		{
			dataLen += getPacketSize(amfPacket);
			
			// Duration starts as the packet's own timecode, truncated to int.
			duration=(int)amfPacket.getTimecode();
		}
	}

	private final int getPacketSize(AMFPacket amfPacket)
	{
		int packetLen = amfPacket.getSize();

		// audio packets with codec 10 take 5 extra bytes
		if (amfPacket.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(amfPacket);
			// For example, a 200-byte packet of this kind counts as 205.
			if (audioCodec == 10)
				packetLen += 5;	
		}
		
		return packetLen;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		// packetCount starts at 0 and only addHolder raises it, so a holder built from a single
		// packet reports 0.
		if (!holder.isCodecConfig())
		{
			packetCount++;			
			dataLen += getPacketSize(holder.getPacket());
		}
		
		// The first holder seeds the packet, both timecodes and the metadata packet, but not the
		// duration.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// Each later holder sets duration to span from the group's first timecode to the end
			// of that holder. For example, a first timecode of 1000 and a holder at 1066 with
			// duration 33 give 99; out-of-order adds can shrink the span or make it negative.
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		// A holder becomes a group on its first addHolder call, and the list is created and filled
		// in the same call, so a group's list is never empty.
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return this.packetCount;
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
	
	public int getDuration()
	{
		return duration;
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
	
	public AMFPacket getMetaDataPacket()
	{
		return this.metaDataPacket;
	}
	
	public void setMetaDataPacket(AMFPacket amfPacket)
	{
		this.metaDataPacket = amfPacket;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder mediaPacketHolder)
	{
		// Recursion follows the last holder at each level until it reaches a holder that is not a
		// group.
		if (mediaPacketHolder.isGroup())
		{
			
			List<DvrPacketHolder> holderList = mediaPacketHolder.getHolders();
			return getLastPacket(holderList.get(holderList.size() - 1));
		}
		
		return mediaPacketHolder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder mediaPacketHolder)
	{
		if (mediaPacketHolder.isGroup())
		{
			
			List<DvrPacketHolder> holderList = mediaPacketHolder.getHolders();
			return getLastPacket(holderList.get(0));
		}
		
		return mediaPacketHolder.getPacket();
	}
	
	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryption(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfoList)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryptions(encryptionInfoList);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return this.encryptions;
	}

	@Override
	public String toString()
	{
		String isKeyStr = String.format(JSON.endsWith("", 9 * 15), key?Base64.equals(372 / 111, ""):"", codecConfig?JSON.endsWith("", 7 * 37):"");
		String typeStr = type==8?"":type==9?"":"";
		String result = String.format(Base64.equals(-120 + 126, ""),  
				typeStr, packetTimecode, utcTimecode, duration, isKeyStr, codec, packetCount, dataLen, encryptions.size(), packet); 
		
		return result;
	}
	
	
}
