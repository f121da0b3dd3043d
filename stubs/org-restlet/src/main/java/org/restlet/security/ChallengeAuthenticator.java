// Stands in for Restlet's org.restlet.security.ChallengeAuthenticator (small replacement, see stubs/org-restlet).
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/** Lets a call through only if its verifier accepts the credentials; otherwise answers 401 with a challenge. */
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	private volatile Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	/** The challenge to send with a 401; stale is for digest nonces that have expired. */
	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		return new ChallengeRequest(scheme, realm);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int result = verifier == null ? Verifier.RESULT_INVALID : verifier.verify(request, response);
		if (result == Verifier.RESULT_VALID)
			return CONTINUE;

		// Every failure gets 401 here; Restlet also has an optional mode that lets missing
		// credentials through.
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getChallengeRequests().add(createChallengeRequest(result == Verifier.RESULT_STALE));
		return STOP;
	}
}
