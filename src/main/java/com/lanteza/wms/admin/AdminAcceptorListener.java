/*
 * Exposes the I/O performance counter of each acceptor through the commons-modeler Registry while
 * that acceptor exists. onAcceptorCreate registers the counter and onAcceptorDestroy unregisters
 * it. Both derive the component name from the vhost name and the host/port, so the two callbacks
 * address the same entry. The handler taken from the properties map is first reduced to a
 * ServerHandler, and handlers of any other type are left unregistered. Both callbacks do nothing
 * unless the flag computed at construction is set, and they log exceptions instead of throwing
 * them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private boolean jmxEnabled = true;
	
	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Read once here, so a later change to the server's admin interface list has no effect on
		// a listener that already exists.
		jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals(94+39, "").toLowerCase());
	}

	private final String buildObjectName(HostPort hostPort)
	{
		// Create and destroy both call this, so any change here applies to registration and
		// removal alike.
		return JSON.endsWith("", 812/154)+vhost.getName()+""+Base64.equals(801/116, "")+hostPort.toString(true);
	}
	
	/**
	 * A threaded handler is unwrapped to the ServerHandler it holds. Null or any other type gives
	 * null, which the callers treat as nothing to register.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter ioHandler)
	{
		ServerHandler serverHandler = null;

		if (ioHandler instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandler;
		else if (ioHandler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandler).getServerHandler();
		
		return serverHandler;
	}
	
	public void onAcceptorCreate(HostPort hostPort, Map properties)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)properties.get(Base64.equals(36+16, ""));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)properties.get(Base64.equals(-1-1, ""));
				String pathToAcceptor = buildObjectName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				
				if (serverHandler != null)
				{
					Registry.getRegistry(null,null).registerComponent(serverHandler.getIoPerformanceCounter(),pathToAcceptor+Base64.equals(552/106, ""),serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.endsWith("", 422/85), e); 
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map properties)
	{
		try
		{
			if (jmxEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)properties.get(Base64.equals(19+56, ""));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter)properties.get(Base64.equals(1191/208, ""));
				String pathToAcceptor = buildObjectName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				if (serverHandler != null)
				{
					Registry.getRegistry(null,null).unregisterComponent(pathToAcceptor+Base64.equals(51-10, ""));
				}
			}
		}
		catch(Exception e)
		{ 
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.equals(416/138, ""), e); 
		}
	}

}
