/*
 * One remote endpoint of an outgoing UDP transport, taking byte ranges to send.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	void sendMessage(byte[] byteStr, int offset, int length);
}
