/*
 * Creates and tracks multicast receive endpoints for a virtual host. init must run first, so the
 * host's transport executor is available. Each bind starts a MulticastListener thread, wraps it in
 * a connection, and records it under a shared lock together with a count. unbind removes the
 * connection from that record and then tells the listener to leave its group.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int index = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int connectorLimit, IVHost inVhost)
	{
		vhost = inVhost;
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
	{
		MulticastIncomingConnection connection = null;
		try
		{
			// The listener is created, registered and started under the lock, so the count and the
			// list move together.
			synchronized (lock)
			{
				MulticastListener listener = new MulticastListener();
				listener.bind(config, executor, handler, address, port);
				connection = new MulticastIncomingConnection(this, listener);
				connections.add(connection);
				connectionCount++;
				// The daemon flag must be set before start(); setting it on a running thread
				// throws.
				listener.setDaemon(true);
				listener.setPriority(Thread.MAX_PRIORITY);
				listener.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 96 + 2), e);
		}
		// Null if bind fails before the connection object is created.
		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection c)
	{
		MulticastIncomingConnection connection = null;

		try
		{
			synchronized (lock)
			{
				// Connections that are not of this type or are not held by this instance are
				// ignored, so a repeated unbind does nothing.
				if (c instanceof MulticastIncomingConnection && connections.contains(c))
				{
					connection = (MulticastIncomingConnection) c;
					connectionCount--;
					connections.remove(connection);
				}
			}

			if (connection != null)
			{
				// Closing happens outside the shared lock. The listener thread stops on its own
				// after its next receive or timeout.
				synchronized (connection)
				{
					connection.isOpen = false;
					connection.listener.unbind();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 23 * 53), e);
		}
	}

	public long getConnectionCount()
	{
		long count = 0;
		synchronized (lock)
		{
			count = connectionCount;
		}

		return count;
	}
}
