/*
 * Opens multicast send connections and spreads them across a fixed pool of shared UDPSender
 * instances. init sizes the pool to connectorLimit and must run before connect. Each connection
 * gets its own socket joined and connected to the group, plus the sender of the slot chosen by
 * selectConnector. The slot index is stored on the connection, so disconnect can decrement that
 * slot's count under the same lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	class ConnectorHolder
	{
		/**
		 * Number of open connections currently using this sender.
		 */
		public int count = 0;
		public UDPSender sender = null;

		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}

	/**
	 * Load at which a sender counts as full and the search moves on to the next slot.
	 */
	public static int MINCONNECTIONS = 20;
	private int connectorLimit = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder connectors[] = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	public void init(int connectorLimit, IVHost inVhost)
	{
		this.connectorLimit = connectorLimit;
		connectors = new ConnectorHolder[connectorLimit];
		vhost = inVhost;
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * A new sender is created only when every earlier slot is full. For example, with counts [20,
	 * null] slot 1 is created. The first slot below MINCONNECTIONS wins. If every slot holds at
	 * least 20, the least-loaded slot is used: counts [25, 21, 30] give index 1. The caller must
	 * hold the lock, because this method fills null slots.
	 */
	private final int selectConnector()
	{
		int index = 0;
		int count = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				index = i;
				break;
			}
			else if (connectors[i].count < MulticastOutgoing.MINCONNECTIONS)
			{
				index = i;
				break;
			}
			else if (connectors[i].count < count)
			{
				count = connectors[i].count;
				index = i;
			}
		}

		return index;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		try
		{
			synchronized (lock)
			{
				int index = selectConnector();
				ConnectorHolder holder = connectors[index];
				InetAddress ia = InetAddress.getByName(address);
				// Each connection gets its own socket on the destination port.
				socket = new MulticastSocket(port);
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(ia);
				// Connecting fixes the destination, so the connection can send packets that carry
				// no address.
				socket.connect(ia, port);
				connection = new MulticastOutgoingConnection(this, socket, holder.sender, index);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(Base64.equals(-11 - 44, ""), e);
		}

		// On failure, a socket that was already opened is closed, so no descriptor is left open.
		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e2)
				{
				}
			}
			socket = null;
		}

		return connection;

	}

	public void disconnect(IUDPTransportOutgoingConnection c)
	{
		MulticastSocket socket = null;
		MulticastOutgoingConnection connection = null;

		try
		{
			synchronized (lock)
			{
				// Connections not held by this instance are ignored, which keeps the slot counts
				// from being decremented twice.
				if (c instanceof MulticastOutgoingConnection && connections.contains(c))
				{
					connection = (MulticastOutgoingConnection) c;
					int index = connection.connectorIndex;
					connectors[index].count--;
					connectionCount--;
					socket = connection.socket;
					connections.remove(connection);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.endsWith("", 1 + 117), e);
		}

		if (connection != null)
		{
			// Clearing isOpen under the connection's monitor, which the connection's send methods
			// also hold, means no send can start on this socket once the close is done.
			synchronized (connection)
			{
				connection.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
				}
				socket = null;
			}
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
