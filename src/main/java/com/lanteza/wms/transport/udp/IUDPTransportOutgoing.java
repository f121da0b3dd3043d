/*
 * init sets the connector limit and vhost; connect hands out a connection for a remote address and
 * port, and disconnect releases it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// sends datagrams to remote addresses (unicast or multicast)
public interface IUDPTransportOutgoing
{
	void init(int connectorLimit, IVHost vhost);
	IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);
	void disconnect(IUDPTransportOutgoingConnection connection);
	long getConnectionCount();
}
