/*
 * Opens outgoing unicast UDP sessions on a pool of MINA DatagramConnectors that grows on demand,
 * in the same way as the incoming side. connect picks a connector under lock and sets up
 * executor-based event dispatch and session options. It then starts an asynchronous connect and
 * wraps the pending ConnectFuture in a UnicastOutgoingConnection tied to its connector index.
 * disconnect removes the connection from the counts and closes its session. init must run before
 * either call.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Separate from UnicastIncoming.MINCONNECTIONS; changing one leaves the other unchanged.
	 */
	public static int MINCONNECTIONS = 20;
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder connectors[] = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Executor executor = null;
	private Object lock = new Object();
	private long connectionCount = 0;
	
	public UnicastOutgoing()
	{
	}

	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Uses the same rule as the incoming side: fill the first empty slot, otherwise take the first
	 * connector under MINCONNECTIONS, otherwise the least loaded one. With counts 20, 21 and 19 in
	 * three slots, slot 2 is chosen by the second rule. Runs under lock.
	 */
	private final int selectConnector()
	{
		int connectorIndex = 0;
		int minimumConnections = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(executor));
				connectorIndex = i;
				break;
			}
			
			if (connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			
			if (connectors[i].count < minimumConnections)
			{
				minimumConnections = connectors[i].count;
				connectorIndex = i;
			}
		}	
		return connectorIndex;
	}
	
	/**
	 * A null remoteAddress yields the wildcard address with the given port. The connect is not
	 * awaited, so the returned connection may still be pending or may later fail. Any exception
	 * thrown before the connection is recorded is logged, and null is returned.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String remoteAddress, int remotePort)
	{
		UnicastOutgoingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex =  selectConnector();
				ConnectorHolder holder = connectors[connectorIndex];
				InetSocketAddress socketAddress = remoteAddress == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteAddress, remotePort);
				
				DatagramConnectorConfig config = new DatagramConnectorConfig();
			        config.setThreadModel(ThreadModel.MANUAL);
			        
				config.getFilterChain().addLast(Base64.equals(31 * 11, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				config.setSessionRecycler(new ExpiringSessionRecycler(0));
				
				IoSessionConfig ioconfig = config.getSessionConfig();
				if (datagramConfig != null && ioconfig instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)ioconfig);
				}
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, socketAddress, null);
				ConnectFuture future = holder.connector.connect(socketAddress, handlerAdapter, config);
				connection = new UnicastOutgoingConnection(this, holder.connector, connectorIndex, handlerAdapter, future);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 43 - 39), e);
		}
		
		return connection;
	}

	/**
	 * Only connections still held by this pool are handled, so a repeat call does nothing. The
	 * session is taken from the future under the pool lock. Then, under the connection's monitor,
	 * isOpen is cleared and the session is closed; if the session is null, the connection is only
	 * marked closed.
	 */
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session  = null;
		UnicastOutgoingConnection unicastOutgoingConnection = null;
		
		try
		{
			synchronized(lock)
			{
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					unicastOutgoingConnection = (UnicastOutgoingConnection) connection;
					int connectorIndex = unicastOutgoingConnection.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					session = unicastOutgoingConnection.connectFuture.getSession();
					connections.remove(unicastOutgoingConnection);
				}
			}
			
			if (unicastOutgoingConnection != null)
			{
				synchronized(unicastOutgoingConnection)
				{
		        	unicastOutgoingConnection.isOpen = false;
		        	if (session != null)
		        		session.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.equals(-12 + 41, ""), e);
		}
	}
	
	/**
	 * The locked read keeps the long value consistent with updates made under the same lock.
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}

}
