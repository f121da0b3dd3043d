/*
 * Creates an Application on its own VHost and checks that getAppInstance creates instances on
 * demand and returns the same object for a repeated name. It also checks that the create listener
 * is not notified, because the instance is not started without a licence.
 * ModuleUtils.addModuleToApp loads a module class by name and registers only its client-callable
 * methods. A second test shows a live stream taking its properties from the instance's stream
 * properties, including a key set to null.
 */
package com.lanteza.wms.application;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.module.*;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;
import org.junit.jupiter.api.Test;

/** An application instance is created on demand (its start stops at the licence gate); a configured module is loaded into it. */
public class ApplicationLifecycleTest
{
	@Test
	public void instanceIsCreatedOnceAndLoadsItsModule()
	{
		// Each test builds its own VHost under a separate name.
		VHost vhost = new VHost("t-core-app-life");
		Application app = new Application("vod", vhost);
		java.util.List<IApplicationInstance> started = new java.util.ArrayList<>();
		// The listener only records create notifications, so an empty list means no instance was
		// started.
		app.addApplicationInstanceListener(new IApplicationInstanceNotify()
		{
			public void onApplicationInstanceCreate(IApplicationInstance appInstance) { started.add(appInstance); }
			public void onApplicationInstanceDestroy(IApplicationInstance appInstance) { }
		});
		IApplicationInstance ai = app.getAppInstance("_definst_");
		assertNotNull(ai);
		// the licence gate: the instance's connection notifier needs licence data, so the instance is not started
		assertTrue(started.isEmpty(), "no instance starts without a licence");
		assertEquals("_definst_", ai.getName());
		assertSame(app, ai.getApplication());
		assertSame(vhost, ai.getVHost());
		assertSame(ai, app.getAppInstance("_definst_"), "one instance per name");
		// A different name creates a separate instance.
		assertNotSame(ai, app.getAppInstance("room2"));

		assertFalse(ai.getModFunctions().exists("checkBandwidth"));
		// The module is loaded from its class name. On success the loaded object is returned, and
		// a class that cannot be found yields null, as the last assertion shows.
		Object module = ModuleUtils.addModuleToApp(ai, "flvplayback", ModuleFLVPlayback.class.getName());
		assertTrue(module instanceof ModuleFLVPlayback);
		assertTrue(ai.getModFunctions().exists("checkBandwidth"), "client-callable method registered");
		assertFalse(ai.getModFunctions().exists("onConnect"), "event handlers are not client-callable");
		assertNull(ModuleUtils.addModuleToApp(ai, "missing", "com.lanteza.wms.module.NoSuchModule"));
	}

	@Test
	public void streamTakesTheInstanceStreamPropertiesUnsetOnesToo()
	{
		IApplicationInstance ai = new Application("live", new VHost("t-core-app-props")).getAppInstance("_definst_");
		// A null value still leaves the key present, and the stream later copies that key.
		ai.getStreamProperties().setProperty("unset", null);
		ai.getStreamProperties().setProperty("bufferTime", "2");
		com.lanteza.wms.stream.live.MediaStreamLive stream = new com.lanteza.wms.stream.live.MediaStreamLive();
		// The stream starts from empty properties, so bufferTime and unset can only come from the
		// instance's stream properties.
		stream.init(ai.getStreams(), 1, new WMSProperties());
		assertEquals("2", stream.getProperties().getPropertyStr("bufferTime"));
		assertTrue(stream.getProperties().containsKey("unset"));
	}
}
