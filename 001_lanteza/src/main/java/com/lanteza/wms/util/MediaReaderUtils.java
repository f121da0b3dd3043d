package com.lanteza.wms.util;

import com.lanteza.wms.stream.MediaReaderList;

public class MediaReaderUtils
{
	public static boolean loadConfigFile(MediaReaderList mediaReaders, Object param2)
	{
		return false;
	}
}
