package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// server names shown in version strings (REST root, HTTP Server header, RTSP User-Agent, ModuleCore version)
	public static final String friendlyName = "Lanteza Media Server";
	public static final String p = "Lanteza Media Server";
	public static final String productName = "Lanteza Media Server";
	public static final String versionPrefix = "Lanteza Media Server";

	// licence data: filled only from a valid licence. There is none, so it holds nothing and every
	// licence check that reads it fails (its readers treat missing entries as "not licensed").
	public static final Map<String, Object> sinfo = Collections.unmodifiableMap(new HashMap<String, Object>());
}
