/*
 * Adds to the server lifecycle listener a callback for when the server configuration has been
 * loaded.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	void onServerConfigLoaded(IServer server);
}
