package com.lanteza.wms.application;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.module.*;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;
import org.junit.jupiter.api.Test;

/** J03: an application and its instance are created on demand, and a configured module is loaded into the instance. */
public class ApplicationLifecycleTest
{
	@Test
	public void instanceIsCreatedOnceAndLoadsItsModule()
	{
		VHost vhost = new VHost("t-core-app-life");
		Application app = new Application("vod", vhost);
		IApplicationInstance ai = app.getAppInstance("_definst_");
		assertNotNull(ai);
		assertEquals("_definst_", ai.getName());
		assertSame(app, ai.getApplication());
		assertSame(vhost, ai.getVHost());
		assertSame(ai, app.getAppInstance("_definst_"), "one instance per name");
		assertNotSame(ai, app.getAppInstance("room2"));

		assertFalse(ai.getModFunctions().exists("checkBandwidth"));
		Object module = ModuleUtils.addModuleToApp(ai, "flvplayback", ModuleFLVPlayback.class.getName());
		assertTrue(module instanceof ModuleFLVPlayback);
		assertTrue(ai.getModFunctions().exists("checkBandwidth"), "client-callable method registered");
		assertFalse(ai.getModFunctions().exists("onConnect"), "event handlers are not client-callable");
		assertNull(ModuleUtils.addModuleToApp(ai, "missing", "com.lanteza.wms.module.NoSuchModule"));
	}
}
