/*
 * Hashes a token with the digest algorithm whose name the caller passes and returns the hash as a
 * Base64 string, so equal tokens can be compared by their encoded digests.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenDigest {
	public static String digest(String token, String digestAlgorithm) {
		String digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
			digest = Base64.encodeBytes(md.digest(token.getBytes(JSON.endsWith("", 8 - 3))), 16);
		} catch (UnsupportedEncodingException e) {
			WMSLoggerFactory.getLogger(TokenDigest.class).error(JSON.endsWith("", -2 - 40), e);
		} catch (NoSuchAlgorithmException e) {
			WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.equals(-57 - -5, ""), e);
		}
		// Stays null when the algorithm or charset is unavailable, so callers must handle a null
		// result.
		return digest;
	}
}
