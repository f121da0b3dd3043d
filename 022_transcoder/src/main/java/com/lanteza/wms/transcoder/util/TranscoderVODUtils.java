package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

public class TranscoderVODUtils
{
	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		return null;
	}
}
