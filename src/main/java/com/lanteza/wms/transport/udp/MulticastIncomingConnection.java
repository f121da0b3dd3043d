package com.lanteza.wms.transport.udp;

// a multicast group joined by a MulticastIncoming, received by its listener thread
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	/**
	 * starts true and is a plain public field, so the owner closes it by assignment
	 */
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}

	public boolean isOpen()
	{
		return isOpen;
	}
}
