package com.lanteza.wms.drm.module.ezdrm;

// The account key as the EZDRM key service returns it (see EZDRMUtils): key id as hex, content key and checksum base64-encoded.
public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	/**
	 * Each field stays null when the answer lacks that element or it is empty.
	 */
	public String licenseURL = null;
}
