package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 hashes and the digest access authentication response (RFC 2617, also used by RTSP).
 */
public class MD5DigestUtils
{
	/**
	 * The digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2) when qop is given,
	 * MD5(HA1:nonce:HA2) otherwise, with HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String userName, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = generateHash(userName + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// An empty qop counts as absent, which gives the shorter form without nc and cnonce.
		if (qop != null && qop.length() > 0)
			return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + ha2);
	}

	/** the HTTP digest response, see generateAuth */
	public static String generateAuthHTTP(String method, String uri, String userName, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		return generateAuth(method, uri, userName, password, realm, nonce, qop, nc, cnonce);
	}

	/** lower case hex MD5 of the UTF-8 bytes of str */
	public static String generateHash(String str)
	{
		byte[] hash = generateHashBytes(str);
		// Null when str is null or when the digest cannot be computed.
		return hash == null ? null : BufferUtils.encodeHexString(hash);
	}

	public static byte[] generateHashBytes(String str)
	{
		if (str == null)
			return null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// UTF-8 is fixed so the hash does not depend on the platform charset.
			return md.digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			// Any failure, such as MD5 being missing from the platform, yields null instead of an
			// exception.
			return null;
		}
	}
}
