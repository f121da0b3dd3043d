package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public class MediaListUtils
{
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String ce_name, String baseFilename, IHTTPStreamerSession httpSession)
	{
		return false;
	}

	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpStreamerSession)
	{
		return null;
	}
}
