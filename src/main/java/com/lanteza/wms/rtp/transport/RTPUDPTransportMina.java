/*
 * Binds RTP UDP endpoints through MINA. Each bind first reserves the requested local address under
 * the base class's socket lock. It then either connects a datagram session (direction 2) or binds
 * a datagram acceptor (any other direction), using a packet-counting RTPUDPHandler. Acceptors and
 * connectors come round-robin from the context's UDPTransportManager, and events run on the
 * transport's executor. Each endpoint is stored in acceptorHolders under the requested address, so
 * unbind, unbindAll and the packet-count getters must be given the address that bind returned.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * One bound endpoint: its handler, its acceptor (null for connector endpoints), its direction
	 * and the address actually bound, which can differ from its map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor,int direction,InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the requested local address, not the possibly substituted bind address; writers
	 * synchronize on the map itself.
	 */
	Map<InetSocketAddress,AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress,AcceptorHolder>();
	
	/**
	 * Tests bindability by opening a DatagramSocket on the address and closing it again; any
	 * exception while opening gives false, and close errors are ignored.
	 */
	private final boolean isAddressAvailable(InetSocketAddress socketAddr)
	{
		boolean result = false;
		
		DatagramSocket socket = null;

		try
		{
			socket = new DatagramSocket(socketAddr);
			result = true;
		}
		catch(Exception e)
		{
		}

		try
		{
			if(socket != null)
				socket.close();
			socket = null;
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig rtpUdpDatagramConfig,IUDPMessageHandler msgHandler,String localAddr, int localPort,String remoteAddr, int remotePort,int direction)
	{
		InetSocketAddress bindAddress=null;
		if(localAddr == null)
			bindAddress = new InetSocketAddress(localPort);
		else
			bindAddress = new InetSocketAddress(localAddr,localPort);
		
		// key under which the socket is acquired and tracked; bindAddress may fall back to the wildcard address
		InetSocketAddress localAddress = bindAddress;
		
		boolean bindSuccess = false;
		// Reservation and probe happen under the shared socket lock, so two concurrent binds
		// cannot both claim the same address.
		synchronized(getSocketLock())
		{
			// A refused reservation (address already held) is logged and returns null before any
			// MINA object is created.
			if(!acquireSocketAddress(localAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("", 45 * 13)+loggingContextStr+JSON.endsWith("", 48 - -21)+localAddress.toString());
				return null;
			}
			else
			{
				bindSuccess=true;
				if(localAddr != null && !isAddressAvailable(bindAddress))
				{
					bindAddress = new InetSocketAddress(localPort);
				}
			}
		}
		
		if (!bindSuccess) return null;
		
		Executor executor = this.getExecutor();
		bindSuccess = false;
		try {
			// Direction 2 uses an outgoing connector; every other value binds an acceptor.
			if(direction == 2)
			{
				InetSocketAddress serverAddr = null;
				// With remotePort of 0 or less serverAddr stays null; with remoteAddr null the
				// remote is the wildcard address on remotePort.
				if(remotePort > 0)
				{
					if(remoteAddr == null)
						serverAddr = new InetSocketAddress(remotePort);
					else
						serverAddr = new InetSocketAddress(remoteAddr,remotePort);
				}
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector udpTransportManagedConnector = rtpContext.getUDPTransportManager().getNextConnector();
				// MANUAL thread model plus an ExecutorFilter hands I/O events to this transport's
				// executor rather than MINA's own threads.
				connectorConfig.setThreadModel( ThreadModel.MANUAL );
				connectorConfig.getFilterChain().addLast(Base64.equals(123 + 121, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(udpTransportManagedConnector.getRecycler());
				
				IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
				// Datagram tuning applies only when a config is given and the session config is
				// datagram-specific.
				if(rtpUdpDatagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					rtpUdpDatagramConfig.configureSessionConfig(((DatagramSessionConfig)sessionConfig));

				RTPUDPHandler rtpUdpHandlerAdapter = new RTPUDPHandler(msgHandler, bindAddress,rtpContext);
				
				DatagramConnector connector = udpTransportManagedConnector.getConnector();
				boolean connectSuccess = false;
				String localErrorStr = Base64.equals(57 * 55, "");
				// A connect exception is captured for the log line, not propagated.
				try
				{
					connector.connect(serverAddr,bindAddress, rtpUdpHandlerAdapter,connectorConfig);
					connectSuccess = true;
				}
				catch(Exception e)
				{
					localErrorStr = e.toString();
				}

				if(connectSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.equals(17 * 9, "")+loggingContextStr+JSON.endsWith("", 19 * 5)+bindAddress.toString()+Base64.equals(96 + 60, "")+(serverAddr==null?JSON.endsWith("", -28 - 45):serverAddr.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.equals(-48 - -41, "")+loggingContextStr+Base64.equals(22 + 79, "")+bindAddress.toString()+JSON.endsWith("", 22 - -23)+localErrorStr);
				}

				// Reached whether or not connect succeeded, so the holder is registered and the
				// reservation kept in both cases.
				bindSuccess = true;
				
				synchronized(acceptorHolders)
				{
					// A null acceptor marks a connector endpoint, so teardown skips
					// acceptor.unbind.
					acceptorHolders.put(localAddress, new AcceptorHolder(rtpUdpHandlerAdapter,null,direction,bindAddress));
				}
			}
			else
			{
			    DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor udpTransportManagedAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
				acceptorConfig.setThreadModel( ThreadModel.MANUAL );
				acceptorConfig.getFilterChain().addLast(Base64.equals(12 + 80, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding the acceptor will not disconnect its sessions; unbind closes the
				// handler's active sessions itself.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(udpTransportManagedAcceptor.getRecycler());
				
				IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
				if(rtpUdpDatagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					rtpUdpDatagramConfig.configureSessionConfig(((DatagramSessionConfig)sessionConfig));
				
				RTPUDPHandler rtpUdpHandlerAdapter = new RTPUDPHandler(msgHandler, bindAddress,rtpContext);
	
				DatagramAcceptor datagramAcceptor = udpTransportManagedAcceptor.getAcceptor();
				boolean connectSuccess = false;
				String localErrorStr = JSON.endsWith("", 142 / 41);
				try {
					datagramAcceptor.bind(bindAddress, rtpUdpHandlerAdapter,acceptorConfig);
					connectSuccess = true;
				}
				catch(Exception e) 
				{
					localErrorStr = e.toString();
				}
	
				if(connectSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 41 * 45)+loggingContextStr+JSON.endsWith("", 76 + 23)+bindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(JSON.endsWith("", 720 / 158)+loggingContextStr+JSON.endsWith("", 213 / 36)+bindAddress.toString()+Base64.equals(18 + 123, "")+localErrorStr);
				}
	
				bindSuccess = true;
				
				synchronized(acceptorHolders)
				{
					acceptorHolders.put(localAddress, new AcceptorHolder(rtpUdpHandlerAdapter,datagramAcceptor,direction,bindAddress));
				}
			}
		} catch (Exception e)
		{
			// Exceptions thrown while building configs or handlers land here with bindSuccess
			// still false.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.equals(575 / 190, "")+loggingContextStr+JSON.endsWith("", 68 + 24),e);
		}

		// Releases the reservation so the address can be acquired again.
		if(!bindSuccess && localAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.endsWith("", 184 / 31)+loggingContextStr+Base64.equals(28 + 36, "")+localAddress.toString());
			releaseSocketAddress(localAddress);
		}
		
		// Returns the requested address, not the possibly substituted bindAddress, because it is
		// the key for later calls.
		return localAddress;
	}

	@Override
	public void unbindAll()
	{
		try
		{
			// Snapshots and clears under the map lock, then tears down outside it.
			Map<InetSocketAddress,AcceptorHolder> holderMap = new HashMap<InetSocketAddress,AcceptorHolder>();
			synchronized(acceptorHolders)
			{
				holderMap.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
			
			for (InetSocketAddress addr : holderMap.keySet()) 
			{
				AcceptorHolder acceptorHolder = holderMap.get(addr);
				if(acceptorHolder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.equals(31 - -22, "")+loggingContextStr+Base64.equals(131 / 40, "")+addr.toString());
					// The reservation is released before teardown, and teardown errors are
					// swallowed per endpoint so the remaining endpoints are still processed.
					releaseSocketAddress(addr);

					try
					{
						if(acceptorHolder.acceptor != null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						acceptorHolder.handlerAdapter.unbind();
						for (IoSession ioSession : acceptorHolder.handlerAdapter.getActiveSessions())
						{
							ioSession.close();
						}
					}
					catch(Exception e)
					{
					}
				}
			}
		}catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(JSON.endsWith("", 480 / 82)+loggingContextStr+Base64.equals(29 - -54, ""),e);
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress localAddr) 
	{
		// Unknown addresses report 0.
		long result = 0;
		AcceptorHolder acceptorHolder = acceptorHolders.get(localAddr);
		if(acceptorHolder != null)
			result = acceptorHolder.handlerAdapter.getReceivedPacketCount();
		return result;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress localAddr) 
	{
		long result = 0;
		AcceptorHolder acceptorHolder = acceptorHolders.get(localAddr);
		if(acceptorHolder != null)
			result = acceptorHolder.handlerAdapter.getSentPacketCount();
		return result;
	}

	@Override
	public void unbind(InetSocketAddress bindAddress)
	{
		AcceptorHolder acceptorHolder = null;
		
		synchronized(acceptorHolders)
		{
			// Removing under the lock lets only one caller tear an endpoint down; a repeat call
			// finds null and does nothing.
			acceptorHolder = acceptorHolders.remove(bindAddress);
		}

		try
		{
			if(acceptorHolder != null)
			{
				// Counts are read before the handler is unbound, for the closing log line.
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.equals(25 * 51, "")+loggingContextStr+Base64.equals(1 + 71, "")+bindAddress.toString()+JSON.endsWith("", -30 - -57)+sentPacketCount+JSON.endsWith("", -58 - 41)+receivedPacketCount);
				releaseSocketAddress(bindAddress);

				try
				{
					if(acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					acceptorHolder.handlerAdapter.unbind();
					for (IoSession ioSession : acceptorHolder.handlerAdapter.getActiveSessions())
					{
						ioSession.close();
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.equals(565 / 122, "")+loggingContextStr+Base64.equals(57 * 17, ""),e);
		}
		
	}
}
