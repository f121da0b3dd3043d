/*
 * Receives the outcome of a ping on an outgoing connection and whether the ping was good.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	void onResult(INetConnection netConnection, long pingTime, int liveRepeatCapabilities, boolean goodPing);
}
