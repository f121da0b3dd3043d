package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * HDS (F4F) helpers: sizes of abst strings and the FLV tag form of packets that fills F4F mdat boxes.
 */
public class SanJoseUtilities
{
	public static final int FLV_TAG_HEADER_SIZE = 11;
	public static final int FLV_PREVIOUS_TAG_SIZE = 4;

	/**
	 * The size of a string in an abst/asrt/afrt box: its bytes plus the terminating 0.
	 */
	public static int getABSTStringLength(String str)
	{
		// Counts bytes in the platform default charset, not characters. A null string gives 1, the
		// terminator alone.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The packet as one FLV tag: 11-byte tag header (type, 24-bit size, 24+8-bit timestamp, stream id 0),
	 * the packet data and the 4-byte previous-tag-size. Null when the holder has no packet.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder packetHolder)
	{
		if (packetHolder == null)
			return null;
		AMFPacket packet = packetHolder.getPacket();
		if (packet == null)
			return null;

		int dataSize = packet.getSize();
		byte[] data = packet.getData();
		int type = packetHolder.getType() > 0 ? packetHolder.getType() : packet.getType();
		long timecode = packetHolder.getTimecode();

		byte[] block = new byte[FLV_TAG_HEADER_SIZE + dataSize + FLV_PREVIOUS_TAG_SIZE];
		int p = 0;
		// Only the low 5 bits of the type go into the tag's type byte.
		block[p++] = (byte)(type & 0x1F);
		block[p++] = (byte)(dataSize >> 16);
		block[p++] = (byte)(dataSize >> 8);
		block[p++] = (byte)dataSize;
		block[p++] = (byte)(timecode >> 16);
		block[p++] = (byte)(timecode >> 8);
		block[p++] = (byte)timecode;
		// Bits 24 to 31 of the timecode go into the extended timestamp byte, which comes after the
		// lower 24 bits.
		block[p++] = (byte)(timecode >> 24);
		block[p++] = 0;
		block[p++] = 0;
		block[p++] = 0;
		// If data is shorter than dataSize, the rest of the payload stays zero. The sizes written
		// in the tag still use dataSize.
		if (dataSize > 0 && data != null)
			System.arraycopy(data, 0, block, p, Math.min(dataSize, data.length));
		p += dataSize;
		// For example, dataSize 100 gives a previous-tag-size of 111 and a block of 115 bytes.
		int tagSize = FLV_TAG_HEADER_SIZE + dataSize;
		block[p++] = (byte)(tagSize >> 24);
		block[p++] = (byte)(tagSize >> 16);
		block[p++] = (byte)(tagSize >> 8);
		block[p++] = (byte)tagSize;
		return block;
	}
}
