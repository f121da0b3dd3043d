// Stands in for Restlet's org.restlet.engine.connector.ServerHelper (small replacement, see stubs/org-restlet).
package org.restlet.engine;

import java.util.List;

import org.restlet.Server;
import org.restlet.data.Protocol;

/** Does the socket work of a Server. */
public abstract class ServerHelper
{
	private final Server server;

	protected ServerHelper(Server server)
	{
		this.server = server;
	}

	public Server getHelped()
	{
		return server;
	}

	public abstract List<Protocol> getProtocols();

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;
}
