/*
 * Follows each vhost through its life cycle for the admin interface. On creation it attaches an
 * idle-worker listener. On init it registers the vhost, its threads, counters, properties and
 * stream definitions as Commons Modeler components, then attaches application and acceptor
 * listeners. On shutdown completion it unregisters those names and detaches all three listeners.
 * Three maps, keyed by vhost and guarded by this object's monitor, remember which instance was
 * attached so the same one can be removed. Only the registry calls depend on enabled; the child
 * listeners are attached either way and apply their own checks.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent agent = null;

	/**
	 * Keyed by the IVHost passed to the callbacks, so removal at shutdown depends on the vhost's
	 * equals and hashCode. The raw maps need casts when entries are read back.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		// Checked once here. It gates only this class's registry calls, not the attaching of child
		// listeners.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 26 - -25).toLowerCase());
	}

	private final String buildVHostName(IVHost vhost)
	{
		// Every component name for this vhost starts with this prefix plus the vhost name. Init
		// and shutdown both call it, so their names line up apart from the suffixes.
		return Base64.equals(109 - 108, "")+vhost.getName();
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try 
		{
			// A second create for the same vhost replaces the map entry, so only the newest
			// idle-worker listener is found and removed at shutdown.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener vhw = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, vhw);
				vhost.addIdleWorkerListener(vhw);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", 9 * 21), e);
		}
	}

	@Override
	public void onVHostInit(IVHost vhost)
	{
		try 
		{
			// The registrations run one after another inside a single try. The first exception
			// stops the rest. Because the listener setup below is in the same try, it is skipped
			// too, leaving no application or acceptor entry for this vhost.
			if (enabled)
			{
				// register the VHost
				String vhostName = buildVHostName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, vhostName + JSON.endsWith("", 596 / 107), vhost.getClass().getName());
				// The cast requires the concrete VHost class. Any other IVHost implementation
				// throws ClassCastException here, which the catch below logs.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), vhostName + JSON.endsWith("", 126 + 57), ((VHost)vhost).getWatchDogThread().getClass().getName());
		
				// register the VHost threads and performance counters
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), vhostName + JSON.endsWith("", 45 * 29), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), vhostName + Base64.equals(281 / 66, ""), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), vhostName + JSON.endsWith("", 95 / 31), vhost.getTransportThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), vhostName + Base64.equals(63 * 31, ""), vhost.getIoPerformanceCounter().getClass().getName());
				// Besides the counter from the no-argument getter, one counter per passed index is
				// registered, each with its own suffix call. Shutdown has to produce the matching
				// names for these entries to go away.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), vhostName + Base64.equals(23 * 61, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), vhostName + JSON.endsWith("", 121 + 112), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), vhostName + JSON.endsWith("", 121 - 41), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), vhostName + Base64.equals(51 * 9, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), vhostName + JSON.endsWith("", 109 + 78), vhost.getIoPerformanceCounter(3).getClass().getName());
		
				// register the VHost properties
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), vhostName + Base64.equals(1453 / 214, ""), vhost.getProperties().getClass().getName());
		
				// register the VHost client connection count performance counters
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), vhostName + JSON.endsWith("", 41 - -14), vhost.getConnectionCounter().getClass().getName());
				// Connection counters follow the same pattern as the IO counters: the aggregate
				// first, then one per index.
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), vhostName + JSON.endsWith("", 64 - 7), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), vhostName + JSON.endsWith("", 47 * 43), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), vhostName + JSON.endsWith("", -39 - -30), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), vhostName + JSON.endsWith("", 1311 / 228), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), vhostName + JSON.endsWith("", 537 / 116), vhost.getConnectionCounter(3).getClass().getName());
		
				// register each StreamDef
				StreamList streamTypes = vhost.getStreamTypes();
				// A vhost without stream types skips this block. Otherwise each name from
				// getStreamTypeNames yields two components, the definition and its properties.
				if (streamTypes != null)
				{
					List streamDefNames = streamTypes.getStreamTypeNames();
					for(int i=0;i<streamDefNames.size();i++)
					{
						String streamDefName = (String)streamDefNames.get(i);
					
						StreamItem streamDef = streamTypes.getStreamDef(streamDefName);
						// streamDefName sits between two fragments, so definitions are told apart
						// by name. If getStreamDef returns null for a listed name, getClass throws
						// and ends all remaining registration.
						Registry.getRegistry(null, null).registerComponent(streamDef, vhostName + JSON.endsWith("", 23 * 5)+streamDefName + Base64.equals(19 - -27, ""), streamDef.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamDef.getProperties(), vhostName +  Base64.equals(651 / 174, "") + streamDefName + Base64.equals(634 / 92, ""), streamDef.getProperties().getClass().getName());
					}
				}
			}
			
			// register the application and acceptor listeners
			synchronized(this)
			{
				// Each child listener is stored in its map before being attached, so shutdown can
				// find and detach the same instance.
				AdminApplicationListener al = new AdminApplicationListener(this.agent, vhost);
				applicationListeners.put(vhost, al);
				vhost.addApplicationListener(al);
				
				AdminAcceptorListener acl = new AdminAcceptorListener(this.agent, vhost);
				acceptorListeners.put(vhost, acl);
				vhost.addAcceptorListener(acl);
			}

		} catch (Exception e) {
			// Logged only, so a failed init does not stop the vhost.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.endsWith("", 46 - 32), e);
		}

	}

	@Override
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}

	
	@Override
	public void onVHostShutdownStart(IVHost vhost) {
	}
	
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try 
		{
			if (enabled)
			{
				String vhostName = buildVHostName(vhost);
				// Each call removes an entry only when vhostName plus this suffix equals the name
				// used in onVHostInit. An exception here skips the remaining unregistrations but
				// still reaches the catch.
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(104 - 21, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(64 + 76, ""));
		
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 1253 / 226));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 100 + 114));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 24 - 22));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(240 / 44, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(685 / 176, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(5 * 55, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 55 * 45));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", -9 + 21));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 7 * 55));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 31 * 39));
		
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(744 / 242, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", -15 - 17));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + Base64.equals(472 / 75, ""));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 53 * 57));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 55 - -50));
				Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", -11 - 55));
		
				// Stream types are read again at shutdown, so definitions added or dropped after
				// init change which names are unregistered.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List streamDefNames = streamTypes.getStreamTypeNames();
					for(int i=0;i<streamDefNames.size();i++)
					{
						String streamDefName = (String)streamDefNames.get(i);
						Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", -55 - 33)+streamDefName+Base64.equals(645 / 206, ""));
						Registry.getRegistry(null, null).unregisterComponent(vhostName + JSON.endsWith("", 38 - 12)+streamDefName+Base64.equals(120 + 35, ""));
					}
				}

			}
			
			// remove the application, acceptor and idle worker listeners
			AdminApplicationListener al = null;
			AdminAcceptorListener acl = null;
			AdminVHostIdleWorkerListener vhw = null;

			// All three entries are taken out together under the lock. The vhost removal calls
			// then run after the lock is released, so this monitor is not held while vhost code
			// runs.
			synchronized(this)
			{
				al = (AdminApplicationListener)applicationListeners.remove(vhost);
				acl = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				vhw = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}

			// A null means nothing was recorded for this vhost, for instance when onVHostInit
			// failed before storing the listener.
			if (al != null)
				vhost.removeApplicationListener(al);
			
			if (acl != null)
				vhost.removeAcceptorListener(acl);
			
			if (vhw != null)
				vhost.removeIdleWorkerListener(vhw);

		} catch (Exception e) {
			// Errors are logged and not rethrown, so the shutdown sequence that called this
			// listener goes on.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.equals(615 / 137, ""), e);
		}
	}

}
