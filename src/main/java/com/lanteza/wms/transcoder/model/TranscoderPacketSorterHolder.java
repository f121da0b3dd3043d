package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.Map;

/**
 * One outgoing packet held by the packet sorter: its type (8 audio, 9 video, 18 data), timecode,
 * bytes (as fragments) and extra data, and the sender that publishes it once released.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	/**
	 * A packet's bytes may come in several pieces, and the fragments keep the order they were
	 * added in.
	 */
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		// Only the len bytes of buffer starting at offset belong to this packet.
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}
}
