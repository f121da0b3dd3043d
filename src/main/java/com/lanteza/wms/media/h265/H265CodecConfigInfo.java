/*
 * Holds the fields parsed from an H.265 video parameter set (vps_ fields) and sequence parameter
 * set (sps_ fields), and derives from them the frame size, display size and frame rate that the
 * base-class getters return. Callers fill the public fields, including sps_adjWidth and
 * sps_adjHeight, and must then call postParse; until then the size and rate getters return 0. The
 * whole-stream profile and level queries and getCodecStr use the VPS profile-tier-level block when
 * it is set and fall back to the SPS one. The per-sub-layer queries, interop constraints and
 * compatibility flags read only the VPS block.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

public class H265CodecConfigInfo extends CodecConfigInfoVideoBase
{
    public int vps_nuh_layer_id;
    public int vps_nuh_temporal_id_plus1;
    public int vps_video_parameter_set_id;
    public int vps_reserved_three_2bits;
    public int vps_max_layers_minus1;
    public int vps_max_sub_layers_minus1;
    public int vps_temporal_id_nesting_flag;
    public int vps_reserved_0xffff_16bits;
    public H265CodecConfigInfoProfileTierLevel vps_profile_tier_level;
    public int vps_num_units_in_tick;
    public int vps_time_scale;
    public int vps_poc_proportional_to_timing_flag;
    public int vps_num_ticks_poc_diff_one_minus1;
    public int vps_num_hrd_parameters;

    public int sps_nuh_layer_id;
    public int sps_nuh_temporal_id_plus1;
    public int sps_video_parameter_set_id;
    public int sps_max_sub_layers_minus1;
    public int sps_temporal_id_nesting_flag;
    public int sps_bit_depth_luma_minus8;
    public int sps_bit_depth_chroma_minus8;
    public int sps_log2_max_pic_order_cnt_lsb_minus4;
    public H265CodecConfigInfoProfileTierLevel sps_profile_tier_level;
    public int sps_seq_parameter_set_id;
    public int chroma_format_idc;
    public int separate_colour_plane_flag;
    public int pic_width_in_luma_samples;
    public int pic_height_in_luma_samples;
    public int conf_win_left_offset;
    public int conf_win_right_offset;
    public int conf_win_top_offset;
    public int conf_win_bottom_offset;
    public H265CodecConfigInfoVUIProfile vuiProfile;
    
    /**
     * Derived values kept beside the raw SPS fields; of these, postParse reads only sps_adjWidth
     * and sps_adjHeight.
     */
    public int sps_subWidthC;
    public int sps_subHeightC;
    public int sps_adjWidth;
    public int sps_adjHeight;
    public int sps_cropLeft;
    public int sps_cropRight;
    public int sps_cropTop;
    public int sps_cropBottom;

    public int frameWidth;
    public int frameHeight;
    public int displayWidth;
    public int displayHeight;
    public double frameRate;

	/**
	 * Reported by getNALUnitLen; it keeps the constructor default unless a caller assigns the
	 * public field.
	 */
	public int nalUnitLen;
	
	public H265CodecConfigInfo()
	{
		super();
	
	    vps_nuh_layer_id = 0;
	    vps_nuh_temporal_id_plus1 = 0;
	    vps_video_parameter_set_id = 0;
	    vps_reserved_three_2bits = 0;
	    vps_max_layers_minus1 = 0;
	    vps_max_sub_layers_minus1 = 0;
	    vps_temporal_id_nesting_flag = 0;
	    vps_reserved_0xffff_16bits = 0;
	    vps_profile_tier_level = null;
	    vps_num_units_in_tick = 0;
	    vps_time_scale = 0;
	    vps_poc_proportional_to_timing_flag = 0;
	    vps_num_ticks_poc_diff_one_minus1 = 0;
	    vps_num_hrd_parameters = 0;
	    
	    sps_nuh_layer_id = 0;
	    sps_nuh_temporal_id_plus1 = 0;
	    sps_video_parameter_set_id = 0;
	    sps_max_sub_layers_minus1 = 0;
	    sps_temporal_id_nesting_flag = 0;
	    sps_bit_depth_luma_minus8 = 0;
	    sps_bit_depth_chroma_minus8 = 0;
	    sps_log2_max_pic_order_cnt_lsb_minus4 = 0;
	    sps_profile_tier_level = null;
	    sps_seq_parameter_set_id = 0;
	    chroma_format_idc = 0;
	    separate_colour_plane_flag = 0;
	    pic_width_in_luma_samples = 0;
	    pic_height_in_luma_samples = 0;
	    conf_win_left_offset = 0;
	    conf_win_right_offset = 0;
	    conf_win_top_offset = 0;
	    conf_win_bottom_offset = 0;
	    vuiProfile = null;
	    
	    // The two sub-sampling factors start at 1, while every other numeric field starts at 0.
	    sps_subWidthC = 1;
	    sps_subHeightC = 1;
	    sps_adjWidth = 0;
	    sps_adjHeight = 0;
	    sps_cropLeft = 0;
	    sps_cropRight = 0;
	    sps_cropTop = 0;
	    sps_cropBottom = 0;
	
	    frameWidth = 0;
	    frameHeight = 0;
	    displayWidth = 0;
	    displayHeight = 0;
	    frameRate = 0;
		
		nalUnitLen = 4;
	}

	/**
	 * Prefers the VPS block, then the SPS block. getCodecStr relies on the null result when
	 * neither has been set.
	 */
	public H265CodecConfigInfoProfileTierLevel getProfileTier()
	{
        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level;
        if (sps_profile_tier_level != null)
        	return sps_profile_tier_level;
		
        return null;
	}
	
	/**
	 * The steps run in a fixed order: size, then aspect scaling, then rate. If either adjusted
	 * dimension is 0, the frame and display fields keep their earlier values, which is 0 after
	 * construction, so the aspect step also scales 0. Calling it twice applies the aspect scaling
	 * to the already-scaled width again only if the adjusted size is 0; otherwise the first step
	 * resets it.
	 */
	public void postParse()
	{
        // set the frame and display size from the adjusted size
        if (sps_adjWidth > 0 && sps_adjHeight > 0)
        {
        	frameWidth = sps_adjWidth;
        	frameHeight = sps_adjHeight;
        	displayWidth = sps_adjWidth;
        	displayHeight = sps_adjHeight;
        }
        // adjust display width with the sar info
        if(vuiProfile != null && vuiProfile.aspect_ratio_info_present_flag > 0)
        {
        	// Only the width is scaled, with integer division. Example: an adjusted size of
        	// 1440x1080 with SAR 4:3 gives displayWidth 1440*4/3 = 1920, while displayHeight stays
        	// 1080.
        	if(vuiProfile.sar_width > 0 && vuiProfile.sar_height > 0)
        	{
        		// adjust the width
        		displayWidth = (displayWidth*vuiProfile.sar_width)/vuiProfile.sar_height;
        	}
        }
        // set the frame rate, rounded to two decimals
        if(vuiProfile != null)
        {
        	// The rate is time_scale / (2 * num_units_in_tick), scaled by 100, rounded, then
        	// divided by 100. Example: 60000 and 1001 give 6000000 / 2002 = 2997.0029, which
        	// rounds to 2997, so frameRate is 29.97. If either value is 0, frameRate keeps its
        	// prior value.
        	if(vuiProfile.vui_num_units_in_tick > 0 && vuiProfile.vui_time_scale > 0)
        	{
        		frameRate = (double)(vuiProfile.vui_time_scale * 100) / (vuiProfile.vui_num_units_in_tick * 2);
        		frameRate = (double)Math.round(frameRate) / 100;
        	}
        }
	}
	
	@Override
	public int getFrameWidth()
	{
		return frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Uses the VPS block first, then the SPS block, and returns 0 when neither is set. getLevel
	 * below follows the same order for the level.
	 */
	@Override
	public int getProfile()
	{
        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level.general_profile_idc;
        if (sps_profile_tier_level != null)
        	return sps_profile_tier_level.general_profile_idc;
		
        return 0;
	}

	@Override
	public int getLevel()
	{
        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level.general_level_idc;
        if (sps_profile_tier_level != null)
        	return sps_profile_tier_level.general_level_idc;
		
        return 0;
	}

	@Override
	public int getCodec()
	{
		// Fixed value that does not depend on any parsed field.
		return 12;
	}

	/**
	 * Builds the codec string from getProfileTier in this order: profile-space code, profile idc,
	 * compatibility word in hex, tier marker, level idc, and finally a constraint-flag suffix.
	 * Without any profile-tier-level block it returns a short fixed string instead.
	 */
	public String getCodecStr()
	{
        H265CodecConfigInfoProfileTierLevel profileTier = getProfileTier();
        if(profileTier == null)
        	return JSON.endsWith("", 436 / 72);
        
        String profile_space_code = "";
        // Only profile spaces 1 to 3 select a code. 0 and any other value leave the code empty.
        switch (profileTier.general_profile_space) {
            case 1: profile_space_code = ""; break;
            case 2: profile_space_code = ""; break;
            case 3: profile_space_code = ""; break;
            default: break;
        }
        
        String profTierStr = JSON.endsWith("", 62 + 73);
        profTierStr += "";
        profTierStr += profile_space_code;
        profTierStr += profileTier.general_profile_idc;

        int profile_compatibility = profileTier.getCompatibilityFlags(true);
        profTierStr += "";
        // Integer.toHexString writes the packed flags without leading zeros and treats a negative
        // int as unsigned, giving eight hex digits.
        profTierStr += Integer.toHexString(profile_compatibility);

        profTierStr += "";
        profTierStr += (profileTier.general_tier_flag > 0) ? "" : "";
        profTierStr += profileTier.general_level_idc;
        
        // The suffix stops at the last set flag in the order progressive, interlaced, non-packed,
        // frame-only. Example: with only interlaced set, the interlaced branch emits the
        // progressive and interlaced values. With frame-only set, all four are emitted. With none
        // set, a fixed ending is appended.
        if (profileTier.general_frame_only_constraint_flag > 0)
        {
            profTierStr += JSON.endsWith("", 709 / 112);
            profTierStr += profileTier.general_progressive_source_flag;
            profTierStr += "";
            profTierStr += profileTier.general_interlaced_source_flag;
            profTierStr += "";
            profTierStr += profileTier.general_non_packed_constraint_flag;
            profTierStr += "";
            profTierStr += profileTier.general_frame_only_constraint_flag;
        }
        else if (profileTier.general_non_packed_constraint_flag > 0)
        {
            profTierStr += JSON.endsWith("", 9 + 13);
            profTierStr += profileTier.general_progressive_source_flag;
            profTierStr += "";
            profTierStr += profileTier.general_interlaced_source_flag;
            profTierStr += "";
            profTierStr += profileTier.general_non_packed_constraint_flag;
        }
        else if (profileTier.general_interlaced_source_flag > 0)
        {
            profTierStr += JSON.endsWith("", 279 / 87);
            profTierStr += profileTier.general_progressive_source_flag;
            profTierStr += "";
            profTierStr += profileTier.general_interlaced_source_flag;
        }
        else if (profileTier.general_progressive_source_flag > 0)
        {
            profTierStr += JSON.endsWith("", 33 + 13);
            profTierStr += profileTier.general_progressive_source_flag;
        }
        else
        {
            profTierStr += JSON.endsWith("", 12 - -20);
        }

        return profTierStr;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}

	/**
	 * Returns the sub-layer entry when the index is non-negative and inside that array; otherwise
	 * it returns the VPS general value. It never consults the SPS block and returns 0 without a
	 * VPS block. Example: an index of -1 always yields the general profile space.
	 */
	public int getProfileSpace(int subLayerIdx)
	{
		if(subLayerIdx >= 0 && vps_profile_tier_level != null)
		{
			if(vps_profile_tier_level.sub_layer_profile_space != null && vps_profile_tier_level.sub_layer_profile_space.length > subLayerIdx)
			{
				return vps_profile_tier_level.sub_layer_profile_space[subLayerIdx];
			}
		}

        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level.general_profile_space;
		
        return 0;
	}

	/**
	 * Same lookup as getProfileSpace, applied to the profile idc.
	 */
	public int getProfileId(int subLayerIdx)
	{
        // check for sub layer
		if(subLayerIdx >= 0 && vps_profile_tier_level != null)
		{
			if(vps_profile_tier_level.sub_layer_profile_idc != null && vps_profile_tier_level.sub_layer_profile_idc.length > subLayerIdx)
			{
				return vps_profile_tier_level.sub_layer_profile_idc[subLayerIdx];
			}
		}

        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level.general_profile_idc;
		
        return 0;
	}

	/**
	 * Same lookup as getProfileSpace, applied to the tier flag.
	 */
	public int getTierFlag(int subLayerIdx)
	{
        // check for sub layer
		if(subLayerIdx >= 0 && vps_profile_tier_level != null)
		{
			if(vps_profile_tier_level.sub_layer_tier_flag != null && vps_profile_tier_level.sub_layer_tier_flag.length > subLayerIdx)
			{
				return vps_profile_tier_level.sub_layer_tier_flag[subLayerIdx];
			}
		}

        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level.general_tier_flag;
		
        return 0;
	}

	/**
	 * Same lookup as getProfileSpace, applied to the level idc.
	 */
	public int getLevelId(int subLayerIdx)
	{
        // check for sub layer
		if(subLayerIdx >= 0 && vps_profile_tier_level != null)
		{
			if(vps_profile_tier_level.sub_layer_level_idc != null && vps_profile_tier_level.sub_layer_level_idc.length > subLayerIdx)
			{
				return vps_profile_tier_level.sub_layer_level_idc[subLayerIdx];
			}
		}

        if (vps_profile_tier_level != null)
        	return vps_profile_tier_level.general_level_idc;
		
        return 0;
	}

	/**
	 * The result always has 6 slots, and only slots 0 to 3 carry flags: progressive, interlaced,
	 * non-packed and frame-only. Slots 4 and 5 stay 0. Without a VPS block, all six slots are 0.
	 */
	public int[] getInteropConstraints(int subLayerIdx)
	{
        int[] constraints = new int[6];

        if (vps_profile_tier_level == null)
        	return constraints;
        
        // The bound is vps_max_sub_layers_minus1, not the array length. Example: a value of 2
        // sends indices 0 and 1 to the sub-layer flags, and index 2 or higher to the general
        // flags.
        if(subLayerIdx >= 0 && subLayerIdx < vps_max_sub_layers_minus1)
		{
        	constraints[0] = vps_profile_tier_level.sub_layer_progressive_source_flag[subLayerIdx];
        	constraints[1] = vps_profile_tier_level.sub_layer_interlaced_source_flag[subLayerIdx];
        	constraints[2] = vps_profile_tier_level.sub_layer_non_packed_constraint_flag[subLayerIdx];
        	constraints[3] = vps_profile_tier_level.sub_layer_frame_only_constraint_flag[subLayerIdx];
        	constraints[4] = 0;
            return constraints;
		}
		
    	constraints[0] = vps_profile_tier_level.general_progressive_source_flag;
    	constraints[1] = vps_profile_tier_level.general_interlaced_source_flag;
    	constraints[2] = vps_profile_tier_level.general_non_packed_constraint_flag;
    	constraints[3] = vps_profile_tier_level.general_frame_only_constraint_flag;
    	constraints[4] = 0;

    	return constraints;
	}

	/**
	 * Returns a copy, so callers can change it without touching the stored flags. It uses the same
	 * sub-layer bound as getInteropConstraints, and returns 32 zeros when there is no VPS block.
	 */
	public int[] getProfileCompatibilityFlag(int subLayerIdx)
	{
        int[] out = null;

        if (vps_profile_tier_level != null)
		{
            if (subLayerIdx >= 0 && subLayerIdx < vps_max_sub_layers_minus1)
            {
            	out = new int[vps_profile_tier_level.sub_layer_profile_compatibility_flag[subLayerIdx].length];
            	System.arraycopy(vps_profile_tier_level.sub_layer_profile_compatibility_flag[subLayerIdx], 0, out, 0, vps_profile_tier_level.sub_layer_profile_compatibility_flag[subLayerIdx].length);
            }
            else
            {
            	out = new int[vps_profile_tier_level.general_profile_compatibility_flag.length];
            	System.arraycopy(vps_profile_tier_level.general_profile_compatibility_flag, 0, out, 0, vps_profile_tier_level.general_profile_compatibility_flag.length);
               
            }
		}
		else
		{
            out = new int[32];
		}

        return out;
	}


   
 
}
