// Stands in for Restlet's org.restlet.Response (small replacement, see stubs/org-restlet).
package org.restlet;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeRequest;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/** The answer to a request: a status, an entity and the authentication challenges to send. */
public class Response extends Message
{
	private final Request request;
	private Status status = Status.SUCCESS_OK;
	private final List<ChallengeRequest> challengeRequests = new ArrayList<ChallengeRequest>();

	public Response(Request request)
	{
		this.request = request;
	}

	public Request getRequest()
	{
		return request;
	}

	public void setEntity(String text, MediaType mediaType)
	{
		StringRepresentation entity = new StringRepresentation(text);
		entity.setMediaType(mediaType);
		setEntity(entity);
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public void setStatus(Status status, String description)
	{
		setStatus(new Status(status, description));
	}

	public List<ChallengeRequest> getChallengeRequests()
	{
		return challengeRequests;
	}
}
