// Stands in for Restlet's org.restlet.ext.crypto.DigestAuthenticator (small replacement, see stubs/org-restlet).
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.restlet.Context;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;

/**
 * HTTP Digest (RFC 2617, MD5, qop=auth). Nonces are Base64 of "time:MD5(time:serverKey)" and expire after
 * maxServerNonceAge ms. An empty server key is replaced by a random one.
 */
public class DigestAuthenticator extends ChallengeAuthenticator
{
	private final String serverKey;
	private long maxServerNonceAge = 300000L;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		if (serverKey == null || serverKey.isEmpty())
		{
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			serverKey = Base64.getEncoder().encodeToString(random);
		}
		this.serverKey = serverKey;
	}

	public String createNonce()
	{
		String time = Long.toString(System.currentTimeMillis());
		String value = time + ":" + DigestUtils.md5Hex(time + ":" + serverKey);
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** 1 if the nonce is ours and fresh, 0 if ours but expired, -1 if not ours. */
	public int checkNonce(String nonce)
	{
		try
		{
			String value = new String(Base64.getDecoder().decode(nonce), StandardCharsets.UTF_8);
			int idx = value.indexOf(':');
			if (idx < 0)
				return -1;
			String time = value.substring(0, idx);
			if (!DigestUtils.md5Hex(time + ":" + serverKey).equals(value.substring(idx + 1)))
				return -1;
			return System.currentTimeMillis() - Long.parseLong(time) <= maxServerNonceAge ? 1 : 0;
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	@Override
	protected ChallengeRequest createChallengeRequest(boolean stale)
	{
		ChallengeRequest challenge = new ChallengeRequest(ChallengeScheme.HTTP_DIGEST, getRealm());
		challenge.setParameter("qop", "auth");
		challenge.setParameter("nonce", createNonce());
		challenge.setParameter("algorithm", "MD5");
		if (stale)
			challenge.setParameter("stale", "true");
		return challenge;
	}
}
