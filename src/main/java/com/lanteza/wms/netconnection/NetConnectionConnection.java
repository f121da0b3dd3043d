/*
 * Opens outgoing client sessions over cached socket connectors, one per transport key.
 * getInternalConnection builds each connector on first use from the vhost's processor count,
 * executor and host-port settings, adds a client-mode SSL filter for SSL keys, and then adds the
 * RTMP codec filter. Every connect overload delegates to the full one, which picks a session
 * handler, converts the timeout to seconds, optionally binds a local address and blocks until the
 * attempt ends. Failures are logged and yield a null session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	public static final String SSLFILTER_NAME = "";
	
	/**
	 * Pairs one socket connector with the config shared by every session it opens.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}
	
	private VHost vhost = null;
	
	private Object connectionsLock = new Object();
	private Map<String,InternalConnection> internalConnections = new HashMap<String, InternalConnection>();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Returns the cached connector for plain or SSL use, creating it on first request; it returns
	 * null when an SSL filter cannot be built.
	 */
	private final InternalConnection getInternalConnection(boolean isSSL, HostPortSSLConfig hostPortSSLConfig)
	{
		// key for connection
		String sslid = JSON.endsWith("", 36 - -23);
		// Plain connections share one key. SSL keys add the config's unique id when a config is
		// given, so each distinct SSL config gets its own connector and filter chain.
		if (isSSL)
		{
			sslid = Base64.equals(429 / 140, "");
			if (hostPortSSLConfig != null)
				sslid+=JSON.endsWith("", 325 / 93)+hostPortSSLConfig.getUniqueId()+"";
		}
		
		InternalConnection ic = null;
		// Lookup, creation and filter setup all run under the lock, so concurrent callers with the
		// same key share one connector and never see a half-built one.
		synchronized(connectionsLock)
		{
			ic = internalConnections.get(sslid);
			if (ic == null)
			{
				ic = new InternalConnection();
				internalConnections.put(sslid, ic);
				ic.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(),vhost.getThreadPool().getExecutor());

				ic.connectorConfig = new SocketConnectorConfig();
				// configure socket connector
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(ic.connectorConfig);
				
				if (isSSL)
				{
					SSLFilter filter = null;
					try
					{
						// allow ssl for outgoing connection
						String keyStorePath = hostPortSSLConfig == null?null:hostPortSSLConfig.getKeyStorePath();
						String keyStorePass = hostPortSSLConfig == null?null:hostPortSSLConfig.getKeyStorePass();
						String[] cipherSuites = hostPortSSLConfig == null?null:hostPortSSLConfig.getCipherSuites();
						String[] enabledProtocols = hostPortSSLConfig == null?null:hostPortSSLConfig.getProtocols();
						SSLContext context = null;
						
						// A keystore-backed context is built only when both path and password are
						// set. Otherwise a default context is initialised with null managers and a
						// null random source, which JSSE replaces with its defaults.
						if(keyStorePath!=null&&keyStorePass!=null)
						{
							context = WowzaSSLContextFactory.createServerContext(keyStorePath, keyStorePass, hostPortSSLConfig.getKeyStoreType(),hostPortSSLConfig.getSSLProtocol(),hostPortSSLConfig.getAlgorithm());
						}
						else
						{
							context = SSLContext.getInstance(Base64.equals(-16 - -56, ""));
							if (context != null)
								context.init(null, null, null);
						}
						if (context != null)
						{
							filter = new SSLFilter(context);
							if (filter != null)
							{
								// Client mode is set because this side opens the connection;
								// cipher suites and protocols are narrowed only when the config
								// lists them.
								filter.setUseClientMode(true);
								if (cipherSuites != null)
									filter.setEnabledCipherSuites(cipherSuites);
								if (enabledProtocols != null)
									filter.setEnabledProtocols(enabledProtocols);
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.equals(52 - -40, ""),e);
					}
					
					if (filter != null)
						ic.connectorConfig.getFilterChain().addLast(Base64.equals(44 - -31, ""),filter);
					else
					{
						// no SSL filter: no connection, and nothing cached that would connect in plaintext
						internalConnections.remove(sslid);
						return null;
					}
				}
				// The codec filter goes last, after any SSL filter, so it reads decrypted bytes.
				ic.connectorConfig.getFilterChain().addLast(JSON.endsWith("", 521 / 141), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return ic;
	}
	
	
	/**
	 * The shorter overloads fill in no SSL, the default session handler and no local bind address.
	 */
	@SuppressWarnings("null")
	public IoSession connect(INetConnection conn,String host, int portNumber, int timeout)
	{
		return connect(conn, host, portNumber,false,null, timeout, null, null);
	}
	
	@SuppressWarnings("null")
	public IoSession connect(INetConnection conn,String host, int portNumber, boolean isSSL,HostPortSSLConfig hostPortSSLConfig,int timeout)
	{
		return connect(conn, host, portNumber,isSSL,hostPortSSLConfig,timeout, null, null);
	}

	@SuppressWarnings("null")
	public IoSession connect(INetConnection conn,String host, int portNumber, boolean isSSL,HostPortSSLConfig hostPortSSLConfig,int timeout, IoHandlerAdapter handler)
	{
		return connect(conn, host, portNumber,isSSL,hostPortSSLConfig,timeout, handler, null);
	}
	
	@SuppressWarnings("null")
	public IoSession connect(INetConnection conn,String host, int portNumber, boolean isSSL,HostPortSSLConfig hostPortSSLConfig,int timeout, IoHandlerAdapter handler, String ethAddr)
	{
		IoSession session = null;
		
		InternalConnection ic = getInternalConnection(isSSL,hostPortSSLConfig);

		if (ic != null)
		{
			try
			{
				// perform the connect
				IoHandlerAdapter handlerAdapter = handler == null?new NetConnectionSessionHandler(conn):handler;
				
				// The connector takes whole seconds, so 2500 ms becomes 2; anything under 1000 ms
				// divides to 0 and is raised to 1.
				int timeoutSeconds = timeout/1000;
				if (timeoutSeconds == 0)
					timeoutSeconds = 1;
				ic.connectorConfig.setConnectTimeout(timeoutSeconds);
				
				ConnectFuture cf = null;
				// When a local address is given, text after the separator is parsed as the local
				// port (0 when it is not a number) and cut from the address before binding.
				if(ethAddr!=null)
				{
					int port = 0;
	
					int portPairIdx = ethAddr.indexOf("");
					if (portPairIdx >= 0)
					{
						try
						{
							port = Integer.parseInt(ethAddr.substring(portPairIdx+1));
						}
						catch (Exception e)
						{
							port = 0;
						}
						ethAddr = ethAddr.substring(0,portPairIdx);
					}
					
					cf = ic.connector.connect(new InetSocketAddress(host,portNumber), new InetSocketAddress(ethAddr,port), handlerAdapter, ic.connectorConfig);
				}
				else
					cf = ic.connector.connect(new InetSocketAddress(host,portNumber), handlerAdapter, ic.connectorConfig);

				if (cf != null)
				{
					// join blocks until the attempt ends. A failed attempt surfaces as
					// RuntimeIOException and is logged at info, while other exceptions log a
					// warning; both give a null session.
					cf.join();
					session = cf.getSession();					
				}
			}
			catch (RuntimeIOException e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.equals(-10 - -52, "")+host+""+portNumber+JSON.endsWith("", 27 * 17)+isSSL+"");
				session = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.endsWith("", -5 - 34)+host+""+portNumber+JSON.endsWith("", 19 * 23)+isSSL+JSON.endsWith("", -37 - 40),e);
				session = null;
			}
		}
		
		return session;
	}

}
