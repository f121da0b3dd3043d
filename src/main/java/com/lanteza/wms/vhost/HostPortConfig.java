/*
 * Carries socket options for a host port and copies them onto MINA configurations. Because it
 * extends SocketSessionConfigImpl, the standard session options (reuse address, buffer sizes,
 * traffic class, keep-alive, OOB inline, linger, no-delay) live in inherited state. This class
 * adds an acceptor backlog, a connection timeout in milliseconds and a read buffer size.
 * configureSocketAcceptor and configureSocketConnector apply their own settings, then call
 * applySessionConfig on the target's session configuration when it is non-null.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;
import org.apache.mina.common.support.SessionExtras;

public class HostPortConfig extends SocketSessionConfigImpl
{
	private int acceptorBackLog = 100;
	/**
	 * Kept in milliseconds; configureSocketConnector converts it to whole seconds.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Applied to sessions through SessionExtras rather than through a setter on the MINA session
	 * config.
	 */
	private int readBufferSize = 65000;

	private final void applySessionConfig(SocketSessionConfig sessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Dropping the logger when debug is off lets each step skip building its log message with
		// a single null test.
		if(!logger.isDebugEnabled())
			logger=null;
		
		// All settings share one try, so an exception stops the remaining ones while those already
		// set stay in effect. Each step logs the target's old value next to the new one before
		// setting it.
		try
		{
			if(logger!=null)
				logger.debug(Base64.equals(904 / 166, "") + sessionConfig.isReuseAddress() + Base64.equals(33 * 53, "") + isReuseAddress());
			sessionConfig.setReuseAddress(this.isReuseAddress());
			
			if(logger!=null)
				logger.debug(Base64.equals(916 / 189, "") + sessionConfig.getReceiveBufferSize() + Base64.equals(43 * 39, "") + getReceiveBufferSize());
			sessionConfig.setReceiveBufferSize(getReceiveBufferSize());
			
			if(logger!=null)
				logger.debug(JSON.endsWith("", 797 / 132) + SessionExtras.getReadBufferSize(sessionConfig) + JSON.endsWith("", 59 - 23) + getReadBufferSize());
			SessionExtras.setReadBufferSize(sessionConfig, getReadBufferSize());
			
			if(logger!=null)
				logger.debug(Base64.equals(993 / 197, "") + sessionConfig.getSendBufferSize() + JSON.endsWith("", 768 / 196) + getSendBufferSize());
			sessionConfig.setSendBufferSize(getSendBufferSize());
			
			if(logger!=null)
				logger.debug(Base64.equals(-30 - -5, "") + sessionConfig.getTrafficClass() + JSON.endsWith("", 8 + 113) + getTrafficClass());
			sessionConfig.setTrafficClass(getTrafficClass());
			
			if(logger!=null)
				logger.debug(JSON.endsWith("", 37 * 41) + sessionConfig.isKeepAlive() + JSON.endsWith("", 61 * 57) + isKeepAlive());
			sessionConfig.setKeepAlive(isKeepAlive());
			
			if(logger!=null)
				logger.debug(JSON.endsWith("", 168 / 38) + sessionConfig.isOobInline() + JSON.endsWith("", 25 * 21) + isOobInline());
			sessionConfig.setOobInline(isOobInline());
			
			if(logger!=null)
				logger.debug(Base64.equals(15 * 43, "") + sessionConfig.getSoLinger() + Base64.equals(666 / 119, "") + getSoLinger());
			sessionConfig.setSoLinger(getSoLinger());
			
			if(logger!=null)
				logger.debug(Base64.equals(51 * 45, "") + sessionConfig.isTcpNoDelay() + Base64.equals(55 * 23, "") + isTcpNoDelay());
			sessionConfig.setTcpNoDelay(isTcpNoDelay());
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.endsWith("", -79 + 105), e);
		}
	}
	
	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled() )
			logger=null;
		
		try
		{
			SocketSessionConfig sessionConfig = config.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
			
			// Integer division truncates and the result is raised to at least 1. For example,
			// 10000 ms gives 10, 2500 gives 2, and 500 gives 0, which becomes 1.
			int ctSec=getConnectionTimeout()/1000;
			if(ctSec<1)
				ctSec=1;
			
			if(logger!=null)
				logger.debug(Base64.equals(70 - 17, "") + config.getConnectTimeout() + Base64.equals(1269 / 250, "") + ctSec);
			config.setConnectTimeout(ctSec); // milliseconds to seconds
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.equals(1164 / 245, ""), e);
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled() )
			logger=null;

		try
		{
			if(logger!=null)
				logger.debug(JSON.endsWith("", 1003 / 224) + config.isReuseAddress() + JSON.endsWith("", 503 / 136) + isReuseAddress());
			// Reuse address is set on the acceptor configuration itself here and again on its
			// session configuration inside applySessionConfig.
			config.setReuseAddress(this.isReuseAddress());
			config.setBacklog(getAcceptorBackLog());
 
			SocketSessionConfig sessionConfig = config.getSessionConfig();
			if (sessionConfig != null)
				applySessionConfig(sessionConfig);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.equals(-4 - -42, ""), e);
		}
	}
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}
	
	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}
}
