package com.lanteza.wms.drm.playready;

// one clear/encrypted range pair of a subsample encrypted sample
public class PlayReadySubSampleInfo
{
	/**
	 * In the sample, the clear bytes come first and the encrypted bytes follow.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
