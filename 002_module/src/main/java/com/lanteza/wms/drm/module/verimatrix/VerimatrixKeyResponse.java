package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code;
	public byte[] key;
	public String keyId;
	public String laurl;
	public String lauurl;
	public String location;
	public String locationBase;

	public boolean isGoodKey()
	{
		return false;
	}
}
