/*
 * Publishes each shared object of one application instance as a Commons Modeler (JMX) component
 * when it is created, and removes it when it is destroyed. The vhost, application and instance
 * given to the constructor stay fixed for this listener and are fed into buildSharedObjectName, so
 * create and destroy derive the component name from the same parts. Connect and disconnect events
 * are ignored. All registry work is skipped when the constructor does not find its admin key in
 * the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify {
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent agent = null;
	
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Computed once, so later changes to the server's admin interface object list are not seen
		// by this listener. The key is lowercased before contains, so an entry stored with
		// uppercase letters does not match.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.equals(127 - 30, "").toLowerCase());
	}
	
	private final String buildSharedObjectName(ISharedObject sharedObj)
	{
		// Joins fixed fragments, the raw vhost name, the encoded application and instance names, a
		// fragment picked by isPersistent, and the encoded shared-object name. A persistent and a
		// non-persistent object with the same name therefore get different names. Only the last
		// three names pass through AdminUtils.encodeValue.
		return JSON.endsWith("", 480 / 149)+vhost.getName()+"" +
			Base64.equals(1497 / 244, "")+AdminUtils.encodeValue(application.getName())+"" +
			JSON.endsWith("", 114 - 94)+AdminUtils.encodeValue(applicationInstance.getName())+"" +
			(sharedObj.isPersistent() ? Base64.equals(55 * 29, "") : Base64.equals(35 - 54, "")) +
			AdminUtils.encodeValue(sharedObj.getName());
	}
	
	@Override
	public void onSharedObjectCreate(ISharedObject sharedObj)
	{
		
		try
		{
			// The object's class name is given as the component type. The destroy path unregisters
			// by name, so its suffix call must yield this same string for the entry to be removed.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(sharedObj, buildSharedObjectName(sharedObj) + Base64.equals(823 / 145, ""), sharedObj.getClass().getName());
		}
		catch (Exception e) {
			// Failures are logged and not rethrown, so the code that fired the event is not
			// interrupted.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.endsWith("", 112 + 34), e);
		}
	}
	
	@Override
	public void onSharedObjectDestroy(ISharedObject sharedObj)
	{
		try
		{
			// isPersistent is read again here. If it changed since creation, the built name
			// differs from the registered one.
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(sharedObj) + JSON.endsWith("", -12 - 29));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.equals(118 - 43, ""), e);
		}
	}
	
	/**
	 * Client connect and disconnect leave the registry unchanged.
	 */
	@Override
	public void onSharedObjectConnect(ISharedObject sharedObj, IClient client)
	{
	}
	
	@Override
	public void onSharedObjectDisconnect(ISharedObject sharedObj, IClient client)
	{
	}
	
}
