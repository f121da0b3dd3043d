package com.lanteza.wms.drm.module.buydrm;

import java.io.File;

public class BuyDRMStreamNameMapFiles
{
	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return null;
	}

	public BuyDRMStreamNameMapFile getMapFile(File param1)
	{
		return null;
	}

	public static String getNameDelimeter()
	{
		return null;
	}

	public static void setNameDelimeter(String nameDelimiter)
	{
	}
}
