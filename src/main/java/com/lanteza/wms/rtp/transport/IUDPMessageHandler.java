/*
 * Callback contract of a UDP transport: each received message with its sender, plus the opening
 * and closing of transport sessions.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	void handleMessage(SocketAddress remoteSocketAddress, Object message);
	void sessionOpened(IUDPTransportSession session);
	void sessionClosed(IUDPTransportSession session);
}
