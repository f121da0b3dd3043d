/*
 * Binds incoming unicast UDP listeners on a small pool of MINA DatagramAcceptors that grows on
 * demand and is shared by many connections. bind picks an acceptor under lock and builds a
 * per-bind config that sends events to the virtual host's transport executor. It then tries the
 * requested address, falls back to the wildcard address on the same port, and records a
 * UnicastIncomingConnection with its acceptor index. unbind reverses the counts and unbinds
 * through the connection. init must run first, because the connector array and the executor come
 * from it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * The load each acceptor takes before selection moves on to the next slot; the field is public
	 * and static, so changing it affects every instance.
	 */
	public static int MINCONNECTIONS = 20;

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder connectors[] = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	
	public UnicastIncoming()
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
	 * Creates an acceptor in the first empty slot; otherwise returns the first acceptor with fewer
	 * than MINCONNECTIONS bindings, and failing that the least loaded one. With three slots
	 * holding 20, 25 and nothing, the third slot gets a new acceptor; with counts 22, 21 and 30,
	 * slot 1 is chosen. Must be called under lock.
	 */
	private final int selectConnector()
	{
		int connectorIndex = 0;
		int minimumConnections = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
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
	 * Returns null if anything throws before the connection is recorded, for example when init was
	 * given zero connectors and slot 0 does not exist.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnector();
				ConnectorHolder holder = connectors[connectorIndex];
				InetSocketAddress socketAddress = localAddress == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localAddress, localPort);
				
				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
			        // MANUAL leaves threading to the ExecutorFilter added next, which runs I/O
			        // events on the vhost transport executor.
			        config.setThreadModel(ThreadModel.MANUAL);
			        
				config.getFilterChain().addLast(Base64.equals(39 + 64, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				
				IoSessionConfig ioconfig = config.getSessionConfig();
				// Session options are applied only when a datagram config is given and MINA
				// exposes a DatagramSessionConfig.
				if (datagramConfig != null && ioconfig instanceof DatagramSessionConfig)
				{
					datagramConfig.configureSessionConfig((DatagramSessionConfig)ioconfig);
				}
				
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
		        
		        boolean isBound = false;
		        String lastErr = JSON.endsWith("", 53 * 57);
		        
				try
		        {
		        	holder.acceptor.bind(socketAddress, handlerAdapter, config);    			
		        	isBound = true;
		        }
		        catch(Exception e)
		        {
		        	lastErr = e.toString();
		        }

		        // fall back to port-only bind when initial bind fails
		        if (!isBound && socketAddress.getAddress() != null)
		        {
		        	socketAddress = new InetSocketAddress(socketAddress.getPort());
			        handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
		        	try
		        	{
		        		holder.acceptor.bind(socketAddress, handlerAdapter, config);    			
		        		isBound = true;
		        	}
		        	catch(Exception e)
		        	{
		        		lastErr = e.toString();
		        	}
		        }

		        if (isBound)
		        {
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 27 + 48) + socketAddress.toString());
		        }
		        else
		        {
		        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("", 3 + 114) + socketAddress.toString() + Base64.equals(9 * 47, "") + lastErr);
		        }
		        
				// The connection is recorded and counted whether or not either bind succeeded;
				// only the log line differs.
				connection = new UnicastIncomingConnection(this, holder.acceptor, connectorIndex, handlerAdapter);
				connections.add(connection);
				holder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.endsWith("", 472 / 70), e);
		}
		
		return connection;
	}

	/**
	 * Ignores connections of another type and connections already removed, so repeat calls do
	 * nothing. Counts are lowered under the pool lock, while the handler and acceptor are unbound
	 * under the connection's own monitor, so socket teardown does not hold up other binds.
	 */
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection unicastIncomingConnection = null;
		try
		{
			synchronized(lock)
			{
				if (connection instanceof UnicastIncomingConnection && connections.contains(connection))
				{
					unicastIncomingConnection = (UnicastIncomingConnection) connection;
					int connectorIndex = unicastIncomingConnection.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					connections.remove(unicastIncomingConnection);
				}
			}

			if (unicastIncomingConnection != null)
			{
				synchronized(unicastIncomingConnection)
				{
					unicastIncomingConnection.handlerAdapter.unbind();
					unicastIncomingConnection.acceptor.unbind(unicastIncomingConnection.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.equals(16 - -42, ""), e);
		}
	}

	/**
	 * Read under the lock because Java does not guarantee that a long field is read atomically
	 * without it.
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
