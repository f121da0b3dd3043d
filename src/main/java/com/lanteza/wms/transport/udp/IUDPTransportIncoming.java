package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// receives datagrams on local addresses (unicast or multicast) and hands them to message handlers
public interface IUDPTransportIncoming
{
	void init(int connectorLimit, IVHost vhost);
	/**
	 * the returned connection is the handle that unbind takes later
	 */
	IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port);
	void unbind(IUDPTransportIncomingConnection connection);
	long getConnectionCount();
}
