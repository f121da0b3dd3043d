/*
 * Receives the reply to a command sent on an outgoing connection, with its AMF parameters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
