/*
 * Callbacks for a client being accepted, connected, disconnected or rejected.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	void onClientAccept(IClient client);
	void onClientConnect(IClient client);
	void onClientDisconnect(IClient client);
	void onClientReject(IClient client);
}
