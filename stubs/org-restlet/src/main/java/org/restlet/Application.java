// Stands in for Restlet's org.restlet.Application (small replacement, see stubs/org-restlet).
package org.restlet;

import org.restlet.representation.Representation;
import org.restlet.service.StatusService;

/** A set of routes built once by createInboundRoot; error statuses without an entity get one from the status service. */
public abstract class Application extends Restlet
{
	private String name;
	private String description;
	private String owner;
	private String author;
	private StatusService statusService = new StatusService();
	private volatile Restlet inboundRoot;

	public Application()
	{
		super(new Context());
	}

	public abstract Restlet createInboundRoot();

	/** Builds the inbound root (routes) now; the component does this for its applications when it starts. */
	public void start()
	{
		getInboundRoot();
	}

	public synchronized Restlet getInboundRoot()
	{
		if (inboundRoot == null)
			inboundRoot = createInboundRoot();
		return inboundRoot;
	}

	@Override
	public void handle(Request request, Response response)
	{
		Restlet root = getInboundRoot();
		if (root != null)
			root.handle(request, response);
		else
			response.setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);

		if (response.getStatus().isError() && response.getEntity() == null && statusService != null)
		{
			try
			{
				Representation rep = statusService.getRepresentation(response.getStatus(), request, response);
				if (rep != null)
					response.setEntity(rep);
			}
			catch (RuntimeException e)
			{
				// the status goes out without an entity
			}
		}
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public void setAuthor(String author)
	{
		this.author = author;
	}

	public void setStatusService(StatusService statusService)
	{
		this.statusService = statusService;
	}
}
