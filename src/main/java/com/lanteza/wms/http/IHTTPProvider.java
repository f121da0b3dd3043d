/*
 * Declares a handler of HTTP requests on a virtual host. It is told when a host port is unbound
 * and is given its properties.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	void onUnbind(IVHost vhost, HostPort hostPort);
	void setProperties(WMSProperties properties);
}
