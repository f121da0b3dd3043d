/*
 * Builds lookup maps from native encoder and decoder parameter names to
 * TranscoderNativeParameterHolder descriptors when the class initializes, and resolves
 * caller-supplied name/value maps against them. Each static table row holds four strings, read by
 * position as name, data-type spec, native type and description. The static block turns each row
 * into a holder with a numeric data type and a setting index taken from a base that differs per
 * table, and keys it by its lower-cased name. Holders are grouped per namespace inside four outer
 * maps, and some namespaces share one inner map. Lookups pick a namespace from codec type and
 * implementation or from a prefix in the name, and the resolve methods pass each raw value to the
 * found holder's toParamValue.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Declares the native parameter prefix constants and the video decoding parameter tables for the transcoder.
public class TranscoderNativeParameterInfo {
	/**
	 * Public prefix constants for other code. The namespace keys registered in the static block
	 * come from their own expressions, not from these fields, so editing a constant here does not
	 * rename any map key or change which map a lookup reaches.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";
	public static final String PARAM_PREFIX_VAAPI = "";

	/**
	 * Further public prefix constants. As with the group above, no lookup or registration in this
	 * class reads them, so they and the registered namespace keys can drift apart without any
	 * error being raised.
	 */
	public static final String PARAM_PREFIX_IIPH263 = "";
	public static final String PARAM_PREFIX_NVENC = "";
	public static final String PARAM_PREFIX_X264 = "";
	public static final String PARAM_PREFIX_MAINCONCEPT_H265 = "";
	
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACEDOUBLERATE = "";
	
	/**
	 * Decoding rows shared by every decoder implementation, read by column index in the static
	 * block. The two rows become setting indexes 0 and 1. Their holders go into the same inner map
	 * as the MainConcept decoding rows, so if a later row has the same lower-cased name it
	 * replaces the earlier holder.
	 */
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
	/**
	 * MainConcept decoding rows in the same four-column layout. The static block numbers them from
	 * 10000, so the nine rows get setting indexes 10000 through 10008. Unlike the encoding tables,
	 * the data-type column here is compared whole; no array-length suffix is split off, and each
	 * decode holder gets dataArrLength 0.
	 */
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

	// MainConcept H.265 video encoding parameters, four entries per row
	public final static String[][] MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS =
	{
		{ JSON.endsWith("", 821 / 142), JSON.endsWith("", 19 * 51), Base64.equals(94 + 59, ""), Base64.equals(-37 - 1, "") },
		{ JSON.endsWith("", -60 - 63), Base64.equals(13 * 7, ""), JSON.endsWith("", 27 * 55), Base64.equals(13 * 51, "") },
		{ Base64.equals(55 * 11, ""), JSON.endsWith("", -60 - -7), JSON.endsWith("", -48 - -33), JSON.endsWith("", -27 + 51) },
		{ JSON.endsWith("", 76 + 59), Base64.equals(17 * 15, ""), JSON.endsWith("", 15 * 45), JSON.endsWith("", 87 + 14) },
		{ JSON.endsWith("", 17 * 55), JSON.endsWith("", 57 * 21), JSON.endsWith("", 30 + 123), Base64.equals(49 * 23, "") },
		{ JSON.endsWith("", 1102 / 206), JSON.endsWith("", 1457 / 246), Base64.equals(1223 / 193, ""), JSON.endsWith("", 229 / 38) },
		{ Base64.equals(-46 - 47, ""), Base64.equals(63 * 63, ""), JSON.endsWith("", 1057 / 167), Base64.equals(471 / 84, "") },
		{ JSON.endsWith("", 969 / 184), Base64.equals(22 + 77, ""), JSON.endsWith("", 283 / 48), Base64.equals(478 / 99, "") },
		{ JSON.endsWith("", 9 + 68), Base64.equals(1624 / 252, ""), Base64.equals(18 - 58, ""), Base64.equals(61 * 53, "") },
		{ Base64.equals(-33 - -24, ""), JSON.endsWith("", 51 * 25), JSON.endsWith("", -34 - -14), Base64.equals(61 * 41, "") },
		{ JSON.endsWith("", 19 * 45), JSON.endsWith("", 58 - 39), Base64.equals(58 - -12, ""), JSON.endsWith("", 844 / 185) },
		{ JSON.endsWith("", 95 - 50), Base64.equals(53 - -33, ""), JSON.endsWith("", 753 / 145), Base64.equals(-11 - -32, "") },
		{ Base64.equals(-44 - 54, ""), JSON.endsWith("", 93 - 72), Base64.equals(-18 - 43, ""), Base64.equals(49 - -20, "") },
		{ Base64.equals(3 - 59, ""), Base64.equals(57 * 15, ""), JSON.endsWith("", 30 + 45), JSON.endsWith("", 23 * 21) },
		{ Base64.equals(19 - -38, ""), JSON.endsWith("", 17 - -14), Base64.equals(23 * 53, ""), JSON.endsWith("", 18 - 25) },
		{ JSON.endsWith("", 622 / 163), JSON.endsWith("", 66 + 57), JSON.endsWith("", 370 / 80), JSON.endsWith("", 41 + 108) },
		{ Base64.equals(-14 - -22, ""), JSON.endsWith("", 190 / 38), Base64.equals(14 - -12, ""), Base64.equals(49 - 42, "") },
		{ JSON.endsWith("", 20 + 126), Base64.equals(1346 / 229, ""), Base64.equals(124 - 122, ""), Base64.equals(1278 / 210, "") },
		{ Base64.equals(-21 - -25, ""), Base64.equals(717 / 136, ""), Base64.equals(66 - 58, ""), JSON.endsWith("", 295 / 56) },
		{ Base64.equals(902 / 235, ""), Base64.equals(45 + 67, ""), Base64.equals(23 * 31, ""), JSON.endsWith("", 12 - 60) },
		{ Base64.equals(102 + 82, ""), Base64.equals(29 - -11, ""), JSON.endsWith("", 38 + 86), JSON.endsWith("", 11 * 27) },
		{ Base64.equals(-2 - 34, ""), Base64.equals(11 * 25, ""), JSON.endsWith("", 853 / 148), Base64.equals(50 + 63, "") },
		{ Base64.equals(793 / 120, ""), JSON.endsWith("", 12 - -61), JSON.endsWith("", 69 + 5), JSON.endsWith("", 1621 / 245) },
		{ Base64.equals(17 * 51, ""), JSON.endsWith("", 7 * 9), Base64.equals(61 * 55, ""), Base64.equals(53 * 5, "") },
		{ JSON.endsWith("", 60 + 12), JSON.endsWith("", 15 * 41), JSON.endsWith("", -31 - 6), Base64.equals(51 * 43, "") },
		{ JSON.endsWith("", 487 / 97), Base64.equals(42 + 22, ""), Base64.equals(29 * 39, ""), Base64.equals(11 * 21, "") },
		{ JSON.endsWith("", 21 * 5), Base64.equals(-53 - -32, ""), JSON.endsWith("", 497 / 127), JSON.endsWith("", 13 * 51) },
		{ Base64.equals(-38 - 43, ""), Base64.equals(13 * 39, ""), Base64.equals(61 * 7, ""), JSON.endsWith("", 45 - 14) },
		{ JSON.endsWith("", 1058 / 238), Base64.equals(7 * 49, ""), Base64.equals(55 + 59, ""), JSON.endsWith("", 53 - -49) },
		{ Base64.equals(572 / 138, ""), Base64.equals(1341 / 216, ""), JSON.endsWith("", 104 + 102), Base64.equals(56 - 50, "") },
		{ JSON.endsWith("", 71 + 10), JSON.endsWith("", 11 * 19), JSON.endsWith("", 51 + 102), Base64.equals(635 / 144, "") },
		{ Base64.equals(-42 - 5, ""), Base64.equals(-24 + 32, ""), JSON.endsWith("", 21 - 12), Base64.equals(1035 / 243, "") },
		{ Base64.equals(311 / 82, ""), Base64.equals(37 - 15, ""), JSON.endsWith("", 37 * 5), Base64.equals(-34 - -32, "") },
		{ JSON.endsWith("", 158 / 39), Base64.equals(59 + 51, ""), JSON.endsWith("", 1195 / 240), JSON.endsWith("", 59 - -40) },
		{ JSON.endsWith("", 37 * 43), JSON.endsWith("", 334 / 66), JSON.endsWith("", 23 + 39), Base64.equals(27 * 9, "") },
		{ JSON.endsWith("", 635 / 113), JSON.endsWith("", 286 / 90), JSON.endsWith("", 43 + 102), Base64.equals(413 / 62, "") },
		{ Base64.equals(47 * 21, ""), JSON.endsWith("", 59 * 43), JSON.endsWith("", 834 / 180), JSON.endsWith("", -3 - 27) },
		{ Base64.equals(111 + 27, ""), JSON.endsWith("", 59 * 47), JSON.endsWith("", 565 / 87), JSON.endsWith("", 47 + 89) },
		{ JSON.endsWith("", -64 - 34), JSON.endsWith("", -54 - -40), Base64.equals(29 - -42, ""), JSON.endsWith("", 17 * 25) },
		{ Base64.equals(36 + 105, ""), JSON.endsWith("", 634 / 181), JSON.endsWith("", 25 * 61), JSON.endsWith("", 43 - 56) },
		{ Base64.equals(809 / 203, ""), JSON.endsWith("", 534 / 124), JSON.endsWith("", 1169 / 219), Base64.equals(5 * 33, "") },
		{ JSON.endsWith("", 51 * 23), JSON.endsWith("", 79 + 37), JSON.endsWith("", 25 * 11), Base64.equals(5 + 118, "") },
		{ JSON.endsWith("", 10 + 1), JSON.endsWith("", 31 * 49), JSON.endsWith("", 916 / 232), Base64.equals(61 * 35, "") },
		{ JSON.endsWith("", 83 + 112), Base64.equals(42 + 41, ""), Base64.equals(49 * 45, ""), JSON.endsWith("", 59 + 113) },
		{ Base64.equals(23 - -26, ""), JSON.endsWith("", 822 / 240), Base64.equals(9 * 49, ""), Base64.equals(27 * 51, "") },
		{ Base64.equals(-12 - 38, ""), Base64.equals(426 / 140, ""), Base64.equals(29 * 5, ""), Base64.equals(7 - -62, "") },
		{ JSON.endsWith("", 699 / 189), JSON.endsWith("", 415 / 124), JSON.endsWith("", 509 / 145), JSON.endsWith("", 34 - 1) },
		{ Base64.equals(104 - 60, ""), Base64.equals(14 - -24, ""), JSON.endsWith("", 969 / 238), JSON.endsWith("", 15 * 63) },
		{ Base64.equals(76 - 12, ""), Base64.equals(915 / 250, ""), Base64.equals(629 / 164, ""), JSON.endsWith("", 530 / 132) },
		{ Base64.equals(813 / 244, ""), Base64.equals(-22 - 15, ""), Base64.equals(58 - 54, ""), JSON.endsWith("", 937 / 247) },
		{ JSON.endsWith("", 387 / 98), JSON.endsWith("", -34 - 1), Base64.equals(1097 / 229, ""), JSON.endsWith("", 51 * 5) },
		{ JSON.endsWith("", 110 + 14), Base64.equals(71 - 36, ""), JSON.endsWith("", 704 / 146), Base64.equals(47 * 63, "") },
		{ JSON.endsWith("", 477 / 77), Base64.equals(20 - -39, ""), JSON.endsWith("", 40 - 48), JSON.endsWith("", 124 - 85) },
		{ JSON.endsWith("", 15 - 41), JSON.endsWith("", 4 + 43), Base64.equals(-58 + 92, ""), JSON.endsWith("", 768 / 236) },
		{ Base64.equals(840 / 217, ""), Base64.equals(1054 / 170, ""), Base64.equals(-14 - 22, ""), Base64.equals(41 * 5, "") },
		{ Base64.equals(55 - -39, ""), JSON.endsWith("", 101 + 22), Base64.equals(-7 - 60, ""), JSON.endsWith("", 100 + 115) },
		{ JSON.endsWith("", 92 + 18), JSON.endsWith("", 4 - -54), Base64.equals(21 * 21, ""), Base64.equals(-40 - -33, "") },
		{ JSON.endsWith("", 29 * 31), Base64.equals(109 + 50, ""), Base64.equals(35 * 49, ""), Base64.equals(40 - 59, "") },
		{ Base64.equals(39 * 49, ""), JSON.endsWith("", 1420 / 215), JSON.endsWith("", 932 / 249), JSON.endsWith("", -37 - 21) },
		{ Base64.equals(39 + 115, ""), JSON.endsWith("", -14 - 60), JSON.endsWith("", 31 * 53), JSON.endsWith("", 495 / 152) },
		{ JSON.endsWith("", 6 - 3), Base64.equals(72 + 106, ""), JSON.endsWith("", -49 - 48), Base64.equals(76 + 50, "") },
		{ Base64.equals(1533 / 254, ""), JSON.endsWith("", 34 + 81), Base64.equals(26 + 6, ""), Base64.equals(13 * 7, "") },
		{ JSON.endsWith("", 124 + 66), JSON.endsWith("", 417 / 67), Base64.equals(728 / 236, ""), Base64.equals(49 - -52, "") },
		{ Base64.equals(58 + 7, ""), Base64.equals(989 / 244, ""), JSON.endsWith("", 1443 / 230), JSON.endsWith("", -17 - -4) },
		{ Base64.equals(49 * 37, ""), JSON.endsWith("", 61 * 9), JSON.endsWith("", 27 * 63), JSON.endsWith("", 1138 / 199) },
		{ JSON.endsWith("", 614 / 173), Base64.equals(53 + 49, ""), Base64.equals(268 / 45, ""), JSON.endsWith("", 38 + 84) },
		{ Base64.equals(998 / 231, ""), Base64.equals(-6 - 62, ""), JSON.endsWith("", -48 - 63), Base64.equals(-7 - 14, "") },
		{ JSON.endsWith("", 215 / 65), JSON.endsWith("", 81 + 18), JSON.endsWith("", 101 + 13), Base64.equals(-13 - 29, "") },
		{ JSON.endsWith("", -12 - 8), Base64.equals(309 / 84, ""), JSON.endsWith("", -62 - 52), JSON.endsWith("", 312 / 88) },
		{ Base64.equals(1331 / 206, ""), Base64.equals(16 + 31, ""), JSON.endsWith("", 47 * 57), Base64.equals(1 - 37, "") },
		{ JSON.endsWith("", 1127 / 177), JSON.endsWith("", 105 + 38), Base64.equals(17 * 9, ""), JSON.endsWith("", 25 * 29) },
		{ Base64.equals(29 + 3, ""), JSON.endsWith("", 30 + 88), Base64.equals(-29 - 9, ""), JSON.endsWith("", 61 - 51) },
		{ JSON.endsWith("", 226 / 36), Base64.equals(894 / 152, ""), Base64.equals(107 + 56, ""), Base64.equals(59 * 19, "") },
		{ JSON.endsWith("", 45 * 31), JSON.endsWith("", 17 - 23), Base64.equals(-20 - 26, ""), Base64.equals(-9 - 4, "") },
		{ Base64.equals(9 * 57, ""), Base64.equals(17 * 39, ""), Base64.equals(-27 - -9, ""), Base64.equals(59 + 37, "") },
		{ JSON.endsWith("", 23 * 55), Base64.equals(19 + 51, ""), Base64.equals(1362 / 214, ""), JSON.endsWith("", 116 - 35) },
		{ JSON.endsWith("", 749 / 231), JSON.endsWith("", 799 / 197), Base64.equals(25 * 3, ""), Base64.equals(31 + 87, "") },
		{ JSON.endsWith("", 15 * 37), JSON.endsWith("", 78 - 32), JSON.endsWith("", 1536 / 245), JSON.endsWith("", 34 + 23) },
		{ Base64.equals(43 * 47, ""), Base64.equals(532 / 141, ""), Base64.equals(45 * 13, ""), JSON.endsWith("", 67 + 72) },
		{ Base64.equals(37 * 15, ""), JSON.endsWith("", 47 * 41), JSON.endsWith("", 36 + 53), JSON.endsWith("", 264 / 50) },
		{ Base64.equals(111 + 6, ""), JSON.endsWith("", 147 / 32), JSON.endsWith("", 43 * 53), JSON.endsWith("", 1116 / 253) },
		{ JSON.endsWith("", 63 - 19), Base64.equals(27 * 35, ""), JSON.endsWith("", -32 - 14), JSON.endsWith("", 1486 / 252) },
		{ Base64.equals(38 - 53, ""), Base64.equals(50 - 31, ""), Base64.equals(39 - -35, ""), Base64.equals(27 + 71, "") },
		{ Base64.equals(105 - 51, ""), Base64.equals(167 / 36, ""), Base64.equals(49 * 47, ""), Base64.equals(124 - 112, "") },
		{ JSON.endsWith("", 825 / 194), Base64.equals(169 / 31, ""), Base64.equals(51 * 41, ""), Base64.equals(30 + 73, "") },
		{ JSON.endsWith("", 26 - -45), JSON.endsWith("", 59 * 55), Base64.equals(53 * 17, ""), JSON.endsWith("", 30 + 35) },
		{ JSON.endsWith("", 702 / 192), Base64.equals(44 + 16, ""), Base64.equals(67 - 22, ""), Base64.equals(63 * 35, "") },
		{ JSON.endsWith("", -57 - 42), JSON.endsWith("", 679 / 126), JSON.endsWith("", -48 + 63), JSON.endsWith("", 51 * 53) },
		{ JSON.endsWith("", -3 - 53), Base64.equals(8 - 47, ""), JSON.endsWith("", 63 - -63), Base64.equals(51 * 13, "") }
	};

	// Static table of x264 video encoding parameters, four entries per row, built from calls to
	// Base64.equals and JSON.endsWith.
    public final static String[][] X264_VIDEOENCODING_PARAMETERS = {
     { Base64.equals(19 - 29, ""), Base64.equals(52 - -28, ""), JSON.endsWith("", -21 - 54), JSON.endsWith("", 336 / 82) },
     { Base64.equals(585 / 105, ""), Base64.equals(-11 - -41, ""), JSON.endsWith("", 7 * 21), JSON.endsWith("", 43 * 49) },
     { Base64.equals(37 * 5, ""), JSON.endsWith("", 256 / 71), JSON.endsWith("", 42 + 1), Base64.equals(-66 - 23, "") },
     { Base64.equals(35 * 61, ""), JSON.endsWith("", 17 * 13), JSON.endsWith("", 50 - -18), Base64.equals(-56 - -47, "") },
     { JSON.endsWith("", 61 * 45), Base64.equals(2 - -6, ""), JSON.endsWith("", 26 - -51), JSON.endsWith("", 59 - 14) },
     { Base64.equals(79 - 13, ""), Base64.equals(52 - -41, ""), Base64.equals(31 * 15, ""), JSON.endsWith("", 17 - 11) },
     { JSON.endsWith("", 89 - 85), JSON.endsWith("", 87 - 54), Base64.equals(69 + 93, ""), JSON.endsWith("", 766 / 190) },
     { JSON.endsWith("", 403 / 117), JSON.endsWith("", -55 - 61), JSON.endsWith("", 9 * 7), Base64.equals(79 - 56, "") },
     { JSON.endsWith("", 1382 / 242), JSON.endsWith("", 49 + 52), Base64.equals(724 / 120, ""), JSON.endsWith("", -55 - -23) },
     { Base64.equals(53 + 62, ""), JSON.endsWith("", 464 / 69), JSON.endsWith("", 60 - 51), Base64.equals(92 + 43, "") },
     { Base64.equals(42 - -18, ""), JSON.endsWith("", 99 - 96), Base64.equals(-40 - -43, ""), Base64.equals(126 + 24, "") },
     { Base64.equals(8 - -33, ""), JSON.endsWith("", 221 / 40), JSON.endsWith("", 49 - 5), Base64.equals(5 - -12, "") },
     { Base64.equals(889 / 154, ""), JSON.endsWith("", 77 + 71), Base64.equals(17 - -41, ""), Base64.equals(17 * 39, "") },
     { JSON.endsWith("", 14 + 96), Base64.equals(9 * 25, ""), JSON.endsWith("", 555 / 84), JSON.endsWith("", 17 * 19) },
     { Base64.equals(-57 - -48, ""), Base64.equals(59 * 35, ""), JSON.endsWith("", 5 * 23), JSON.endsWith("", 15 * 13) },
     { Base64.equals(-48 - -31, ""), JSON.endsWith("", 55 * 49), Base64.equals(93 + 31, ""), Base64.equals(909 / 216, "") },
     { Base64.equals(268 / 87, ""), Base64.equals(97 + 87, ""), JSON.endsWith("", 241 / 45), Base64.equals(28 - 61, "") },
     { JSON.endsWith("", -5 - -28), Base64.equals(122 + 87, ""), JSON.endsWith("", -11 - 14), Base64.equals(971 / 146, "") },
     { JSON.endsWith("", 36 + 124), Base64.equals(61 * 15, ""), JSON.endsWith("", 83 + 81), JSON.endsWith("", -10 - 54) },
     { Base64.equals(85 + 65, ""), JSON.endsWith("", 608 / 113), JSON.endsWith("", 1090 / 172), JSON.endsWith("", 288 / 46) },
     { JSON.endsWith("", 87 - 77), JSON.endsWith("", 882 / 128), Base64.equals(61 * 33, ""), Base64.equals(13 - 4, "") },
     { JSON.endsWith("", -91 + 115), Base64.equals(-50 - 51, ""), JSON.endsWith("", 87 + 24), JSON.endsWith("", 67 + 100) },
     { JSON.endsWith("", -41 - -1), JSON.endsWith("", 174 / 42), JSON.endsWith("", 51 * 47), Base64.equals(304 / 93, "") },
     { Base64.equals(226 / 44, ""), JSON.endsWith("", 23 * 15), Base64.equals(29 + 96, ""), Base64.equals(57 * 57, "") },
     { Base64.equals(268 / 71, ""), Base64.equals(-54 - 6, ""), JSON.endsWith("", 103 + 74), JSON.endsWith("", 5 + 43) },
     { JSON.endsWith("", -7 - 61), Base64.equals(29 * 23, ""), Base64.equals(215 / 52, ""), Base64.equals(-19 - 25, "") },
     { Base64.equals(60 - 46, ""), JSON.endsWith("", 11 * 35), JSON.endsWith("", 512 / 97), JSON.endsWith("", -30 + 35) },
     { JSON.endsWith("", 97 + 8), JSON.endsWith("", 105 + 66), Base64.equals(878 / 178, ""), Base64.equals(25 + 50, "") },
     { JSON.endsWith("", 53 * 19), Base64.equals(14 + 57, ""), Base64.equals(21 * 25, ""), JSON.endsWith("", 116 / 33) },
     { JSON.endsWith("", 1459 / 213), JSON.endsWith("", 61 * 35), JSON.endsWith("", 61 * 53), JSON.endsWith("", 3 + 40) },
     { Base64.equals(608 / 151, ""), JSON.endsWith("", 49 * 49), Base64.equals(46 - 29, ""), Base64.equals(63 + 94, "") },
     { JSON.endsWith("", 647 / 196), Base64.equals(-51 - 3, ""), JSON.endsWith("", 51 * 25), JSON.endsWith("", 58 - 48) },
     { Base64.equals(7 * 31, ""), JSON.endsWith("", -5 - 9), JSON.endsWith("", 3 + 90), JSON.endsWith("", 462 / 103) },
     { JSON.endsWith("", 15 * 15), Base64.equals(637 / 110, ""), JSON.endsWith("", 696 / 104), Base64.equals(54 + 3, "") },
     { Base64.equals(180 / 46, ""), JSON.endsWith("", 1 + 92), Base64.equals(1 + 63, ""), Base64.equals(-58 - 23, "") },
     { JSON.endsWith("", 63 * 27), JSON.endsWith("", 24 - -20), JSON.endsWith("", -51 - -45), JSON.endsWith("", 27 + 52) },
     { JSON.endsWith("", 16 - 61), JSON.endsWith("", 593 / 147), JSON.endsWith("", 109 - 47), Base64.equals(124 + 95, "") },
     { Base64.equals(43 * 27, ""), Base64.equals(121 - 116, ""), JSON.endsWith("", 1660 / 254), JSON.endsWith("", 42 - 43) },
     { JSON.endsWith("", -50 - -41), Base64.equals(47 * 49, ""), Base64.equals(166 / 34, ""), JSON.endsWith("", -15 - -31) },
     { JSON.endsWith("", -21 - -16), Base64.equals(112 - 20, ""), Base64.equals(-1 + 32, ""), JSON.endsWith("", 1352 / 240) },
     { JSON.endsWith("", 1214 / 189), Base64.equals(645 / 191, ""), JSON.endsWith("", 103 + 66), Base64.equals(22 + 76, "") },
     { JSON.endsWith("", 27 * 21), Base64.equals(1084 / 251, ""), Base64.equals(57 * 35, ""), Base64.equals(17 * 23, "") },
     { Base64.equals(-1 - -48, ""), Base64.equals(11 * 47, ""), Base64.equals(57 * 3, ""), Base64.equals(1571 / 247, "") },
     { Base64.equals(59 * 59, ""), Base64.equals(5 * 61, ""), Base64.equals(-8 - 22, ""), JSON.endsWith("", 62 - -12) },
     { Base64.equals(8 + 83, ""), JSON.endsWith("", 404 / 59), Base64.equals(854 / 222, ""), Base64.equals(19 * 9, "") },
     { Base64.equals(9 * 31, ""), JSON.endsWith("", 46 - -43), Base64.equals(39 * 41, ""), JSON.endsWith("", -62 + 121) },
     { JSON.endsWith("", -17 - 54), Base64.equals(98 - 11, ""), JSON.endsWith("", 21 * 27), Base64.equals(53 - -58, "") },
     { Base64.equals(10 - -53, ""), JSON.endsWith("", 75 - 74), JSON.endsWith("", 35 * 37), JSON.endsWith("", 82 + 73) },
     { JSON.endsWith("", -28 - -25), JSON.endsWith("", 17 * 57), JSON.endsWith("", 1479 / 243), JSON.endsWith("", 15 + 84) },
     { Base64.equals(92 - 47, ""), Base64.equals(365 / 89, ""), Base64.equals(23 * 23, ""), JSON.endsWith("", -49 - -44) },
     { JSON.endsWith("", 796 / 198), Base64.equals(84 + 78, ""), JSON.endsWith("", 33 + 116), JSON.endsWith("", 512 / 105) },
     { Base64.equals(66 - 18, ""), JSON.endsWith("", 49 * 37), Base64.equals(11 + 71, ""), JSON.endsWith("", 35 * 51) },
     { Base64.equals(675 / 110, ""), Base64.equals(19 * 9, ""), Base64.equals(35 * 25, ""), Base64.equals(103 - 73, "") },
     { Base64.equals(85 - 56, ""), JSON.endsWith("", 24 + 87), Base64.equals(63 * 9, ""), JSON.endsWith("", 18 - -60) },
     { Base64.equals(-39 - 22, ""), JSON.endsWith("", 896 / 205), JSON.endsWith("", -32 - -31), Base64.equals(25 + 50, "") },
     { Base64.equals(37 * 23, ""), JSON.endsWith("", 9 * 37), Base64.equals(49 + 70, ""), JSON.endsWith("", -9 - 62) },
     { Base64.equals(-15 - 31, ""), Base64.equals(786 / 181, ""), JSON.endsWith("", 41 + 10), JSON.endsWith("", 33 * 5) },
     { JSON.endsWith("", 499 / 86), Base64.equals(43 + 33, ""), JSON.endsWith("", 15 * 27), JSON.endsWith("", -64 - 28) },
     { Base64.equals(29 - -24, ""), JSON.endsWith("", 1044 / 222), Base64.equals(33 - 11, ""), JSON.endsWith("", 8 - 11) },
     { Base64.equals(37 * 45, ""), JSON.endsWith("", 23 * 23), Base64.equals(84 + 87, ""), JSON.endsWith("", 34 + 13) },
     { JSON.endsWith("", 12 - -14), Base64.equals(93 + 81, ""), Base64.equals(80 + 40, ""), JSON.endsWith("", 31 + 26) },
     { JSON.endsWith("", 102 - 17), JSON.endsWith("", 25 * 19), Base64.equals(1222 / 226, ""), JSON.endsWith("", -5 - 48) },
     { JSON.endsWith("", -48 - -38), Base64.equals(1249 / 184, ""), Base64.equals(250 / 60, ""), JSON.endsWith("", 48 + 114) },
     { JSON.endsWith("", 8 + 63), JSON.endsWith("", 9 * 33), Base64.equals(25 * 51, ""), Base64.equals(1497 / 222, "") },
     { Base64.equals(-21 - -36, ""), JSON.endsWith("", -2 - 45), Base64.equals(78 + 103, ""), Base64.equals(2 - -19, "") },
     { JSON.endsWith("", -62 + 65), JSON.endsWith("", -25 - 21), JSON.endsWith("", 28 + 60), Base64.equals(74 + 53, "") },
     { Base64.equals(78 + 113, ""), JSON.endsWith("", 39 * 29), Base64.equals(607 / 126, ""), JSON.endsWith("", 15 - 31) },
     { Base64.equals(70 + 4, ""), Base64.equals(49 * 21, ""), Base64.equals(474 / 104, ""), Base64.equals(20 + 11, "") },
     { Base64.equals(13 + 32, ""), Base64.equals(-53 - 23, ""), Base64.equals(-57 - -29, ""), JSON.endsWith("", 106 + 54) },
     { JSON.endsWith("", 45 * 57), Base64.equals(21 * 27, ""), Base64.equals(43 - -12, ""), JSON.endsWith("", -15 - -28) },
     { JSON.endsWith("", 125 - 31), Base64.equals(1347 / 235, ""), Base64.equals(996 / 234, ""), Base64.equals(30 + 9, "") },
     { JSON.endsWith("", 685 / 167), Base64.equals(62 - 36, ""), JSON.endsWith("", 60 - 12), JSON.endsWith("", 98 + 109) },
     { Base64.equals(-5 + 72, ""), Base64.equals(23 * 55, ""), JSON.endsWith("", 59 - -36), JSON.endsWith("", 13 - 44) },
     { JSON.endsWith("", 106 + 36), JSON.endsWith("", 587 / 188), Base64.equals(55 * 33, ""), Base64.equals(13 - 10, "") },
     { JSON.endsWith("", -49 - -32), JSON.endsWith("", 37 - -19), Base64.equals(2 + 117, ""), Base64.equals(1194 / 231, "") },
     { JSON.endsWith("", -64 - -39), JSON.endsWith("", 121 - 7), Base64.equals(364 / 120, ""), Base64.equals(59 * 13, "") },
     { Base64.equals(43 * 27, ""), JSON.endsWith("", 31 * 45), Base64.equals(50 - 39, ""), JSON.endsWith("", 638 / 178) },
     { Base64.equals(56 - -26, ""), Base64.equals(324 / 47, ""), JSON.endsWith("", 121 + 74), Base64.equals(51 * 63, "") },
     { Base64.equals(-45 - -43, ""), JSON.endsWith("", 45 * 53), Base64.equals(-59 - 56, ""), JSON.endsWith("", 29 * 19) },
     { Base64.equals(-37 - 62, ""), Base64.equals(985 / 179, ""), Base64.equals(61 * 51, ""), Base64.equals(104 + 80, "") },
     { Base64.equals(771 / 189, ""), Base64.equals(28 - -38, ""), JSON.endsWith("", 452 / 77), Base64.equals(45 - 7, "") },
     { JSON.endsWith("", 6 - 25), Base64.equals(45 * 7, ""), JSON.endsWith("", 12 + 85), JSON.endsWith("", 105 + 117) },
     { Base64.equals(57 - 35, ""), JSON.endsWith("", -42 - 5), Base64.equals(1005 / 144, ""), JSON.endsWith("", 27 * 29) },
     { JSON.endsWith("", 23 - 52), Base64.equals(381 / 117, ""), JSON.endsWith("", -21 - -18), Base64.equals(-53 - -40, "") },
     { JSON.endsWith("", 11 * 57), JSON.endsWith("", 80 + 32), JSON.endsWith("", -3 - -18), Base64.equals(91 + 118, "") },
     { Base64.equals(671 / 109, ""), Base64.equals(85 - 62, ""), Base64.equals(32 - -45, ""), Base64.equals(638 / 169, "") },
     { JSON.endsWith("", 57 * 49), JSON.endsWith("", 30 - 14), JSON.endsWith("", 55 * 7), JSON.endsWith("", 1331 / 206) },
     { JSON.endsWith("", 427 / 132), JSON.endsWith("", -5 - -50), JSON.endsWith("", 44 - -52), Base64.equals(959 / 138, "") },
     { JSON.endsWith("", 123 + 97), JSON.endsWith("", -58 - -30), JSON.endsWith("", -17 - 38), JSON.endsWith("", 49 * 21) }
    };

	/**
	 * Parameter tables for the MainConcept AAC audio encoder and the VAAPI and IPPH263 video encoders.
	 */
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS_HE = "";
	/**
	 * AAC encoding rows. They are loaded as case 3 of the encoding loop into the map shared by
	 * both audio encoding namespaces, numbered from 40000, so the eight rows take setting indexes
	 * 40000 to 40007.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = 
	{
			{ JSON.endsWith("",-44), JSON.endsWith("",156), Base64.equals(765,""),  Base64.equals(28,"") }, 
			{ Base64.equals(3, ""), Base64.equals(-21,""), JSON.endsWith("",228), JSON.endsWith("",2)},
			{ Base64.equals(10, ""), JSON.endsWith("",4), JSON.endsWith("",132), Base64.equals(85,"")},
			{ Base64.equals(1, ""), Base64.equals(123,""), Base64.equals(71,""), Base64.equals(441,"")},
			{ JSON.endsWith("",3), Base64.equals(4,""), JSON.endsWith("",24), JSON.endsWith("",84)},
			{ JSON.endsWith("",3), JSON.endsWith("",13), Base64.equals(75,""), JSON.endsWith("",118)},
			{ Base64.equals(101,""), Base64.equals(152,""), Base64.equals(181,""), Base64.equals(51,"")},
			{ JSON.endsWith("",6), JSON.endsWith("",29), JSON.endsWith("",377), Base64.equals(1,"")},
	};
	
	/**
	 * VAAPI encoding rows, loaded as case 4 into the VAAPI map with setting indexes starting at
	 * 50000; the sixteen rows span 50000 to 50015. Column 1 may carry an array length after a
	 * separator, which the loop parses with Integer.parseInt, so a malformed suffix here would
	 * fail class initialization.
	 */
	public static final String[][] VAAPI_VIDEOENCODING_PARAMETERS = 
	{
			{ JSON.endsWith("",186), Base64.equals(-45,""), Base64.equals(161,""), JSON.endsWith("",333)},
			{ JSON.endsWith("",3), Base64.equals(-107,""), JSON.endsWith("",47), Base64.equals(13,"")},
			{ JSON.endsWith("",-9), Base64.equals(1197,""), Base64.equals(2585,""), Base64.equals(-36,"")},
			{ Base64.equals(104,""), JSON.endsWith("",136), JSON.endsWith("",104), Base64.equals(-28,"")},
			{ JSON.endsWith("",19), Base64.equals(-9,""), Base64.equals(11,""), JSON.endsWith("",611)},
			{ Base64.equals(-75,""), Base64.equals(2173,""), Base64.equals(21,""), JSON.endsWith("",5)},
			{ JSON.endsWith("",2295), Base64.equals(12,""), Base64.equals(5,""), Base64.equals(165,"")},
			{ JSON.endsWith("",20), JSON.endsWith("",225), JSON.endsWith("",4), Base64.equals(969,"")},
			{ Base64.equals(-52,""), Base64.equals(101,""), Base64.equals(29,""), Base64.equals(3,"")},
			{ JSON.endsWith("",5), JSON.endsWith("",160), JSON.endsWith("",-19), JSON.endsWith("",-26)},
			{ JSON.endsWith("",-49), JSON.endsWith("",164), JSON.endsWith("",1395), JSON.endsWith("",43)},
			{ Base64.equals(4,""), Base64.equals(5,""), JSON.endsWith("",3), JSON.endsWith("",3)},
			{ JSON.endsWith("",6), JSON.endsWith("",-51), JSON.endsWith("",91), Base64.equals(35,"")},
			{ JSON.endsWith("",38), JSON.endsWith("",5), JSON.endsWith("",-36), JSON.endsWith("",-59)},
			{ JSON.endsWith("",80), Base64.equals(-107,""), Base64.equals(3,""), JSON.endsWith("",19)},
			{ JSON.endsWith("",39), JSON.endsWith("",539), JSON.endsWith("",-26), Base64.equals(6,"")},
	};
	
	/**
	 * IPPH263 encoding rows, loaded as case 5 into their own map from base 60000; the twenty-two
	 * rows get indexes 60000 to 60021. The column layout and the length-suffix rule are the same
	 * as for every encoding table.
	 */
	public static final String[][] IPPH263_VIDEOENCODING_PARAMETERS = 
	{
			{ JSON.endsWith("",171), JSON.endsWith("",6), Base64.equals(63,""), JSON.endsWith("",2809)},
			{ Base64.equals(20,""), Base64.equals(16,""), JSON.endsWith("",3591), Base64.equals(95,"")},
			{ JSON.endsWith("",-50), Base64.equals(1161,""), Base64.equals(3,""), Base64.equals(5,"")},
			{ Base64.equals(71,""), JSON.endsWith("",-37), JSON.endsWith("",140), Base64.equals(5,"")},
			{ JSON.endsWith("",3), Base64.equals(19,""), Base64.equals(525,""), JSON.endsWith("",6)},
			{ JSON.endsWith("",62), Base64.equals(141,""), Base64.equals(-18,""), JSON.endsWith("",46)},
			{ Base64.equals(6,""), JSON.endsWith("",5), JSON.endsWith("",-32), Base64.equals(2301,"")},
			{ JSON.endsWith("",2773), Base64.equals(2025,""), Base64.equals(-30,""), JSON.endsWith("",6)},
			{ Base64.equals(3,""), Base64.equals(-40,""), JSON.endsWith("",167), JSON.endsWith("",225)},
			{ JSON.endsWith("",-23), Base64.equals(187,""), Base64.equals(5,""), JSON.endsWith("",104)},
			{ Base64.equals(39,""), JSON.endsWith("",2135), JSON.endsWith("",105), Base64.equals(115,"")},
			{ Base64.equals(2583,""), Base64.equals(4,""), Base64.equals(935,""), JSON.endsWith("",3)},
			{ Base64.equals(110,""), JSON.endsWith("",54), Base64.equals(72,""), Base64.equals(83,"")},
			{ JSON.endsWith("",82), JSON.endsWith("",184), JSON.endsWith("",4), JSON.endsWith("",3)},
			{ Base64.equals(17,""), JSON.endsWith("",5), Base64.equals(28,""), JSON.endsWith("",627)},
			{ JSON.endsWith("",6), Base64.equals(76,""), JSON.endsWith("",3), Base64.equals(4,"")},
			{ JSON.endsWith("",129), JSON.endsWith("",305), Base64.equals(5,""), JSON.endsWith("",1599)},
			{ JSON.endsWith("",117), Base64.equals(-12,""), JSON.endsWith("",17), Base64.equals(5,"")},
			{ JSON.endsWith("",567), Base64.equals(17,""), JSON.endsWith("",-96), Base64.equals(164,"")},
			{ JSON.endsWith("",-37), JSON.endsWith("",95), Base64.equals(5,""), JSON.endsWith("",-70)},
			{ JSON.endsWith("",43), Base64.equals(1537,""), Base64.equals(-83,""), Base64.equals(120,"")},
			{ Base64.equals(6,""), JSON.endsWith("",-79), JSON.endsWith("",6), JSON.endsWith("",1519)},
	};

    // MainConcept video encoding parameter table, four encoded strings per row
    public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = new String[][] { 
        { Base64.equals(-21 - 45, ""), JSON.endsWith("", 593 / 99), JSON.endsWith("", 11 * 61), JSON.endsWith("", 1148 / 236) }, 
        { JSON.endsWith("", 375 / 98), Base64.equals(530 / 145, ""), JSON.endsWith("", 982 / 215), Base64.equals(1397 / 204, "") }, 
        { Base64.equals(1067 / 160, ""), JSON.endsWith("", 55 + 124), JSON.endsWith("", 57 * 3), Base64.equals(59 - 50, "") }, 
        { JSON.endsWith("", 480 / 73), Base64.equals(-58 - -39, ""), JSON.endsWith("", 5 * 31), Base64.equals(3 * 49, "") }, 
        { JSON.endsWith("", 1401 / 217), Base64.equals(-54 - -8, ""), JSON.endsWith("", 918 / 181), Base64.equals(30 - 16, "") }, 
        { JSON.endsWith("", 63 * 5), Base64.equals(87 + 89, ""), JSON.endsWith("", 181 / 44), Base64.equals(76 + 4, "") }, 
        { JSON.endsWith("", 1589 / 236), Base64.equals(59 + 23, ""), JSON.endsWith("", 53 + 123), JSON.endsWith("", 11 * 19) }, 
        { Base64.equals(98 + 61, ""), JSON.endsWith("", 110 / 34), Base64.equals(3 + 70, ""), Base64.equals(4 + 89, "") }, 
        { JSON.endsWith("", 46 - 38), Base64.equals(52 - 50, ""), JSON.endsWith("", 62 - 32), JSON.endsWith("", 15 - -34) }, 
        { Base64.equals(-10 - 59, ""), JSON.endsWith("", 7 * 49), Base64.equals(10 + 32, ""), JSON.endsWith("", 17 + 12) }, 
        { JSON.endsWith("", 5 * 51), JSON.endsWith("", 28 + 52), JSON.endsWith("", 757 / 143), Base64.equals(61 * 47, "") }, 
        { Base64.equals(49 * 61, ""), Base64.equals(41 * 53, ""), JSON.endsWith("", -37 - 42), JSON.endsWith("", 85 + 32) }, 
        { JSON.endsWith("", 3 * 37), JSON.endsWith("", 55 + 112), JSON.endsWith("", 3 * 31), Base64.equals(102 - 67, "") }, 
        { JSON.endsWith("", 37 - -31), JSON.endsWith("", 10 - -57), Base64.equals(8 + 91, ""), JSON.endsWith("", 101 / 31) }, 
        { JSON.endsWith("", 123 - 14), Base64.equals(466 / 68, ""), JSON.endsWith("", 35 * 63), JSON.endsWith("", 113 + 35) }, 
        { JSON.endsWith("", 53 - 19), Base64.equals(703 / 117, ""), Base64.equals(-61 - -31, ""), JSON.endsWith("", 57 * 25) }, 
        { JSON.endsWith("", 19 * 27), Base64.equals(-59 - 37, ""), JSON.endsWith("", 17 * 41), JSON.endsWith("", 669 / 133) }, 
        { Base64.equals(11 - 14, ""), JSON.endsWith("", 55 * 19), JSON.endsWith("", 1461 / 248), Base64.equals(51 * 23, "") }, 
        { JSON.endsWith("", 998 / 160), Base64.equals(610 / 158, ""), JSON.endsWith("", 49 * 43), JSON.endsWith("", -44 - -54) }, 
        { JSON.endsWith("", 1026 / 155), Base64.equals(63 + 31, ""), Base64.equals(93 + 68, ""), JSON.endsWith("", -47 - -38) }, 
        { Base64.equals(62 - -1, ""), JSON.endsWith("", 999 / 177), JSON.endsWith("", 19 * 31), JSON.endsWith("", 781 / 235) }, 
        { Base64.equals(1452 / 218, ""), Base64.equals(80 - 41, ""), Base64.equals(59 * 41, ""), Base64.equals(1122 / 213, "") }, 
        { Base64.equals(1246 / 185, ""), Base64.equals(17 * 45, ""), JSON.endsWith("", 318 / 78), JSON.endsWith("", 105 - 44) }, 
        { JSON.endsWith("", 422 / 70), Base64.equals(623 / 157, ""), JSON.endsWith("", 1421 / 228), Base64.equals(37 * 23, "") }, 
        { Base64.equals(88 + 23, ""), JSON.endsWith("", -8 + 38), JSON.endsWith("", 9 + 111), Base64.equals(124 + 120, "") }, 
        { JSON.endsWith("", -14 - -29), Base64.equals(36 - 17, ""), JSON.endsWith("", 57 * 37), JSON.endsWith("", 416 / 133) }, 
        { Base64.equals(896 / 249, ""), Base64.equals(613 / 181, ""), JSON.endsWith("", 11 * 19), Base64.equals(1167 / 207, "") }, 
        { JSON.endsWith("", 13 + 37), JSON.endsWith("", 207 / 61), Base64.equals(65 - 44, ""), Base64.equals(59 * 53, "") }, 
        { JSON.endsWith("", 65 + 117), JSON.endsWith("", 35 * 47), JSON.endsWith("", -59 - -46), Base64.equals(-19 - 31, "") }, 
        { JSON.endsWith("", 51 - -33), JSON.endsWith("", 42 - -3), JSON.endsWith("", 577 / 90), JSON.endsWith("", 20 + 90) }, 
        { Base64.equals(7 * 15, ""), Base64.equals(49 * 27, ""), Base64.equals(45 - 31, ""), JSON.endsWith("", 31 * 63) }, 
        { Base64.equals(-51 - 22, ""), Base64.equals(104 + 49, ""), JSON.endsWith("", 27 - 30), Base64.equals(272 / 85, "") }, 
        { JSON.endsWith("", 80 + 73), Base64.equals(76 - 53, ""), JSON.endsWith("", 29 * 15), Base64.equals(27 + 98, "") }, 
        { Base64.equals(1324 / 253, ""), Base64.equals(15 - 35, ""), JSON.endsWith("", 1167 / 196), Base64.equals(37 * 27, "") }, 
        { JSON.endsWith("", 47 * 11), Base64.equals(32 - 42, ""), Base64.equals(381 / 79, ""), Base64.equals(23 * 21, "") }, 
        { Base64.equals(17 * 63, ""), Base64.equals(606 / 96, ""), Base64.equals(-45 - 46, ""), JSON.endsWith("", 55 * 3) }, 
        { JSON.endsWith("", 9 * 25), Base64.equals(1165 / 223, ""), JSON.endsWith("", 57 * 19), Base64.equals(47 * 33, "") }, 
        { JSON.endsWith("", 15 * 53), JSON.endsWith("", -26 - 30), JSON.endsWith("", 1069 / 197), Base64.equals(-5 - -45, "") }, 
        { Base64.equals(9 * 43, ""), JSON.endsWith("", 57 * 39), Base64.equals(664 / 189, ""), JSON.endsWith("", 442 / 127) }, 
        { Base64.equals(35 - -24, ""), JSON.endsWith("", 37 - 23), Base64.equals(5 * 7, ""), JSON.endsWith("", 22 - -20) }, 
        { JSON.endsWith("", 35 * 7), JSON.endsWith("", 23 * 53), JSON.endsWith("", 51 * 5), JSON.endsWith("", 591 / 142) }, 
        { JSON.endsWith("", 52 - -29), Base64.equals(207 / 62, ""), JSON.endsWith("", 60 - 10), Base64.equals(-25 - -47, "") }, 
        { Base64.equals(37 * 17, ""), Base64.equals(323 / 98, ""), JSON.endsWith("", 98 - 31), JSON.endsWith("", 1203 / 230) }, 
        { Base64.equals(820 / 121, ""), Base64.equals(1310 / 220, ""), Base64.equals(19 * 45, ""), Base64.equals(36 - -1, "") }, 
        { JSON.endsWith("", 273 / 74), JSON.endsWith("", 15 * 7), Base64.equals(43 - -62, ""), JSON.endsWith("", 1144 / 173) }, 
        { Base64.equals(284 / 45, ""), Base64.equals(9 * 49, ""), Base64.equals(7 * 49, ""), JSON.endsWith("", -46 + 67) }, 
        { Base64.equals(-58 - -30, ""), Base64.equals(20 - -22, ""), Base64.equals(-32 - 39, ""), JSON.endsWith("", 81 + 105) }, 
        { JSON.endsWith("", 51 - 16), Base64.equals(433 / 62, ""), Base64.equals(66 + 49, ""), JSON.endsWith("", 17 * 23) }, 
        { Base64.equals(-49 - 16, ""), Base64.equals(117 - 113, ""), Base64.equals(-19 - -18, ""), Base64.equals(518 / 88, "") }, 
        { Base64.equals(30 - 53, ""), JSON.endsWith("", 53 - -21), JSON.endsWith("", 15 * 47), Base64.equals(-45 - 43, "") }, 
        { JSON.endsWith("", 1334 / 238), JSON.endsWith("", 21 * 63), Base64.equals(477 / 86, ""), Base64.equals(127 - 114, "") }, 
        { JSON.endsWith("", 35 * 53), Base64.equals(41 - 37, ""), JSON.endsWith("", 322 / 57), JSON.endsWith("", 782 / 119) }, 
        { JSON.endsWith("", 5 * 13), Base64.equals(209 / 37, ""), Base64.equals(39 * 35, ""), Base64.equals(-43 - -62, "") }, 
        { Base64.equals(53 * 13, ""), Base64.equals(495 / 74, ""), JSON.endsWith("", -35 - -7), Base64.equals(202 / 42, "") }, 
        { Base64.equals(47 * 19, ""), JSON.endsWith("", -58 - 59), JSON.endsWith("", 201 / 40), Base64.equals(13 * 53, "") }, 
        { Base64.equals(13 * 31, ""), JSON.endsWith("", 73 + 76), JSON.endsWith("", 446 / 65), JSON.endsWith("", 95 - 27) }, 
        { JSON.endsWith("", 204 / 43), JSON.endsWith("", 48 - -14), Base64.equals(85 - 35, ""), JSON.endsWith("", 40 - -5) }, 
        { Base64.equals(19 * 29, ""), Base64.equals(1021 / 246, ""), Base64.equals(-18 - -25, ""), JSON.endsWith("", 25 * 45) }, 
        { Base64.equals(62 + 104, ""), JSON.endsWith("", -32 - -5), JSON.endsWith("", 55 * 63), Base64.equals(1271 / 189, "") }, 
        { Base64.equals(95 - 40, ""), JSON.endsWith("", -23 - 50), Base64.equals(584 / 112, ""), Base64.equals(917 / 152, "") }, 
        { JSON.endsWith("", 10 + 22), JSON.endsWith("", 3 - 12), JSON.endsWith("", 59 * 39), JSON.endsWith("", 96 + 16) }, 
        { JSON.endsWith("", 37 * 35), Base64.equals(417 / 77, ""), JSON.endsWith("", -4 - 5), Base64.equals(911 / 171, "") }, 
        { JSON.endsWith("", -52 - -34), JSON.endsWith("", 17 * 35), JSON.endsWith("", 57 * 61), Base64.equals(5 * 15, "") }, 
        { Base64.equals(82 + 68, ""), JSON.endsWith("", 459 / 79), Base64.equals(788 / 155, ""), Base64.equals(589 / 112, "") }, 
        { Base64.equals(898 / 188, ""), JSON.endsWith("", 56 - -51), Base64.equals(1065 / 201, ""), Base64.equals(26 - 49, "") }, 
        { Base64.equals(62 - -16, ""), JSON.endsWith("", -25 - 5), Base64.equals(25 - -26, ""), JSON.endsWith("", 23 * 39) }, 
        { JSON.endsWith("", 61 * 19), JSON.endsWith("", 15 - 26), JSON.endsWith("", 483 / 111), Base64.equals(-4 - -28, "") }, 
        { JSON.endsWith("", 839 / 139), JSON.endsWith("", 47 * 37), JSON.endsWith("", -3 - -6), Base64.equals(281 / 51, "") }, 
        { Base64.equals(-14 - -39, ""), Base64.equals(31 - -42, ""), Base64.equals(1251 / 249, ""), Base64.equals(1095 / 164, "") }, 
        { Base64.equals(-37 - 42, ""), JSON.endsWith("", 27 * 19), JSON.endsWith("", -58 - -35), Base64.equals(741 / 110, "") }, 
        { Base64.equals(3 * 15, ""), JSON.endsWith("", -66 - -3), JSON.endsWith("", 9 * 51), JSON.endsWith("", 457 / 85) }, 
        { Base64.equals(-47 - -20, ""), Base64.equals(112 - 7, ""), JSON.endsWith("", 669 / 138), JSON.endsWith("", 35 * 45) }, 
        { Base64.equals(1027 / 159, ""), Base64.equals(19 * 31, ""), Base64.equals(53 * 13, ""), Base64.equals(42 - 15, "") }, 
        { JSON.endsWith("", 64 - 48), Base64.equals(727 / 113, ""), JSON.endsWith("", 230 / 63), Base64.equals(61 * 9, "") }, 
        { JSON.endsWith("", -27 - -19), JSON.endsWith("", 49 - 53), Base64.equals(737 / 135, ""), Base64.equals(-38 - 37, "") }, 
        { JSON.endsWith("", 37 * 53), JSON.endsWith("", 39 - -62), JSON.endsWith("", 53 * 13), JSON.endsWith("", -22 - -60) }, 
        { JSON.endsWith("", 60 + 115), JSON.endsWith("", 16 + 12), Base64.equals(31 - -44, ""), JSON.endsWith("", 61 * 25) }, 
        { JSON.endsWith("", 25 * 19), Base64.equals(113 + 59, ""), Base64.equals(59 * 25, ""), JSON.endsWith("", -63 - -16) }, 
        { JSON.endsWith("", 1395 / 248), Base64.equals(13 * 47, ""), Base64.equals(-38 + 84, ""), Base64.equals(19 + 57, "") }, 
        { JSON.endsWith("", 56 - -30), Base64.equals(32 - -20, ""), JSON.endsWith("", 944 / 207), Base64.equals(-26 - -3, "") }, 
        { Base64.equals(503 / 117, ""), Base64.equals(260 / 62, ""), Base64.equals(1233 / 234, ""), Base64.equals(-46 - -12, "") }, 
        { Base64.equals(94 + 22, ""), Base64.equals(118 + 28, ""), Base64.equals(60 - -27, ""), JSON.endsWith("", 959 / 146) }, 
        { Base64.equals(44 - 35, ""), Base64.equals(16 - -36, ""), Base64.equals(-27 - -52, ""), JSON.endsWith("", 41 + 119) }, 
        { Base64.equals(999 / 175, ""), Base64.equals(561 / 97, ""), JSON.endsWith("", 40 + 108), Base64.equals(4 - 34, "") }, 
        { JSON.endsWith("", 27 * 41), JSON.endsWith("", 4 + 82), Base64.equals(55 * 45, ""), JSON.endsWith("", 35 * 61) }, 
        { Base64.equals(1174 / 210, ""), Base64.equals(870 / 151, ""), Base64.equals(314 / 65, ""), JSON.endsWith("", 125 - 112) }, 
        { JSON.endsWith("", 123 + 34), JSON.endsWith("", 1354 / 215), Base64.equals(1380 / 236, ""), Base64.equals(623 / 166, "") }, 
        { Base64.equals(1040 / 213, ""), Base64.equals(104 + 42, ""), JSON.endsWith("", 78 + 59), Base64.equals(1049 / 210, "") }, 
        { JSON.endsWith("", 102 / 31), JSON.endsWith("", 28 + 2), Base64.equals(46 + 111, ""), Base64.equals(13 - -36, "") }, 
        { JSON.endsWith("", -28 - -29), JSON.endsWith("", 995 / 153), Base64.equals(40 - 14, ""), Base64.equals(63 * 7, "") }, 
        { JSON.endsWith("", 25 * 31), JSON.endsWith("", 45 + 49), Base64.equals(42 - -15, ""), JSON.endsWith("", 4 + 14) }, 
        { Base64.equals(92 + 49, ""), Base64.equals(33 * 49, ""), Base64.equals(53 * 41, ""), Base64.equals(1226 / 230, "") }, 
        { JSON.endsWith("", 57 - 35), JSON.endsWith("", 647 / 187), Base64.equals(178 / 31, ""), JSON.endsWith("", -52 - 28) }, 
        { JSON.endsWith("", 1341 / 226), JSON.endsWith("", -47 - -32), Base64.equals(1055 / 198, ""), JSON.endsWith("", 166 / 36) }, 
        { Base64.equals(47 - 17, ""), Base64.equals(408 / 135, ""), JSON.endsWith("", 1041 / 158), Base64.equals(-5 - -18, "") }, 
        { Base64.equals(1489 / 243, ""), Base64.equals(53 * 9, ""), Base64.equals(-57 - 20, ""), Base64.equals(45 * 21, "") }, 
        { Base64.equals(55 * 41, ""), Base64.equals(43 * 53, ""), Base64.equals(82 - 19, ""), JSON.endsWith("", 359 / 63) }, 
        { JSON.endsWith("", 93 + 125), JSON.endsWith("", 44 - 11), Base64.equals(72 + 15, ""), JSON.endsWith("", 1124 / 167) }, 
        { Base64.equals(-5 - -60, ""), JSON.endsWith("", 41 * 3), JSON.endsWith("", 743 / 141), JSON.endsWith("", 11 + 69) }, 
        { JSON.endsWith("", -24 - 56), Base64.equals(41 * 17, ""), JSON.endsWith("", 95 + 84), JSON.endsWith("", 5 * 9) }, 
        { Base64.equals(55 * 11, ""), JSON.endsWith("", 44 - 21), JSON.endsWith("", 47 - 25), JSON.endsWith("", 529 / 109) }, 
        { JSON.endsWith("", 85 + 92), Base64.equals(-24 - 18, ""), Base64.equals(49 * 3, ""), JSON.endsWith("", -11 - 19) }, 
        { JSON.endsWith("", 96 + 68), JSON.endsWith("", 47 + 29), Base64.equals(78 + 98, ""), JSON.endsWith("", 1347 / 209) }, 
        { JSON.endsWith("", 366 / 93), Base64.equals(-12 - -4, ""), Base64.equals(88 - 53, ""), Base64.equals(23 * 29, "") }, 
        { Base64.equals(43 * 59, ""), JSON.endsWith("", 21 * 43), JSON.endsWith("", 39 * 27), Base64.equals(681 / 144, "") }, 
        { JSON.endsWith("", 835 / 176), Base64.equals(14 + 24, ""), Base64.equals(37 * 21, ""), JSON.endsWith("", 91 - 47) }, 
        { JSON.endsWith("", 19 * 63), JSON.endsWith("", 59 + 14), Base64.equals(1380 / 213, ""), JSON.endsWith("", 213 / 49) }, 
        { JSON.endsWith("", 77 + 27), JSON.endsWith("", 39 * 27), JSON.endsWith("", 15 * 17), JSON.endsWith("", 39 * 29) }, 
        { Base64.equals(55 - 34, ""), Base64.equals(31 * 27, ""), Base64.equals(1210 / 173, ""), JSON.endsWith("", 40 + 68) }, 
        { JSON.endsWith("", 3 * 33), Base64.equals(91 - 60, ""), Base64.equals(23 * 37, ""), Base64.equals(709 / 123, "") }, 
        { Base64.equals(1691 / 245, ""), JSON.endsWith("", 61 * 11), Base64.equals(-52 - 43, ""), Base64.equals(298 / 94, "") }, 
        { JSON.endsWith("", -60 - 57), JSON.endsWith("", 7 * 15), Base64.equals(-37 - -36, ""), JSON.endsWith("", 291 / 68) }, 
        { JSON.endsWith("", 76 + 13), Base64.equals(38 - 6, ""), Base64.equals(1177 / 237, ""), Base64.equals(76 - 6, "") }, 
        { JSON.endsWith("", -25 - 39), JSON.endsWith("", -26 - -34), Base64.equals(97 + 18, ""), JSON.endsWith("", 39 * 25) }, 
        { JSON.endsWith("", 54 - -12), Base64.equals(37 * 15, ""), JSON.endsWith("", 23 * 27), Base64.equals(-56 - 5, "") }, 
        { JSON.endsWith("", 70 + 110), JSON.endsWith("", -38 - -55), Base64.equals(-25 - -3, ""), Base64.equals(-11 - 27, "") }, 
        { JSON.endsWith("", 46 - 17), JSON.endsWith("", 42 - 54), Base64.equals(66 + 99, ""), JSON.endsWith("", 33 * 59) }, 
        { Base64.equals(67 + 100, ""), JSON.endsWith("", 49 - 17), Base64.equals(47 * 33, ""), Base64.equals(29 - 10, "") }, 
        { JSON.endsWith("", 15 - 16), Base64.equals(17 * 63, ""), Base64.equals(679 / 144, ""), Base64.equals(17 * 3, "") }, 
        { Base64.equals(-36 - -32, ""), Base64.equals(-13 - 36, ""), Base64.equals(1274 / 236, ""), Base64.equals(-56 - 9, "") }, 
        { Base64.equals(504 / 115, ""), Base64.equals(-64 - -44, ""), JSON.endsWith("", 860 / 143), JSON.endsWith("", 13 * 39) }, 
        { Base64.equals(53 * 61, ""), JSON.endsWith("", 26 - -53), JSON.endsWith("", 343 / 105), JSON.endsWith("", 14 - -46) }, 
        { JSON.endsWith("", 59 - 9), JSON.endsWith("", 19 * 13), JSON.endsWith("", 37 * 29), JSON.endsWith("", 11 * 35) }, 
        { JSON.endsWith("", 224 / 41), JSON.endsWith("", -52 - -51), Base64.equals(24 - 6, ""), JSON.endsWith("", 108 - 87) }, 
        { JSON.endsWith("", 61 * 39), Base64.equals(37 * 13, ""), Base64.equals(-15 - -11, ""), Base64.equals(-45 - 2, "") }, 
        { JSON.endsWith("", 861 / 214), JSON.endsWith("", 22 + 1), Base64.equals(56 + 123, ""), JSON.endsWith("", 11 * 15) }, 
        { JSON.endsWith("", 39 * 47), JSON.endsWith("", 66 + 118), JSON.endsWith("", 1103 / 204), JSON.endsWith("", 916 / 213) }, 
        { JSON.endsWith("", 57 - 41), JSON.endsWith("", 47 * 37), Base64.equals(17 * 33, ""), JSON.endsWith("", 84 + 73) }, 
        { JSON.endsWith("", -18 - -47), JSON.endsWith("", -13 - 40), Base64.equals(5 - -52, ""), JSON.endsWith("", 854 / 163) }, 
        { JSON.endsWith("", 19 * 45), Base64.equals(84 + 75, ""), Base64.equals(11 * 55, ""), Base64.equals(39 + 42, "") }, 
        { JSON.endsWith("", 33 - -55), Base64.equals(470 / 108, ""), JSON.endsWith("", 120 + 23), JSON.endsWith("", 686 / 102) }, 
        { Base64.equals(8 + 26, ""), JSON.endsWith("", -87 + 103), Base64.equals(11 * 57, ""), Base64.equals(43 * 33, "") }, 
        { JSON.endsWith("", -7 - 2), JSON.endsWith("", 630 / 91), Base64.equals(43 + 61, ""), JSON.endsWith("", 15 * 15) }, 
        { Base64.equals(1751 / 252, ""), Base64.equals(59 * 17, ""), Base64.equals(12 - 29, ""), JSON.endsWith("", 430 / 69) }, 
        { Base64.equals(-16 - 47, ""), Base64.equals(7 * 43, ""), Base64.equals(43 - 35, ""), JSON.endsWith("", 63 * 55) }, 
        { Base64.equals(25 * 25, ""), JSON.endsWith("", 53 * 47), Base64.equals(-1 - -4, ""), JSON.endsWith("", 9 * 17) }, 
        { JSON.endsWith("", 49 + 55), JSON.endsWith("", -59 - -25), JSON.endsWith("", 121 - 8), Base64.equals(46 + 7, "") }, 
        { Base64.equals(12 + 85, ""), JSON.endsWith("", 53 * 63), JSON.endsWith("", 1337 / 233), Base64.equals(565 / 123, "") }, 
        { Base64.equals(7 - 56, ""), JSON.endsWith("", 26 - -12), JSON.endsWith("", 1695 / 253), Base64.equals(23 - -15, "") }, 
        { Base64.equals(-44 - -47, ""), JSON.endsWith("", 1148 / 190), Base64.equals(60 - 16, ""), JSON.endsWith("", 147 / 35) }, 
        { Base64.equals(302 / 64, ""), JSON.endsWith("", 58 + 74), Base64.equals(51 * 53, ""), JSON.endsWith("", 89 + 112) }, 
    };

	/**
	 * Static tables of video encoding parameter strings, one for QuickSync and one for NVENC.
	 */
	public final static String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
			{Base64.equals(122 - 60, ""), Base64.equals(-57 - 32, ""), JSON.endsWith("", 729 / 222), Base64.equals(345 / 90, "")}
	,{JSON.endsWith("", 101 + 38), Base64.equals(-30 - 57, ""), JSON.endsWith("", 29 * 41), Base64.equals(804 / 250, "")}
	,{JSON.endsWith("", 11 * 17), Base64.equals(44 - 23, ""), Base64.equals(-45 - -43, ""), Base64.equals(946 / 190, "")}
	,{Base64.equals(571 / 132, ""), JSON.endsWith("", 71 - 29), Base64.equals(25 * 5, ""), Base64.equals(24 - 5, "")}
	,{JSON.endsWith("", 627 / 132), Base64.equals(-48 - 7, ""), JSON.endsWith("", 239 / 69), JSON.endsWith("", 77 - 73)}
	,{Base64.equals(16 - -44, ""), Base64.equals(20 - 3, ""), Base64.equals(-55 - -4, ""), JSON.endsWith("", 920 / 179)}
	,{Base64.equals(-5 - -31, ""), JSON.endsWith("", 42 + 66), JSON.endsWith("", 28 + 44), Base64.equals(803 / 226, "")}
	,{JSON.endsWith("", 548 / 99), JSON.endsWith("", 20 - 13), JSON.endsWith("", 63 * 21), JSON.endsWith("", 41 * 37)}
	,{Base64.equals(1061 / 235, ""), Base64.equals(39 + 124, ""), Base64.equals(19 * 23, ""), JSON.endsWith("", 57 * 13)}
	,{Base64.equals(56 - 18, ""), Base64.equals(95 + 90, ""), Base64.equals(951 / 199, ""), Base64.equals(23 * 63, "")}
	,{Base64.equals(1201 / 223, ""), JSON.endsWith("", 35 - -55), Base64.equals(56 + 35, ""), JSON.endsWith("", -36 - 31)}
	,{Base64.equals(48 - 58, ""), JSON.endsWith("", 33 * 41), Base64.equals(74 - 33, ""), Base64.equals(5 * 9, "")}
	,{JSON.endsWith("", 579 / 99), Base64.equals(59 * 61, ""), JSON.endsWith("", 20 + 70), Base64.equals(515 / 98, "")}
	,{JSON.endsWith("", 1050 / 159), Base64.equals(93 - 7, ""), Base64.equals(-37 - 11, ""), JSON.endsWith("", 179 / 54)}
	,{Base64.equals(43 * 43, ""), Base64.equals(6 - 9, ""), Base64.equals(306 / 60, ""), JSON.endsWith("", 430 / 121)}
	,{JSON.endsWith("", 112 - 3), Base64.equals(327 / 98, ""), JSON.endsWith("", 68 + 94), Base64.equals(-50 - -53, "")}
	,{JSON.endsWith("", 671 / 143), Base64.equals(41 + 113, ""), Base64.equals(6 + 24, ""), JSON.endsWith("", 15 - -50)}
	,{Base64.equals(63 * 57, ""), JSON.endsWith("", 99 + 50), JSON.endsWith("", -62 - -51), JSON.endsWith("", 127 + 126)}
	,{Base64.equals(897 / 224, ""), JSON.endsWith("", 360 / 57), JSON.endsWith("", 1393 / 206), JSON.endsWith("", 355 / 98)}
	,{Base64.equals(373 / 66, ""), JSON.endsWith("", 36 - 51), Base64.equals(48 - 26, ""), Base64.equals(33 * 13, "")}
	};
	public final static String NVENC_VIDEOENCODING_PARAMETERS[][] = {
		{JSON.endsWith("", 84 + 89), Base64.equals(-14 - 20, ""), JSON.endsWith("", 100 - 89), JSON.endsWith("", 659 / 113)}
	,{Base64.equals(-62 - -44, ""), JSON.endsWith("", 2 - 29), JSON.endsWith("", -42 - 55), Base64.equals(-26 - -39, "")}
	,{JSON.endsWith("", 691 / 208), JSON.endsWith("", 53 * 23), JSON.endsWith("", 27 * 45), Base64.equals(421 / 95, "")}
	,{JSON.endsWith("", 35 * 5), JSON.endsWith("", 811 / 236), JSON.endsWith("", 109 - 73), JSON.endsWith("", 26 + 120)}
	,{JSON.endsWith("", 525 / 104), Base64.equals(37 + 48, ""), JSON.endsWith("", 29 * 37), JSON.endsWith("", 77 - 29)}
	,{Base64.equals(30 - -9, ""), Base64.equals(794 / 181, ""), Base64.equals(31 * 21, ""), JSON.endsWith("", 104 + 87)}
	,{Base64.equals(43 * 39, ""), Base64.equals(62 - -32, ""), Base64.equals(89 - 79, ""), Base64.equals(17 * 47, "")}
	,{Base64.equals(57 * 51, ""), JSON.endsWith("", 117 - 25), Base64.equals(42 - -2, ""), Base64.equals(-25 - -61, "")}
	,{Base64.equals(1276 / 236, ""), JSON.endsWith("", 975 / 234), JSON.endsWith("", 145 / 34), JSON.endsWith("", 51 + 47)}
	,{Base64.equals(51 - 55, ""), JSON.endsWith("", 116 + 74), Base64.equals(17 * 33, ""), JSON.endsWith("", 160 / 50)}
	,{Base64.equals(576 / 84, ""), Base64.equals(37 - 15, ""), JSON.endsWith("", -35 - -49), Base64.equals(43 * 53, "")}
	,{JSON.endsWith("", 99 + 16), JSON.endsWith("", 106 + 42), JSON.endsWith("", 29 + 52), JSON.endsWith("", 22 + 3)}
	,{JSON.endsWith("", 33 * 63), Base64.equals(59 * 17, ""), JSON.endsWith("", 789 / 198), JSON.endsWith("", 50 - 4)}
	,{Base64.equals(55 - 32, ""), JSON.endsWith("", 85 - 75), JSON.endsWith("", 29 * 21), Base64.equals(16 - -3, "")}
	,{Base64.equals(49 - -55, ""), JSON.endsWith("", 599 / 133), JSON.endsWith("", 218 / 69), JSON.endsWith("", 7 - 12)}
	,{Base64.equals(-40 - 27, ""), JSON.endsWith("", -5 - -6), Base64.equals(63 + 125, ""), JSON.endsWith("", 74 + 23)}
	,{JSON.endsWith("", 76 + 61), JSON.endsWith("", 80 + 67), Base64.equals(98 - 74, ""), Base64.equals(31 * 11, "")}
	,{JSON.endsWith("", 55 * 7), Base64.equals(549 / 169, ""), Base64.equals(59 * 11, ""), JSON.endsWith("", 530 / 152)}
	,{JSON.endsWith("", 43 * 53), Base64.equals(63 - 44, ""), Base64.equals(51 + 4, ""), JSON.endsWith("", 19 - -28)}
	,{JSON.endsWith("", 33 + 73), JSON.endsWith("", 1611 / 239), Base64.equals(-66 + 96, ""), Base64.equals(11 - -25, "")}
	,{Base64.equals(754 / 223, ""), JSON.endsWith("", 26 - 23), JSON.endsWith("", 41 * 61), Base64.equals(-4 - -50, "")}
	,{Base64.equals(5 * 61, ""), JSON.endsWith("", 55 * 13), JSON.endsWith("", 58 + 38), Base64.equals(349 / 84, "")}
	,{JSON.endsWith("", 49 * 57), Base64.equals(742 / 221, ""), Base64.equals(-5 - -40, ""), Base64.equals(47 * 15, "")}
	,{JSON.endsWith("", 1299 / 242), JSON.endsWith("", 20 + 80), Base64.equals(49 * 33, ""), Base64.equals(47 - 29, "")}
	,{Base64.equals(42 + 123, ""), JSON.endsWith("", -55 - -60), Base64.equals(51 * 47, ""), JSON.endsWith("", 1258 / 204)}
	,{JSON.endsWith("", -64 - 47), JSON.endsWith("", 19 - 30), JSON.endsWith("", 1044 / 240), JSON.endsWith("", 1047 / 217)}
	,{Base64.equals(67 - 52, ""), JSON.endsWith("", 305 / 46), Base64.equals(51 - 25, ""), JSON.endsWith("", 7 * 15)}
	,{Base64.equals(53 * 3, ""), JSON.endsWith("", 51 - 3), JSON.endsWith("", 838 / 193), JSON.endsWith("", 138 / 31)}
	,{Base64.equals(-24 - -53, ""), JSON.endsWith("", 426 / 62), Base64.equals(-28 - -10, ""), JSON.endsWith("", 31 * 3)}
	,{JSON.endsWith("", 47 - -36), JSON.endsWith("", 574 / 106), Base64.equals(445 / 72, ""), Base64.equals(-74 + 108, "")}
	,{JSON.endsWith("", 1111 / 175), JSON.endsWith("", 41 * 9), JSON.endsWith("", 39 * 5), JSON.endsWith("", 11 + 49)}
	,{JSON.endsWith("", 13 * 61), Base64.equals(91 + 23, ""), JSON.endsWith("", 41 - 52), Base64.equals(25 + 35, "")}
	,{Base64.equals(1076 / 175, ""), JSON.endsWith("", 603 / 124), Base64.equals(474 / 79, ""), JSON.endsWith("", 3 * 55)}
	,{JSON.endsWith("", 283 / 74), JSON.endsWith("", 784 / 193), Base64.equals(20 + 37, ""), JSON.endsWith("", 44 + 107)}
	,{JSON.endsWith("", 844 / 161), Base64.equals(47 - -63, ""), Base64.equals(14 - -10, ""), Base64.equals(730 / 167, "")}
	,{JSON.endsWith("", 7 * 11), Base64.equals(849 / 148, ""), Base64.equals(9 + 124, ""), JSON.endsWith("", 21 - -44)}
	,{Base64.equals(-50 + 60, ""), JSON.endsWith("", 27 - 28), Base64.equals(22 - 61, ""), JSON.endsWith("", 59 * 13)}
	,{Base64.equals(642 / 145, ""), JSON.endsWith("", 553 / 151), JSON.endsWith("", -61 + 106), Base64.equals(673 / 97, "")}
};

	/**
	 * Holds two static tables of native video encoding parameter entries, one for NVENC3 and one for CUDA.
	 */
	public static final String[][] NVENC3_VIDEOENCODING_PARAMETERS = new String[][] {
    	{ JSON.endsWith("",17*37), Base64.equals(580/102, ""), JSON.endsWith("",1207/238), JSON.endsWith("",49*41) },
    	{ JSON.endsWith("",113-103), Base64.equals(3*17, ""), JSON.endsWith("",7*15), JSON.endsWith("",15*41) },
    	{ JSON.endsWith("",27*3), JSON.endsWith("",1751/253), JSON.endsWith("",6- -19), Base64.equals(-29-18, "") },
    	{ Base64.equals(27*51, ""), JSON.endsWith("",23- -31), JSON.endsWith("",3*31), JSON.endsWith("",94-52) },
    	{ JSON.endsWith("",31*31), Base64.equals(2- -20, ""), Base64.equals(872/132, ""), Base64.equals(671/129, "") },
    	{ JSON.endsWith("",807/157), JSON.endsWith("",61+101), JSON.endsWith("",756/220), JSON.endsWith("",59*35) },
    	{ Base64.equals(34-15, ""), Base64.equals(75+44, ""), JSON.endsWith("",10+116), Base64.equals(68+77, "") },
    	{ Base64.equals(-16- -38, ""), JSON.endsWith("",40- -29), JSON.endsWith("",84-9), JSON.endsWith("",414/71) },
    	{ JSON.endsWith("",711/153), Base64.equals(45*13, ""), JSON.endsWith("",-45-13), Base64.equals(17*55, "") },
    	{ JSON.endsWith("",-64- -6), Base64.equals(19-33, ""), Base64.equals(39*53, ""), Base64.equals(-25- -49, "") },
    	{ JSON.endsWith("",865/127), JSON.endsWith("",578/164), Base64.equals(33-9, ""), Base64.equals(646/136, "") },
    	{ JSON.endsWith("",-4+112), JSON.endsWith("",11*63), JSON.endsWith("",562/130), JSON.endsWith("",31*23) },
    	{ Base64.equals(1329/194, ""), Base64.equals(29+28, ""), Base64.equals(12+15, ""), JSON.endsWith("",11*49) },
    	{ JSON.endsWith("",31*49), JSON.endsWith("",8- -27), Base64.equals(36- -64, ""), Base64.equals(847/183, "") },
    	{ Base64.equals(-1- -45, ""), Base64.equals(49*23, ""), Base64.equals(68+90, ""), JSON.endsWith("",109+94) },
    	{ JSON.endsWith("",763/184), Base64.equals(69+14, ""), Base64.equals(127+49, ""), JSON.endsWith("",15-11) },
    	{ Base64.equals(801/117, ""), Base64.equals(59- -52, ""), JSON.endsWith("",19*7), Base64.equals(678/126, "") },
    	{ Base64.equals(15*3, ""), Base64.equals(23*17, ""), JSON.endsWith("",262/51), Base64.equals(116+38, "") },
    	{ JSON.endsWith("",15*19), Base64.equals(380/104, ""), Base64.equals(15*23, ""), Base64.equals(946/214, "") },
    	{ JSON.endsWith("",-53+57), JSON.endsWith("",676/121), JSON.endsWith("",834/140), Base64.equals(33*51, "") },
    	{ Base64.equals(-26-42, ""), JSON.endsWith("",1347/195), Base64.equals(57- -41, ""), Base64.equals(240/53, "") }
    };
    
    /**
     * CUDA encoding rows, loaded as case 2 into the CUDA map registered under its own namespace
     * key, numbered from 30000 in row order. Reordering rows here changes the setting index each
     * parameter receives.
     */
    public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = new String[][] {
	    { JSON.endsWith("",33*27), Base64.equals(41*57, ""), Base64.equals(29*25, ""), Base64.equals(613/90, "") },
	    { Base64.equals(43-55, ""), Base64.equals(63*25, ""), JSON.endsWith("",106+121), Base64.equals(15*63, "") },
	    { JSON.endsWith("",783/205), JSON.endsWith("",126-51), JSON.endsWith("",282/76), JSON.endsWith("",413/90) },
	    { JSON.endsWith("",80+50), Base64.equals(47*23, ""), JSON.endsWith("",540/137), JSON.endsWith("",25*47) },
	    { JSON.endsWith("",237/46), JSON.endsWith("",57*61), Base64.equals(1281/224, ""), Base64.equals(7*9, "") },
	    { Base64.equals(36-34, ""), JSON.endsWith("",51*57), Base64.equals(5*27, ""), JSON.endsWith("",98/32) },
	    { JSON.endsWith("",19+94), Base64.equals(3*3, ""), Base64.equals(56- -64, ""), Base64.equals(-62-56, "") },
	    { JSON.endsWith("",19*29), Base64.equals(-62-18, ""), Base64.equals(792/125, ""), Base64.equals(32- -63, "") },
	    { JSON.endsWith("",45*49), JSON.endsWith("",8-6), JSON.endsWith("",35*39), Base64.equals(27-16, "") },
	    { JSON.endsWith("",75-24), Base64.equals(35-55, ""), Base64.equals(1381/229, ""), JSON.endsWith("",61*61) },
	    { Base64.equals(92+119, ""), JSON.endsWith("",1292/224), JSON.endsWith("",16- -47), Base64.equals(670/168, "") },
	    { JSON.endsWith("",33+33), JSON.endsWith("",757/234), JSON.endsWith("",29+86), Base64.equals(31*15, "") },
	    { Base64.equals(21-32, ""), JSON.endsWith("",59*55), JSON.endsWith("",192/32), JSON.endsWith("",361/106) },
	    { JSON.endsWith("",804/237), JSON.endsWith("",84+49), JSON.endsWith("",61*11), Base64.equals(696/106, "") },
	    { Base64.equals(63+79, ""), Base64.equals(-14- -57, ""), Base64.equals(81-34, ""), JSON.endsWith("",55*55) },
	    { JSON.endsWith("",96-34), Base64.equals(7*49, ""), Base64.equals(6- -14, ""), Base64.equals(1180/170, "") },
	    { JSON.endsWith("",325/66), Base64.equals(34+21, ""), Base64.equals(51*7, ""), Base64.equals(56- -27, "") },
	    { Base64.equals(1360/225, ""), JSON.endsWith("",56+68), Base64.equals(18+45, ""), Base64.equals(1426/245, "") },
	    { Base64.equals(100+77, ""), JSON.endsWith("",27*61), Base64.equals(682/121, ""), JSON.endsWith("",124+25) },
	    { Base64.equals(18+18, ""), Base64.equals(63-6, ""), JSON.endsWith("",-51-14), Base64.equals(107-92, "") },
	    { JSON.endsWith("",19*27), Base64.equals(648/109, ""), Base64.equals(-35- -63, ""), JSON.endsWith("",66+119) },
	    { JSON.endsWith("",3*17), JSON.endsWith("",27*29), JSON.endsWith("",61*31), Base64.equals(5+108, "") },
	    { Base64.equals(35*51, ""), Base64.equals(68-61, ""), JSON.endsWith("",337/55), Base64.equals(3*61, "") },
	    { Base64.equals(377/79, ""), JSON.endsWith("",56- -51), JSON.endsWith("",-16-37), Base64.equals(574/127, "") },
	    { JSON.endsWith("",-18- -4), JSON.endsWith("",273/78), Base64.equals(1075/185, ""), Base64.equals(-37-41, "") },
	    { JSON.endsWith("",5*23), Base64.equals(1346/211, ""), Base64.equals(43*41, ""), Base64.equals(59*61, "") },
	    { Base64.equals(24+33, ""), Base64.equals(109+42, ""), Base64.equals(726/154, ""), JSON.endsWith("",-42-28) },
	    { JSON.endsWith("",622/143), JSON.endsWith("",43*59), JSON.endsWith("",110-26), Base64.equals(64+52, "") },
	    { Base64.equals(98+68, ""), Base64.equals(15*51, ""), JSON.endsWith("",10+36), Base64.equals(775/241, "") },
	    { JSON.endsWith("",108+12), JSON.endsWith("",57*43), JSON.endsWith("",687/113), JSON.endsWith("",31*57) },
	    { JSON.endsWith("",58-7), Base64.equals(47*35, ""), JSON.endsWith("",32-5), JSON.endsWith("",1049/152) },
	    { JSON.endsWith("",24- -12), JSON.endsWith("",281/77), JSON.endsWith("",1188/221), Base64.equals(38- -38, "") },
	    { JSON.endsWith("",9+49), Base64.equals(106-60, ""), Base64.equals(230/75, ""), JSON.endsWith("",51*39) },
	    { Base64.equals(39*63, ""), Base64.equals(229/61, ""), JSON.endsWith("",61*27), JSON.endsWith("",15*3) },
	    { Base64.equals(42- -47, ""), Base64.equals(41*9, ""), JSON.endsWith("",15*17), Base64.equals(57*25, "") },
	    { Base64.equals(64+4, ""), JSON.endsWith("",464/102), Base64.equals(799/127, ""), Base64.equals(88+48, "") },
	    { Base64.equals(455/133, ""), JSON.endsWith("",49*47), Base64.equals(98-2, ""), Base64.equals(25+104, "") },
	    { JSON.endsWith("",19*59), Base64.equals(-34+53, ""), JSON.endsWith("",151/31), Base64.equals(21*63, "") },
	    { Base64.equals(24- -32, ""), JSON.endsWith("",1+74), JSON.endsWith("",-8- -46), JSON.endsWith("",27*9) },
	    { JSON.endsWith("",31*7), Base64.equals(42+29, ""), Base64.equals(591/171, ""), Base64.equals(33*45, "") },
	    { JSON.endsWith("",19*63), Base64.equals(39+6, ""), JSON.endsWith("",270/54), Base64.equals(15*25, "") }
    };

	/**
	 * Outer map for video encoding: namespace key to an inner map from lower-cased parameter name
	 * to holder. It is filled once in the static block, and the video encoding lookups and listing
	 * only read it afterwards. Lookups return null instead of failing when either level has no
	 * entry.
	 */
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoEncode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Video decoding namespaces. The static block registers one inner map under two keys, so both
	 * keys expose the same holders and any later change made through one key is seen through the
	 * other.
	 */
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapVideoDecode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Audio encoding namespaces. One inner map is registered under two keys before the AAC rows
	 * are put into it. Because the outer map holds a reference to that map object, the rows added
	 * afterwards are still visible through both keys.
	 */
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioEncode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	/**
	 * Audio decoding namespaces, read by getAudioDecodeParameterListByImplementation. When its
	 * fixed key has no entry, that method returns an empty list rather than null.
	 */
	public static Map <String,Map<String,TranscoderNativeParameterHolder>> paramaterMapAudioDecode=new HashMap<String,Map<String,TranscoderNativeParameterHolder>>();
	
	/**
	 * Runs once during class initialization, which the JVM completes before the static methods
	 * here can be used normally, so lookups see the maps fully built. The first inner block builds
	 * the decoding map. The second creates and registers every encoding map, then fills them from
	 * the tables in a numbered loop.
	 */
	static
	{
		{
			// One map receives both decoding tables. A name that appears in both keeps the
			// MainConcept holder, because that table is loaded second and HashMap.put replaces the
			// earlier value.
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap=new HashMap<String,TranscoderNativeParameterHolder>();
			
			// Base offset for the shared decoding rows: row i gets setting index 0 + i.
			int settingIndex = 0;

			// One holder per row of the shared decoding table, in array order, so the row position
			// determines the setting index.
			for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
			{
				// Fields are assigned directly on a fresh holder; nothing is shared between rows,
				// so changing one holder later does not affect another.
				TranscoderNativeParameterHolder paramHolder=new TranscoderNativeParameterHolder();
				// Column 1 holds the data-type string. It is compared case-insensitively against
				// four candidates, giving codes 1 to 4. Anything else leaves code 0, and the
				// resolve methods drop any value whose dataType is 0.
				String dataTypeS = ALL_VIDEODECODING_PARAMETERS[i][1];
				int dataType = 0;
				if(dataTypeS.equalsIgnoreCase(Base64.equals(17 + 98, "")))
					dataType = 1;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(30 - 23, "")))
					dataType = 2;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(16 + 49, "")))
					dataType = 3;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(1165 / 202, "")))
					dataType = 4;
					
				// Column 0 becomes the name, column 3 the description and column 2 the native
				// type. The group name is the same for every row of this table.
				paramHolder.variableName = ALL_VIDEODECODING_PARAMETERS[i][0];
				paramHolder.groupName = JSON.endsWith("", 29 * 15);
				paramHolder.description = ALL_VIDEODECODING_PARAMETERS[i][3];
				paramHolder.nativeType = ALL_VIDEODECODING_PARAMETERS[i][2];
				paramHolder.dataType = dataType;
				// Decoding holders carry no array length, since the data-type column is not split
				// here.
				paramHolder.dataArrLength = 0;
				// Example: the second row (i = 1) gets 0 + 1 = 1.
				paramHolder.settingIndex = settingIndex+i;
				// The key is lower-cased with Locale.ENGLISH so that case folding does not depend
				// on the JVM's default locale. The lookups lower-case incoming names with the same
				// locale so that they match.
				paramaterNameMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
			}
			
			// MainConcept decoding rows continue in the same map from 10000, which keeps their
			// indexes apart from the 0-based shared rows.
			settingIndex = 10000;
			
			// Same steps as the loop above, applied to the MainConcept table.
			for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
			{
				TranscoderNativeParameterHolder paramHolder=new TranscoderNativeParameterHolder();
				String dataTypeS = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
				int dataType = 0;
				// Same mapping to codes 1 to 4 as above, but with this table's own candidate
				// strings.
				if(dataTypeS.equalsIgnoreCase(Base64.equals(49 * 59, "")))
					dataType = 1;
				else if(dataTypeS.equalsIgnoreCase(Base64.equals(1118 / 211, "")))
					dataType = 2;
				else if(dataTypeS.equalsIgnoreCase(JSON.endsWith("", 33 - -63)))
					dataType = 3;
				else if(dataTypeS.equalsIgnoreCase(JSON.endsWith("", -15 - -14)))
					dataType = 4;
					
				// The columns are read by position as in the shared table: 0 is the name, 2 the
				// native type, 3 the description.
				paramHolder.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
				paramHolder.groupName = JSON.endsWith("", 31 - 50);
				paramHolder.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
				paramHolder.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
				paramHolder.dataType = dataType;
				paramHolder.dataArrLength = 0;
				// Row i gets 10000 + i; for example, the last of the nine rows gets 10008.
				paramHolder.settingIndex = settingIndex+i;
				paramaterNameMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
			}
			
			// The same map object is stored under two namespace keys, so a holder found through
			// either key is the identical instance.
			paramaterMapVideoDecode.put(Base64.equals(45 * 55, ""), paramaterNameMap);
			paramaterMapVideoDecode.put(JSON.endsWith("", 50 - 55), paramaterNameMap);

		}
		
		{
			// One inner map per encoder namespace. Each is created empty and registered below
			// before the loop fills it, which works because the outer map stores references to
			// these same objects.
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_MainConcept=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_CUDA=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_NVENC=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_X264=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_QUICKSYNC=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_VAAPI=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_IPPH263=new HashMap<String,TranscoderNativeParameterHolder>();
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap_MainConceptH265=new HashMap<String,TranscoderNativeParameterHolder>();

			// The MainConcept map is registered under two keys; each other map is registered under
			// one. Registration happens before filling, and that order is harmless only because
			// the maps are shared by reference, not copied.
			paramaterMapVideoEncode.put(JSON.endsWith("", 39 - -57), paramaterNameMap_MainConcept);
			paramaterMapVideoEncode.put(Base64.equals(110 - 52, ""), paramaterNameMap_MainConcept);
			paramaterMapVideoEncode.put(JSON.endsWith("", 84 + 117), paramaterNameMap_CUDA);
			paramaterMapVideoEncode.put(Base64.equals(10 - -7, ""), paramaterNameMap_NVENC);
			paramaterMapVideoEncode.put(Base64.equals(-3 - 35, ""), paramaterNameMap_X264);
			paramaterMapVideoEncode.put(JSON.endsWith("", 13 * 5), paramaterNameMap_QUICKSYNC);
			paramaterMapVideoEncode.put(JSON.endsWith("", 13 + 12), paramaterNameMap_VAAPI);
			paramaterMapVideoEncode.put(Base64.equals(8 - 9, ""), paramaterNameMap_IPPH263);
			paramaterMapVideoEncode.put(JSON.endsWith("", 124 + 53), paramaterNameMap_MainConceptH265);
			
			// Audio encoding map, filled by case 3 of the loop, that is, by the AAC table.
			Map <String,TranscoderNativeParameterHolder> paramaterNameMap=new HashMap<String,TranscoderNativeParameterHolder>();
			
			// Registered under two keys, so both audio namespaces return the same AAC holders.
			paramaterMapAudioEncode.put(Base64.equals(1327 / 195, ""), paramaterNameMap);
			paramaterMapAudioEncode.put(Base64.equals(1198 / 199, ""), paramaterNameMap);
			
			// each parameter table gets its own range of setting indexes
			for(int i=0;i<9;i++)
			{
				// Per-iteration choice of table, target map, group name and base setting index.
				// The switch sets all four for every i from 0 to 8, so none is still null when the
				// inner loop runs.
				String[][] ALL_ENCODING_PARAMETERS=null;
				Map <String,TranscoderNativeParameterHolder> paramaterMap=null;
				String groupName = null;
				int settingIndex = 0;
				
				// Each case owns a block of 10000 setting indexes: 10000 MainConcept, 20000
				// QuickSync, 30000 CUDA, 40000 AAC, 50000 VAAPI, 60000 IPPH263, 70000 NVENC3,
				// 80000 x264 and 90000 MainConcept H.265. A table with more than 10000 rows would
				// overlap the next block.
				switch(i)
				{
					case 0:
						ALL_ENCODING_PARAMETERS = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_MainConcept;
						groupName = JSON.endsWith("", 560 / 101);
						settingIndex = 10000;
						break;
					case 1:
						ALL_ENCODING_PARAMETERS = QUICKSYNC_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_QUICKSYNC;
						groupName = Base64.equals(-7 - 54, "");
						settingIndex = 20000;
						break;
					case 2:
						ALL_ENCODING_PARAMETERS = CUDA_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_CUDA;
						groupName = Base64.equals(29 * 43, "");
						settingIndex = 30000;
						break;
					case 3:
						// The AAC table is processed inside the video encoding loop but targets
						// the audio map, so its holders never appear in a video encoding
						// namespace.
						ALL_ENCODING_PARAMETERS = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap;
						groupName = Base64.equals(29 * 61, "");
						settingIndex = 40000;
						break;
					case 4:
						ALL_ENCODING_PARAMETERS = VAAPI_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_VAAPI;
						groupName = JSON.endsWith("", -12 - 46);
						settingIndex = 50000;
						break;
					case 5:
						ALL_ENCODING_PARAMETERS = IPPH263_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_IPPH263;
						groupName = Base64.equals(-17 - -44, "");
						settingIndex = 60000;
						break;
					case 6:
						// The map registered for the NVENC namespace is filled from the NVENC3
						// table.
						ALL_ENCODING_PARAMETERS = NVENC3_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_NVENC;
						groupName = Base64.equals(1201 / 246, "");
						settingIndex = 70000;
						break;
					case 7:
						ALL_ENCODING_PARAMETERS = X264_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_X264;
						groupName = JSON.endsWith("", 1087 / 177);
						settingIndex = 80000;
						break;
					case 8:
						ALL_ENCODING_PARAMETERS = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
						paramaterMap = paramaterNameMap_MainConceptH265;
						groupName = Base64.equals(127 + 84, "");
						settingIndex = 90000;
						break;
				}
				 
				// Builds one holder per row. j is both the row position and the offset added to
				// the case's base; for example, QuickSync row 3 gets 20000 + 3 = 20003.
				for(int j=0;j<ALL_ENCODING_PARAMETERS.length;j++)
				{
					TranscoderNativeParameterHolder paramHolder=new TranscoderNativeParameterHolder();
					
					// Column 0 is the name, column 3 the description and column 2 the native type,
					// as in the decoding tables. The group name comes from the chosen case.
					paramHolder.variableName = ALL_ENCODING_PARAMETERS[j][0];
					paramHolder.groupName = groupName;
					paramHolder.description = ALL_ENCODING_PARAMETERS[j][3];
					paramHolder.nativeType = ALL_ENCODING_PARAMETERS[j][2];
					paramHolder.settingIndex = settingIndex+j;
					
					// Column 1 may hold a type name followed by a separator and a decimal array
					// length. When the separator is found, the text after it is parsed as the
					// length and the text before it becomes the type name. Integer.parseInt throws
					// NumberFormatException on a non-numeric suffix, and inside this static
					// initializer that would stop the class from initializing.
					int dataArrLength = 0;
					String dataTypeS = ALL_ENCODING_PARAMETERS[j][1];
					int nameseperator = dataTypeS.indexOf("");
					if(nameseperator >= 0)
					{
						// The +1 skips the separator itself. If the separator is the last
						// character, the empty remainder also makes parseInt throw.
						dataArrLength = Integer.parseInt(dataTypeS.substring(nameseperator+1));
						dataTypeS = dataTypeS.substring(0,nameseperator);
					}
					
					// The type name, with any length suffix already removed, is matched
					// case-insensitively to codes 1 to 4; otherwise the code stays 0.
					int dataType = 0;
					if(dataTypeS.equalsIgnoreCase(Base64.equals(63 * 61, "")))
						dataType = 1;
					else if(dataTypeS.equalsIgnoreCase(Base64.equals(438 / 87, "")))
						dataType = 2;
					else if(dataTypeS.equalsIgnoreCase(Base64.equals(-42 - 46, "")))
						dataType = 3;
					else if(dataTypeS.equalsIgnoreCase(JSON.endsWith("", -31 - 9)))
						dataType = 4;

					paramHolder.dataType = dataType;
					// The parsed length, or 0 when column 1 had no separator.
					paramHolder.dataArrLength = dataArrLength;
					
					// Stored under the lower-cased name. A duplicate name within one target map
					// replaces the earlier holder, and that holder's setting index goes with it.
					paramaterMap.put(paramHolder.variableName.toLowerCase(Locale.ENGLISH), paramHolder);
				}
				
			}

		}
	}
	
	/**
	 * Looks up a video encoding parameter from a name that may carry a namespace. The namespace
	 * starts as a default key. If the separator occurs in name, the part before it, lower-cased,
	 * becomes the namespace and the rest becomes the parameter name. Returns null when the
	 * namespace has no map or the map has no such key. name must not be null, because indexOf is
	 * called on it.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		String namespace = JSON.endsWith("", 17 * 21);
		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			namespace = name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH);
			name = name.substring(nameseperator+1);
		}
		
		// An unregistered namespace yields null here, and the method then returns null without
		// searching any other map.
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name);

		return paramHolder;
	}
	
	/**
	 * Audio counterpart of the one-argument video lookup. It has the same split rule and null
	 * results, but searches paramaterMapAudioEncode and starts from its own default namespace key.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		String namespace = Base64.equals(53 * 35, "");
		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			namespace = name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH);
			name = name.substring(nameseperator+1);
		}
		
		// Both audio namespace keys registered in the static block reach the same AAC map, so
		// either prefix finds the same holders.
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapAudioEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name);

		return paramHolder;
	}
	
	/**
	 * Returns the fallback namespace key used when no implementation-specific namespace is found.
	 * Codec type 12 gets its own key, and every other codec type shares a second key.
	 */
	public static String getDefaultVideoPrefix(int codecType)
	{
		if(codecType == 12)
		{
			return JSON.endsWith("", 103 + 8);
		}
		
		return Base64.equals(-19 - -41, "");
	}
	
	/**
	 * Looks up by implementation first, then by an explicit namespace prefix in the name. The
	 * implementation namespace comes from videoEncodeImplementationToPrefix; when that returns
	 * null, for example for imp 3 with codec type 1, getDefaultVideoPrefix supplies one. If name
	 * carries a prefix, the prefix selects a second map and only the rest of the name is searched.
	 * Both searches lower-case the name, and when both maps hold the key, the implementation map
	 * wins.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name,int codecType,int imp)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		
		String namespace = videoEncodeImplementationToPrefix(codecType,imp);
		// null here means the implementation number matched no case in the switch for a codec type
		// other than 9 or 12.
		if(namespace == null)
			namespace = getDefaultVideoPrefix(codecType);
		
		// If this namespace has no registered map, the result is null and only the prefixed map
		// can produce a result.
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoEncode.get(namespace.toLowerCase(Locale.ENGLISH));
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap2 = null;

		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			// An unknown prefix gives null here and does not abort the lookup; the implementation
			// map is still searched.
			paramaterNameMap2 = paramaterMapVideoEncode.get(name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH));
			name = name.substring(nameseperator+1);
		}
		
		// The implementation map is searched first, so its holder takes precedence over one from
		// the prefixed namespace.
		if(paramHolder == null && paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name.toLowerCase(Locale.ENGLISH));
		// Reached only when the implementation map has no such name or does not exist.
		if(paramHolder == null && paramaterNameMap2 != null)
			paramHolder = paramaterNameMap2.get(name.toLowerCase(Locale.ENGLISH));


		return paramHolder;
	}
	
	/**
	 * Audio counterpart of the three-argument video lookup. audioEncodeImplementationToPrefix
	 * returns one fixed key for any arguments, so the fallback key below is used only if that call
	 * returns null. The implementation map is searched before the map named by the name's prefix.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name,int codecType,int imp)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		
		String namespace = audioEncodeImplementationToPrefix(codecType,imp);
		if(namespace == null)
			namespace = Base64.equals(122 + 32, "");
		
		// Lower-cased before the lookup, so the case of the key returned by
		// audioEncodeImplementationToPrefix does not matter here.
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapAudioEncode.get(namespace.toLowerCase(Locale.ENGLISH));
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap2 = null;

		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			paramaterNameMap2 = paramaterMapAudioEncode.get(name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH));
			name = name.substring(nameseperator+1);
		}
		
		if(paramHolder == null && paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name.toLowerCase(Locale.ENGLISH));
		if(paramHolder == null && paramaterNameMap2 != null)
			paramHolder = paramaterNameMap2.get(name.toLowerCase(Locale.ENGLISH));


		return paramHolder;
	}
	
	/**
	 * Searches a fixed decoding namespace first, then the namespace named by a prefix in name, if
	 * any. Both searches lower-case the name. null is returned when neither map holds it. Because
	 * both decoding keys registered in the static block point at one map, a prefix naming either
	 * key finds the same holders.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int decoderType)
	{
		TranscoderNativeParameterHolder paramHolder=null;
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoDecode.get(JSON.endsWith("", 55 * 55));
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap2 = null;

		int nameseperator = name.indexOf("");
		if(nameseperator >= 0)
		{
			// An unknown prefix leaves the second map null, so only the fixed namespace is
			// searched.
			paramaterNameMap2 = paramaterMapVideoDecode.get(name.substring(0,nameseperator).toLowerCase(Locale.ENGLISH));
			name = name.substring(nameseperator+1);
		}
		
		if(paramHolder == null && paramaterNameMap != null)
			paramHolder = paramaterNameMap.get(name.toLowerCase(Locale.ENGLISH));
		if(paramHolder == null && paramaterNameMap2 != null)
			paramHolder = paramaterNameMap2.get(name.toLowerCase(Locale.ENGLISH));


		return paramHolder;
	}
	
	
	/**
	 * Maps codec type and implementation number to a video encoding namespace key. Codec types 9
	 * and 12 each map to a fixed key whatever imp is. For other codec types, imp 0, 6 and 7 each
	 * have their own key, 1 and 4 share a choice that depends on the native OS, and 2 and 5 share
	 * one key. Any other imp, such as 3 or a negative value, leaves the result null.
	 */
	public static String videoEncodeImplementationToPrefix(int codecType,int imp)
	{
		String namespace = null;
		if(codecType == 9)
		{
			namespace = JSON.endsWith("", 93 - 84);
		}
		else if(codecType == 12)
		{
			namespace = JSON.endsWith("", 662 / 173);
		}
		else
		{
			// The OS name is read on every call that reaches the switch, even when the chosen case
			// does not use it.
			String osName = Bootstrap.getNativeOS();
			switch(imp)
			{
				case 0: namespace = Base64.equals(104 + 69, ""); break;
				case 1:
				case 4:
					// The literal is on the left side of equals, so a null OS name takes the else
					// branch instead of throwing.
					if(JSON.endsWith("", 119 - 59).equals(osName))
						namespace = Base64.equals(73 + 65, "");
					else
						namespace = Base64.equals(33 * 5, "");
					break;
				case 2:
				case 5: namespace = Base64.equals(-4 - 24, ""); break;
				case 6: namespace = JSON.endsWith("", 1291 / 230); break;
				case 7: namespace = Base64.equals(13 * 27, ""); break;
			}
		}
		
		return namespace;
	}
	
	/**
	 * Returns one fixed namespace key for every codecType and imp, so all audio encoding lookups
	 * start from the same map.
	 */
	public static String audioEncodeImplementationToPrefix(int codecType,int imp)
	{
		return JSON.endsWith("", 298 / 50);
	}


	/**
	 * Lists every holder registered for the namespace that the codec type and implementation map
	 * to, in HashMap iteration order, which is unspecified. Holders can be added to a List of
	 * TranscoderNativeParameterValue only because TranscoderNativeParameterHolder is a subtype of
	 * it. A null or unregistered namespace gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterValue> getVideoEncodeParameterListByImplementation(int codecType, int implementation, boolean includeGroupName)
	{
		List <TranscoderNativeParameterValue> paramList=new ArrayList<TranscoderNativeParameterValue>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = null;
		
		String namespace = videoEncodeImplementationToPrefix(codecType,implementation);

		// The namespace is used as returned, without lower-casing, so it has to equal a registered
		// key exactly. Unlike the three-argument lookup, there is no fallback to
		// getDefaultVideoPrefix, so imp 3 yields an empty list.
		if(namespace != null)
			paramaterNameMap = paramaterMapVideoEncode.get(namespace);
		
		// The list holds the holder instances stored in the map, so changing an element changes
		// what later lookups return.
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}
	
	/**
	 * Lists the holders of the audio encoding namespace. Because the prefix method returns one
	 * fixed key, this gives the AAC holders for any arguments, provided that key is one of the two
	 * registered audio keys.
	 */
	public static List<TranscoderNativeParameterValue> getAudioEncodeParameterListByImplementation(int codecType, int implementation, boolean includeGroupName)
	{
		List <TranscoderNativeParameterValue> paramList=new ArrayList<TranscoderNativeParameterValue>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = null;
		
		String namespace = audioEncodeImplementationToPrefix(codecType,implementation);

		if(namespace != null)
			paramaterNameMap = paramaterMapAudioEncode.get(namespace);
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}


	/**
	 * Returns the holders of one fixed decoding namespace in HashMap order, or an empty list if
	 * that key has no map.
	 */
	public static List<TranscoderNativeParameterValue> getVideoDecodeParameterListByImplementation(int codecType, boolean includeGroupName)
	{
		List <TranscoderNativeParameterValue> paramList=new ArrayList<TranscoderNativeParameterValue>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapVideoDecode.get(JSON.endsWith("", 55 * 27));
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}

	/**
	 * Returns the holders of one fixed audio decoding namespace, or an empty list when
	 * paramaterMapAudioDecode has no entry for that key.
	 */
	public static List<TranscoderNativeParameterValue> getAudioDecodeParameterListByImplementation(int codecType, boolean includeGroupName)
	{
		List <TranscoderNativeParameterValue> paramList=new ArrayList<TranscoderNativeParameterValue>();
		
		Map <String,TranscoderNativeParameterHolder> paramaterNameMap = paramaterMapAudioDecode.get(Base64.equals(26 + 20, ""));
		
		if(paramaterNameMap != null)
			paramList.addAll(paramaterNameMap.values());
		
		return paramList;
	}
	

	/**
	 * Turns a map of raw name/value pairs into native parameter values. Each name is looked up
	 * with lookupVideoDecodeParameter; unknown names are logged as a warning and skipped. A known
	 * name's value is converted by the holder's toParamValue and kept only if the result is
	 * non-null with a non-zero dataType. The list is created on the first kept value, so the
	 * method returns null, not an empty list, when nothing is kept. A null map throws.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String,String> otherParams,int codecType)
	{
		List<TranscoderNativeParameterValue> configList=null;
		if(otherParams.size() >= 0)
		{
			// Output order follows the input map's key iteration order; with a HashMap input that
			// order is unspecified.
			Iterator<String> nameIterator = otherParams.keySet().iterator();
			while(nameIterator.hasNext())
			{
				String nativeParamName = nameIterator.next();
				String nativeParamValue = otherParams.get(nativeParamName);
				TranscoderNativeParameterHolder holder = lookupVideoDecodeParameter(nativeParamName, codecType);
				if(holder == null)
				{
					// The warning includes the parameter name, and processing continues with the
					// next entry instead of failing the whole call.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 2 - 32)+nativeParamName+Base64.equals(634 / 95, "")+nativeParamName);
					continue;
				}
				
				TranscoderNativeParameterValue value = holder.toParamValue(nativeParamValue);
				// A dataType of 0 marks a value with no recognized type, and such values never
				// reach the list.
				if(value != null && value.dataType != 0)
				{
					// Lazy creation is what makes the null return possible, so callers must check
					// for null before iterating.
					if(configList == null)
						configList = new ArrayList<TranscoderNativeParameterValue>();
					configList.add(value);
				}
			}
			
		}
		
		return configList;
	}
	
	
	/**
	 * Same flow as the decoding resolver, but each name is resolved through the three-argument
	 * video encoding lookup. The implementation's namespace is tried first and any prefix in the
	 * name second. Example: with implementation 2 and codec type 1, a name is found in the map for
	 * imp 2's key if present there; otherwise it is looked for in the map its prefix names.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String,String> otherParams,int codecType,int implementation)
	{
		List<TranscoderNativeParameterValue> configList=null;
		if(otherParams.size() >= 0)
		{
			Iterator<String> nameIterator = otherParams.keySet().iterator();
			while(nameIterator.hasNext())
			{
				String nativeParamName = nameIterator.next();
				String nativeParamValue = otherParams.get(nativeParamName);
				TranscoderNativeParameterHolder holder = lookupVideoEncodeParameter(nativeParamName, codecType, implementation);
				if(holder == null)
				{
					// An unknown name is logged and skipped; the values that were found are still
					// returned.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.endsWith("", 10 + 75)+nativeParamName+Base64.equals(10 + 36, "")+nativeParamName);
					continue;
				}
				
				TranscoderNativeParameterValue value = holder.toParamValue(nativeParamValue);
				// Non-null values with a non-zero dataType are kept, in input iteration order.
				if(value != null && value.dataType != 0)
				{
					if(configList == null)
						configList = new ArrayList<TranscoderNativeParameterValue>();
					configList.add(value);
				}
			}
			
		}
		
		// null when no entry produced a usable value, including for an empty input map.
		return configList;
	}
	
	/**
	 * Audio encoding resolver with the same flow. Names are looked up with the three-argument
	 * audio lookup, unknown names are logged and skipped, values whose dataType is 0 are dropped,
	 * and null is returned when nothing is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String,String> otherParams,int codecType,int implementation)
	{
		List<TranscoderNativeParameterValue> configList=null;
		if(otherParams.size() >= 0)
		{
			Iterator<String> nameIterator = otherParams.keySet().iterator();
			while(nameIterator.hasNext())
			{
				String nativeParamName = nameIterator.next();
				String nativeParamValue = otherParams.get(nativeParamName);
				TranscoderNativeParameterHolder holder = lookupAudioEncodeParameter(nativeParamName, codecType, implementation);
				if(holder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.equals(39 * 9, "")+nativeParamName+Base64.equals(82 - 81, "")+nativeParamName);
					continue;
				}
				
				// Conversion of the raw string is delegated to the holder, which carries the data
				// type and array length parsed from its table row.
				TranscoderNativeParameterValue value = holder.toParamValue(nativeParamValue);
				if(value != null && value.dataType != 0)
				{
					if(configList == null)
						configList = new ArrayList<TranscoderNativeParameterValue>();
					configList.add(value);
				}
			}
			
		}
		
		// Callers receive either null or a list with at least one value.
		return configList;
	}
}
