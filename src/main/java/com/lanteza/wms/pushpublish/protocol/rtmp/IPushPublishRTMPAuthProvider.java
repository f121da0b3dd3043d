/*
 * Adds authentication to an RTMP push publisher: it keeps a user name and password, is bound to a
 * publisher by init, and handles the connect response.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublishRTMPAuthProvider
{
	String addAuthQueryString(String value);
	String getPassword();
	PushPublishRTMP getPublisher();
	String getUserName();
	void handleConnectResponse(RequestFunction request, AMFDataList message);
	void init(PushPublishRTMP publisher);
	void setPassword(String password);
	void setUserName(String userName);
}
