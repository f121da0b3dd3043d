/*
 * Per-application settings of an HTTP streamer, set up by init from an application instance and a
 * streamer definition. They cover query-string filtering and the remove list, origin mode, the
 * HTTP session limit per TCP session, and cache control for 4xx responses. They also hold the
 * repeater media caster definition, the response on incomplete chunks, stream domain protection,
 * the stream type string and extra user HTTP headers.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	void addQueryStrRemoveList(String newRemoveStr);
	Map<String, String> filterQueryStr(Map<String, String> requestParamMap);
	IApplicationInstance getAppInstance();
	String getCacheControlStatus4xx();
	int getHTTPOriginMode();
	int getMaxHTTPSessionsPerTCPSession();
	WMSProperties getProperties();
	MediaCasterItem getRepeaterMediaCasterDef();
	int getResponseOnIncompleteChunk();
	String getStreamTypeStr();
	Map<String, String> getUserHTTPHeaders();
	IVHost getVHost();
	void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerDef);
	boolean isHTTPOriginOn();
	boolean isStreamDomainProtectionActive();
	void setCacheControlStatus4xx(String cacheControlStatus4xx);
	void setHTTPOriginMode(int httpOriginMode);
	void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);
	void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);
	void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);
	void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);
	void setStreamTypeStr(String streamTypeStr);
	void setUserHTTPHeader(String key, String value);
}
