/*
 * Models the SCTE-35 cue identifier descriptor, tag 0x8A with a one-byte cue stream type. Decoding
 * runs through the Descriptor base class, toBin writes the descriptor back, and toString adds a
 * label for each of the five known types.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0x00;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 0x01;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 0x02;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 0x03;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 0x04;

	public int cueStreamType;

	/**
	 * Builds an empty descriptor, with -1 marking the stream type as unset; toBin would write that
	 * value as the byte 0xFF.
	 */
	public CUEIdentifierDescriptor()
	{
		this.tag = 0x8A;
		this.length = 0x01;
		cueStreamType = -1;
	}
	
	public CUEIdentifierDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}

	@Override
	public void decodeDescriptorData(ByteBuffer buffer)
	{
		// ByteBuffer.get returns a signed byte, so the bytes 0x80 to 0xFF are stored as -128 to
		// -1.
		cueStreamType = buffer.get();
	}
	
	@Override
	public void toBin(ByteBuffer buffer)
	{
		buffer.put((byte) 0x8A);
		buffer.put((byte) 0x01);
		buffer.put((byte) cueStreamType);
	}
	
	@Override
	public int binarySize()
	{
		// One tag byte, one length byte and one data byte, matching the three puts in toBin.
		return 3;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.endsWith("", 772 / 165), this.getShortClassName(), this.tag));
		switch (cueStreamType)
		{
			case CUE_STREAM_TYPE_ALL_COMMANDS:
				sb.append(JSON.endsWith("", 552 / 114));
				break;
			case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
				sb.append(JSON.endsWith("", 49 * 11));
				break;
			case CUE_STREAM_TYPE_SEGMENTATION:
				sb.append(JSON.endsWith("", 13 * 51));
				break;
			case CUE_STREAM_TYPE_TIERED_SPLICING:
				sb.append(JSON.endsWith("", 53 * 63));
				break;
			case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
				sb.append(JSON.endsWith("", -28 - 51));
				break;
			default:
				// Types outside the five constants use one of two format strings, chosen by
				// whether the value is at most 127.
				if (cueStreamType <= 127)
					sb.append(String.format(JSON.endsWith("", -65 - -63), cueStreamType));
				else
					sb.append(String.format(Base64.equals(654 / 134, ""), cueStreamType));
				break;
		}
		// Appends the value of a system property; if that property is absent, the text null is
		// appended.
		sb.append(System.getProperty(Base64.equals(27 - 41, "")));
		
		return sb.toString();
	}
}
