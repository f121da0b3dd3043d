/*
 * Pairs a MINA DatagramAcceptor with an ExpiringSessionRecycler. newInstance builds the acceptor
 * on the vhost transport thread pool's executor when both the vhost and the pool exist, and with
 * MINA's default constructor otherwise. It then gives the acceptor a fresh recycler, while the
 * constructor just takes both objects as given.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one datagram acceptor (an I/O processor) shared by many unicast RTP ports, with its session recycler
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	public UDPTransportUnicastAcceptor(DatagramAcceptor acceptor, IoSessionRecycler recycler)
	{
		this.acceptor = acceptor;
		this.recycler = recycler;
	}

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		// A null vhost, or one without a transport pool, gives a null executor and so the
		// no-argument acceptor.
		Executor executor = (vhost != null && vhost.getTransportThreadPool() != null) ? vhost.getTransportThreadPool().getExecutor() : null;
		DatagramAcceptor acceptor = (executor != null) ? new DatagramAcceptor(executor) : new DatagramAcceptor();
		return new UDPTransportUnicastAcceptor(acceptor, new ExpiringSessionRecycler());
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
