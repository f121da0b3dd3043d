// Stands in for Restlet's org.restlet.ext.crypto.DigestVerifier (small replacement, see stubs/org-restlet).
package org.restlet.ext.crypto;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.LocalVerifier;
import org.restlet.security.User;
import org.restlet.security.Verifier;

/**
 * Checks a Digest Authorization header against the plain secret of the identifier, given by getLocalSecret
 * (by default the wrapped verifier's). Only plain local secrets are supported, so wrappedAlgorithm is not used.
 */
public class DigestVerifier<T extends LocalVerifier> implements Verifier
{
	private final DigestAuthenticator digestAuthenticator;
	private final T wrappedVerifier;

	public DigestVerifier(DigestAuthenticator digestAuthenticator, T wrappedVerifier, String wrappedAlgorithm)
	{
		this.digestAuthenticator = digestAuthenticator;
		this.wrappedVerifier = wrappedVerifier;
	}

	public T getWrappedVerifier()
	{
		return wrappedVerifier;
	}

	public char[] getLocalSecret(String identifier)
	{
		return wrappedVerifier == null ? null : wrappedVerifier.getLocalSecret(identifier);
	}

	@Override
	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null)
			return RESULT_MISSING;
		if (cr.getScheme() != ChallengeScheme.HTTP_DIGEST)
			return RESULT_UNSUPPORTED;

		String username = cr.getIdentifier();
		String nonce = cr.getParameter("nonce");
		String uri = cr.getParameter("uri");
		String clientResponse = cr.getParameter("response");
		if (username == null || nonce == null || uri == null || clientResponse == null)
			return RESULT_INVALID;

		// the digest must be of this request's URI (path and query), possibly sent absolute
		String query = request.getResourceRef().getQuery();
		String requestUri = request.getResourceRef().getPath() + (query == null ? "" : "?" + query);
		if (!uri.equals(requestUri) && !request.getResourceRef().toString().equals(uri))
			return RESULT_INVALID;

		int nonceState = digestAuthenticator.checkNonce(nonce);
		if (nonceState < 0)
			return RESULT_INVALID;

		char[] secret = getLocalSecret(username);
		if (secret == null)
			return RESULT_INVALID;

		String realm = cr.getParameter("realm") == null ? "" : cr.getParameter("realm");
		String ha1 = DigestUtils.md5Hex(username + ":" + realm + ":" + new String(secret));
		String ha2 = DigestUtils.md5Hex(request.getMethod().getName() + ":" + uri);
		String qop = cr.getParameter("qop");
		String expected;
		if (qop != null && !qop.isEmpty())
			expected = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + cr.getParameter("nc") + ":" + cr.getParameter("cnonce") + ":" + qop + ":" + ha2);
		else
			expected = DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2);

		if (!expected.equalsIgnoreCase(clientResponse) || realm.equals(digestAuthenticator.getRealm() == null ? "" : digestAuthenticator.getRealm()) == false)
			return RESULT_INVALID;
		if (nonceState == 0)
			return RESULT_STALE;

		request.getClientInfo().setUser(new User(username));
		return RESULT_VALID;
	}
}
