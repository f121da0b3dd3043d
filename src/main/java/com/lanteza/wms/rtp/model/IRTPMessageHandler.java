/*
 * Callback contract for one received message, handed over as a byte range together with the
 * sender's socket address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	void handleMessage(SocketAddress remoteAddr, byte[] data, int offset, int length);
}
