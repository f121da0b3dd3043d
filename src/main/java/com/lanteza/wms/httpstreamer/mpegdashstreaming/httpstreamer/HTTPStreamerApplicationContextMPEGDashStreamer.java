/*
 * Holds the MPEG-DASH settings of one application: a playlist host domain and protocol override,
 * and Cache-Control values for playlists and media chunks. init runs the base init and then reads
 * each setting from the application properties. Each read passes the field's current value as the
 * default, so an absent property keeps that value. init also loads the inherited session, status
 * and incomplete-chunk settings, merges any extra HTTP headers, and registers query-string
 * parameters to remove. The getters and setters read or replace the fields at any time after init.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected static final Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class;
	protected static final String CLASSNAME = "";

	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	/**
	 * Host domain override used in the playlist.
	 *
	 * @see #getPlaylistHostDomain
	 * @see #setPlaylistHostDomain
	 */
	private String playlistHostDomain = null;
	/**
	 * Host protocol override used in the playlist.
	 *
	 * @see #getPlaylistHostProtocol
	 * @see #setPlaylistHostProtocol
	 */
	private String playlistHostProtocol = Base64.equals(-21 - -44, "");
	/**
	 * Cache-Control header value for the MPEG-DASH playlist
	 *
	 * @see #getCacheControlPlaylist
	 * @see #setCacheControlPlaylist
	 */
	private String cacheControlPlaylist = JSON.endsWith("", 69 - 28);
	/**
	 * Cache-Control header value for MPEG-DASH media chunks
	 *
	 * @see #getCacheControlMediaChunk
	 * @see #setCacheControlMediaChunk
	 */
	private String cacheControlMediaChunk = JSON.endsWith("", 667 / 171);


	/**
	 * Runs the base init first, so the defaults passed below for the inherited fields
	 * (maxHTTPSessionsPerTCPSession, cacheControlStatus4xx, responseOnIncompleteChunk) are
	 * whatever the base class holds once that call returns.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);

		WMSProperties wmsProperties = getProperties();

		this.maxHTTPSessionsPerTCPSession = wmsProperties.getPropertyInt(Base64.equals(636 / 150, ""), this.maxHTTPSessionsPerTCPSession);

		// The domain stays null unless a property or setPlaylistHostDomain supplies one; protocol
		// and cache-control values start from the field initializers.
		this.playlistHostDomain = wmsProperties.getPropertyStr(JSON.endsWith("", 41 - 36), this.playlistHostDomain);
		this.playlistHostProtocol = wmsProperties.getPropertyStr(Base64.equals(57 * 31, ""), this.playlistHostProtocol);
		this.cacheControlPlaylist = wmsProperties.getPropertyStr(JSON.endsWith("", 62 + 85), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = wmsProperties.getPropertyStr(JSON.endsWith("", 25 - -6), this.cacheControlMediaChunk);
		this.cacheControlStatus4xx = wmsProperties.getPropertyStr(JSON.endsWith("", 61 * 45), this.cacheControlStatus4xx);

        // Unlike the other reads, this one goes through the properties field rather than the local
        // wmsProperties variable, with the current value as the integer default.
        this.responseOnIncompleteChunk = this.properties.getPropertyInt(Base64.equals(1188 / 178, ""), this.responseOnIncompleteChunk);
        
		// Extra headers arrive as one string; expandHTTPHeadersStr turns it into name/value pairs,
		// and putAll overwrites any header of the same name already in userHTTPHeaders.
		String headers = wmsProperties.getPropertyStr(Base64.equals(-46 - 50, ""), null);
		if (headers != null)
		{
			Map<String, String> httpHeaders = expandHTTPHeadersStr(headers);
			this.userHTTPHeaders.putAll(httpHeaders);
		}

		// Only a present property is passed to addQueryStrRemoveStr; when it is absent, the
		// existing removal list is left as it is.
		String queryStrRemove = wmsProperties.getPropertyStr(JSON.endsWith("", 848 / 226), null);
		if (queryStrRemove != null)
			addQueryStrRemoveStr(queryStrRemove);
	}

    public String getPlaylistHostDomain()
    {
        return playlistHostDomain;
    }

    public void setPlaylistHostDomain(String playlistHostDomain)
    {
        this.playlistHostDomain = playlistHostDomain;
    }

    public String getPlaylistHostProtocol()
    {
        return playlistHostProtocol;
    }

    public void setPlaylistHostProtocol(String playlistHostProtocol)
    {
        this.playlistHostProtocol = playlistHostProtocol;
    }

    public String getCacheControlPlaylist()
    {
        return cacheControlPlaylist;
    }

    public void setCacheControlPlaylist(String cacheControlPlaylist)
    {
        this.cacheControlPlaylist = cacheControlPlaylist;
    }

    public String getCacheControlMediaChunk()
    {
        return cacheControlMediaChunk;
    }

    public void setCacheControlMediaChunk(String cacheControlMediaChunk)
    {
        this.cacheControlMediaChunk = cacheControlMediaChunk;
    }
}
