// Stands in for Restlet's org.restlet.Server (small replacement, see stubs/org-restlet).
package org.restlet;

import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.ServerHelper;
import org.restlet.ext.simple.HttpServerHelper;
import org.restlet.ext.simple.HttpsServerHelper;

/** One listening socket (protocol, address, port) whose calls go to the next restlet. */
public class Server extends Restlet
{
	private final Protocol protocol;
	private final int port;
	private String address;
	private final Restlet next;
	private ServerHelper helper;

	public Server(Context context, Protocol protocol, String address, int port, Restlet next)
	{
		super(context);
		this.protocol = protocol;
		this.address = address;
		this.port = port;
		this.next = next;
	}

	public Protocol getProtocol()
	{
		return protocol;
	}

	public int getPort()
	{
		return port;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	/** Opens the socket with the first registered helper for the protocol (or the plain JDK HTTP(S) one). */
	public synchronized void start() throws Exception
	{
		if (helper != null)
			return;
		ServerHelper created = null;
		for (Object registered : Engine.getInstance().getRegisteredServers())
		{
			if (registered instanceof ServerHelper && ((ServerHelper)registered).getProtocols().contains(protocol))
			{
				created = (ServerHelper)registered.getClass().getConstructor(Server.class).newInstance(this);
				break;
			}
		}
		if (created == null)
			created = (protocol == Protocol.HTTPS) ? new HttpsServerHelper(this) : new HttpServerHelper(this);
		created.start();
		helper = created;
	}

	public synchronized void stop() throws Exception
	{
		if (helper != null)
		{
			helper.stop();
			helper = null;
		}
	}

	@Override
	public void handle(Request request, Response response)
	{
		if (next != null)
			next.handle(request, response);
		else
			response.setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);
	}
}
