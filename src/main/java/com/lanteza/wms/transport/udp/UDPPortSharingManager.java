/*
 * Lets several UDPTransportShared transports receive on the same local socket address by opening
 * one real transport per address and passing each message to every registered handler.
 * getTransport creates shared transports tied to this manager, and those transports call bind and
 * unbind. Both look up a SharedPort under the manager lock, keyed by a string built from the
 * address. The first bind for an address creates the SharedPort and its multicast or Mina
 * transport, and the transport is unbound when the last handler leaves. Each handler is invoked
 * through its own UDPRunner, which uses the executor passed at bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			this.transport = transport;
			this.messageHandler = messageHandler;
			this.runner.setExecutor(executor);
		}
	}
	
	/**
	 * Serves as the message handler and session of the single real transport on one address.
	 * Handlers are keyed by shared transport, so binding the same transport twice replaces its
	 * handler rather than adding a second one.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write array that handleMessage reads without locking; it is rebuilt under lock
		 * after every add or remove, so receivers never iterate the map while it changes.
		 */
		private AtomicReference<SharedHandler[]> handlerSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		/**
		 * Passes the same message object to every handler in the snapshot taken on entry; a
		 * handler added during delivery sees only later messages.
		 */
		public void handleMessage(SocketAddress socketAddress, Object message)
		{
			SharedHandler handlers[] = handlerSnapshot.get();
			if (handlers != null)
			{
				for (int i = 0; i < handlers.length; i++)
				{
					handlers[i].runner.handleMessage(socketAddress, handlers[i].messageHandler, message);
				}
			}
		}

		private final void refreshHandlerSnapshot()
		{
			SharedHandler[] newHandlers = handlers.values().toArray(new SharedHandler[0]);
			handlerSnapshot.set(newHandlers);
		}
		
		public void addHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized(lock)
			{
				handlers.put(transport, new SharedHandler(transport, messageHandler, executor));
				refreshHandlerSnapshot();
			}
		}
		
		public boolean isEmpty()
		{
			boolean ret = false;
			synchronized(lock)
			{
				ret = handlers.isEmpty();
			}
			return ret;
		}
		
		/**
		 * Returns null when the transport was not registered; the snapshot is rebuilt in either
		 * case.
		 */
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				handler = handlers.remove(transport);
				refreshHandlerSnapshot();
			}
			return handler;
		}

		public void write(byte[] buffer, int offset, int length, SocketAddress socketAddress)
		{
		}

		public void sessionOpened(IUDPTransportSession udpTransportSession)
		{
		}

		public void sessionClosed(IUDPTransportSession udpTransportSession)
		{
		}

	}

	private UDPPortManager portManager = null;
	private Map<String, SharedPort> sharedPorts = new HashMap<String, SharedPort>();
	private Object lock = new Object();

	
	public UDPPortSharingManager()
	{
	}

	/**
	 * Must run before isPortAutoAssigned, which dereferences portManager.
	 */
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
	}

	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	/**
	 * Returns a new transport on each call; nothing is shared until that transport binds.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}
	
	/**
	 * The first bind for an address creates the real transport, copies the calling transport's
	 * context into it and binds it with this SharedPort as its handler. If that bind throws, the
	 * exception is logged and the SharedPort is stored anyway, so later binds to the same key
	 * reuse it. sessionOpened runs after the lock is released, so the handler cannot hold up other
	 * binds.
	 */
	public void bind(UDPTransportShared transport, InetSocketAddress socketAddress, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort port = null;
		String key = NetworkUtils.socketAddressToUniqueStr(socketAddress);
		synchronized(lock)
		{
			port = sharedPorts.get(key);
			if (port == null)
			{
				port = new SharedPort();
				try
				{
	    			if (transport.isMulticast())
	    			{
	    				port.transport = new RTPMulticastTransport();
	    			}
	    			else
	    			{
	    				port.transport = new RTPUDPTransportMina();
	    			}
	    			port.transport.copyContext(transport);
	    			port.transport.bind(datagramConfig, port, socketAddress.getHostName(), socketAddress.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.equals(945 / 172, "") + transport.getLoggingContextStr() + (port != null) + JSON.endsWith("", -25 - -12) + socketAddress.toString() + " ", e);
				}
				sharedPorts.put(key, port);
			}
			port.addHandler(transport, messageHandler, executor);
		}
		messageHandler.sessionOpened(port);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.endsWith("", -6 - -55) + transport.getLoggingContextStr() + (port != null) + JSON.endsWith("", 33 + 21) + socketAddress.toString());
	}

	/**
	 * Only removing the last handler unbinds the underlying transport, and errors from that unbind
	 * are logged rather than thrown. sessionClosed runs outside the lock and only if this
	 * transport had actually been registered, so an unmatched unbind does nothing beyond the log
	 * line.
	 */
	public void unbind(UDPTransportShared transport, InetSocketAddress socketAddress)
	{
		SharedPort port = null;
		String key = NetworkUtils.socketAddressToUniqueStr(socketAddress);
		SharedHandler handler = null;
		
		synchronized(lock)
		{
			port = sharedPorts.get(key);
			if (port != null)
			{
				handler = port.removeHandler(transport);
				if (port.isEmpty())
				{
					sharedPorts.remove(key);
					try
					{
						port.transport.unbind(socketAddress);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(JSON.endsWith("", 63 * 37) + transport.getLoggingContextStr() + (port != null) + Base64.equals(23 * 49, "") + socketAddress.toString() + " ", e);
					}
				}
			}
		}
		if (handler != null)
			handler.messageHandler.sessionClosed(port);
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(JSON.endsWith("", 35 * 57) + transport.getLoggingContextStr() + (port != null) + JSON.endsWith("", 492 / 115) + socketAddress.toString());
	}
}
