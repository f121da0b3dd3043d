package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.SecretVerifier;

/** Basic authentication of the REST server: the name and password must be those of a user of the REST users file. */
public class HTTPVerifierWowzaBasic extends SecretVerifier
{
	@Override
	public int verify(String identifier, char[] secret)
	{
		// A null name or password, an unknown user, or a user without a password is rejected
		// before any comparison.
		if (identifier == null || secret == null)
			return RESULT_INVALID;
		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return RESULT_INVALID;
		// Compares the given secret with the stored password as char arrays.
		return compare(secret, user.getPrivatePassword().toCharArray()) ? RESULT_VALID : RESULT_INVALID;
	}
}
