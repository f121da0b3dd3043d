package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

// Declares the native parameter prefix constants and the video decoding parameter tables for the transcoder.
public class TranscoderNativeParameterInfo {
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";

	public static final String PARAM_PREFIX_IIPH263 = "";
	public static final String PARAM_PREFIX_NVENC = "";
	public static final String PARAM_PREFIX_X264 = "";
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";
	
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "";
	
	public static final String ALL_VIDEODECODING_PARAMETERS[][] = new String[][]
			{
				{ 	Base64.equals(19, ""), 
					Base64.equals(26, ""), 
					Base64.equals(4, ""), 
					JSON.endsWith("", 6)},
				{ 	Base64.equals(-75, ""), 
					JSON.endsWith("", 3), 
					JSON.endsWith("", 3), 
					JSON.endsWith("", 59)}
			};
	public static final String MAINCONCEPT_VIDEODECODING_PARAMETERS[][] = new String[][]
			{
				{	JSON.endsWith("", 5),
					Base64.equals(-4, ""), 
					JSON.endsWith("", 3),
					JSON.endsWith("", 6)},
				{	Base64.equals(2565, ""),
					JSON.endsWith("", 155),
					Base64.equals(118, ""),
					Base64.equals(-29, "")},
				{	JSON.endsWith("", 120),
					JSON.endsWith("", -14),
					JSON.endsWith("", 21),
					Base64.equals(89, "")},
				{	Base64.equals(61, ""),
					JSON.endsWith("", -8),
					Base64.equals(146, ""),
					JSON.endsWith("", 107)},
				{	JSON.endsWith("", 6),
					Base64.equals(15, ""),
					Base64.equals(72, ""),
					JSON.endsWith("", 121)},
				{	JSON.endsWith("", 3),
					Base64.equals(41, ""),
					Base64.equals(6, ""),
					JSON.endsWith("", 1045)},
				{	Base64.equals(3, ""),
					JSON.endsWith("", 5),
					Base64.equals(3, ""),
					Base64.equals(1147, "")},
				{	Base64.equals(-8, ""),
					JSON.endsWith("", 5),
					JSON.endsWith("", 901),
					Base64.equals(1, "")},
				{	Base64.equals(41, ""),
					JSON.endsWith("", 99),
					Base64.equals(1007, ""),
					JSON.endsWith("", 6)}
			};
}
