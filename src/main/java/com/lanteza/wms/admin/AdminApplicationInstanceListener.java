/*
 * Exposes each application instance to the admin side as it is created and destroyed. When an
 * instance is created, it optionally registers the instance, its properties, its connection and IO
 * performance counters, and its media caster stream manager in the commons-modeler Registry. Each
 * registration name is the prefix from buildObjectName plus a suffix. It then attaches five admin
 * listeners to the instance and records each one in a map keyed by that instance. On destroy, it
 * unregisters by the same prefix, takes the listeners out of the maps under the object lock, and
 * detaches them after the lock is released.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * AdminApplicationListener creates one of these for each application and passes it the agent,
 * vhost and application, so vHost and application are fixed for every instance this listener sees.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	private IApplication application = null;
	/**
	 * Each of these five maps stores, per application instance, the listener attached to it, so
	 * destroy can detach that same object. All reads and writes happen inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * Set once in the constructor. It only switches the Registry work on or off; the admin
	 * listeners are attached and detached either way.
	 */
	private boolean registerObjects = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vHost, IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		this.application = application;
		// The helper result is lowercased before the contains check, so registration happens only
		// if the server's admin interface object list holds that lowercase entry.
		registerObjects = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 309 / 99).toLowerCase());
	}

	/**
	 * Joins the helper-produced segments with the vhost name, the encoded application name and the
	 * encoded instance name. Every registered or unregistered name here is this prefix plus one
	 * suffix. Two instances with the same name under the same application and vhost therefore
	 * produce the same names.
	 */
	private final String buildObjectName(IApplicationInstance appInstance)
	{
		return 
			JSON.endsWith("", 233 / 70)+ 
			vHost.getName()+ 
			""+
			Base64.equals(47 * 9, "")+
			AdminUtils.encodeValue(application.getName()) +
			""+
			JSON.endsWith("", 68 + 37)+
			AdminUtils.encodeValue(appInstance.getName());
		
	}
	
	@Override
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// Registration and listener attachment share one try block. If any registerComponent call
		// throws, no listeners are attached or recorded, and the exception is only logged.
		try
		{
			if (registerObjects)
			{
				// register components
				Registry.getRegistry(null, null).registerComponent(appInstance, buildObjectName(appInstance)+ JSON.endsWith("", 1019 / 208), appInstance.getClass().getName());
				// Each component is registered under its runtime class name as the type, so the
				// registry sees the concrete class rather than the interface type.
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), buildObjectName(appInstance)+ Base64.equals(544 / 167, ""), appInstance.getProperties().getClass().getName());
				// stats
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), buildObjectName(appInstance)+ JSON.endsWith("", 63 * 7), appInstance.getConnectionCounter().getClass().getName());
				// Besides the aggregate counter, the indexed counters 0 through 4 are each
				// registered under their own suffix, in the order 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), buildObjectName(appInstance)+ Base64.equals(-25 + 56, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), buildObjectName(appInstance)+ JSON.endsWith("", 57 - 27), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), buildObjectName(appInstance)+ JSON.endsWith("", 12 + 65), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), buildObjectName(appInstance)+ JSON.endsWith("", 51 - -55), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), buildObjectName(appInstance)+ JSON.endsWith("", 120 - 73), appInstance.getConnectionCounter(3).getClass().getName());
	
				// The IO performance counters follow the same pattern as the connection counters:
				// an aggregate, then indexes 0 through 4, each under its own suffix.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), buildObjectName(appInstance)+ Base64.equals(63 * 49, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), buildObjectName(appInstance)+ JSON.endsWith("", 887 / 128), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), buildObjectName(appInstance)+ Base64.equals(19 * 31, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), buildObjectName(appInstance)+ Base64.equals(54 + 90, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), buildObjectName(appInstance)+ Base64.equals(17 * 51, ""), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), buildObjectName(appInstance)+ JSON.endsWith("", 33 * 11), appInstance.getIOPerformanceCounter(3).getClass().getName());
	
				// MediaCaster Stream Manager
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(appInstance)+ Base64.equals(31 * 31, ""), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// Each listener is recorded in its map before being added to the instance, under the
			// lock, so a concurrent destroy either sees no entry or sees the listener to remove.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(adminAgent, vHost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);

				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vHost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);

				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vHost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				// The same shared-object listener is added twice, once with false and once with
				// true. Destroy removes it for both flags.
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vHost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vHost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.equals(508 / 116, ""), e);
		}
	}
	
	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			// These names are built freshly from buildObjectName. If the instance name changed
			// since create, they would not match what was registered.
			if (registerObjects)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 1455 / 221));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 35 * 41));
				// stats
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 600 / 151));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 49 * 21));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ Base64.equals(525 / 127, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 37 - 48));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ Base64.equals(1445 / 210, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ Base64.equals(337 / 55, ""));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 1160 / 241));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ Base64.equals(-30 - 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 1175 / 181));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ Base64.equals(32 - 4, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 786 / 200));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 579 / 164));
	
				// MediaCaster Stream Manager
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(appInstance)+ JSON.endsWith("", 1025 / 229));
			}

			// The locals are declared outside the lock so the removals from the instance run after
			// synchronized(this) is released.
			AdminClientListener clientListener=null;
			AdminMediaStreamListener mediaStreamListener=null;
			AdminSharedObjectListener sharedObjectListener=null;
			AdminModuleListener moduleListener=null;
			AdminMediaCasterListener mediaCasterListener=null;
			synchronized(this)
			{
				// remove returns null when no entry exists, for example if create failed before
				// recording or destroy runs twice. The null checks below then skip detaching.
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			if (clientListener != null) appInstance.removeClientListener(clientListener);
			if (mediaStreamListener != null) appInstance.removeMediaStreamListener(mediaStreamListener);
			if (moduleListener != null) appInstance.removeModuleListener(moduleListener);
			if (mediaCasterListener != null) appInstance.removeMediaCasterListener(mediaCasterListener);
			if (sharedObjectListener != null)
			{
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e)
		{
			// Any failure while unregistering stops the rest of this block, including listener
			// removal, and is only logged.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.equals(-47 - 24, ""), e);
		}
	}	

}
