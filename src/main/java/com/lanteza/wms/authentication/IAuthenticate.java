package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * An authentication method (basic, digest ...) as configured in Authentication.xml; AuthenticationFactory creates
 * it and initialises it for an application instance or a vhost. What it guards comes from the other interfaces it
 * implements (IAuthenticateHTTPProvider, IAuthenticateRTSP, IAuthenticateSIP).
 */
public interface IAuthenticate
{
	/**
	 * There are two entry points: one for methods bound to an application instance, one for
	 * vhost-wide methods.
	 */
	void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);
	void init(IVHost vhost, AuthenticationItem authenticationItem);
}
