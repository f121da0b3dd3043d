// Stands in for Restlet's org.restlet.security.LocalVerifier (small replacement, see stubs/org-restlet).
package org.restlet.security;

/** A verifier that knows the secret of each identifier. */
public abstract class LocalVerifier extends SecretVerifier
{
	/** The secret of the identifier, or null if unknown. */
	public abstract char[] getLocalSecret(String identifier);

	@Override
	public int verify(String identifier, char[] secret)
	{
		return compare(secret, getLocalSecret(identifier)) ? RESULT_VALID : RESULT_INVALID;
	}
}
