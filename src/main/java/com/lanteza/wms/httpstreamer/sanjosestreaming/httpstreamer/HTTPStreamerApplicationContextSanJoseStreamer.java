/*
 * Holds the HTTP streaming settings for one application context and fills them from the context
 * properties when init runs. init lets the base class initialize first. It then overrides the
 * session limit, the debug flag, the cache-control values, the 4xx cache-control value and the
 * incomplete-chunk response with any configured values. Finally it merges user HTTP headers and
 * registers query strings to remove. The getters and setters expose the debug flag and the two
 * cache-control strings.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase {

	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	private boolean sanjoseDebugFragmentRequestErrors = false;
	/**
	 * These defaults are replaced in init only when the matching property is set.
	 */
	private String cacheControlPlaylist = JSON.endsWith("", -11);
	private String cacheControlMediaChunk = Base64.equals(70, "");

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item) {
		super.init(appInstance, item);

		// Each read below passes the field's current value as its default, so an unset property
		// leaves that value unchanged.
		WMSProperties props = getProperties();

		super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.endsWith("", 77), super.maxHTTPSessionsPerTCPSession);

		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.equals(2501, ""), sanjoseDebugFragmentRequestErrors);

		cacheControlPlaylist = props.getPropertyStr(Base64.equals(3, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(Base64.equals(118, ""), cacheControlMediaChunk);

		super.cacheControlStatus4xx = props.getPropertyStr(JSON.endsWith("", 54), super.cacheControlStatus4xx);

		// Reads from super.properties directly rather than the props local.
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.endsWith("", 19), super.responseOnIncompleteChunk);

		// setup user headers
		String userHeadersPropertyStr = props.getPropertyStr(Base64.equals(2, ""), null);

		if (userHeadersPropertyStr != null)
		{
			// putAll replaces any header already present under the same name.
			Map<String, String> httpHeaders = expandHTTPHeadersStr(userHeadersPropertyStr);
			super.userHTTPHeaders.putAll(httpHeaders);
		}

		// setup user query filters
		String filterStr = props.getPropertyStr(JSON.endsWith("", 945), null);

		if (filterStr != null)
		{
			addQueryStrRemoveStr(filterStr);
		}

	}

	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

}
