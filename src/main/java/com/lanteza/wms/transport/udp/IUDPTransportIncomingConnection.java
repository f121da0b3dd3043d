package com.lanteza.wms.transport.udp;

// one bound local address of an incoming UDP transport
public interface IUDPTransportIncomingConnection
{
	/**
	 * both implementations start open and keep this state in a public field the owner sets
	 * directly
	 */
	boolean isOpen();
}
