/*
 * Holds the parsed fields of an H.265 profile_tier_level structure as public fields with no
 * parsing of its own: one set of general-layer values plus parallel per-sub-layer arrays. Its only
 * computed result packs the 32 general compatibility flags into one int, either with flag 0 in bit
 * 31 or, reversed, with flag 0 in bit 0.
 */
package com.lanteza.wms.media.h265;

public class H265CodecConfigInfoProfileTierLevel
{
	public int general_profile_space;
	public int general_tier_flag;
	public int general_profile_idc;
	public int[] general_profile_compatibility_flag = new int[32];
	public int general_progressive_source_flag;
	public int general_interlaced_source_flag;
	public int general_non_packed_constraint_flag;
	public int general_frame_only_constraint_flag;
	public long general_reserved_zero_44bits;
	public int general_level_idc;

	/**
	 * These sub-layer arrays start out null, unlike general_profile_compatibility_flag, so they
	 * must be allocated before anything is stored in them.
	 */
	public int[] sub_layer_profile_present_flag;
	public int[] sub_layer_level_present_flag;
	public int[] reserved_zero_2bits;
	public int[] sub_layer_profile_space;
	public int[] sub_layer_tier_flag;
	public int[] sub_layer_profile_idc;
	public int[][] sub_layer_profile_compatibility_flag;
	public int[] sub_layer_progressive_source_flag;
	public int[] sub_layer_interlaced_source_flag;
	public int[] sub_layer_non_packed_constraint_flag;
	public int[] sub_layer_frame_only_constraint_flag;
	public long[] sub_layer_reserved_zero_44bits;
	public int[] sub_layer_level_idc;

	// the 32 general_profile_compatibility_flags as an int, flag 0 in the most significant bit
	public int getCompatibilityFlags()
	{
		return getCompatibilityFlags(false);
	}

	// reverse: flag 0 in the least significant bit (bit order of the codecs string of RFC 6381)
	public int getCompatibilityFlags(boolean reverse)
	{
		int flags = 0;
		// Reads indices 0 to 31, so the flag array must hold at least 32 entries; any nonzero
		// entry counts as set.
		for (int i = 0; i < 32; i++)
		{
			if (general_profile_compatibility_flag[i] != 0)
				flags |= reverse ? (1 << i) : (1 << (31 - i));
		}
		return flags;
	}
}
