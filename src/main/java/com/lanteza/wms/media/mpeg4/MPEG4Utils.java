/*
 * Walks MPEG-4 Part 2 byte streams unit by unit, using the 00 00 01 start codes found by the
 * shared findStartCode scanner. decodeConfigBytes takes profile and level from a VOS unit and
 * sizes, aspect ratio and timing from a VOL unit, creating its result only when one of them
 * appears, so other input gives null. extractCodecBytes copies the bytes from the first start code
 * up to the first VOP. formatPacket reads the coding type of the first VOP to set the packet's
 * frame type and then merges the packet into one fragment.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-4 Part 2 visual (ISO/IEC 14496-2): configuration headers (VOS/VO/VOL) and VOP coding types
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_VOP = 0xB6;

	/**
	 * Pixel aspect ratios indexed by aspect_ratio_info 0 to 5, with index 0 also mapped to 1:1;
	 * codes 6 to 14 are outside the table and leave the ratio unset.
	 */
	private static final int[][] ASPECT_RATIOS = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	private static int findStartCode(byte[] buf, int from, int end)
	{
		// The bound p + 3 < end keeps the code byte at p + 3 inside the range callers read, so a
		// start code whose code byte would fall at or past end is not found.
		for (int p = from; p + 3 < end; p++)
		{
			if (buf[p] == 0 && buf[p + 1] == 0 && buf[p + 2] == 1)
				return p;
		}
		return -1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int offset, int len)
	{
		// Fewer than four bytes cannot hold a start code plus its code byte.
		if (buf == null || len < 4)
			return null;
		// Clamps the scan to the array, so a len that runs past the end of buf stops at
		// buf.length.
		int end = Math.min(buf.length, offset + len);
		MPEG4CodecConfigInfo info = null;
		int p = findStartCode(buf, offset, end);
		while (p >= 0)
		{
			int code = buf[p + 3] & 0xFF;
			int next = findStartCode(buf, p + 4, end);
			// Each unit's payload runs from the byte after its code byte up to the next start
			// code, or to end for the last unit.
			int unitEnd = next < 0 ? end : next;
			if (code == STARTCODE_VOS && p + 4 < end)
			{
				if (info == null)
					info = new MPEG4CodecConfigInfo();
				// Example: an indication byte of 0xF5 gives profile 15 and level 5.
				info.profile_and_level_indication = buf[p + 4] & 0xFF;
				info.profile = (info.profile_and_level_indication >> 4) & 0x0F;
				info.level = info.profile_and_level_indication & 0x0F;
			}
			else if (code >= 0x20 && code <= 0x2F && unitEnd - (p + 4) > 0)
			{
				if (info == null)
					info = new MPEG4CodecConfigInfo();
				try
				{
					// The BitReader is limited to this unit so a VOL read cannot run into the next
					// header; if it runs out, the fields read before the failure stay set.
					decodeVOL(info, new BitReader(buf, p + 4, unitEnd - (p + 4)));
				}
				catch (Exception e)
				{
					// truncated VOL header: keep what was read
				}
			}
			p = next;
		}
		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, BitReader bb)
	{
		bb.skip(1); // random_accessible_vol
		info.vo_type = bb.getInt(8);
		int verid = 1;
		// is_object_layer_identifier: when it is set, a 4-bit verid and 3 priority bits follow;
		// otherwise the version is 1.
		if (bb.getInt(1) == 1)
		{
			verid = bb.getInt(4);
			bb.skip(3);
		}
		info.vo_ver_id = verid;
		info.aspect_ratio_info = bb.getInt(4);
		// Code 15 is the extended form, carrying an explicit 8-bit width and 8-bit height.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = bb.getInt(8);
			info.aspect_ratio_info_den = bb.getInt(8);
		}
		else if (info.aspect_ratio_info < ASPECT_RATIOS.length)
		{
			info.aspect_ratio_info_num = ASPECT_RATIOS[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = ASPECT_RATIOS[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = bb.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			bb.skip(2); // chroma_format
			bb.skip(1); // low_delay
			// When vbv_parameters is set, its fixed 79 bits of rate, buffer-size and occupancy
			// fields with their markers are skipped.
			if (bb.getInt(1) == 1) // vbv_parameters
				bb.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
		}
		info.shape = bb.getInt(2);
		// A grayscale shape (3) in a version other than 1 carries 4 extra shape-extension bits.
		if (info.shape == 3 && verid != 1)
			bb.skip(4);
		bb.skip(1); // marker
		// vop_time_increment_resolution, stored as the time-base denominator.
		info.time_base_den = bb.getInt(16);
		bb.skip(1); // marker
		info.fixed_vop_rate = bb.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			// The fixed increment takes the fewest bits whose range reaches the resolution, with a
			// minimum of 1; for example, 30000 needs 15 bits (32768) and 25 needs 5.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = bb.getInt(bits);
		}
		// Width and height exist only for rectangular shape (0); other shapes leave frameWidth and
		// frameHeight untouched.
		if (info.shape == 0)
		{
			bb.skip(1);
			info.frameWidth = bb.getInt(13);
			bb.skip(1);
			info.frameHeight = bb.getInt(13);
			bb.skip(1);
			info.progressive_frame = bb.getInt(1) == 1 ? 0 : 1; // interlaced flag
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled by the pixel aspect ratio; for example, 352 at 12:11 gives 384.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		if (info.fixed_vop_rate == 1 && info.time_base_num > 0)
			info.frameRate = (double)Math.round(info.time_base_den * 100.0 / info.time_base_num) / 100;
	}

	// the configuration headers in front of the first VOP; null when they hold no VOL
	public static byte[] extractCodecBytes(byte[] frameData)
	{
		if (frameData == null)
			return null;
		int end = frameData.length;
		int configEnd = end;
		boolean hasVOL = false;
		int p = findStartCode(frameData, 0, end);
		// The configuration starts at the first start code, so any bytes before it are dropped.
		int configStart = p;
		while (p >= 0)
		{
			int code = frameData[p + 3] & 0xFF;
			if (code == STARTCODE_VOP)
			{
				// Stops at the first VOP; without a VOP, the configuration runs to the end of the
				// data.
				configEnd = p;
				break;
			}
			if (code >= 0x20 && code <= 0x2F)
				hasVOL = true;
			p = findStartCode(frameData, p + 4, end);
		}
		// Requires at least one VOL unit and a non-empty span.
		if (!hasVOL || configStart < 0 || configEnd <= configStart)
			return null;
		byte[] config = new byte[configEnd - configStart];
		System.arraycopy(frameData, configStart, config, 0, config.length);
		return config;
	}

	public static byte[] extractCodecBytes(RTPPacket videoPacket)
	{
		return videoPacket == null ? null : extractCodecBytes(videoPacket.toArray());
	}

	// sets the frame type from the first VOP (I: key frame, B: disposable, P/S: inter frame); false when the packet holds no VOP
	public static boolean formatPacket(RTPPacket videoPacket, byte[] codecConfig)
	{
		if (videoPacket == null)
			return false;
		int size = videoPacket.getSize();
		byte[] buf = videoPacket.toArray();
		if (buf == null)
			return false;
		// Scans only up to the smaller of the reported size and the array length.
		size = Math.min(size, buf.length);

		int p = findStartCode(buf, 0, size);
		while (p >= 0)
		{
			if ((buf[p + 3] & 0xFF) == STARTCODE_VOP)
				break;
			p = findStartCode(buf, p + 4, size);
		}
		// p + 4 >= size means the byte holding the coding type is missing.
		if (p < 0 || p + 4 >= size)
			return false;

		// vop_coding_type is the top two bits of the byte after the VOP start code: 0 is I, 1 is
		// P, 2 is B, 3 is S.
		int vopCodingType = (buf[p + 4] >> 6) & 0x03;
		// Frame type defaults to 2 and is changed only for I (to 1) and B (to 3).
		int frameType = 2;
		if (vopCodingType == 0)
			frameType = 1;
		else if (vopCodingType == 2)
			frameType = 3;

		videoPacket.setFrameType(frameType);
		// The existing fragments are replaced by a single fragment over buf from 0 to size, so the
		// packet's data is contiguous afterwards.
		videoPacket.clearFragments();
		videoPacket.addFragment(new PacketFragment(buf, 0, size));
		return true;
	}
}
