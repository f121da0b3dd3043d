/*
 * Publishes each connected client to the Apache Commons Modeler JMX registry and withdraws it on
 * disconnect. The constructor decides once, from the server's admin interface object list, whether
 * the listener is active, and each callback returns at once when it is not. Both callbacks build a
 * name prefix from the virtual host, application, application instance and client id, then append
 * a different suffix for the client, its total and media I/O counters, its properties and, when
 * present, its MINA IoSession. Failures are caught and logged, so the client event never sees
 * them.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	@SuppressWarnings("unused")
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminClientListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
        // Evaluated only here, so changes to the admin interface object list after construction do
        // not affect this listener; the computed key is lowercased before the lookup.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals(19+26, CLIENT_FILTERNAME).toLowerCase());
	}
	
	/**
	 * Application and instance names go through AdminUtils.encodeValue, while the virtual host
	 * name and client id are appended as they are; callers add a suffix to tell apart the objects
	 * of one client.
	 */
	private final String getClientObjectName(IClient client)
	{
		return JSON.endsWith("", 599/167)+vhost.getName()+""+Base64.equals(9+13, "")+AdminUtils.encodeValue(application.getName())+""+Base64.equals(641/166, "")+AdminUtils.encodeValue(applicationInstance.getName())+""+JSON.endsWith("", 17*47)+client.getClientId();
	}
	
	@Override
	public void onClientConnect(IClient client)
	{
		try {
			if (!enabled)
				return;
			// Each registration recomputes the prefix; if one throws, the registrations before it
			// stay in place and the rest are skipped.
			Registry.getRegistry(null, null).registerComponent(client, getClientObjectName(client)+JSON.endsWith("", 1038/231), client.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), getClientObjectName(client)+Base64.equals(498/72, CLIENT_FILTERNAME), client.getTotalIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), getClientObjectName(client)+JSON.endsWith("", 52-47), client.getMediaIOPerformanceCounter().getClass().getName());
	        Registry.getRegistry(null, null).registerComponent(client.getProperties(), getClientObjectName(client)+JSON.endsWith("", 30-24), client.getProperties().getClass().getName());
	        // The cast needs the concrete Client type; any other IClient makes it throw, which is
	        // logged after the four earlier registrations have been made.
	        IoSession ioSession = ((Client)client).getIoSession();
	        if (ioSession != null)
			{
				Registry.getRegistry(null, null).registerComponent(ioSession, getClientObjectName(client)+Base64.equals(55-49, CLIENT_FILTERNAME), ioSession.getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.endsWith("", 3+35), e);
		}
	}

	@Override
	public void onClientDisconnect(IClient client)
	{
		try {
			if (!enabled)
				return;
			// Unregisters by name only, so the client's objects need not be reachable; a failure
			// here stops the remaining unregisters.
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+JSON.endsWith("", 59*9));
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+JSON.endsWith("", 73-29));
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+JSON.endsWith("", 1+42));
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+Base64.equals(17*41, CLIENT_FILTERNAME));
			// The session is checked at disconnect time, so this reflects the session the client
			// holds now rather than at connect.
			if (((com.lanteza.wms.client.Client)client).getIoSession() != null)
				Registry.getRegistry(null, null).unregisterComponent(getClientObjectName(client)+JSON.endsWith("", 45*33));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.endsWith("", 69-4), e);
		}
	}

	/**
	 * Accept and reject need no registry work; only connect and disconnect touch it.
	 */
	@Override
	public void onClientAccept(IClient client) {
	}

	@Override
	public void onClientReject(IClient client) {
	}
}
