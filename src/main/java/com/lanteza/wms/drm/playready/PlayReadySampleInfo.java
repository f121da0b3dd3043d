package com.lanteza.wms.drm.playready;

// the encryption record of one sample read from a PIFF sample encryption box
public class PlayReadySampleInfo
{
	/**
	 * Until a reader fills them, the sample counts as unencrypted, with no key id, IV or subsample
	 * ranges.
	 */
	public int algorithmID = PlayReadyKeyInfo.ALGORITHMID_NONE;
	public boolean isLocalKeyId = false;
	public byte[] keyID = null;
	public int ivSize = 0;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
