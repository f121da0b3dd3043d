package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import java.net.InetSocketAddress;

public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public RTPUDPTransportMina acceptor;
	public int connectorIndex;
	public RTPUDPHandler handlerAdapter;

	public UnicastIncomingConnection(UnicastIncoming param1, DatagramAcceptor param2, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
	}

	public InetSocketAddress getAddress()
	{
		return null;
	}
}
