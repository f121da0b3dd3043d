/*
 * Parses and builds H.265 codec configuration data. decodeHVCC walks the parameter-set arrays of
 * an hvcC-style record, unescapes each VPS or SPS unit and hands a BitReader to decodeVPS or
 * decodeSPS. Both decoders fill one shared H265CodecConfigInfo and use decodeProfileTierLevel for
 * the profile block. codecConfigInfoToHVCC works the other way: it decodes the VPS and SPS for
 * profile and format fields, then writes a configuration record followed by VPS, SPS and PPS
 * arrays. The frame helpers walk length-prefixed NAL units in a frame buffer to classify
 * keyframes, collect parameter sets or SEI units, and log unit types.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.util.ArrayList;
import java.util.List;

/* Utility functions for H.265 */
public class H265Utils
{
	/**
	 * Used as the logger key in the catch blocks of the decoders.
	 */
	public static final Class<H265Utils> CLASS = H265Utils.class;
	public static final String CLASSNAME = "";

	/**
	 * When aspect_ratio_idc equals this value, explicit 16-bit SAR width and height follow in the
	 * VUI; any other value is used as a row index into H264Utils.pixel_aspect.
	 */
	public final static int EXTENDED_SAR = 0xff;
	/**
	 * Byte width of the length prefix in front of each NAL unit in frame buffers, used by the
	 * overloads that take no nalLengthSize.
	 */
	public static final int DEFAULT_NALUNITSIZE_LENGTH = 4;
	/**
	 * Count of fixed bytes before the array-count byte of an hvcC record; decodeHVCC reads the NAL
	 * length size from the last of them, index 21.
	 */
	public static final int HVCC_HEADER_SIZE = 22;
	public static final String CODEC_ID_STR = "";
	public static final String CODEC_ID_STR_ALT = "";
	public static final String CODEC_DATA_ID_STR = "";

	/**
	 * Six-bit nal_unit_type values, taken from the first header byte of a unit as (b >> 1) & 0x3F;
	 * 32, 33 and 34 select VPS, SPS and PPS handling in the hvcC and frame walkers.
	 */
	public static final int NAL_TYPE_SLICE_ORD_0 = 0;
	public static final int NAL_TYPE_SLICE_ORD_1 = 1;
	public static final int NAL_TYPE_SLICE_TSA_2 = 2;
	public static final int NAL_TYPE_SLICE_TSA_3 = 3;
	public static final int NAL_TYPE_SLICE_STSA_4 = 4;
	public static final int NAL_TYPE_SLICE_STSA_5 = 5;
	public static final int NAL_TYPE_SLICE_RADL_6 = 6;
	public static final int NAL_TYPE_SLICE_RADL_7 = 7;
	public static final int NAL_TYPE_SLICE_RASL_8 = 8;
	public static final int NAL_TYPE_SLICE_RASL_9 = 9;
	public static final int NAL_TYPE_SLICE_BLA_16 = 16;
	public static final int NAL_TYPE_SLICE_BLA_17 = 17;
	public static final int NAL_TYPE_SLICE_BLA_18 = 18;
	public static final int NAL_TYPE_SLICE_IDR_19 = 19;
	public static final int NAL_TYPE_SLICE_IDR_20 = 20;
	public static final int NAL_TYPE_SLICE_CRA = 21;
	public static final int NAL_TYPE_SLICE_VPS = 32;
	public static final int NAL_TYPE_SLICE_SPS = 33;
	public static final int NAL_TYPE_SLICE_PPS = 34;
	public static final int NAL_TYPE_SLICE_AUD = 35;
	public static final int NAL_TYPE_SLICE_EOS = 36;
	public static final int NAL_TYPE_SLICE_EOB = 37;
	public static final int NAL_TYPE_SLICE_FILLER = 38;
	public static final int NAL_TYPE_SLICE_SEI_PREFIX = 39;
	public static final int NAL_TYPE_SLICE_SEI_SUFFIX = 40;

	public static final String ONMETADATA_PARAM_SPROPVPS = "";
	public static final String ONMETADATA_PARAM_SPROPSPS = "";
	public static final String ONMETADATA_PARAM_SPROPPPS = "";

	/**
	 * Reads a profile_tier_level structure from bb's current position; bitsToRead is the
	 * max-sub-layers-minus-1 count, so 0 means there is only the 96-bit general part
	 * (2+1+5+32+4+44+8) and no sub-layer arrays are assigned.
	 */
	public static H265CodecConfigInfoProfileTierLevel decodeProfileTierLevel(H265CodecConfigInfo config, BitReader bb, int bitsToRead)
	{
		H265CodecConfigInfoProfileTierLevel profile = new H265CodecConfigInfoProfileTierLevel();

		profile.general_profile_space = bb.getInt(2);
		profile.general_tier_flag = bb.getInt(1);
		profile.general_profile_idc = bb.getInt(5);

		// Compatibility flags are read one bit each, so index 0 holds the first bit of the 32-bit
		// field.
		for (int i = 0; i < 32; i++)
			profile.general_profile_compatibility_flag[i] = bb.getInt(1);

		profile.general_progressive_source_flag = bb.getInt(1);
		profile.general_interlaced_source_flag = bb.getInt(1);
		profile.general_non_packed_constraint_flag = bb.getInt(1);
		profile.general_frame_only_constraint_flag = bb.getInt(1);

		// 44 bits do not fit an int, hence getLong.
		profile.general_reserved_zero_44bits = bb.getLong(44);

		profile.general_level_idc = bb.getInt(8);

		if (bitsToRead > 0)
		{
			// The profile-present and level-present flags are interleaved per sub-layer, two bits
			// each, and they decide which sub-layer blocks are read below.
			profile.sub_layer_profile_present_flag = new int[bitsToRead];
			profile.sub_layer_level_present_flag = new int[bitsToRead];
			for (int i = 0; i < bitsToRead; i++)
			{
				profile.sub_layer_profile_present_flag[i] = bb.getInt(1);
				profile.sub_layer_level_present_flag[i] = bb.getInt(1);
			}
		}

		if (bitsToRead > 0)
		{
			// Pads the flag section to 16 bits: slots from bitsToRead up to 7 each take 2 bits,
			// for example bitsToRead 1 gives 2 flag bits plus 7 × 2 padding bits; lower slots of
			// the 8-entry array stay 0.
			profile.reserved_zero_2bits = new int[8];
			for (int i = bitsToRead; i < 8; i++)
			{
				profile.reserved_zero_2bits[i] = bb.getInt(2);
			}
		}
		if (bitsToRead > 0)
		{

			profile.sub_layer_profile_space = new int[bitsToRead];
			profile.sub_layer_tier_flag = new int[bitsToRead];
			profile.sub_layer_profile_idc = new int[bitsToRead];
			profile.sub_layer_profile_compatibility_flag = new int[bitsToRead][];
			profile.sub_layer_progressive_source_flag = new int[bitsToRead];
			profile.sub_layer_interlaced_source_flag = new int[bitsToRead];
			profile.sub_layer_non_packed_constraint_flag = new int[bitsToRead];
			profile.sub_layer_frame_only_constraint_flag = new int[bitsToRead];
			profile.sub_layer_reserved_zero_44bits = new long[bitsToRead];
			profile.sub_layer_level_idc = new int[bitsToRead];
			for (int i = 0; i < bitsToRead; i++)
			{
				// A sub-layer contributes an 88-bit profile block only when its profile flag is
				// set and a level byte only when its level flag is set; entries without flags keep
				// 0 and their compatibility row is not allocated.
				if (profile.sub_layer_profile_present_flag[i] > 0)
				{
					profile.sub_layer_profile_space[i] = bb.getInt(2);
					profile.sub_layer_tier_flag[i] = bb.getInt(1);
					profile.sub_layer_profile_idc[i] = bb.getInt(5);
					profile.sub_layer_profile_compatibility_flag[i] = new int[32];
					for (int j = 0; j < 32; j++)
						profile.sub_layer_profile_compatibility_flag[i][j] = bb.getInt(1);

					profile.sub_layer_progressive_source_flag[i] = bb.getInt(1);
					profile.sub_layer_interlaced_source_flag[i] = bb.getInt(1);
					profile.sub_layer_non_packed_constraint_flag[i] = bb.getInt(1);
					profile.sub_layer_frame_only_constraint_flag[i] = bb.getInt(1);
					profile.sub_layer_reserved_zero_44bits[i] = bb.getLong(44);
				}
				if (profile.sub_layer_level_present_flag[i] > 0)
				{
					profile.sub_layer_level_idc[i] = bb.getInt(8);
				}
			}
		}

		return (profile);
	}

	/**
	 * Fills the sps_* fields, chroma and size fields and the optional VUI profile of config from
	 * an unescaped SPS unit that starts with its NAL header; the field order must match the
	 * bitstream, because each read moves bb forward.
	 */
	public static void decodeSPS(H265CodecConfigInfo config, BitReader bb)
	{
		try
		{
			// These two reads pass the start of the NAL unit header, including the unit type, so
			// the next reads take the layer id and temporal id.
			bb.skip();

			bb.getInt(6);

			config.sps_nuh_layer_id = bb.getInt(6);
			config.sps_nuh_temporal_id_plus1 = bb.getInt(3);
			config.sps_video_parameter_set_id = bb.getInt(4);
			config.sps_max_sub_layers_minus1 = bb.getInt(3);
			config.sps_temporal_id_nesting_flag = bb.getInt(1);

			// The sub-layer count from just above sizes the sub-layer part of the profile block.
			config.sps_profile_tier_level = decodeProfileTierLevel(config, bb, config.sps_max_sub_layers_minus1);

			// From here many fields are unsigned exp-Golomb codes, so their bit widths vary and
			// cannot be skipped by a fixed count.
			config.sps_seq_parameter_set_id = bb.readExpGolomb();
			config.chroma_format_idc = bb.readExpGolomb();
			// The separate colour plane flag is present only for 4:4:4 chroma.
			if (config.chroma_format_idc == 3)
			{
				config.separate_colour_plane_flag = bb.getInt(1);
			}

			// subWidthC and subHeightC are the chroma subsampling factors that turn
			// conformance-window offsets into luma samples; values outside 0 to 3 leave both
			// fields unchanged.
			switch (config.chroma_format_idc)
			{
			case 0: // MONOCHROME
				config.sps_subWidthC = 1;
				config.sps_subHeightC = 1;
				break;
			case 1: // 4:2:0
				config.sps_subWidthC = 2;
				config.sps_subHeightC = 2;
				break;
			case 2: // 4:2:2
				config.sps_subWidthC = 2;
				config.sps_subHeightC = 1;
				break;
			case 3: // 4:4:4
				config.sps_subWidthC = 1;
				config.sps_subHeightC = 1;
				break;
			}

			config.pic_width_in_luma_samples = bb.readExpGolomb();
			config.pic_height_in_luma_samples = bb.readExpGolomb();

			// When the flag is clear the four offsets are not read and keep whatever config
			// already held.
			int conformance_window_flag = bb.getInt(1);
			if (conformance_window_flag > 0)
			{
				config.conf_win_left_offset = bb.readExpGolomb();
				config.conf_win_right_offset = bb.readExpGolomb();
				config.conf_win_top_offset = bb.readExpGolomb();
				config.conf_win_bottom_offset = bb.readExpGolomb();
			}

			// Offsets are coded in chroma units, so they are scaled to luma samples here.
			config.sps_cropLeft = config.conf_win_left_offset * config.sps_subWidthC;
			config.sps_cropRight = config.conf_win_right_offset * config.sps_subWidthC;
			config.sps_cropTop = config.conf_win_top_offset * config.sps_subHeightC;
			config.sps_cropBottom = config.conf_win_bottom_offset * config.sps_subHeightC;

			// Example: coded 1920x1088 in 4:2:0 with bottom offset 4 gives cropBottom 8 and
			// adjHeight 1080, with width unchanged.
			config.sps_adjWidth = config.pic_width_in_luma_samples - (config.sps_cropLeft + config.sps_cropRight);
			config.sps_adjHeight = config.pic_height_in_luma_samples - (config.sps_cropTop + config.sps_cropBottom);

			// The bit depths are kept because codecConfigInfoToHVCC writes them into the record.
			config.sps_bit_depth_luma_minus8 = bb.readExpGolomb();
			config.sps_bit_depth_chroma_minus8 = bb.readExpGolomb();
			config.sps_log2_max_pic_order_cnt_lsb_minus4 = bb.readExpGolomb();

			int sub_layer_ordering_info_present_flag = bb.getInt(1);
			int numTemporalLayers = 0;

			// With ordering info present there is one entry per sub-layer from 0 up to the
			// maximum, otherwise only one for the top sub-layer; for max_sub_layers_minus1 2 that
			// is 9 or 3 exp-Golomb reads.
			if (sub_layer_ordering_info_present_flag > 0)
			{
				numTemporalLayers = 0;
			}
			else
			{
				numTemporalLayers = config.sps_max_sub_layers_minus1;
			}

			for (int i = numTemporalLayers; i <= config.sps_max_sub_layers_minus1; i++)
			{
				// Each entry holds three exp-Golomb values, read only to advance the reader.
				bb.readExpGolomb();
				bb.readExpGolomb();
				bb.readExpGolomb();
			}

			// Six exp-Golomb size and depth fields of coding and transform blocks, read only to
			// reach later fields.
			bb.readExpGolomb();
			bb.readExpGolomb();
			bb.readExpGolomb();

			bb.readExpGolomb();
			bb.readExpGolomb();
			bb.readExpGolomb();

			int scaling_list_enabled_flag = bb.getInt(1);
			if (scaling_list_enabled_flag > 0)
			{
				int sps_infer_scaling_list_flag = bb.getInt(1);

				if (sps_infer_scaling_list_flag > 0)
				{
					// Size class 3 has 2 matrices and the others 6; each matrix is either
					// predicted from another (one exp-Golomb delta) or coded explicitly.
					for (int sizeId = 0; sizeId < 4; sizeId++)
					{
						for (int matrixId = 0; matrixId < ((sizeId == 3) ? 2 : 6); matrixId++)
						{
							int scaling_list_pred_mode_flag = bb.getInt(1);
							if (scaling_list_pred_mode_flag == 0)
							{
								int scaling_list_pred_matrix_id_delta = bb.readExpGolomb();
							}
							else
							{
								// coefNum is min(64, 1 << (4 + 2 × sizeId)): sizeId 0 gives 16,
								// sizeId 1 gives 64, and larger sizes are capped at 64.
								int coefNum = Math.min(64, (1 << (4 + (sizeId << 1))));

								// A DC coefficient precedes the deltas only for size classes 2 and
								// 3.
								if (sizeId > 1)
								{
									int scaling_list_dc_coef_minus8 = bb.readExpGolombSigned();
								}

								for (int i = 0; i < coefNum; i++)
								{
									int delta_scaling_list = bb.readExpGolombSigned();
								}
							}
						}
					}
				}
			}

			// Two one-bit flags read only to advance the reader.
			bb.getInt(1);
			bb.getInt(1);

			int pcm_enabled_flag = bb.getInt(1);
			// PCM parameters are two 4-bit bit depths, two exp-Golomb sizes and one flag, all
			// skipped.
			if (pcm_enabled_flag > 0)
			{
				bb.getInt(4);
				bb.getInt(4);

				bb.readExpGolomb();
				bb.readExpGolomb();

				bb.getInt(1);
			}

			int num_short_term_ref_pic_sets = bb.readExpGolomb();
			// num_short_term_ref_pic_sets shall be in the range of 0 to 64, inclusive
			if (num_short_term_ref_pic_sets < 0 || num_short_term_ref_pic_sets > 64)
				throw new IllegalArgumentException("num_short_term_ref_pic_sets out of range: " + num_short_term_ref_pic_sets);

			// Each short-term reference picture set is either coded explicitly or predicted from
			// an earlier set.
			if (num_short_term_ref_pic_sets > 0)
			{
				// Records how many delta POCs each explicitly coded set has, so a later predicted
				// set knows how many flags to read.
				int DeltaRpsNumDeltaPocs[] = new int[num_short_term_ref_pic_sets];
				for (int i = 0; i < num_short_term_ref_pic_sets; i++)
				{
					int interRefPicSetPredFlag = 0;
					// The first set has no earlier set to predict from, so its prediction flag is
					// not coded and stays 0.
					if (i > 0)
						interRefPicSetPredFlag = bb.getInt(1);

					if (interRefPicSetPredFlag > 0)
					{
						int delta_idx_minus1 = 0;
						if (i == num_short_term_ref_pic_sets)
							delta_idx_minus1 = bb.readExpGolomb();

						int delta_rps_sign = bb.getInt(1);
						int abs_delta_rps_minus1 = bb.readExpGolomb();

						// With delta_idx_minus1 0 the reference is the immediately preceding set,
						// for example i 3 refers to set 2.
						int ref_rps_idx = i - (delta_idx_minus1 + 1);

						int NumDeltaPocs = DeltaRpsNumDeltaPocs[ref_rps_idx];
						// A predicted set carries NumDeltaPocs + 1 used flags, each followed by a
						// use-delta flag when it is 0.
						for (int j = 0; j <= NumDeltaPocs; j++)
						{
							int used_by_curr_pic_flag = bb.getInt(1);

							if (used_by_curr_pic_flag == 0)
							{
								int use_delta_flag = bb.getInt(1);
							}
						}
					}
					else
					{
						int num_negative_pics = bb.readExpGolomb();
						int num_positive_pics = bb.readExpGolomb();
						// each count is bounded by sps_max_dec_pic_buffering_minus1 (at most 15)
						if (num_negative_pics < 0 || num_negative_pics > 16 || num_positive_pics < 0 || num_positive_pics > 16)
							throw new IllegalArgumentException("short term ref pic count out of range");

						// Example: 2 negative and 1 positive pictures store 3 for this set.
						DeltaRpsNumDeltaPocs[i] = num_negative_pics + num_positive_pics;

						for (int j = 0; j < num_negative_pics; j++)
						{
							int delta_poc_s0_minus1 = bb.readExpGolomb();
							int used_by_curr_pic_s0_flag = bb.getInt(1);
						}
						for (int j = 0; j < num_positive_pics; j++)
						{
							int delta_poc_s1_minus1 = bb.readExpGolomb();
							int used_by_curr_pic_s1_flag = bb.getInt(1);
						}
					}
				}
			}

			int long_term_ref_pics_present_flag = bb.getInt(1);
			if (long_term_ref_pics_present_flag > 0)
			{
				int num_long_term_ref_pics_sps = bb.readExpGolomb();
				// num_long_term_ref_pics_sps shall be in the range of 0 to 32, inclusive
				if (num_long_term_ref_pics_sps < 0 || num_long_term_ref_pics_sps > 32)
					throw new IllegalArgumentException("num_long_term_ref_pics_sps out of range: " + num_long_term_ref_pics_sps);
				// Each long-term entry is read as a value and a flag only to advance the reader.
				for (int i = 0; i < num_long_term_ref_pics_sps; i++)
				{
					int lt_ref_pic_poc_lsb_sps = bb.readExpGolomb();
					int used_by_curr_pic_lt_sps_flag = bb.getInt(1);
				}
			}

			// Both flags are read only to reach the VUI presence flag.
			int sps_temporal_mvp_enabled_flag = bb.getInt(1);
			int strong_intra_smoothing_enabled_flag = bb.getInt(1);

			int vui_parameters_flag = bb.getInt(1);
			if (vui_parameters_flag > 0)
			{

				// A fresh VUI profile is allocated only when VUI is present; otherwise
				// config.vuiProfile is not touched.
				config.vuiProfile = new H265CodecConfigInfoVUIProfile();
				
				// aspect_ratio
				config.vuiProfile.aspect_ratio_info_present_flag = bb.getInt(1);
				if (config.vuiProfile.aspect_ratio_info_present_flag > 0)
				{
					config.vuiProfile.aspect_ratio_idc = bb.getInt(8);
					if (config.vuiProfile.aspect_ratio_idc == EXTENDED_SAR)
					{
						config.vuiProfile.sar_width = bb.getInt(16);
						config.vuiProfile.sar_height = bb.getInt(16);
					}
					else
					{
						// Table row [0] is the width and [1] the height; an index outside the
						// table throws and is logged by the catch below.
						config.vuiProfile.sar_width = H264Utils.pixel_aspect[config.vuiProfile.aspect_ratio_idc][0];
						config.vuiProfile.sar_height = H264Utils.pixel_aspect[config.vuiProfile.aspect_ratio_idc][1];
					}
				}

				// overscan
				config.vuiProfile.aspect_ratio_info_present_flag = bb.getInt(1);
				if (config.vuiProfile.aspect_ratio_info_present_flag > 0)
				{
					config.vuiProfile.overscan_appropriate_flag = bb.getInt(1);
				}

				// video_signal_type
				config.vuiProfile.video_signal_type_present_flag = bb.getInt(1);
				// Video format and range are read only when signal type info is present, and the
				// three 8-bit colour fields only when colour description is present as well.
				if (config.vuiProfile.video_signal_type_present_flag > 0)
				{
					config.vuiProfile.video_format = bb.getInt(3);
					config.vuiProfile.video_full_range_flag = bb.getInt(1);
					config.vuiProfile.colour_description_present_flag = bb.getInt(1);
					if (config.vuiProfile.colour_description_present_flag > 0)
					{
						config.vuiProfile.colour_primaries = bb.getInt(8);
						config.vuiProfile.transfer_characteristics = bb.getInt(8);
						config.vuiProfile.matrix_coeffs = bb.getInt(8);
					}
				}

				// Chroma sample locations are exp-Golomb values for the top and bottom field.
				config.vuiProfile.chroma_loc_info_present_flag = bb.getInt(1);
				if (config.vuiProfile.chroma_loc_info_present_flag > 0)
				{
					config.vuiProfile.chroma_sample_loc_type_top_field = bb.readExpGolomb();
					config.vuiProfile.chroma_sample_loc_type_bottom_field = bb.readExpGolomb();
				}

				config.vuiProfile.neutral_chroma_indication_flag = bb.getInt(1);
				config.vuiProfile.field_seq_flag = bb.getInt(1);
				config.vuiProfile.frame_field_info_present_flag = bb.getInt(1);
				// Default display window offsets are kept as coded and are not scaled like the
				// conformance window.
				config.vuiProfile.default_display_window_flag = bb.getInt(1);
				if (config.vuiProfile.default_display_window_flag > 0)
				{
					config.vuiProfile.def_disp_win_left_offset = bb.readExpGolomb();
					config.vuiProfile.def_disp_win_right_offset = bb.readExpGolomb();
					config.vuiProfile.def_disp_win_top_offset = bb.readExpGolomb();
					config.vuiProfile.def_disp_win_bottom_offset = bb.readExpGolomb();
				}

				// timing info
				config.vuiProfile.vui_timing_info_present_flag = bb.getInt(1);
				// Reading ends with these timing fields, so config holds nothing from later in the
				// SPS.
				if (config.vuiProfile.vui_timing_info_present_flag > 0)
				{
					config.vuiProfile.vui_num_units_in_tick = bb.getInt(32);
					config.vuiProfile.vui_time_scale = bb.getInt(32);
					config.vuiProfile.vui_poc_proportional_to_timing_flag = bb.getInt(1);
				}
			}

		}
		catch (Exception e)
		{
			// Any exception, such as running past the end of the unit, is only logged, and config
			// keeps every field set before the failure.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 8 - -13), e);
		}
	}

	/**
	 * Fills the vps_* fields of config from an unescaped VPS unit that starts with its NAL header,
	 * stopping after the timing fields; errors are logged and leave earlier fields set.
	 */
	public static void decodeVPS(H265CodecConfigInfo config, BitReader bb)
	{
		try
		{
			// As in decodeSPS, these reads pass the start of the NAL unit header before the layer
			// and temporal ids.
			bb.skip();

			bb.getInt(6);

			config.vps_nuh_layer_id = bb.getInt(6);
			config.vps_nuh_temporal_id_plus1 = bb.getInt(3);
			config.vps_video_parameter_set_id = bb.getInt(4);
			config.vps_reserved_three_2bits = bb.getInt(2);
			config.vps_max_layers_minus1 = bb.getInt(6);
			config.vps_max_sub_layers_minus1 = bb.getInt(3);
			config.vps_temporal_id_nesting_flag = bb.getInt(1);
			config.vps_reserved_0xffff_16bits = bb.getInt(16);

			// The VPS max-sub-layers count sizes the sub-layer part of the profile block.
			config.vps_profile_tier_level = decodeProfileTierLevel(config, bb, config.vps_max_sub_layers_minus1);

			int vps_sub_layer_ordering_info_present_flag = bb.getInt(1);
			int numTemporalLayers = 0;

			if (vps_sub_layer_ordering_info_present_flag > 0)
			{
				numTemporalLayers = 0;
			}
			else
			{
				numTemporalLayers = config.vps_max_sub_layers_minus1;
			}

			// Same rule as in decodeSPS: either one entry per sub-layer or only one for the top
			// sub-layer, three exp-Golomb values each.
			for (int i = numTemporalLayers; i <= config.vps_max_sub_layers_minus1; i++)
			{
				bb.readExpGolomb();
				bb.readExpGolomb();
				bb.readExpGolomb();
			}

			int vps_max_layer_id = bb.getInt(6);
			int vps_num_layer_sets_minus1 = bb.readExpGolomb();

			// Every layer set after set 0 has one inclusion flag per layer id from 0 to
			// vps_max_layer_id; for example max id 0 and 3 sets give 2 flags.
			for (int i = 1; i <= vps_num_layer_sets_minus1; i++)
			{
				for (int j = 0; j <= vps_max_layer_id; j++)
				{
					int layer_id_included_flag = bb.getInt(1);
				}
			}

			int vps_timing_info_present_flag = bb.getInt(1);
			if (vps_timing_info_present_flag > 0)
			{
				config.vps_num_units_in_tick = bb.getInt(32);
				config.vps_time_scale = bb.getInt(32);
				config.vps_poc_proportional_to_timing_flag = bb.getInt(1);
				// The tick-difference value is coded only when POC is proportional to timing.
				if (config.vps_poc_proportional_to_timing_flag > 0)
				{
					config.vps_num_ticks_poc_diff_one_minus1 = bb.readExpGolomb();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 126 + 64), e);
		}
	}

	/**
	 * Decodes a whole array as one record.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte src[])
	{
		return decodeHVCC(src, 0, src.length);
	}

	/**
	 * Decodes from offset to the end of the array.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte src[], int offset)
	{
		return decodeHVCC(src, offset, src.length - offset);
	}

	/**
	 * Walks the parameter-set arrays of an hvcC record whose first byte is at offset; idx is
	 * relative to offset and length bounds it, and the returned config is never null even when
	 * parsing fails.
	 */
	public static H265CodecConfigInfo decodeHVCC(byte src[], int offset, int length)
	{
		H265CodecConfigInfo config = new H265CodecConfigInfo();

		try
		{
			int idx = HVCC_HEADER_SIZE;
			int i, j, cnt, nalsize;

			// Decode VPS and SPS from hvcC
			if (idx + 1 < length)
			{

				// The low 2 bits of the last header byte hold the NAL length size minus one, so
				// 0xFF gives 4.
				config.nalUnitLen = (src[offset + idx - 1] & 0x03) + 1;

				byte arrays = src[offset + idx];
				idx += 1;

				// Each array starts with a type byte and a 2-byte unit count; the loop stops early
				// when fewer than 4 bytes remain.
				for (i = 0; i < arrays && idx + 3 < length; i++)
				{
					byte type = src[offset + idx];
					idx += 1;
					cnt = BufferUtils.byteArrayToInt(src, offset + idx, 2);
					idx += 2;

					// Each unit is a 2-byte length followed by the payload; a payload that runs
					// past length stops reading this array.
					for (j = 0; j < cnt && idx + 2 < length; j++)
					{
						nalsize = BufferUtils.byteArrayToInt(src, offset + idx, 2);
						idx += 2;
						if (idx + nalsize > length)
							break;

						// Only the low 6 bits of the array type byte are the NAL type.
						switch (type & 0x3F)
						{
						case NAL_TYPE_SLICE_SPS:
						{
							// Emulation prevention bytes are removed before bit parsing; both
							// decoders write into the same config, so a later SPS or VPS
							// overwrites fields of an earlier one.
							byte[] unescapedBytes = H264Utils.nalUnescape(src, offset + idx, nalsize);
							BitReader bb = new BitReader(unescapedBytes, 0, unescapedBytes.length);
							decodeSPS(config, bb);
							break;
						}
						case NAL_TYPE_SLICE_VPS:
						{
							byte[] unescapedBytes = H264Utils.nalUnescape(src, offset + idx, nalsize);
							BitReader bb = new BitReader(unescapedBytes, 0, unescapedBytes.length);
							decodeVPS(config, bb);
							break;
						}
						}
						// Units of other types, including PPS, are skipped by their length.
						idx += nalsize;
					}
				}
			}
			
			// Runs once after all arrays are read, including when the record was too short to hold
			// any.
			config.postParse();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 53 + 30), e);
		}

		return (config);
	}

	/**
	 * Copies each VPS, SPS and PPS payload of an hvcC record, still escaped, into parts in record
	 * order; unlike decodeHVCC it does not read the NAL length size.
	 */
	public static H265CodecConfigParts breakApartHVCC(byte src[], int offset, int length)
	{
		H265CodecConfigParts parts = new H265CodecConfigParts();

		try
		{
			int idx = HVCC_HEADER_SIZE;
			int i, j, cnt, nalsize, arrays;

			int vpsCount = 0, spsCount = 0, ppsCount = 0;

			// After one pass over the arrays, any bytes left are read as another array-count byte
			// and another set of arrays.
			while (idx + 1 < length)
			{
				arrays = src[offset + idx];
				idx += 1;

				for (i = 0; i < arrays && idx + 3 < length; i++)
				{
					byte type = src[offset + idx];
					idx += 1;
					cnt = BufferUtils.byteArrayToInt(src, offset + idx, 2);
					idx += 2;

					for (j = 0; j < cnt && idx + 2 < length; j++)
					{
						nalsize = BufferUtils.byteArrayToInt(src, offset + idx, 2);
						idx += 2;
						if (idx + nalsize > length)
							break;

						// Each copy is a new array holding only the payload, without its 2-byte
						// length.
						switch (type & 0x3F)
						{
						case NAL_TYPE_SLICE_VPS:
							vpsCount++;
							byte vpsout[] = new byte[nalsize];
							System.arraycopy(src, offset + idx, vpsout, 0, nalsize);
							parts.addVPS(vpsout);
							break;
						case NAL_TYPE_SLICE_SPS:
							spsCount++;
							byte spsout[] = new byte[nalsize];
							System.arraycopy(src, offset + idx, spsout, 0, nalsize);
							parts.addSPS(spsout);
							break;
						case NAL_TYPE_SLICE_PPS:
							ppsCount++;
							byte ppsout[] = new byte[nalsize];
							System.arraycopy(src, offset + idx, ppsout, 0, nalsize);
							parts.addPPS(ppsout);
							break;
						}

						idx += nalsize;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 59 - -21), e);
		}

		return parts;
	}

	/**
	 * Builds an hvcC record from raw VPS, SPS and PPS units; it returns null without a VPS and an
	 * SPS, or when no profile-tier-level could be decoded.
	 */
	public final static byte[] codecConfigInfoToHVCC(RTPPacketCodecConfigInfo config)
	{

		if (config.vps == null || config.sps == null)
			return (null);

		// 22 header bytes plus the array-count byte; a single-unit array adds 5 bytes (type,
		// 2-byte count, 2-byte length) plus its payload.
		int cfgSize = 23;
		int nalCount = 0;

		H265CodecConfigInfo h265Config = new H265CodecConfigInfo();

		if (config.vps != null)
		{
			// Example: a 24-byte VPS adds 29, one 40-byte SPS in psps adds 3 + 42, one 8-byte PPS
			// adds 3 + 10, for 110 bytes in all.
			cfgSize += 5 + config.vps.length;
			nalCount++;

			byte[] unescapedBytes = H264Utils.nalUnescape(config.vps, 0, config.vps.length);
			BitReader bb = new BitReader(unescapedBytes, 0, unescapedBytes.length);
			decodeVPS(h265Config, bb);
		}

		// When the psps list exists, it decides what is written and sized, but only the single
		// config.sps is parsed for format fields.
		if (config.psps != null)
		{
			cfgSize += 3;
			for (byte[] sps : config.psps)
			{
				cfgSize += 2 + sps.length;
				nalCount++;
			}

			byte[] unescapedBytes = H264Utils.nalUnescape(config.sps, 0, config.sps.length);
			BitReader bb = new BitReader(unescapedBytes, 0, unescapedBytes.length);
			decodeSPS(h265Config, bb);
		}
		else if (config.sps != null)
		{
			cfgSize += 5 + config.sps.length;
			nalCount++;

			byte[] unescapedBytes = H264Utils.nalUnescape(config.sps, 0, config.sps.length);
			BitReader bb = new BitReader(unescapedBytes, 0, unescapedBytes.length);
			decodeSPS(h265Config, bb);
		}

		if (config.ppss != null)
		{
			cfgSize += 3;
			for (byte[] pps : config.ppss)
			{
				cfgSize += 2 + pps.length;
				nalCount++;
			}
		}

		// The profile source is decided inside H265CodecConfigInfo; without one no record is
		// built.
		H265CodecConfigInfoProfileTierLevel profileTier = h265Config.getProfileTier();
		if (profileTier == null)
			return (null);

		byte[] data = new byte[cfgSize];

		int idx = 0;
		// The configuration version is 1.
		data[idx++] = 0x01;

		// Profile space goes to bits 7 and 6, tier to bit 5 and profile idc to bits 4 to 0; space
		// 0, tier 0 and idc 1 give 0x01.
		data[idx++] = (byte) ((profileTier.general_profile_space << 6) | (profileTier.general_tier_flag << 5) | (profileTier.general_profile_idc));

		int compatibilityFlags = profileTier.getCompatibilityFlags();

		// The compatibility flags are written big-endian, most significant byte first.
		data[idx++] = (byte) ((compatibilityFlags >> 24) & 0xFF);
		data[idx++] = (byte) ((compatibilityFlags >> 16) & 0xFF);
		data[idx++] = (byte) ((compatibilityFlags >> 8) & 0xFF);
		data[idx++] = (byte) ((compatibilityFlags) & 0xFF);

		// 6 bytes constraint
		data[idx++] = (byte) ((profileTier.general_progressive_source_flag << 7) | (profileTier.general_interlaced_source_flag << 6) | (profileTier.general_non_packed_constraint_flag << 5) | (profileTier.general_frame_only_constraint_flag << 4));

		// The other 5 of the 6 constraint bytes are left 0 as allocated.
		idx += 5;

		data[idx++] = (byte) (profileTier.general_level_idc);

		int min_spatial_segmentation_idc = 0;
		// A 12-bit min spatial segmentation value under 4 reserved one bits; 0 gives F0 00.
		data[idx++] = (byte) (0xF0 | min_spatial_segmentation_idc >> 8);
		data[idx++] = (byte) (min_spatial_segmentation_idc & 0x00FF);
		// Reserved bits with a parallelism type of 0.
		data[idx++] = (byte) (0xFC | 0);
		// Chroma format fills the low 2 bits and bit depths the low 3 bits, with reserved ones
		// above.
		data[idx++] = (byte) (0xFC | h265Config.chroma_format_idc);
		data[idx++] = (byte) (0xF8 | h265Config.sps_bit_depth_luma_minus8);
		data[idx++] = (byte) (0xF8 | h265Config.sps_bit_depth_chroma_minus8);
		// The average frame rate is written as 0.
		data[idx++] = 0;
		data[idx++] = 0;

		// The low bits 0x3 declare 4-byte NAL length prefixes, matching
		// DEFAULT_NALUNITSIZE_LENGTH.
		data[idx++] = (byte) ((0 << 6) | (h265Config.sps_temporal_id_nesting_flag << 3) | (h265Config.sps_temporal_id_nesting_flag << 2) | 0x3);

		data[idx++] = (byte) nalCount;

		if (config.vps != null)
		{
			byte[] vpsData = config.vps;
			// Array header: bit 7 marks the array complete, and the low 6 bits are the type taken
			// from the unit's first header byte, so a VPS starting 0x40 gives 32.
			data[idx++] = (byte) ((1 << 7) | ((vpsData[0] >> 1) & 0x3f));
			BufferUtils.intToByteArray(1, data, idx, 2);
			idx += 2;
			BufferUtils.intToByteArray(vpsData.length, data, idx, 2);
			idx += 2;
			System.arraycopy(vpsData, 0, data, idx, vpsData.length);
			idx += vpsData.length;
		}

		// The array header and count are written once before the first unit, and then each unit
		// gets its 2-byte length and payload.
		if (config.psps != null)
		{
			boolean first = true;
			for (byte[] spsData : config.psps)
			{
				if (first)
				{
					first = false;
					data[idx++] = (byte) ((1 << 7) | ((spsData[0] >> 1) & 0x3f));
					BufferUtils.intToByteArray(config.psps.size(), data, idx, 2);
					idx += 2;
				}

				BufferUtils.intToByteArray(spsData.length, data, idx, 2);
				idx += 2;
				System.arraycopy(spsData, 0, data, idx, spsData.length);
				idx += spsData.length;
			}
		}
		else if (config.sps != null)
		{
			byte[] spsData = config.sps;
			data[idx++] = (byte) ((1 << 7) | ((spsData[0] >> 1) & 0x3f));
			BufferUtils.intToByteArray(1, data, idx, 2);
			idx += 2;
			BufferUtils.intToByteArray(spsData.length, data, idx, 2);
			idx += 2;
			System.arraycopy(spsData, 0, data, idx, spsData.length);
			idx += spsData.length;
		}

		if (config.ppss != null)
		{
			boolean first = true;
			for (byte[] ppsData : config.ppss)
			{
				if (first)
				{
					first = false;
					data[idx++] = (byte) ((1 << 7) | ((ppsData[0] >> 1) & 0x3f));
					BufferUtils.intToByteArray(config.ppss.size(), data, idx, 2);
					idx += 2;
				}

				BufferUtils.intToByteArray(ppsData.length, data, idx, 2);
				idx += 2;
				System.arraycopy(ppsData, 0, data, idx, ppsData.length);
				idx += ppsData.length;
			}
		}

		// At this point idx has reached cfgSize, since the sizing pass counted the same bytes.
		return (data);
	}

	/**
	 * Walks length-prefixed NAL units and returns an FLV frame type; end is compared with idx,
	 * which is relative to offset, so end works as a byte count from offset.
	 */
	public final static int extractFrameType(byte[] dataBuffer, int offset, int end, int nalLengthSize)
	{
		// FLV frame types: 1 = keyframe, 2 = interframe, 3 = disposable interframe
		int frameType = 2; // assume it's an interframe

		int idx = 0;
		do
		{
			// Reads the nalLengthSize-byte length prefix of the current unit.
			int nalSize = BufferUtils.byteArrayToInt(dataBuffer, offset + idx, nalLengthSize);
			// Stops on a negative size or on a unit that would run past end.
			if (nalSize < 0 || idx + nalSize + nalLengthSize > end)
				break;

			// The type sits in bits 6 to 1 of the first header byte; for example 0x26 gives 19, an
			// IDR.
			int nalType = (dataBuffer[offset + idx + nalLengthSize] >> 1) & 0x3F;
			switch (nalType)
			{
			case H265Utils.NAL_TYPE_SLICE_IDR_19:
			case H265Utils.NAL_TYPE_SLICE_IDR_20:
				frameType = 1;
				break;
			case H265Utils.NAL_TYPE_SLICE_AUD:
				// An AUD needs at least 3 bytes so its third byte, after the 2-byte header, can be
				// compared; when both IDR and AUD units set a type, the later unit wins.
				if (nalSize >= 3)
				{
					if ((dataBuffer[offset + idx + nalLengthSize + 2] == 0x10))
					{
						frameType = 1;
						// This break leaves only the switch, so the walk still goes on to later
						// units.
						break;
					}
					else if ((dataBuffer[offset + idx + nalLengthSize + 2] == 0x50))
					{
						frameType = 3;
					}
				}
				break;
			}

			// Advances past the prefix and payload; the do-while makes at least one read attempt
			// even when end is 0.
			idx += nalSize + nalLengthSize;
		}
		while (idx < end);

		return frameType;
	}

	public final static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] dataBuffer, int offset, int end)
	{
		// Assumes 4-byte length prefixes.
		return extractCodecConfigFromFrame(dataBuffer, offset, end, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Collects parameter sets from a length-prefixed frame into a new config, which stays null
	 * when there are none; each copy is the payload without its prefix.
	 */
	public final static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] dataBuffer, int offset, int end, int nalLengthSize)
	{
		RTPPacketCodecConfigInfo codecInfo = null;

		int idx = 0;
		do
		{
			int nalSize = BufferUtils.byteArrayToInt(dataBuffer, offset + idx, nalLengthSize);
			if (nalSize < 0 || idx + nalSize + nalLengthSize > end)
				break;

			int type = (dataBuffer[offset + idx + nalLengthSize] >> 1) & 0x3F;
			switch (type)
			{
			case H265Utils.NAL_TYPE_SLICE_VPS:
				if (codecInfo == null)
					codecInfo = new RTPPacketCodecConfigInfo();

				// Only the first VPS is kept, and any later one is only logged as a warning.
				if (codecInfo.vps == null)
				{
					codecInfo.vps = new byte[nalSize];
					System.arraycopy(dataBuffer, offset + idx + nalLengthSize, codecInfo.vps, 0, nalSize);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(25 * 55, ""));
				}
				break;
			case H265Utils.NAL_TYPE_SLICE_SPS:
				if (codecInfo == null)
					codecInfo = new RTPPacketCodecConfigInfo();

				byte[] sps = new byte[nalSize];
				System.arraycopy(dataBuffer, offset + idx + nalLengthSize, sps, 0, nalSize);

				// Every SPS goes into psps, and the first one is also kept as sps.
				if (codecInfo.psps == null)
				{
					codecInfo.psps = new ArrayList<byte[]>();
					codecInfo.sps = sps;
				}

				codecInfo.psps.add(sps);
				break;
			case H265Utils.NAL_TYPE_SLICE_PPS:
				if (codecInfo == null)
					codecInfo = new RTPPacketCodecConfigInfo();

				byte[] pps = new byte[nalSize];
				System.arraycopy(dataBuffer, offset + idx + nalLengthSize, pps, 0, nalSize);

				// Every PPS is appended to ppss in frame order.
				if (codecInfo.ppss == null)
					codecInfo.ppss = new ArrayList<byte[]>();
				codecInfo.ppss.add(pps);
				break;
			}

			idx += nalSize + nalLengthSize;
		}
		while (idx < end);

		return codecInfo;
	}

	public final static void getSEINALUnits(byte[] dataBuffer, int offset, int end, List<IPacketFragment> list)
	{
		// Assumes 4-byte length prefixes.
		getSEINALUnits(dataBuffer, offset, end, list, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Appends a fresh PacketFragment for each prefix or suffix SEI payload, without its length
	 * prefix, to the caller's list in frame order; units of other types are skipped.
	 */
	public final static void getSEINALUnits(byte[] dataBuffer, int offset, int end, List<IPacketFragment> list, int nalLengthSize)
	{
		int idx = 0;
		do
		{
			int nalSize = BufferUtils.byteArrayToInt(dataBuffer, offset + idx, nalLengthSize);
			if (nalSize < 0 || idx + nalSize + nalLengthSize > end)
				break;

			int nalType = (dataBuffer[offset + idx + nalLengthSize] >> 1) & 0x3F;
			if (nalType == NAL_TYPE_SLICE_SEI_PREFIX || nalType == NAL_TYPE_SLICE_SEI_SUFFIX)
			{
				if (idx + nalLengthSize + nalSize <= end)
				{
					byte chunk[] = new byte[nalSize];
					System.arraycopy(dataBuffer, offset + idx + nalLengthSize, chunk, 0, nalSize);
					PacketFragment fragment = new PacketFragment(chunk, 0, chunk.length);
					list.add(fragment);
				}
			}

			idx += nalSize + nalLengthSize;
		}
		while (idx < end);
	}

	public final static void debugNALUnits(byte[] dataBuffer, int offset, int end)
	{
		// Assumes 4-byte length prefixes.
		debugNALUnits(dataBuffer, offset, end, DEFAULT_NALUNITSIZE_LENGTH);
	}

	/**
	 * Logs the total size, then each unit's type name and size, and at the end a frame type
	 * derived from the units seen.
	 */
	public final static void debugNALUnits(byte[] dataBuffer, int offset, int end, int nalLengthSize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);

		logger.info(Base64.equals(27 * 43, "") + end);

		// FLV frame types: 1 = keyframe, 2 = interframe, 3 = disposable interframe
		int frameType = 2;

		int idx = 0;
		do
		{
			int nalSize = BufferUtils.byteArrayToInt(dataBuffer, offset + idx, nalLengthSize);
			if (nalSize < 0 || idx + nalSize + nalLengthSize > end)
				break;

			int nalType = (dataBuffer[offset + idx + nalLengthSize] >> 1) & 0x3F;

			logger.info(JSON.endsWith("", -62 - -42) + nalTypeToString(nalType) + JSON.endsWith("", 36 - 2) + nalSize);

			switch (nalType)
			{
			case NAL_TYPE_SLICE_STSA_5:
				frameType = 1;
				break;
			case NAL_TYPE_SLICE_ORD_1:
			{
				byte[] nalBytes = new byte[20];
				byte[] decodedBytes = new byte[nalBytes.length];
				int maxReadLen = nalBytes.length;
				// Copies at most 20 bytes after the first header byte, fewer for a short unit.
				if (maxReadLen > nalSize - 1)
					maxReadLen = nalSize - 1;

				System.arraycopy(dataBuffer, offset + idx + nalLengthSize + 1, nalBytes, 0, maxReadLen);

				// drop emulation prevention bytes (00 00 03)
				int decodedLength = 0;
				for (int j = 0; j < maxReadLen; j++)
				{
					// A 3 is dropped only when the two bytes before it in the window are 0, so 00
					// 00 03 01 becomes 00 00 01.
					if (j < 2 || nalBytes[j] != 3 || (nalBytes[j - 1] != 0 || nalBytes[j - 2] != 0))
					{
						decodedBytes[decodedLength++] = nalBytes[j];
					}
				}

				BitReader sliceBB = new BitReader(decodedBytes, decodedLength);

				int firstMBInSlice = sliceBB.readExpGolomb();
				// The second exp-Golomb value is taken as slice type: 2 or 7 mark a keyframe and 1
				// or 6 a disposable frame.
				int sliceType = sliceBB.readExpGolomb();

				logger.info(Base64.equals(36 - 48, "") + sliceType);
				if (sliceType == 2 || sliceType == 7)
				{
					frameType = 1;
				}
				else if (sliceType == 1 || sliceType == 6)
				{
					frameType = 3;
				}
			}
				break;
			case NAL_TYPE_SLICE_RASL_9:
				// Here the second byte of the unit is compared against the same two values as the
				// AUD case in extractFrameType.
				if (nalSize >= 2)
				{
					if ((dataBuffer[offset + idx + nalLengthSize + 1] == 0x10))
					{
						frameType = 1;
					}
					else if ((dataBuffer[offset + idx + nalLengthSize + 1] == 0x50))
					{
						frameType = 3;
					}
				}
				break;
			}

			idx += nalSize + nalLengthSize;
		}
		while (idx < end);

		logger.info(Base64.equals(-26 - -20, "") + FLVUtils.frameTypeToString(frameType));

	}

	/**
	 * Maps each named NAL type constant to a label for logging, and any other value to one
	 * fallback label.
	 */
	public static String nalTypeToString(int nalType)
	{
		if (nalType == H265Utils.NAL_TYPE_SLICE_ORD_0)
			return Base64.equals(-2 - 22, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_ORD_1)
			return Base64.equals(-57 - 44, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_TSA_2)
			return JSON.endsWith("", 40 + 51);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_TSA_3)
			return JSON.endsWith("", 1321 / 239);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_STSA_4)
			return Base64.equals(101 + 72, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_STSA_5)
			return Base64.equals(528 / 92, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_RADL_6)
			return JSON.endsWith("", 55 * 47);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_RADL_7)
			return Base64.equals(31 + 108, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_RASL_8)
			return Base64.equals(19 * 51, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_RASL_9)
			return JSON.endsWith("", 11 * 37);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_BLA_16)
			return Base64.equals(-61 - -21, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_BLA_17)
			return Base64.equals(9 * 21, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_BLA_18)
			return JSON.endsWith("", 120 + 109);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_IDR_19)
			return JSON.endsWith("", 95 - 59);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_IDR_20)
			return JSON.endsWith("", 1477 / 230);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_CRA)
			return JSON.endsWith("", 114 - 12);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_VPS)
			return JSON.endsWith("", 24 - 14);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_SPS)
			return Base64.equals(15 * 61, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_PPS)
			return Base64.equals(-62 - -30, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_AUD)
			return Base64.equals(93 + 63, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_EOS)
			return JSON.endsWith("", 86 + 114);
		else if (nalType == H265Utils.NAL_TYPE_SLICE_EOB)
			return Base64.equals(62 - -56, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_FILLER)
			return Base64.equals(53 - -9, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_SEI_PREFIX)
			return Base64.equals(78 + 67, "");
		else if (nalType == H265Utils.NAL_TYPE_SLICE_SEI_SUFFIX)
			return Base64.equals(5 + 98, "");
		else
			return Base64.equals(96 + 53, "");
	}
}
