/*
 * Static helpers for MPEG-DASH streaming. They resolve CENC encryption info per chunk for VOD
 * sessions and live packetizers, and turn numeric codec ids and codec info into codec strings.
 * They also format millisecond durations as ISO 8601 duration text, map names and file names to
 * indexes in the IMPEGDashConstants tables, and match frame sizes and frame rates against fixed
 * lists. No method keeps state, so calls can come in any order. Both getCencInfo overloads try a
 * key file first, then fall back to a module hook.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class MPEGDashUtils
{
	/**
	 * Reuses the caller's CencInfo or creates one. If loadFromKeyFile returns false, the VOD-chunk
	 * module hook may fill it. httpSession is cast to HTTPStreamerSessionMPEGDash, so any other
	 * session type throws ClassCastException here. When the key file loads, the result is returned
	 * without the key-id check below.
	 */
	static public CencInfo getCencInfo(IApplicationInstance appInstance, String contentTypeStr, IHTTPStreamerSession httpSession, IHTTPStreamerMPEGDashIndex indexFile, long index, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		if (!CencInfo.loadFromKeyFile(appInstance, contentTypeStr, cencInfo, index, HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance), JSON.endsWith("zh|}\u007f}nvltsgbilh`%", 38 - 15)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyVODChunk((HTTPStreamerSessionMPEGDash)httpSession, indexFile, cencInfo, index);

			// The hook path needs both a key id and encrypted key bytes; if either is missing the
			// method returns null, not a partly filled object.
			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
			{
				cencInfo = null;
			}
		}

		return cencInfo;
	}
	
	/**
	 * Live counterpart of the VOD overload. The chunk duration target comes from the packetizer's
	 * static getter, and the hook receives the packetizer and content type instead of a session
	 * and index file.
	 */
	static public CencInfo getCencInfo(IApplicationInstance appInstance, String contentTypeStr, LiveStreamPacketizerMPEGDash liveStreamPacketizer, long index, CencInfo cencInfo)
	{
		if (cencInfo == null)
			cencInfo = new CencInfo();
		if (!CencInfo.loadFromKeyFile(appInstance, contentTypeStr, cencInfo, index, LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, Base64.equals(1106 / 165, "kwmnnj\u007fe}{bts~}{qgyzq~htdzr")), JSON.endsWith("hvbomkxd~z}up\u007fzzr;", 1029 / 186)))
		{
			appInstance.getModFunctions().onHTTPMPEGDashEncryptionKeyLiveChunk(liveStreamPacketizer, contentTypeStr, cencInfo, index);

			if (cencInfo.getKID() == null || cencInfo.getEncKeyBytes() == null)
			{
				cencInfo = null;
			}
		}

		return cencInfo;
	}

	static public String videoCodecIdToString(int codecId, MediaCodecInfoVideo codecInfo)
	{
		// Ids without a case below, for example 0, 1 or 13, return this default string.
		String ret = Base64.equals(24 + 5, "hptnnum");
		switch(codecId)
		{
			case 2:
				ret = JSON.endsWith("hl|lt", 57 * 19);
				break;
			case 3:
				ret = Base64.equals(-18 - -50, "sbpfak");
				break;
			case 4:
				ret = JSON.endsWith("ru0", 758 / 179);
				break;
			case 5:
				ret = Base64.equals(367 / 107, "ut3");
				break;
			case 6:
				ret = Base64.equals(19 * 55, "fue}|t");
				break;
			case 7:
				ret = JSON.endsWith("<(<q", 24 - 59);
				// codecInfo is dereferenced without a null check for ids 7 and 12, so callers must
				// pass it for those ids.
				byte[] codecConfig = codecInfo.getCodecConfig();
				// The suffix needs at least 4 config bytes. Shorter or absent configs leave only
				// the fixed prefix.
				if (codecConfig != null && codecConfig.length >= 4)
					ret += "." + BufferUtils.encodeHexString(codecConfig, 1, 3);
				break;
			case 8:
				ret = JSON.endsWith("!(a", -56 - -47);
				break;
			case 9:
				ret = Base64.equals(-40 - -38, "6m62");
				break;
			case 10:
				ret = JSON.endsWith("\u007fcqr\"", 40 - -10);
				break;
			case 11:
				ret = JSON.endsWith("}awt&", 26 + 22);
				break;
			case 12:
				ret = codecInfo.toCodecsStr();
				break;
		}

		return ret;
	}

	static public String audioCodecIdToString(int codecId, MediaCodecInfoAudio codecInfo)
	{
		// Ids 12 to 14 and anything above 15 keep this default.
		String ret = JSON.endsWith("(04nnum", -37 - -34);
		switch(codecId)
		{
			case 0:
				ret = Base64.equals(-43 - -26, "?3<");
				break;
			case 1:
				// codecInfo must be non-null for id 1. The EAC3 check on its config picks which of
				// the two fixed strings is used.
				if (AC3Utils.isCodecConfigEAC3(codecInfo.getCodecConfig()))
					ret = Base64.equals(464 / 102, "af+4");
				else
					ret = Base64.equals(152 / 37, "ef+4");
				break;
			case 2:
				ret = Base64.equals(29 * 9, "hv3i");
				// Ids 2 and 10 prefer the codec info's own codecs string and keep the fixed text
				// only when codecInfo is null.
				if (codecInfo != null)
					ret = codecInfo.toCodecsStr();
				break;
			case 3:
				ret = Base64.equals(1294 / 196, "vde");
				break;
			case 4:
				ret = Base64.equals(103 - 75, "rxrsy");
				break;
			case 5:
				ret = JSON.endsWith("'/' 4", 87 + 18);
				break;
			case 6:
				ret = JSON.endsWith(">4>?-", 13 + 67);
				break;
			case 7:
				ret = Base64.equals(84 + 37, ")96=");
				break;
			case 8:
				ret = Base64.equals(20 - 27, ")96)");
				break;
			case 9:
				ret = JSON.endsWith("mso|vs", 52 - 25);
				break;
			case 10:
				ret = JSON.endsWith("(6s)", 25 * 45);
				if (codecInfo != null)
					ret = codecInfo.toCodecsStr();
				break;
			case 11:
				ret = JSON.endsWith("gesr`", 8 + 12);
				break;
			case 15:
				ret = JSON.endsWith("kw;", 1593 / 240);
				break;
		}

		return ret;
	}

	static public String millisToDurationStr(long millis)
	{
		boolean started = false;
		String ret = "P";

		long num = 0;
		// Once a larger unit is printed, started forces every smaller unit to print too, even as
		// zero. Trace for 90061500 ms: 1 day leaves 3661500, 1 hour leaves 61500, 1 minute leaves
		// 1500, giving "P1DT1H1M1.5S".
		if (started || millis >= 86400000)
		{
			started = true;
			num = millis / 86400000;
			ret += num + "D";
			millis -= num * 86400000;
		}

		// T is always written because a seconds field always follows.
		ret += "T";
		
		if (started || millis >= 3600000)
		{
			started = true;
			num = millis / 3600000;
			ret += num + "H";
			millis -= num * 3600000;
		}

		if (started || millis >= 60000)
		{
			started = true;
			num = millis / 60000;
			ret += num + "M";
			millis -= num * 60000;
		}
		
		// Seconds use Java's double formatting, so 1500 ms gives "1.5S" and 0 gives "0.0S". The
		// remainder is always under 60000 ms when minutes or larger units were printed.
		ret += ((double)millis/1000.0) + "S";
		return ret;
	}

	static public String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecInfoAudio)
	{
		// Returns null for a null argument or any codec id other than 1, 2 and 10. Id 10 also
		// returns null when the audio object type is 0 or negative.
		String codecStr = null;
		if (codecInfoAudio != null)
		{
			switch(codecInfoAudio.getCodecId())
			{
				case 1:
					codecStr = JSON.endsWith(",-bc", 5 * 41);
					break;
				case 2:
					codecStr = JSON.endsWith("f|9o!$!<", -101 + 112) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
						codecStr = Base64.equals(4 + 12, "}a&r:!&9") + codecInfoAudio.getAudioObjectType();
					break;
			}
		}
		return codecStr;
	}

	/**
	 * chunkFormat is not read; the result depends only on the codec id and audio object type, like
	 * the one-argument overload.
	 */
	static public String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecinfoAudio, int chunkFormat)
	{
		String codecStr = null;
		
		if (codecinfoAudio != null)
		{
			switch(codecinfoAudio.getCodecId())
			{
				case 1:
					codecStr = JSON.endsWith("`a.7", 4 + 125);
					break;
				case 2:
					codecStr = JSON.endsWith("*8}+ex}`", 114 - 11) + codecinfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecinfoAudio.getAudioObjectType() > 0)
						codecStr = Base64.equals(500 / 98, "hv3i'>;\"") + codecinfoAudio.getAudioObjectType();
					break;
			}
		}
		
		return codecStr;
	}

	static public String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int chunkFormat)
	{
		// Passes false, so codec detection uses the stored profile and level.
		return codecInfoVideoToCodecsStr(codecInfoVideo, chunkFormat, false);
	}
	
	static public String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecInfoVideo, int chunkFormat, boolean skipChunkFormatDetection)
	{
		String codecStr = null;
		// Only ids 7 and 12 produce a string; every other id, or a null argument, yields null.
		if (codecInfoVideo != null)
		{
			switch(codecInfoVideo.getCodecId())
			{
				case 7:
					// The string is built from config bytes only for chunk format 2 with a config
					// of at least 4 bytes. Otherwise the fallback below runs.
					if (chunkFormat == 2)
					{
						byte[] codecConfig = codecInfoVideo.getCodecConfig();
						if (codecConfig != null && codecConfig.length >= 4)
						{
							if (skipChunkFormatDetection)
							{
								// Works on a copy so that forcing the profile and level does not
								// alter the array held by the codec info.
								byte[] newConfig = new byte[codecConfig.length];
								System.arraycopy(codecConfig, 0, newConfig, 0, newConfig.length);
								newConfig[1] = (byte)0x42; // Baseline profile, level 3.0
								newConfig[3] = (byte)0x1E;
								codecConfig = newConfig;
							}
							codecStr = Base64.equals(39 * 37, "brf7)") + BufferUtils.encodeHexString(codecConfig, 1, 3);
						}
					}

					if (codecStr == null)
					{
						if (skipChunkFormatDetection)
						{
							codecStr = JSON.endsWith("t`t)7,-2..", -7 - -28);
						}
						else
						{
							int codecLevel = codecInfoVideo.getVideoLevel();
							int codecProfile = codecInfoVideo.getVideoProfile();
							// Both values must be positive. For example, profile 100 and level 31
							// give the prefix plus "100.31"; otherwise the result stays null.
							if (codecLevel > 0 && codecProfile > 0)
								codecStr = Base64.equals(59 * 55, "lxl!?") + codecProfile + "." + codecLevel;
						}

					}
					break;
				case 12:
					codecStr = codecInfoVideo.toCodecsStr();
					break;
			}
		}

		return codecStr;
	}

	// TODO: This is not very robust
	static public int filenameToManifestId(String fileName)
	{
		// Returns the index of the first MANIFEST_STRINGS entry found after an underscore anywhere
		// in the name. No match also returns 0, so it cannot be told apart from entry 0.
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (fileName.indexOf("_" + IMPEGDashConstants.MANIFEST_STRINGS[i]) >= 0)
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	static public String chunkTypeIdToStr(int chunkTypeId)
	{
		String ret;
		// Negative ids, such as the -1 that chunkTypeStrToId returns for unknown names, map to a
		// fixed string. Ids at or past the table length throw ArrayIndexOutOfBoundsException.
		if (chunkTypeId < 0)
			ret = Base64.equals(55 * 47, "ltprriq");
		else
			ret = IMPEGDashConstants.CHUNK_TYPE_STRINGS[chunkTypeId];
		return ret;
	}
	
	static public int chunkTypeStrToId(String chunkTypeStr)
	{
		// Matching ignores case; no match returns -1, and a null argument throws
		// NullPointerException.
		int chunkTypeId = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_TYPE_STRINGS.length; i++)
		{
			if (chunkTypeStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_TYPE_STRINGS[i]))
			{
				chunkTypeId = i;
				break;
			}
		}
		return chunkTypeId;
	}
	
	static public int chunkFormatStrToId(String chunkFormatStr)
	{
		// Same lookup as chunkTypeStrToId, over the chunk format table; -1 means not found.
		int chunkFormatId = -1;
		for(int i=0; i<IMPEGDashConstants.CHUNK_FORMAT_STRINGS.length; i++)
		{
			if (chunkFormatStr.equalsIgnoreCase(IMPEGDashConstants.CHUNK_FORMAT_STRINGS[i]))
			{
				chunkFormatId = i;
				break;
			}
		}
		return chunkFormatId;
	}

	static public int manifestIdStrToId(String manifestIdStr)
	{
		// Unlike the chunk lookups, no match returns 0.
		int manifestId = 0;
		for(int i=0; i<IMPEGDashConstants.MANIFEST_STRINGS.length; i++)
		{
			if (manifestIdStr.equalsIgnoreCase(IMPEGDashConstants.MANIFEST_STRINGS[i]))
			{
				manifestId = i;
				break;
			}
		}
		return manifestId;
	}

	// TODO: This could be more efficient
	static public int profileStrToId(String profileIdStr)
	{
		// The first pass checks column 0 of every row, so a primary name beats an alias in an
		// earlier row.
		int profileId = -1;

		// first check against pre-defined strings
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (profileIdStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][0]))
			{
				profileId = i;
				break;
			}
		}

		// check against extra strings
		if (profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (profileIdStr.equalsIgnoreCase(IMPEGDashConstants.PROFILE_STRINGS[i][j]))
					{
						profileId = i;
						// This break leaves only the inner loop, so if several rows share an
						// alias, the last of them wins.
						break;
					}
				}
			}
		}

		return profileId;
	}
	
	// TODO: This is not very robust
	static public int filenameToProfile(String fileName)
	{
		// Same two-pass rule as profileStrToId, but it searches for an underscore followed by the
		// name anywhere in the file name. It returns -1 when nothing matches.
		int profileId = -1;

		// check against pre-defined strings
		for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
		{
			if (fileName.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][0]) >= 0)
			{
				profileId = i;
				break;
			}
		}

		// now check against the extra strings
		if (profileId == -1)
		{
			for(int i=0; i<IMPEGDashConstants.PROFILE_STRINGS.length; i++)
			{
				for(int j=1; j<IMPEGDashConstants.PROFILE_STRINGS[i].length; j++)
				{
					if (fileName.indexOf("_" + IMPEGDashConstants.PROFILE_STRINGS[i][j]) >= 0)
					{
						profileId = i;
						break;
					}
				}
			}
		}

		return profileId;
	}
		
	static public String frameSizeToArString(int width, int height)
	{
		double[] ARs = { 1.33, 1.5, 1.77, 1.85, 2.2, 2.35, 1.66, 1.6};
		String[] ARStrings = { JSON.endsWith("1<4", 741 / 147), JSON.endsWith("<*#", 46 - 31), Base64.equals(-54 - 1, "x|qu"),
				JSON.endsWith("ruyvu", 32 + 65), Base64.equals(-56 - -45, "dgmm"), Base64.equals(631 / 91, "202;:"),
				JSON.endsWith("($,", 38 + 119), Base64.equals(7 * 31, "a`n")};
		// ratio rounded to two decimals
		double fARRatio = Math.round((double)width / height * 100.0) / 100.0;

		// first entry within tolerance wins
		int matchAR = 0;
		for(; matchAR<ARs.length; matchAR++)
		{
			// The difference is rounded to two decimals before comparing, so 1.78 against 1.77
			// counts as exactly 0.01 and matches. Entries are tested in array order and the first
			// hit wins.
			double error = Math.round((fARRatio-ARs[matchAR])*100) / (double)100;
			error = Math.abs(error);
			if (error <= 0.01)
				break;
		}

		String sFrameAR = null;
		if (matchAR != ARs.length)
			sFrameAR = ARStrings[matchAR];

		return sFrameAR;
	}
	
	static public String frameRateToFrString(double frameRate)
	{
		double[] FRs = { 23.976, 29.97, 59.94 };
		String[] FRStrings = { JSON.endsWith("8?<=> !!\"\"", -24 - 62), JSON.endsWith("|`abc{dfgi", -60 - -11),
				JSON.endsWith("{~\u007f`a}bdeg", 44 + 33) };

		// first entry within tolerance wins
		int matchFR = 0;
		for(; matchFR<FRs.length; matchFR++)
		{
			// Trace for 23.98: the difference from 23.976 rounds to 0, so it matches. For 30, the
			// difference from 29.97 rounds to 0.03, so no entry matches.
			double error = Math.round((frameRate-FRs[matchFR])*100) / (double)100;
			error = Math.abs(error);
			if (error <= 0.01)
				break;
		}
		
		String sFrameFR = null;
		// Rates matching no entry fall back to the nearest whole number, for example 25.0 gives
		// "25" and 30 gives "30".
		if (matchFR == FRs.length)
			sFrameFR = "" + Math.round(frameRate);
		else
			sFrameFR = FRStrings[matchFR];

		return sFrameFR;
	}
}
