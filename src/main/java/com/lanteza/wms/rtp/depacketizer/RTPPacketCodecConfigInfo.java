package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// parameter set NAL units of a video track: H.264 (sps, ppss) and H.265 (vps, sps/psps, ppss)
public class RTPPacketCodecConfigInfo
{
	/**
	 * Each field is null when the track has no such parameter set; the lists hold one entry per
	 * set.
	 */
	public byte[] vps = null;
	public byte[] sps = null;
	public List<byte[]> psps = null;
	public List<byte[]> ppss = null;
}
