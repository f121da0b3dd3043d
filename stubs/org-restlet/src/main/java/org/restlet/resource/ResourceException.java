// Stands in for Restlet's org.restlet.resource.ResourceException (small replacement, see stubs/org-restlet).
package org.restlet.resource;

import org.restlet.data.Status;

/** A call that ended with an error status. */
public class ResourceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Status status;

	public ResourceException(Status status)
	{
		super(status.toString());
		this.status = status;
	}

	public ResourceException(Status status, String description)
	{
		this(new Status(status, description));
	}

	public Status getStatus()
	{
		return status;
	}
}
