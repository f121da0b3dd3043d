/*
 * Supplies the stored plain password that Restlet's Digest verification hashes and checks against
 * the client's response.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.DigestVerifier;
import org.restlet.security.LocalVerifier;

/** Digest authentication of the REST server against the passwords of the REST users file. */
public class HTTPVerifierWowzaDigest extends DigestVerifier<LocalVerifier>
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digest, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digest, wrappedVerifier, wrappedAlgorithm);
	}

	@Override
	public char[] getLocalSecret(String identifier)
	{
		// A wrapped verifier, when present, answers instead. Otherwise the password comes from the
		// users file, and an unknown user or a missing password gives null.
		if (getWrappedVerifier() != null)
			return super.getLocalSecret(identifier);
		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return null;
		return user.getPrivatePassword().toCharArray();
	}
}
