/*
 * Collects the VPS, SPS and PPS NAL units of an H.265 configuration as they are added, then
 * renders each kind as a base64 sprop string. The add methods keep their order, and the getters
 * return null when a kind has no entries.
 */
package com.lanteza.wms.media.h265;

import com.lanteza.wms.media.h264.H264CodecConfigParts;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

// parameter sets of an HEVCDecoderConfigurationRecord; sps (the first SPS) and ppss are the fields of the parent
public class H265CodecConfigParts extends H264CodecConfigParts
{
	public byte[] vps = null;
	public List<byte[]> psps = null;

	public void addVPS(byte[] vpsout)
	{
		// Only the first VPS is kept; later calls are ignored.
		if (vps == null)
			vps = vpsout;
	}

	public void addSPS(byte[] spsout)
	{
		if (psps == null)
			psps = new ArrayList<byte[]>();
		// sps holds the first SPS for code that uses the parent's single-SPS field, while psps
		// keeps every SPS in the order added.
		if (sps == null)
			sps = spsout;
		psps.add(spsout);
	}

	public void addPPS(byte[] ppsout)
	{
		if (ppss == null)
			ppss = new ArrayList<byte[]>();
		ppss.add(ppsout);
	}

	// sprop-vps/sprop-sps/sprop-pps of RFC 7798: base64 of each parameter set, comma separated
	public String getSpropVPS()
	{
		if (vps == null)
			return null;
		return Base64.getEncoder().encodeToString(vps);
	}

	public String getSpropSPS()
	{
		// The full psps list is preferred; the single sps is used only when it was set without
		// going through addSPS.
		if (psps != null)
			return toSprop(psps);
		if (sps == null)
			return null;
		return Base64.getEncoder().encodeToString(sps);
	}

	public String getSpropPPS()
	{
		return toSprop(ppss);
	}

	private static String toSprop(List<byte[]> list)
	{
		// Returns null, not an empty string, when there is nothing to encode.
		if (list == null || list.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		for (byte[] item : list)
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(Base64.getEncoder().encodeToString(item));
		}
		return sb.toString();
	}
}
