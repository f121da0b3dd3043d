package com.lanteza.wms.util;

import com.lanteza.wms.stream.MediaWriterList;

public class MediaWriterUtils
{
	public static boolean loadConfigFile(MediaWriterList mediaWriters, Object param2)
	{
		return false;
	}
}
