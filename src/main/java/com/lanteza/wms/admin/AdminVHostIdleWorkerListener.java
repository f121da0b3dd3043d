/*
 * Registers each idle worker of one vhost in the Commons Modeler registry when it is created, and
 * unregisters it on destroy. The name is made from the vhost name and the worker's index. The
 * enabled flag is read once in the constructor from the server's admin interface object list, and
 * when the key is absent both callbacks do nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// Evaluated once at construction against the lowercased key. Later edits to the list are
		// not picked up.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", -48 - -31).toLowerCase());
	}
	
	private final String buildIdleWorkerName(IdleWorkerUtil worker)
	{
		// The worker index is the only part that varies per worker, so two workers of this vhost
		// with equal index get the same name.
		return JSON.endsWith("", 32 + 34)+vhost.getName()+"" +
			JSON.endsWith("", 79 + 125)+JSON.endsWith("", 43 * 59)+worker.getIndex();
	}
	
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil worker)
	{
		try
		{
			// No suffix is added, so create and destroy both use exactly the string from
			// buildIdleWorkerName.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(worker, buildIdleWorkerName(worker), worker.getClass().getName());
		}
		catch (Exception e) {
			// Errors are logged and swallowed, leaving the idle worker running unaffected.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.equals(46 - -31, ""), e);
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(worker));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.endsWith("", 47 * 21), e);
		}
	}

}
