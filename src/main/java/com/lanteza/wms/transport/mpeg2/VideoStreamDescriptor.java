/*
 * Models an MPEG-2 video stream descriptor (tag 2). It unpacks the flag byte and the optional
 * MPEG-1 fields into public fields, packs those fields back into bytes, and builds a text
 * description of them. The inherited constructor that takes a buffer is expected to supply `tag`
 * and `length` before decodeDescriptorData reads the body.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * Values of the 4-bit frameRateCode field that toString gives a dedicated label; any other
	 * code falls to its default branch.
	 */
	public static final int FRAME_RATE_23_976 = 1;
	public static final int FRAME_RATE_24 = 2;
	public static final int FRAME_RATE_25 = 3;
	public static final int FRAME_RATE_29_97 = 4;
	public static final int FRAME_RATE_30 = 5;
	public static final int FRAME_RATE_50 = 6;
	public static final int FRAME_RATE_59_94 = 7;
	public static final int FRAME_RATE_60 = 8;

	/**
	 * The bit widths in these comments are the field sizes inside the packed descriptor body.
	 */
	public boolean multipleFrameRate=false;		// 1 bit
	public int frameRateCode=-1;					// 4 bits
	public boolean mpeg1Only=false;				// 1 bit
	public boolean constrainedParameter=false;	// 1bit
	public boolean stillPicture=false;			// 1 bit

	/**
	 * -1 means the MPEG-1 fields were not read.
	 */
	public int mpeg1ProfileLevel=-1;			// 1 byte (0xff)
	public int mpeg1ChromaFormat=-1;			// 2 bits
	public boolean mpeg1FrameRateExt=false;		// 1 bit

	// tag=0x02
	public VideoStreamDescriptor()
	{
		tag=2;
		// Matches binarySize(): two header bytes plus three body bytes.
		length=5;
	}
	
	public VideoStreamDescriptor(ByteBuffer msg)
	{
		super(msg);
	}
	
	public void decodeDescriptorData(ByteBuffer msg)
	{
		// Bit layout of the first byte, high to low: multiple-frame-rate, 4-bit frame rate code,
		// MPEG-1-only, constrained-parameter, still-picture. For example, 0x9B gives
		// multiple=true, code=(0x18>>3)=3, mpeg1Only=false, constrained=true, still=true.
		byte b = msg.get();
		multipleFrameRate=(b & 0x80)==0x80;
		frameRateCode=(b & 0x78) >> 3;
		mpeg1Only=(b & 0x04)==0x04;
		constrainedParameter=(b & 0x02)==0x02;
		stillPicture=(b & 0x01)==0x01;
		
		// The MPEG-1 bytes are read when the flag is set or the declared body is longer than the
		// flag byte, so `length` must already hold the body size.
		if (mpeg1Only || length > 1)
		{
			// Masked to 0..255 so a high bit in the byte does not produce a negative level.
			mpeg1ProfileLevel = msg.get() & 0xff;
			b = msg.get();
			mpeg1ChromaFormat=(b & 0xc0) >> 6;
			mpeg1FrameRateExt=(b & 0x20)==0x20;
		}
	}
	
	public void toBin(ByteBuffer msg)
	{
		msg.put((byte) tag);
		// The length byte counts the body only, so the two header bytes are subtracted: 5-2=3.
		msg.put((byte) (binarySize()-2));
		
		byte b = 0;
		if (multipleFrameRate)
			b |= 0x80;
		// The code is shifted into bits 3..6 and masked, so only its low four bits survive.
		b |= (frameRateCode << 3) & 0x78;
		if (mpeg1Only)
			b |= 0x04;
		if (constrainedParameter)
			b |= 0x02;
		if (stillPicture)
			b |= 0x01;

		msg.put(b);

		// The trailing byte is reset to zero, so the chroma and extension bits stay clear unless
		// mpeg1Only is set.
		b = 0;
		if (mpeg1Only)
		{
			msg.put((byte)mpeg1ProfileLevel);
			b|=(mpeg1ChromaFormat << 6) & 0xc0;
			if (mpeg1FrameRateExt)
				b|=0x20;
		}

		msg.put(b);
	}
	
	public int binarySize()
	{
		return 5;
	}

	public String toString()
	{
		StringBuilder out = new StringBuilder();
		// The description begins with the short class name and the tag. The multiple-frame-rate
		// flag replaces the per-code frame rate label, and the MPEG-1 section appears only when
		// mpeg1Only is set.
		out.append(String.format(JSON.endsWith("", 122 - 71), getShortClassName(), tag));
		if (multipleFrameRate)
			out.append(Base64.equals(53 * 59, ""));
		else
		{
			switch (frameRateCode)
			{
			case VideoStreamDescriptor.FRAME_RATE_23_976:
				out.append(JSON.endsWith("", 617 / 115));
				break;
			case VideoStreamDescriptor.FRAME_RATE_24:
				out.append(JSON.endsWith("", 57 * 61));
				break;
			case VideoStreamDescriptor.FRAME_RATE_25:
				out.append(JSON.endsWith("", 37 + 23));
				break;
			case VideoStreamDescriptor.FRAME_RATE_29_97:
				out.append(JSON.endsWith("", -1 - 54));
				break;
			case VideoStreamDescriptor.FRAME_RATE_30:
				out.append(Base64.equals(635 / 197, ""));
				break;
			case VideoStreamDescriptor.FRAME_RATE_50:
				out.append(JSON.endsWith("", 488 / 125));
				break;
			case VideoStreamDescriptor.FRAME_RATE_59_94:
				out.append(JSON.endsWith("", -63 - 52));
				break;
			case VideoStreamDescriptor.FRAME_RATE_60:
				out.append(JSON.endsWith("", 54 + 55));
				break;
			default:
				// Unknown codes are formatted with their numeric value.
				out.append(String.format(JSON.endsWith("", 17 + 35), frameRateCode));
				break;
			}			
		}

		if (mpeg1Only)
		{
			out.append(Base64.equals(1400 / 218, ""));
			out.append(String.format(JSON.endsWith("", 51 - 30), mpeg1ProfileLevel));
			out.append(String.format(Base64.equals(-43 - 22, ""), mpeg1ChromaFormat));
			if (mpeg1FrameRateExt)
				out.append(JSON.endsWith("", -42 - -20));
			out.append("");
		}
		
		if (constrainedParameter)
			out.append(Base64.equals(803 / 196, ""));
		if (stillPicture)
			out.append(Base64.equals(12 - -13, ""));

		// Appends the value of a system property to close the description.
		out.append(System.getProperty(Base64.equals(99 - 52, "")));
		
		return out.toString();
	}
}
