package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

/**
 * Sets up the application context for direct streaming: it runs the base initialization and then
 * lets two application properties override the base class defaults for the cache-control value
 * used on 4xx responses and the incomplete-chunk response setting.
 */
public class HTTPStreamerApplicationContextDirectStreamer extends HTTPStreamerApplicationContextBase
{
	
	public HTTPStreamerApplicationContextDirectStreamer()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base init must run first, because the two lookups below read properties and fallback
		// values that it sets up.
		super.init(appInstance, item);

		super.cacheControlStatus4xx = getProperties().getPropertyStr(JSON.endsWith("", 391 / 118), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.endsWith("", 37 - 2), super.responseOnIncompleteChunk);

	}

}
