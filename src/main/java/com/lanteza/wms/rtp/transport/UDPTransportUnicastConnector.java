/*
 * Pairs a MINA DatagramConnector, used for outgoing unicast ports, with an
 * ExpiringSessionRecycler. newInstance builds the connector on the vhost transport thread pool's
 * executor when both the vhost and the pool exist, and with MINA's default constructor otherwise.
 * It then gives the connector a fresh recycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.Executor;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// one datagram connector (an I/O processor) shared by many outgoing unicast RTP ports, with its session recycler
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	public UDPTransportUnicastConnector(DatagramConnector connector, IoSessionRecycler recycler)
	{
		this.connector = connector;
		this.recycler = recycler;
	}

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		// A null vhost, or one without a transport pool, gives a null executor and so the
		// no-argument connector.
		Executor executor = (vhost != null && vhost.getTransportThreadPool() != null) ? vhost.getTransportThreadPool().getExecutor() : null;
		DatagramConnector connector = (executor != null) ? new DatagramConnector(executor) : new DatagramConnector();
		return new UDPTransportUnicastConnector(connector, new ExpiringSessionRecycler());
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
