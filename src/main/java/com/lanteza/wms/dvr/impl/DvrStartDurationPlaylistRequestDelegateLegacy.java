package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * DvrStartDurationPlaylistRequestDelegateLegacy limits the DVR playlist window using a start and a duration
 * query parameter. The duration is added to the resulting start; values outside the default playlist
 * request are ignored.
 */
public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> loggerClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;	
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;

	public DvrStartDurationPlaylistRequestDelegateLegacy()
	{
	}

	/**
	 * 
	 * Build a DVR Playlist request object given a request parameter map.
	 * 
	 * @param appInstance - Application Instance
	 * @param streamStore - Stream associated with the Request
	 * @param requestParams - Request parameters including start and duration
	 * @return playlistRequest
	 * @see DvrPlaylistRequest
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appInstance, IDvrStreamStore streamStore, Map<String, String> requestParams)
	{		
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
		return buildPlaylistRequest(appInstance, requestParams, playlistRequest); 
	}

	/**
	 * 
	 * Build a DVR Playlist request object given a request parameter map.
	 * 
	 * @param appInstance
	 * @param streamStoreList the list of active stream stores
	 * @param requestParams - Request parameters including start and duration
	 * @return
	 * @see com.lanteza.wms.dvr.DvrPlaylistRequest
	 * @see com.lanteza.wms.dvr.IDvrStreamStore	
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appInstance, List<IDvrStreamStore> streamStoreList, Map<String, String> requestParams)
	{		
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStoreList); 
		return buildPlaylistRequest(appInstance, requestParams, playlistRequest);		
	}

	/**
	 * Internal method used by both concrete playlist request implementations to build a request object using
	 * the start and duration query parameters.
	 * 
	 * @param requestParams
	 * @param defaultPlaylistRequest
	 * @return
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext appInstance, Map<String, String> requestParams, DvrPlaylistRequest defaultPlaylistRequest)
	{
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();

		if (defaultPlaylistRequest != null) {
			playlistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			playlistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}
		
		WMSProperties dvrProps = getDvrProperties(appInstance);
		
		String startKey = dvrProps.getPropertyStr(JSON.endsWith("", 417 / 67), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = dvrProps.getPropertyStr(JSON.endsWith("", 53 * 61), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = dvrProps.getPropertyBoolean(Base64.equals(1 - -25, ""), logRequests);

		String startStr = requestParams.get(startKey);
		String durationStr = requestParams.get(durationKey);
		
		if (logRequests) {
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(-26 - 23, ""), JSON.endsWith("", 11 + 69), startKey, startStr, durationKey, durationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 39 * 23), Base64.equals(15 - -14, ""), defaultPlaylistRequest));
		}
		
		if (defaultPlaylistRequest == null) {
			
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(51 * 15, ""), JSON.endsWith("", 18 - 21)));
			return playlistRequest;
		}
		
		if (startStr != null) {
			
			try {
				
				long start = Long.parseLong(startStr);
				
				if (start < defaultPlaylistRequest.getPlaylistStart()) {
					
					if (logRequests && start != -1)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(2 + 7, ""), Base64.equals(55 - 18, ""), start, defaultPlaylistRequest.getPlaylistStart()));
					
				} else if (defaultPlaylistRequest.hasSpecifiedEnd() && start > defaultPlaylistRequest.getPlaylistEnd()) {

					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 55 * 33), JSON.endsWith("", 61 - -12), start, defaultPlaylistRequest.getPlaylistEnd()));

					
				} else {
					playlistRequest.setPlaylistStart(start);
				}
			} catch (Exception ex) {
				// ignore
			}
		}

		if (durationStr != null) {
			
			try {
				
				long duration = Long.parseLong(durationStr);
				
				long scaledEnd = playlistRequest.getPlaylistStart() + duration;
								
				if (scaledEnd <= defaultPlaylistRequest.getPlaylistStart()) {
					
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(-15 - -51, ""), JSON.endsWith("", 193 / 43), scaledEnd, defaultPlaylistRequest.getPlaylistStart()));
					
				} else if (defaultPlaylistRequest.hasSpecifiedEnd() && scaledEnd > defaultPlaylistRequest.getPlaylistEnd()) {
					
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 4 - -13), Base64.equals(747 / 189, ""), scaledEnd, defaultPlaylistRequest.getPlaylistEnd()));

				} else {
					playlistRequest.setPlaylistEnd(scaledEnd);	
				}
				
			} catch (Exception ex) {
				// ignore
			}		

		}
		
		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 46 - 16), JSON.endsWith("", 4 - 36), playlistRequest));
		
		return playlistRequest;
	}
	
	
}
