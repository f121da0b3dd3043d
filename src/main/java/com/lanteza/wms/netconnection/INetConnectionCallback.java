package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * A handler for a command the remote server calls on an outgoing connection (registered by name).
 */
public interface INetConnectionCallback
{
	/**
	 * The name is element 0 of the incoming message, and params is the whole message.
	 */
	void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
