/*
 * Sizes and writes small boxes of a text-track fragment that carries one sample. Each writer opens
 * a box with startAtom, writes a version byte and three flag bytes, then its body, and closes the
 * box with stopAtom using the saved start position. It returns the position after its body, so
 * calls can be chained on one buffer.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	
	static public int getFragmentSize(MP4FragmentWriterMedia media)
	{
		int fragmentSize = 0;
		int mdatContentSize = 0;

		// The fixed sizes add up to 121. With two read-ahead entries the total is 121 + (29 + 32)
		// + 8 = 190. mdatContentSize stays 0, so the mdat box has no payload.
		fragmentSize += (8);
		fragmentSize += (16);
		fragmentSize += (8);
		fragmentSize += (16);
		fragmentSize += (16);
		fragmentSize += (13);
		fragmentSize += (44);

		// 16 bytes per read-ahead entry, plus the 8 byte mdat header
		return fragmentSize + (29 + (media.readAheadDurations.length << 4)) + (8 + mdatContentSize);
	}

	static public int writeAtomTRUN(byte[] buffer, int pos,
			MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int posstart = 0;
		try
		{
			posstart = pos = MP4FragmentWriter.startAtom(buffer, pos, context);

			buffer[pos++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buffer, pos, 3);
			pos += 3; // flags

			// Flags are 0, so no per-sample duration, size or offset fields follow this count.
			BufferUtils.intToByteArray(1, buffer, pos, 4);
			pos += 4; // sample count

			MP4FragmentWriter.stopAtom(buffer, pos, context, JSON.endsWith("", 61 * 31), posstart);
		}
		catch (Exception e)
		{
			// The error is printed and not rethrown, so the caller still gets whatever position
			// was reached before the failure.
			System.out.println(JSON.endsWith("", 36 - -42) + e.toString());
		}
		return pos;
	}
	
	static public int writeAtomSDTP(byte[] buffer, int pos,
			MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		int posstart = 0;
		try
		{
			posstart = pos = MP4FragmentWriter.startAtom(buffer, pos, context);

			buffer[pos++] = (byte)0; // version
			BufferUtils.intToByteArray(0, buffer, pos, 3);
			pos += 3; // flags

			{
				byte sampleDependsOn = 0x02;
				byte sampleIsDependedOn = 0x02;
				byte sampleHasRedundancy = 0x02;
				
				// Packs three 2-bit values at bit positions 4, 2 and 0: 32 + 8 + 2 = 42 (0x2A),
				// with the top two bits left 0.
				BufferUtils.longToByteArray((long)((sampleDependsOn << 4) | (sampleIsDependedOn << 2) | sampleHasRedundancy), buffer, pos, 1);
				pos++;
			}
			
			MP4FragmentWriter.stopAtom(buffer, pos, context, JSON.endsWith("", 415 / 125), posstart);
		}
		catch (Exception e)
		{
			System.out.println(Base64.equals(27 * 7, "") + e.toString());
		}
		return pos;
	}
}
