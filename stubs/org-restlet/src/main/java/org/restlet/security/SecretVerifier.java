// Stands in for Restlet's org.restlet.security.SecretVerifier (small replacement, see stubs/org-restlet).
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;

/** Checks the identifier and secret of a Basic Authorization header. */
public abstract class SecretVerifier implements Verifier
{
	public static boolean compare(char[] a, char[] b)
	{
		if (a == null || b == null || a.length != b.length)
			return false;
		int diff = 0;
		for (int i = 0; i < a.length; i++)
			diff |= a[i] ^ b[i];
		return diff == 0;
	}

	/** RESULT_VALID or RESULT_INVALID for the identifier and the secret given. */
	public abstract int verify(String identifier, char[] secret);

	@Override
	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null)
			return RESULT_MISSING;
		if (cr.getScheme() != ChallengeScheme.HTTP_BASIC)
			return RESULT_UNSUPPORTED;
		int result = verify(cr.getIdentifier(), cr.getSecret());
		if (result == RESULT_VALID)
			request.getClientInfo().setUser(new User(cr.getIdentifier()));
		return result;
	}
}
