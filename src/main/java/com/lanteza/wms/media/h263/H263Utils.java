package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReader;

// H.263 (ITU-T H.263) picture header: PSC, TR, PTYPE and, for source format 7, PLUSPTYPE
public class H263Utils
{
	/**
	 * Returns null for fewer than 5 bytes, a missing start code, bad PTYPE marker bits, source
	 * format 0, or any read error such as running past len.
	 */
	public static H263Frame decodeH263Header(byte[] buffer, int offset, int len)
	{
		if (buffer == null || len < 5 || offset < 0 || offset + len > buffer.length)
			return null;
		try
		{
			BitReader bb = new BitReader(buffer, offset, len);
			// picture start code: 0000 0000 0000 0000 1000 00
			if (bb.getInt(22) != 0x20)
				return null;
			H263Frame frame = new H263Frame();
			frame.temporalReference = bb.getInt(8);
			// The second bit is read only when the first is 1, so the order of the two reads
			// matters.
			if (bb.getInt(1) != 1 || bb.getInt(1) != 0)
				return null;
			bb.skip(3); // split screen, document camera, freeze picture release
			frame.sourceFormat = bb.getInt(3);
			if (frame.sourceFormat == 0)
				return null;
			if (frame.sourceFormat != 7)
			{
				frame.pictureCodingType = bb.getInt(1);
				// Picture coding type 0 is intra, so the frame is a key frame.
				frame.frameType = (frame.pictureCodingType == 0) ? 1 : 2;
			}
			else
			{
				// The 18 OPPTYPE bits are present only when UFEP is 1; otherwise the picture type
				// follows at once.
				int ufep = bb.getInt(3);
				if (ufep == 1)
					bb.skip(18); // OPPTYPE
				int pictureTypeCode = bb.getInt(3);
				frame.pictureCodingType = pictureTypeCode;
				if (pictureTypeCode == 0)
					frame.frameType = 1; // I picture
				else if (pictureTypeCode == 3)
					frame.frameType = 3; // B picture
				else
					frame.frameType = 2;
			}
			return frame;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
