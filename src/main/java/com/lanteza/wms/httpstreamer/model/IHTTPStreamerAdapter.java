/*
 * Contract for an HTTP streamer adapter of a virtual host. It decides by URL whether it handles a
 * request and serves requests on a network session. It holds its streamer definition, id,
 * properties, session protocol and idle frequency, and it shuts down an application instance's
 * HTTP sessions.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	boolean canHandle(String url);


	String getAdapterName();
	HTTPStreamerItem getHTTPStreamerItem();
	String getID();
	int getIdleFrequency();
	WMSProperties getProperties();
	int getSessionProtocol();
	IVHost getVHost();
	void init();

	void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse);

	void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	void setID(String id);
	void setProperties(WMSProperties properties);
	void setSessionProtocol(int sessionProtocol);
	void setVHost(IVHost vhost);
	void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
