// Stands in for Restlet's org.restlet.service.StatusService (small replacement, see stubs/org-restlet).
package org.restlet.service;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

/** Gives the entity of an error response that has none; the base gives none. */
public class StatusService
{
	public Representation getRepresentation(Status status, Request request, Response response)
	{
		return null;
	}
}
