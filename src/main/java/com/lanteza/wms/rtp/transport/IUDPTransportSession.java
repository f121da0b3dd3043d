/*
 * Sending side of a UDP transport: writes a byte range to a destination address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	void write(byte[] buf, int offset, int len, SocketAddress destAddr);
}
