/*
 * Extends the provider with init, binding to a host port, a canHandle test, and a settable
 * authentication method and request filters.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider2 extends IHTTPProvider
{
	boolean canHandle(String p);
	String getAuthenticationMethod();
	String getRequestFilters();
	void init();
	void onBind(IVHost vhost, HostPort hostPort);
	void setAuthenticationMethod(String authenticationMethod);
	void setRequestFilters(String filters);
}
