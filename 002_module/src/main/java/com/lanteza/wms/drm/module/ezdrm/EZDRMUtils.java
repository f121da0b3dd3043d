package com.lanteza.wms.drm.module.ezdrm;

public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int requestTimeout)
	{
		return null;
	}
}
