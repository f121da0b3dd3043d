/*
 * Contract for a UDP transport that binds a local socket to a message handler and returns the
 * bound address, which unbind later takes back. The socket is given as a multicast or unicast
 * address and port, plus a mode. Context, TTL, multicast interface and logging string are set
 * through the setters or copied together from a shared transport.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String multicastAddress, int multicastPort, String unicastAddress, int unicastPort, int mode);
	void copyContext(UDPTransportShared transport);
	void setLoggingContextStr(String loggingContextStr);
	void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	void setRTPContext(RTPContext rtpContext);
	void setTimeToLive(int ttl);
	void unbind(InetSocketAddress socketAddress);
	void unbindAll();
}
