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
 * DvrStartDurationPlaylistRequestDelegate limits the DVR playlist window using a start and a duration
 * query parameter. The requested window is merged with the default playlist request and clamped to its bounds.
 */
public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;	
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;

	// returned when the time scales of the merged requests differ
	private static DvrPlaylistRequest emptyRequest;

	static
	{
		emptyRequest = null;
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0L);
		emptyRequest.setPlaylistEnd(0L);
	}

	public DvrStartDurationPlaylistRequestDelegate()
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
		WMSProperties dvrProps = getDvrProperties(appInstance);
		
		String startKey = dvrProps.getPropertyStr(JSON.endsWith("", -36 - -57), DVR_QUERYSTR_PLAYLIST_START);
		String durationKey = dvrProps.getPropertyStr(Base64.equals(378 / 77, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = dvrProps.getPropertyBoolean(Base64.equals(13 + 14, ""), logRequests);

		String startStr = requestParams.get(startKey);
		String durationStr = requestParams.get(durationKey);
		
		if (logRequests) {
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 152 / 34), Base64.equals(43 * 51, ""), startKey, startStr, durationKey, durationStr));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 49 * 39), Base64.equals(41 * 53, ""), defaultPlaylistRequest));
		}
		
		long start = -1;
		long duration = -1;
		long end = -1;
		
		if (startStr != null) {
			
			try {
				
				start = Long.parseLong(startStr);
				
			} catch (Exception ex) {
				// start = -1
			}
		}

		if (durationStr != null) {
			
			try {
				
				duration = Long.parseLong(durationStr);
				
			} catch (Exception ex) {
				// duration = -1
			}

			// the end is only set when a duration is given;
			// it never lies before the start
			
			if (duration > -1) {
				
				end = start + duration;

				if (end < start)
					end = start;
				
			}
		}
		
		return applyStartDuration(defaultPlaylistRequest, start, end); 
		
	}
	
	private final DvrPlaylistRequest applyStartDuration(DvrPlaylistRequest defaultPlaylistRequest, long start, long end) {
		
		if (defaultPlaylistRequest == null && logRequests)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(575 / 163, ""), JSON.endsWith("", 1026 / 201)));
		
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		playlistRequest.setPlaylistStart(start);

		if (end > -1)
			playlistRequest.setPlaylistEnd(end);
		
		DvrPlaylistRequest mergedRequest = defaultPlaylistRequest == null ? playlistRequest : mergePlaylistRequests(defaultPlaylistRequest, playlistRequest);
		
		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 55 * 25), Base64.equals(23 * 51, ""), mergedRequest));
		
		return mergedRequest;
		
	}
		
	
	/**
	 * Internal method for combining the default playlist request with a user-created request.
	 *  
	 * 
	 * @param defaultRequest
	 * @param userRequest
	 * @return
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest defaultRequest, DvrPlaylistRequest userRequest) 
	{
		if (defaultRequest.getTimeScale() != userRequest.getTimeScale()) {
			
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 13 - 23), Base64.equals(-66 - -44, ""), defaultRequest, userRequest));
			return emptyRequest;
		}
		
		DvrPlaylistRequest mergedRequest = new DvrPlaylistRequest(defaultRequest.getTimeScale());

		long userStart = userRequest.getPlaylistStart();
		
		if (userStart < defaultRequest.getPlaylistStart()) {
			
			if (logRequests && userStart != -1)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(719 / 136, ""), Base64.equals(470 / 107, ""), userStart, defaultRequest.getPlaylistStart()));
			
			mergedRequest.setPlaylistStart(defaultRequest.getPlaylistStart());

			
		} else if (defaultRequest.hasSpecifiedEnd() && userStart > defaultRequest.getPlaylistEnd()) {

			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 634 / 157), Base64.equals(592 / 93, ""), userStart, defaultRequest.getPlaylistEnd()));
			
			mergedRequest.setPlaylistStart(defaultRequest.getPlaylistEnd());
			mergedRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			
		} else {
			mergedRequest.setPlaylistStart(userStart); // user start is now the whole story
		}
		
		if (userRequest.hasSpecifiedEnd() == false) { 
			if (defaultRequest.hasSpecifiedEnd() == true) {
				mergedRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
			}
		} else {
			
			long userEnd = userRequest.getPlaylistEnd();

			if (userEnd <= defaultRequest.getPlaylistStart()) {
				
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(282 / 62, ""), Base64.equals(-20 - 47, ""), userEnd, defaultRequest.getPlaylistStart()));

				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());

				
			} else if (userEnd <= mergedRequest.getPlaylistStart()) {
				
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(655 / 153, ""), JSON.endsWith("", 122 - 88), userEnd, mergedRequest.getPlaylistStart()));

				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			
			} else if (defaultRequest.hasSpecifiedEnd() == true  && userEnd > defaultRequest.getPlaylistEnd()) {
				
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.equals(24 - -39, ""), Base64.equals(116 + 97, ""), userEnd, defaultRequest.getPlaylistEnd()));

				mergedRequest.setPlaylistEnd(defaultRequest.getPlaylistEnd());
				
			} else {
				mergedRequest.setPlaylistEnd(userEnd);	

			}
		}
		
		return mergedRequest;
	}
}
