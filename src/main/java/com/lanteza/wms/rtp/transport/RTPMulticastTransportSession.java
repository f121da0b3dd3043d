/*
 * Forwards writes to the multicast listener set by init; while no listener is set, writes are
 * silently dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the sending side of a multicast listener
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buf, int offset, int len, SocketAddress destAddr)
	{
		// Read once into a local, so a concurrent init cannot swap the listener between the null
		// check and the call.
		RTPMulticastListener listener = this.listener;
		if (listener != null)
			listener.write(buf, offset, len, destAddr);
	}
}
