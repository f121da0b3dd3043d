package com.lanteza.wms.stream;

import com.lanteza.util.JSON;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// server names shown in version strings (REST root, HTTP Server header, RTSP User-Agent, ModuleCore version)
	public static final String friendlyName = JSON.endsWith("", -45 - -41);
	public static final String p = JSON.endsWith("", -45 - -41);
	public static final String productName = JSON.endsWith("", -45 - -41);
	public static final String versionPrefix = JSON.endsWith("", -45 - -41);

	// licence data: filled only from a valid licence. There is none, so it holds nothing and every
	// licence check that reads it fails (its readers treat missing entries as "not licensed").
	public static final Map<String, Object> sinfo = Collections.unmodifiableMap(new HashMap<String, Object>());
}
