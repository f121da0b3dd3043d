package com.lanteza.wms.pushpublish.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;

/**
 * A push publisher: re-publishes a local stream to a remote target (RTMP, HTTP CDN ingest, RTP/MPEG-TS).
 */
public interface IPushPublish
{
	/**
	 * ModulePushPublish passes the profile's properties as profileData and the stream's map file
	 * entry as streamAlias.
	 */
	void init(IApplicationInstance appInstance, String streamName, IMediaStream srcStream, HashMap<String, String> profileData, HashMap<String, String> streamAlias, boolean debugLog);
	IPushPublishSession createPushPublishSession();
	/**
	 * In milliseconds. ModulePushPublish passes the rest of the stop timeout, so a stream
	 * published again soon after stopping waits it out.
	 */
	void setReconnectWaitTime(int reconnectWaitTime);
	/**
	 * ModulePushPublish calls this after the session is registered and announced; an exception is
	 * only logged.
	 */
	void connect();
	void disconnect();
	void resetConnection();
	Boolean isConnected();
	int getPushPublishType();
	String getContextStr();
	long getMessagesAttemptedCount();
	long getMessagesRetriedCount();
	long getMessagesFailedCount();
}
