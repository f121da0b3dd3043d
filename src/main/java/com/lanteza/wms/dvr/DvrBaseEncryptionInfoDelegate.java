package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands the DVR players the encryption info recorded with a chunk. Subclasses (set by the DVR properties) may
 * log, replace or compute it.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * @param encryptionType the kind of encryption asked for (as stored in the chunk's DvrEncryptionInfoHolder)
	 * @param chunkNumber the chunk's index
	 * @param dme the chunk's manifest entry
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkNumber, DvrManifestEntry dme, IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store)
	{
		// Only chunk entries carry encryption info, so any other kind of entry gives null. A chunk
		// with an empty holder also gives null without calling getEncryption.
		if (!(dme instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)dme).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.getEncryption(encryptionType);
	}
}
