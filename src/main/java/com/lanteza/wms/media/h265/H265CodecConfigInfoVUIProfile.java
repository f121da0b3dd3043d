/*
 * Plain holder of the H.265 VUI values, from aspect ratio, video signal type and colour
 * description through chroma location, default display window and timing, as public ints with no
 * logic.
 */
package com.lanteza.wms.media.h265;

public class H265CodecConfigInfoVUIProfile
{
	/**
	 * In the VUI syntax each *_present_flag, default_display_window_flag and
	 * vui_timing_info_present_flag decides whether the fields after it are carried at all.
	 */
	public int aspect_ratio_info_present_flag;
	public int aspect_ratio_idc;
	public int sar_width;
	public int sar_height;
	public int overscan_appropriate_flag;
	public int video_signal_type_present_flag;
	public int video_format;
	public int video_full_range_flag;
	public int colour_description_present_flag;
	public int colour_primaries;
	public int transfer_characteristics;
	public int matrix_coeffs;
	public int chroma_loc_info_present_flag;
	public int chroma_sample_loc_type_top_field;
	public int chroma_sample_loc_type_bottom_field;
	public int neutral_chroma_indication_flag;
	public int field_seq_flag;
	public int frame_field_info_present_flag;
	public int default_display_window_flag;
	public int def_disp_win_left_offset;
	public int def_disp_win_right_offset;
	public int def_disp_win_top_offset;
	public int def_disp_win_bottom_offset;
	public int vui_timing_info_present_flag;
	public int vui_num_units_in_tick;
	public int vui_time_scale;
	public int vui_poc_proportional_to_timing_flag;
}
