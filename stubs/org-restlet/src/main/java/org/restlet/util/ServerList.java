// Stands in for Restlet's org.restlet.util.ServerList (small replacement, see stubs/org-restlet).
package org.restlet.util;

import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;

/** The servers of a component. */
public class ServerList extends CopyOnWriteArrayList<Server>
{
	private static final long serialVersionUID = 1L;

	private final transient Context context;
	private final transient Restlet next;

	public ServerList(Context context, Restlet next)
	{
		this.context = context;
		this.next = next;
	}

	/** Adds a server for the protocol on the port (all addresses), whose calls go to the component; returns it. */
	public Server add(Protocol protocol, int port)
	{
		Server server = new Server(context.createChildContext(), protocol, null, port, next);
		add(server);
		return server;
	}
}
