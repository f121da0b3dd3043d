/*
 * Listener for a host port's acceptor being created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	void onAcceptorCreate(HostPort hostPort, Map properties);
	void onAcceptorDestroy(HostPort hostPort, Map properties);
}
