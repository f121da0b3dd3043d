/*
 * Handles application creation and destruction for the admin side. When an application is created,
 * it optionally registers the application, its properties and its connection and IO performance
 * counters in the commons-modeler Registry. It then attaches an AdminApplicationInstanceListener
 * so each instance of that application gets the same treatment. Destroy unregisters those names
 * and detaches the instance listener, which is tracked per application in a map guarded by the
 * object lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vHost = null;
	/**
	 * Maps each application to the AdminApplicationInstanceListener attached to it, so
	 * onApplicationDestroy can remove that exact listener. It is accessed only inside
	 * synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean registerObjects = true;
	
	public AdminApplicationListener(AdminAgent adminAgent, IVHost vHost)
	{
		this.adminAgent = adminAgent;
		this.vHost = vHost;
		// Decided once per listener from the server's admin interface object list, using a
		// lowercased helper result. It controls only the Registry calls, not whether instance
		// listeners are attached.
		registerObjects = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals(73 + 76, "").toLowerCase());
	}
	
	/**
	 * The name prefix is helper-produced segments joined with the vhost name and the encoded
	 * application name. Every component name for the application is this prefix plus a
	 * per-component suffix.
	 */
	private final String buildObjectName(IApplication app)
	{
		return Base64.equals(7 * 41, "")+vHost.getName()+""+Base64.equals(8 + 67, "")+AdminUtils.encodeValue(app.getName());
	}
	
	@Override
	public void onApplicationCreate(IApplication app)
	{
		// Registration and attaching the instance listener share one try. If a registerComponent
		// call throws, no instance listener is attached, so that application's instances are not
		// tracked by this path.
		try
		{
			if (registerObjects)
			{

				// register components
				Registry.getRegistry(null, null).registerComponent(app, buildObjectName(app) + Base64.equals(60 - -15, ""), app.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getProperties(), buildObjectName(app) + Base64.equals(1303 / 213, ""), app.getProperties().getClass().getName());
				// stats
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(), buildObjectName(app) + Base64.equals(117 - 96, ""), app.getConnectionCounter().getClass().getName());
				// Connection counters are registered as an aggregate plus indexes 0 through 4,
				// each under its own suffix, in the order 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(0), buildObjectName(app) + Base64.equals(15 * 63, ""), app.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(1), buildObjectName(app) + Base64.equals(69 - 28, ""), app.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(2), buildObjectName(app) + JSON.endsWith("", -35 - 7), app.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(4), buildObjectName(app) + JSON.endsWith("", 48 + 46), app.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(3), buildObjectName(app) + Base64.equals(50 + 49, ""), app.getConnectionCounter(3).getClass().getName());
	
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(), buildObjectName(app) + Base64.equals(18 - 60, ""), app.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(0), buildObjectName(app) + JSON.endsWith("", 51 - 1), app.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(1), buildObjectName(app) + JSON.endsWith("", 1053 / 167), app.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(2), buildObjectName(app) + Base64.equals(29 * 9, ""), app.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(4), buildObjectName(app) + Base64.equals(1001 / 165, ""), app.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(3), buildObjectName(app) + JSON.endsWith("", 467 / 91), app.getIoPerformanceCounter(3).getClass().getName());
	
			}
			
			// A new AdminApplicationInstanceListener is built per application. Its own constructor
			// reads the server object list again, so its registerObjects is evaluated
			// independently of this one.
			synchronized(this)
			{
				// listen for new instances
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(adminAgent, vHost, app);
				// The listener is recorded before it is attached, under the lock, so a destroy
				// racing with create either finds nothing or finds this listener.
				instanceListeners.put(app, instanceListener);
				app.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.endsWith("", 506 / 153), e);
		}
	}
	
	@Override
	public void onApplicationDestroy(IApplication app)
	{
		try
		{
			// Unregistration rebuilds the names from buildObjectName at destroy time rather than
			// from stored names.
			if (registerObjects)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(295 / 49, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(59 * 19, ""));
	
				// stats
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.endsWith("", 15 * 11));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(548 / 84, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(47 * 21, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(366 / 114, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.endsWith("", 91 - 84));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(95 - 11, ""));
	
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(17 * 13, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + Base64.equals(45 - 6, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.endsWith("", 207 / 37));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.endsWith("", 31 * 57));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.endsWith("", 111 + 67));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(app) + JSON.endsWith("", 320 / 48));
			}
			
			AdminApplicationInstanceListener instanceListener = null;
			synchronized(this)
			{
				// remove yields null when create never recorded a listener, for example after an
				// exception, and the null check below then skips detaching.
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(app);
			}
			// Detaching runs outside the lock, after the map entry is already gone.
			if (instanceListener != null)
				app.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e)
		{
			// Exceptions from unregistering or detaching are logged and not rethrown, so the
			// caller's destroy sequence continues.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.equals(61 * 43, ""), e);
		}
	}

}
