package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The CENC sample auxiliary information of one encrypted sample: its IV and, for subsample encryption,
 * the clear/encrypted byte ranges (written to the senc box; getSize() is its saiz entry).
 */
public class MPEGDashSampleAuxiliaryData
{
	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	/**
	 * IV bytes, plus a 16-bit subsample count and 6 bytes per subsample when subsamples are used.
	 */
	public int getSize()
	{
		// For example, an 8-byte IV with 3 subsamples gives 8 + 2 + 18 = 28 bytes; with no
		// subsamples it is just 8.
		int size = iv == null ? 0 : iv.length;
		if (subSamples != null && !subSamples.isEmpty())
			size += 2 + 6 * subSamples.size();
		return size;
	}

	/**
	 * One subsample range: a 16-bit clear size and a 32-bit encrypted size, which makes the 6
	 * bytes counted in getSize.
	 */
	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}
}
