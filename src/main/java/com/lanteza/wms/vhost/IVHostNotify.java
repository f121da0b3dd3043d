/*
 * Listener for a virtual host's lifecycle: creation, init, the start and the completion of
 * shutdown, and each client connect with its request function and AMF parameters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
	void onVHostCreate(IVHost vhost);
	void onVHostInit(IVHost vhost);
	void onVHostShutdownComplete(IVHost vhost);
	void onVHostShutdownStart(IVHost vhost);
}
