package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();
	// AVCC header bytes: AVCProfileIndication, profile_compatibility, AVCLevelIndication
	public byte[] profileLevel = null;
	public int nalUnitLen = 4;

	// profile-level-id of RFC 6184 (hex of the three profile/level bytes)
	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		if (pl == null && sps != null && sps.length >= 4)
			pl = new byte[]{sps[1], sps[2], sps[3]};
		if (pl == null)
			return null;
		return String.format("%02X%02X%02X", pl[0] & 0xFF, pl[1] & 0xFF, pl[2] & 0xFF);
	}

	// sprop-parameter-sets of RFC 6184: base64 of the SPS and each PPS, comma separated
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.getEncoder().encodeToString(sps));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				sb.append(',');
				sb.append(Base64.getEncoder().encodeToString(pps));
			}
		}
		return sb.toString();
	}
}
