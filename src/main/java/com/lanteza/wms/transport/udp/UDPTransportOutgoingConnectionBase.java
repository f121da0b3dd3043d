package com.lanteza.wms.transport.udp;

// state shared by the outgoing UDP connections: the transport that made it, multicast or not, open until disconnected
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	/**
	 * every outgoing connection starts open; isOpen only reports this flag
	 */
	public boolean isOpen = true;

	public IUDPTransportOutgoing getParent()
	{
		return parent;
	}

	public boolean isMulticast()
	{
		return isMulticast;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	/**
	 * subclasses do the send; the base only holds the parent, the multicast flag and the open
	 * state
	 */
	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
