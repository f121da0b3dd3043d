package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMKeyResponse
{
	public String contentKey;
	public String keyChecksum;
	public String keyId;
	public String licenseURL;
}
