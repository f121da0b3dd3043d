/*
 * Forwards writes to the UDP listener set by init; while no listener is set, writes are silently
 * dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the sending side of a plain socket UDP listener
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buf, int offset, int len, SocketAddress destAddr)
	{
		// Read once into a local, so a concurrent init cannot swap the listener between the null
		// check and the call.
		RTPUDPListener listener = this.listener;
		if (listener != null)
			listener.write(buf, offset, len, destAddr);
	}
}
