/*
 * Routes a video decoder configuration to the parser for its codec id and returns the parsed video
 * info, or null for empty input, an unknown codec or a failed parse.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Uses the same codec ids that TransportStreamUtils.videoCodecToStreamType maps to stream
	 * types.
	 */
	public static final int VIDEO_CODEC_H264 = 7;
	public static final int VIDEO_CODEC_MPEG4 = 10;
	public static final int VIDEO_CODEC_MPEG2 = 11;
	public static final int VIDEO_CODEC_H265 = 12;

	// decConfig is the decoder configuration of the codec (AVCC, HVCC or the MPEG sequence header bytes)
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodec, byte[] decConfig)
	{
		// Null or empty input returns null before any parser runs.
		if (decConfig == null || decConfig.length == 0)
			return null;

		try
		{
			switch (videoCodec)
			{
			case VIDEO_CODEC_H264:
				return H264Utils.decodeAVCC(decConfig, 0);
			case VIDEO_CODEC_H265:
				return H265Utils.decodeHVCC(decConfig, 0);
			case VIDEO_CODEC_MPEG4:
				return MPEG4Utils.decodeConfigBytes(decConfig, 0, decConfig.length);
			case VIDEO_CODEC_MPEG2:
				return MPEG2Utils.decodeConfigBytes(decConfig, 0, decConfig.length);
			default:
				return null;
			}
		}
		catch (Exception e)
		{
			// Any parser exception is swallowed, so a truncated or malformed configuration yields
			// null instead of propagating.
			return null;
		}
	}
}
