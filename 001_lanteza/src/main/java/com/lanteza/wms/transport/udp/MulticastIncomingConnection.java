package com.lanteza.wms.transport.udp;

public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public boolean isOpen;
	public MulticastListener listener;

	public MulticastIncomingConnection(MulticastIncoming param1, MulticastListener listener)
	{
	}
}
