// Stands in for Restlet's org.restlet.Component (small replacement, see stubs/org-restlet).
package org.restlet;

import java.util.ArrayList;
import java.util.List;

import org.restlet.routing.VirtualHost;
import org.restlet.util.ServerList;

/** Servers (HTTP listeners) whose calls go to the default host, which routes them to the attached applications. */
public class Component extends Restlet
{
	private final ServerList servers;
	private final VirtualHost defaultHost;
	private volatile boolean started = false;

	public Component()
	{
		super(new Context());
		this.servers = new ServerList(getContext(), this);
		this.defaultHost = new VirtualHost(getContext());
	}

	public ServerList getServers()
	{
		return servers;
	}

	public VirtualHost getDefaultHost()
	{
		return defaultHost;
	}

	/** Builds the routes of the attached applications, then starts every server; if one fails (e.g. java.net.BindException), those already started are stopped and the error is thrown. */
	public synchronized void start() throws Exception
	{
		for (org.restlet.routing.Route route : defaultHost.getRoutes())
			if (route.getNext() instanceof Application)
				((Application)route.getNext()).start();

		List<Server> running = new ArrayList<Server>();
		try
		{
			for (Server server : servers)
			{
				server.start();
				running.add(server);
			}
			started = true;
		}
		catch (Exception e)
		{
			for (Server server : running)
				server.stop();
			throw e;
		}
	}

	public synchronized void stop() throws Exception
	{
		for (Server server : servers)
			server.stop();
		started = false;
	}

	@Override
	public void handle(Request request, Response response)
	{
		defaultHost.handle(request, response);
	}
}
