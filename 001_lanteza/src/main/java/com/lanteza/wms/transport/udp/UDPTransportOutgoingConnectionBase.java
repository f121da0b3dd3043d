package com.lanteza.wms.transport.udp;

public class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public boolean isMulticast;
	public boolean isOpen;
	public Object parent;

	public void sendMessage(byte[] buffer, int offset, int length)
	{
	}
}
