package com.lanteza.wms.drm.module.verimatrix;

// Answer of the VCAS key server to one request: HTTP status and, for a key request, the key and where clients fetch it.
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * code stays 0 when no answer came, so this is false then too; a 2xx whose key is not exactly
	 * 16 bytes is also rejected.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length == 16;	// AES-128 content key
	}
}
