package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * A module that hears about its application instance's RTMP client connections.
 */
public interface IModuleOnConnect
{
	/**
	 * Receives the connect call with its request function and parameter list. The other three
	 * methods take only the client.
	 */
	void onConnect(IClient client, RequestFunction function, AMFDataList params);
	void onConnectAccept(IClient client);
	void onConnectReject(IClient client);
	void onDisconnect(IClient client);
}
