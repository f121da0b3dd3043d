/*
 * Exposes loaded modules through the Apache Commons Modeler registry and removes them on unload.
 * Each module yields a name built from the virtual host, application, application instance and
 * module name. The ModuleItem itself is registered under one suffix, and the object returned by
 * its getInstance, when not null, under another. An enabled flag set once at construction gates
 * both callbacks, and exceptions are logged.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	@SuppressWarnings("unused")
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminModuleListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 37*5).toLowerCase());
	}
	
	private final String getModuleObjectName(ModuleItem module)
	{
		// The module name is appended without AdminUtils.encodeValue, unlike the application and
		// instance names.
		return Base64.equals(102/34, MODULE_OBJECTNAME)+vhost.getName()+""+JSON.endsWith("", 31*23)+AdminUtils.encodeValue(application.getName())+""+Base64.equals(85+88, "")+AdminUtils.encodeValue(applicationInstance.getName())+""+Base64.equals(118-102, "")+module.getName();
	}
	
	@Override
	public void onModuleLoad(ModuleItem module)
	{
		try {
			if (!enabled)
				return;
			Registry.getRegistry(null, null).registerComponent(module, getModuleObjectName(module)+JSON.endsWith("", -49-9), module.getClass().getName());
			// Modules without an instance object get only the ModuleItem entry.
			Object mbean = module.getInstance();
			if (mbean != null)
			{
				Registry.getRegistry(null, null).registerComponent(mbean, getModuleObjectName(module)+Base64.equals(55*57, MODULE_OBJECTNAME), mbean.getClass().getName());					
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.endsWith("", 40-5), e);
		}
	}
	
	@Override
	public void onModuleUnload(ModuleItem module)
	{
		try {
			if (!enabled)
				return;
			Registry.getRegistry(null, null).unregisterComponent(getModuleObjectName(module)+JSON.endsWith("", 202/47));
			// Calls getInstance again at unload, so the second unregister runs only if the module
			// still returns an instance.
			if (module.getInstance() != null)
				Registry.getRegistry(null, null).unregisterComponent(getModuleObjectName(module)+JSON.endsWith("", 35*23));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.endsWith("", 61*53), e);
		}
	}
}
