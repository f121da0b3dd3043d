/*
 * Listener for the server lifecycle: creation, initialization, and the start and completion of
 * shutdown.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	void onServerCreate(IServer server);
	void onServerInit(IServer server);
	void onServerShutdownComplete(IServer server);
	void onServerShutdownStart(IServer server);
}
