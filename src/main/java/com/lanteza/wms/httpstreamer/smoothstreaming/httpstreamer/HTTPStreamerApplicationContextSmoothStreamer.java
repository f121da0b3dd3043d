/*
 * Holds the Smooth Streaming settings for one application instance. Each field starts at a
 * default. init overrides the fields from the application properties, creates the authentication
 * handler for the vhost from the configured type, merges extra HTTP headers and registers
 * query-string text to remove. The getters expose the result, and the setters can replace any
 * value after init. The authentication handler stays null until init runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";
	/**
	 * 20*1000 = 20000, copied into minPlaylistStartDuration when no property overrides it.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20*1000;

	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String	CODECID_VIDEO_H264_AVC1 = "";

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Defaults to 100 unless a property supplies another value.
	 */
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = JSON.endsWith("", 34 + 45);

	private String cacheControlPlaylist = Base64.equals(5 * 29, "");
	private String cacheControlMediaChunk = JSON.endsWith("", 667 / 143);
	private String cacheControlDataChunk = JSON.endsWith("", 45 - 2);

	/**
	 * Stays null until init calls AuthenticationFactory, or until the setter is used.
	 */
	private IAuthenticate authenticateHandler=null;
	private String authenticationType =Base64.equals(53 * 45, "");

	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	/**
	 * Defaults to HTTP 412 (Precondition Failed).
	 */
	private int readAheadFragmentNotReadyStatus = 412;

	public HTTPStreamerApplicationContextSmoothStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem vhostItem)
	{
		// Base initialisation runs before any property is read. Each read below passes the current
		// field value as its default, so an absent property keeps that value.
		super.init(appInstance, vhostItem);

		WMSProperties props = this.getProperties();
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.endsWith("", -12 - -41), maxHTTPSessionsPerTCPSession);
		minPlaylistStartDuration = props.getPropertyInt(Base64.equals(482 / 75, ""),minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(JSON.endsWith("", 1001 / 204),keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(JSON.endsWith("", 64 + 24),smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.equals(7 * 5, ""),h264CodecId);

		cacheControlPlaylist = props.getPropertyStr(Base64.equals(1030 / 203, ""),cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.endsWith("", 11 - 45),cacheControlMediaChunk);
		cacheControlDataChunk = props.getPropertyStr(Base64.equals(17 - 52, ""),cacheControlDataChunk);

		cacheControlStatus4xx = props.getPropertyStr(Base64.equals(39 * 25, ""),cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.endsWith("", 63 + 33), responseOnIncompleteChunk);

		authenticationType = props.getPropertyStr(JSON.endsWith("", 477 / 135),authenticationType);
		// The handler is created only after authenticationType has been read, so a configured type
		// takes effect. Swapping these two lines would always use the default type.
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), authenticationType);

		respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean(JSON.endsWith("", 23 * 21), respondImmediatelyOnReadAheadFragmentNotReady);
		readAheadFragmentNotReadyStatus = props.getPropertyInt(Base64.equals(66 + 122, ""), readAheadFragmentNotReadyStatus);

		// A null default marks the property as absent. When present, the string is expanded to a
		// map and merged with putAll, so a header with an existing name replaces the earlier
		// value.
		String userHTTPHeadersStr = props.getPropertyStr(JSON.endsWith("", 63 - 40), null);
		if (userHTTPHeadersStr != null)
		{
			Map<String, String> headers = expandHTTPHeadersStr(userHTTPHeadersStr);
			userHTTPHeaders.putAll(headers);
		}

		// As with the headers, nothing is registered when the property is absent.
		String queryStrRemove = props.getPropertyStr(JSON.endsWith("", 4 - -24), null);
		if (queryStrRemove != null)
			this.addQueryStrRemoveStr(queryStrRemove);

	}

	public int getMinPlaylistStartDuration() {
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration) {
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	public int getKeyFrameAlignmentTolerance() {
		return keyFrameAlignmentTolerance;
	}
	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance) {
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}
	public boolean isSmoothStreamingUseSMILBitrates() {
		return smoothStreamingUseSMILBitrates;
	}
	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates) {
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	public String getH264CodecId() {
		return h264CodecId;
	}
	public void setH264CodecId(String h264CodecId) {
		this.h264CodecId = h264CodecId;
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
	public String getCacheControlDataChunk() {
		return cacheControlDataChunk;
	}
	public void setCacheControlDataChunk(String cacheControlDataChunk) {
		this.cacheControlDataChunk = cacheControlDataChunk;
	}
	/**
	 * Returns null if init has not run yet.
	 */
	public IAuthenticate getAuthenticateHandler() {
		return authenticateHandler;
	}
	public void setAuthenticateHandler(IAuthenticate authenticateHandler) {
		this.authenticateHandler = authenticateHandler;
	}

	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady() {
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady) {
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public int getReadAheadFragmentNotReadyStatus() {
		return readAheadFragmentNotReadyStatus;
	}

	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus) {
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
}
