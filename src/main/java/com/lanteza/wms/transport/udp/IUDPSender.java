package com.lanteza.wms.transport.udp;

// a connection whose datagrams a UDPSender writes on its own thread
public interface IUDPSender
{
	/**
	 * UDPSender always passes its own copy of the bytes, starting at offset 0 with the full length
	 */
	void handleSendMessage(byte[] data, int offset, int length);
}
