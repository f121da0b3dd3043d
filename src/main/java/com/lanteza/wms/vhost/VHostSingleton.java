/*
 * Keeps a process-wide registry of virtual hosts by name and broadcasts their lifecycle to
 * registered IVHostNotify listeners. getInstance with autoCreate builds a host, tells the server
 * if one was set, and fires the create event. init then initialises a registered host, starts its
 * logging and fires the init event. shutdown fires the start event, shuts the host down, removes
 * it and fires the complete event. The host map is unsynchronized, while the listener list has its
 * own lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vHosts = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}

	/**
	 * Returns null for an unknown name unless autoCreate is true. Without setServer having been
	 * called, the server is not told about the new host.
	 */
	public static IVHost getInstance(String name, boolean autoCreate)
	{
		if (vHosts.get(name) == null && autoCreate)
		{
			VHost vHost = new VHost(name);
			vHosts.put(name, vHost);

			if (server != null)
				((Server)server).onNewVHost(vHost);
			notifyVHostCreate(vHost);
		}
		return (IVHost) vHosts.get(name);
	}

	/**
	 * Does nothing for a name not yet registered through getInstance.
	 */
	public static void init(String vHostName, String appConfigFileName)
	{
		IVHost vHost = (IVHost) vHosts.get(vHostName);
		if (vHost != null)
		{
			vHost.init(appConfigFileName);
			WMSLoggerFactory.initContextLogging(vHost);
			WMSLoggerFactory.getLoggerObj(vHost).info(null, null, Base64.equals(86 + 69, ""), "vhost-start", 200, vHostName);
			
			notifyVHostInit(vHost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Both shutdown events fire even when the name is unknown, with a null host passed to
	 * listeners.
	 */
	public static void shutdown(String name)
	{
		IVHost vHost = (IVHost) vHosts.get(name);
		if (vHost != null)
			WMSLoggerFactory.getLoggerObj(vHost).info(null, null, Base64.equals(997 / 156, "pogz~"), "vhost-stop", 200, name);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.equals(-7 + 40, ""), "vhost-stop", 200, name);
		
		notifyVHostShutdownStart(vHost);
		if (vHost != null)
			vHost.shutdown();
		vHosts.remove(name);
		notifyVHostShutdownComplete(vHost);
	}
	
	public static List getVHostNames()
	{
		return new ArrayList<String>(vHosts.keySet());
	}

	/**
	 * Drops the host from the map without shutting it down or notifying listeners.
	 */
	public static void remove(String name)
	{
		vHosts.remove(name);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Each notify method copies the listeners under the lock and calls them outside it. A listener
	 * may add or remove listeners during its callback without a concurrent modification error, and
	 * a slow listener does not block registration.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList clonedListeners = null;
		synchronized (listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)clonedListeners)
		{
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList clonedListeners = null;
		synchronized (listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)clonedListeners)
		{
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList clonedListeners = null;
		synchronized (listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)clonedListeners)
		{
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList clonedListeners = null;
		synchronized (listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)clonedListeners)
		{
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList clonedListeners = null;
		synchronized (listeners)
		{
			clonedListeners = new ArrayList(listeners);
		}
		for(IVHostNotify listener : (ArrayList<IVHostNotify>)clonedListeners)
		{
			listener.onVHostShutdownComplete(vhost);
		}
	}

}
