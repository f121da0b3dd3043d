/*
 * Exposes the NetConnection of the implementing object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

public interface IMediaCasterNetConnection
{
	NetConnection getNetConnection();
}
