// Stands in for Restlet's org.restlet.Request (small replacement, see stubs/org-restlet).
package org.restlet;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ClientInfo;
import org.restlet.data.Method;
import org.restlet.data.Reference;

/** An incoming call: its method, its URI, what is known of its client; routers record how much of the path they matched. */
public class Request extends Message
{
	private final Method method;
	private Reference resourceRef;
	private Reference originalRef;
	private final ClientInfo clientInfo = new ClientInfo();
	private ChallengeResponse challengeResponse;
	private int matchedLength = 0;

	public Request(Method method, String uri)
	{
		this.method = method;
		this.resourceRef = new Reference(uri);
		this.originalRef = this.resourceRef;
	}

	public Method getMethod()
	{
		return method;
	}

	public Reference getResourceRef()
	{
		return resourceRef;
	}

	public Reference getOriginalRef()
	{
		return originalRef;
	}

	/** The scheme://host:port the request was sent to. */
	public Reference getHostRef()
	{
		return new Reference(resourceRef.getHostIdentifier());
	}

	public ClientInfo getClientInfo()
	{
		return clientInfo;
	}

	public ChallengeResponse getChallengeResponse()
	{
		return challengeResponse;
	}

	public void setChallengeResponse(ChallengeResponse challengeResponse)
	{
		this.challengeResponse = challengeResponse;
	}

	/** The part of the path that routes have not matched yet. */
	public String getRemainingPath()
	{
		String path = resourceRef.getPath();
		return matchedLength >= path.length() ? "" : path.substring(matchedLength);
	}

	/** Records that a route matched so many more characters of the path. */
	public void addMatchedLength(int length)
	{
		matchedLength += length;
	}


	@Override
	public String toString()
	{
		return method + " " + resourceRef;
	}
}
